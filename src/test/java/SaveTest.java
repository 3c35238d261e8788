/*
 * Plays a first start in which the confirmed name is saved and the test drive is offered. It then
 * sets progress, flips the unit setting and saves from the options, wipes memory, and restarts to
 * check that each value comes back from the save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Saving: a new player's first name entry, the save row of the options, and a restarted game that
 * reads everything back.
 */
public class SaveTest {

	/**
	 * Taps key 12, which moves the cursor one row, until the cursor of menu level level sits on
	 * row; a row that is never reached keeps it tapping.
	 */
	static void toRow(int level, int row) {
		while (GameState.menuIndex[level] != row) {
			GameDriver.tap(12);
		}
	}

	@Test
	public void aRestartedGameKeepsProgressAndSettings() {
		// Nothing saved yet: the confirmed name is saved, and the test drive is offered (60).
		GameDriver.bootToMenu();
		// The count starts at zero, so the single save counted below comes from confirming the
		// name.
		assertEquals(0, GameState.getSavedCount());
		GameDriver.tap(15);
		assertEquals(21, GameState.state);
		GameDriver.tap(4);
		GameDriver.tap(18);
		assertEquals(60, GameState.state);
		assertEquals(1, GameState.getSavedCount());
		GameDriver.frames(1);
		GameDriver.tap(19);
		assertEquals("no: the garage", 22, GameState.state);
		GameDriver.tap(19);
		assertEquals("back skips the name entry", 16, GameState.state);

		GameState.money = 4321;
		GameState.levelRanks[1][2] = 0;
		GameState.carStatus[2] = 2;
		GameState.equipped[2][3] = 1;
		GameState.achievements[4] = true;
		// The flipped unit setting, which the options row below must produce and the restart must
		// keep.
		boolean metric = !GameState.metricUnits;
		toRow(0, 6);
		GameDriver.tap(15);
		assertEquals(18, GameState.state);
		GameDriver.tap(12);
		GameDriver.tap(15);
		assertEquals(metric, GameState.metricUnits);
		GameDriver.tap(12);
		GameDriver.tap(15);
		GameDriver.frames(1);
		GameDriver.tap(15);
		assertEquals(35, GameState.state);

		// Clears each value set above, so only reading the save can restore them.
		GameState.money = 0;
		GameState.playerName = null;
		GameState.nameConfirmed = false;
		GameState.levelRanks[1][2] = -1;
		GameState.carStatus[2] = 0;
		GameState.equipped[2][3] = 0;
		GameState.achievements[4] = false;
		GameState.metricUnits = !metric;
		Calculator.setState(1);
		GameDriver.bootToMenu();
		assertEquals(4321, GameState.money);
		assertEquals("D", GameState.playerName);
		assertTrue(GameState.nameConfirmed);
		assertEquals(0, GameState.levelRanks[1][2]);
		assertEquals(2, GameState.carStatus[2]);
		assertEquals(1, GameState.equipped[2][3]);
		assertTrue(GameState.achievements[4]);
		assertEquals(metric, GameState.metricUnits);
		assertFalse("no second offer", GameState.testDriveMenu);
		GameDriver.tap(15);
		assertEquals("the saved name skips the name entry", 22, GameState.state);
	}
}
