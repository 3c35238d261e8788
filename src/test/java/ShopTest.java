import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The garage and the shops, played through the running game: the status screen, the car dealer,
 * tuning and upgrades, the driver menu, the stake shop and the stage choice; and the rules they
 * rest on.
 */
public class ShopTest {

	// The game from its start (a restart after the first test) to the garage: main menu row 202.
	// What the test set up is saved first, as the start reads the saved progress.
	static void garage() {
		if (GameState.raceSetup != null) {
			Calculator.saveProgress();
		}
		GameDriver.bootToMenu();
		GameDriver.choose(202);
		assertEquals(22, GameState.state);
		GameDriver.frames(1);
	}

	// Key k, then a frame for the screen to show the result.
	static void key(int k) {
		GameDriver.tap(k);
		GameDriver.frames(1);
	}

	// Runs a private method of GameScreen.
	static void call(String name) throws Exception {
		java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(null);
	}

	// The saved progress read back over what is in memory.
	static void reload() {
		Calculator.loadSaved();
	}

	// Rows open the career, the car dealer, tuning and the drivers; a row blinks while something
	// behind it is new (here a driver), and back leaves to the main menu.
	@Test
	public void statusScreenRowsOpenTheirScreens() {
		GameState.driverStates = new int[] {0, 1, 0};
		garage();
		assertEquals(-1, GameState.raceSetup[4]);
		assertEquals(0, GameState.rowStates[3]);
		int[] states = {25, 27, 29, 31};
		for (int row = 0; row < 4; row++) {
			for (int k = 0; k < row; k++) {
				key(12);
			}
			assertEquals(row, GameState.menuIndex[GameState.menuLevel]);
			key(15);
			assertEquals(states[row], GameState.state);
			GameDriver.frames(2);
			key(19);
			assertEquals(22, GameState.state);
		}
		key(11);
		key(15);
		key(15);
		assertEquals(31, GameState.state);
		key(14);
		key(15);
		assertEquals(22, GameState.state);
		assertEquals(1, GameState.raceSetup[4]);
		assertEquals(2, GameState.driverStates[1]);
		assertEquals(-1, GameState.rowStates[3]);
		key(19);
		GameDriver.frames(2);
		assertEquals(16, GameState.state);
	}

	// Cars are browsed left/right; a locked car cannot be taken; buying a car for sale asks,
	// refuses without the money, pays with it and saves; paint swatches go up/down; confirming an
	// owned car makes it the active one and returns to the garage.
	@Test
	public void carDealerSellsAndActivatesCars() {
		GameState.carStatus = new int[] {2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		GameState.raceSetup[0] = 0;
		GameState.equipped[0][0] = 0;
		GameState.money = 5000;
		garage();
		key(12);
		key(15);
		assertEquals(27, GameState.state);
		int level = GameState.menuLevel;
		assertEquals(0, GameState.menuIndex[level]);
		key(13);
		assertEquals(10, GameState.menuIndex[level]);
		key(15);
		assertFalse(GameState.confirming);
		key(14);
		key(14);
		assertEquals(1, GameState.menuIndex[level]);
		key(15);
		assertTrue(GameState.confirming);
		key(15);
		assertFalse(GameState.confirming);
		assertEquals(1, GameState.carStatus[1]);
		assertEquals(5000, GameState.money);
		GameState.money = 20000;
		int spent = GameState.moneySpent;
		key(15);
		key(15);
		assertEquals(2, GameState.carStatus[1]);
		assertEquals(1, GameState.raceSetup[0]);
		assertEquals(5000, GameState.money);
		assertEquals(spent + 15000, GameState.moneySpent);
		GameState.carStatus[1] = 1;
		GameState.money = 0;
		reload();
		assertEquals(2, GameState.carStatus[1]);
		assertEquals(5000, GameState.money);
		key(13);
		key(12);
		assertEquals(1, GameState.menuIndex[level + 1]);
		key(15);
		assertEquals(22, GameState.state);
		assertEquals(0, GameState.raceSetup[0]);
		assertEquals(1, GameState.equipped[0][0]);
	}

	// Tuning: categories left/right (the accent is skipped on a car without one), a category
	// opens its upgrades; there the preview follows the cursor, a part for sale is refused
	// without the money, bought and equipped with it and saved, and the stock part re-equipped.
	@Test
	public void tuningBuysAndEquipsParts() {
		GameState.raceSetup[0] = 0;
		GameState.equipped[0][2] = 0;
		GameState.itemStates[2][1][0] = 1;
		GameState.money = 1000;
		garage();
		key(12);
		key(12);
		key(15);
		assertEquals(29, GameState.state);
		int level = GameState.menuLevel;
		key(14);
		assertEquals(2, GameState.menuIndex[level]);
		key(15);
		assertEquals(30, GameState.state);
		assertEquals(2, GameState.category);
		key(12);
		short speed = GameState.carStats[0][0];
		assertTrue(Calculator.statValue(speed, 1, GameState.previewStats) > Calculator.statValue(speed, 1, GameState.currentStats));
		key(15);
		assertTrue(GameState.confirming);
		key(15);
		assertEquals(1, GameState.itemStates[2][1][0]);
		assertEquals(1000, GameState.money);
		GameState.money = 2500;
		key(15);
		key(15);
		assertEquals(2, GameState.itemStates[2][1][0]);
		assertEquals(1, GameState.equipped[0][2]);
		assertEquals(500, GameState.money);
		assertEquals(1, GameState.itemStates[2][1][1]);
		GameState.equipped[0][2] = 0;
		reload();
		assertEquals(1, GameState.equipped[0][2]);
		key(11);
		key(15);
		assertEquals(29, GameState.state);
		assertEquals(0, GameState.equipped[0][2]);
		key(19);
		assertEquals(22, GameState.state);
	}

	// The time trial's stage choice (62) leads to the stake shop (33) for stage 5, where a stake
	// beyond the money is refused and one within it is paid; the car choice (63) follows, and
	// coming back from it refunds the stake on the way back to the stage choice, and a car chosen
	// there starts the race.
	@Test
	public void stakeShopPaysAndRefunds() {
		GameState.money = 6000;
		garage();
		key(19);
		GameDriver.frames(2);
		GameDriver.choose(206);
		assertEquals(61, GameState.state);
		key(15);
		assertEquals(62, GameState.state);
		int level = GameState.menuLevel;
		for (int k = 0; k < 5; k++) {
			key(14);
		}
		assertEquals(5, GameState.menuIndex[level]);
		key(15);
		assertEquals(33, GameState.state);
		key(13);
		key(15);
		assertTrue(GameState.notEnoughMoney);
		key(15);
		assertFalse(GameState.notEnoughMoney);
		key(14);
		key(14);
		key(15);
		assertEquals(63, GameState.state);
		assertEquals(2, GameState.raceSetup[3]);
		assertEquals(1000, GameState.money);
		key(19);
		GameDriver.frames(1);
		assertEquals(62, GameState.state);
		assertEquals(6000, GameState.money);
		assertEquals(4, GameState.menuIndex[GameState.menuLevel]);
		key(15);
		assertEquals(63, GameState.state);
		GameDriver.tap(15);
		// The race setup (41) hands over to the race loading at once.
		assertEquals(13, GameState.state);
		assertEquals(42, GameState.nextState);
	}

	// Stats 1..4 under the parts fitted: percentage levels, stat 2 by amounts, stat 3 (a time)
	// going down; paint and accent change nothing.
	@Test
	public void statsFollowTheParts() {
		int[] levels = new int[5];
		byte[] config = {3, 2, 3, 2, 0, 1, 0, 0, 0};
		Calculator.computeAll(levels, config);
		assertEquals(4, levels[1]);
		assertEquals(1, levels[2]);
		assertEquals(-2, levels[3]);
		assertEquals(6, levels[4]);
		assertEquals(180 * 108 / 100, Calculator.statValue((short) 180, 1, levels));
		assertEquals(3482 + 41, Calculator.statValue((short) 3482, 2, levels));
		assertEquals(98 * 94 / 100, Calculator.statValue((short) 98, 3, levels));
		assertEquals("0.85", NumberFormatter.formatDecimal(NumberFormatter.toDecimal(3482)).toString());
		assertEquals("1.05", NumberFormatter.formatDecimal(105).toString());
	}

	// Cars go on sale at their level, each with a notice (page 2); the XP level and its rank band
	// (the stats screen's title) follow the XP.
	@Test
	public void levelsPutCarsOnSale() {
		GameState.pageItems = null;
		GameState.carStatus = new int[] {2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		GameState.xpLevel = 8;
		GameState.putCarsOnSale();
		assertEquals(1, GameState.carStatus[2]);
		assertEquals(0, GameState.carStatus[3]);
		assertEquals(2, GameState.pageItems[2][0]);
		assertEquals(-1, GameState.pageItems[2][1]);
		GameState.experience = 2450;
		GameScreen.updateRaceProgress();
		assertEquals(9, GameState.xpLevel);
		assertEquals(2, GameState.rankBand);
		assertEquals((176 - Layout.progressBarInset) / 2, GameState.barFill);
	}
}
