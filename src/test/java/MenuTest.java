import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The main menu and its tree, the options, the information screens and the promotion screens,
 * played through the running game.
 */
public class MenuTest {

	// Every main-menu entry opens its screen, and back returns to the main menu. The promotion
	// module is active, so the rows are extendedMenu's.
	@Test
	public void mainMenuEntriesOpenTheirScreens() {
		int[] texts = {199, 202, 206, 208, 201, 203, 209};
		int[] states = {21, 22, 61, 58, 23, 18, 17};
		for (int r = 0; r < texts.length; r++) {
			GameDriver.bootToMenu();
			GameDriver.choose(texts[r]);
			assertEquals("row " + texts[r], states[r], GameState.state);
			assertEquals(1, GameState.menuLevel);
			GameDriver.frames(2);
			GameDriver.tap(19);
			assertEquals("back from " + states[r], 16, GameState.state);
			assertEquals(0, GameState.menuLevel);
			// a fresh entry shows the list from its first row, with the cursor on it
			GameDriver.frames(1);
			assertEquals(0, GameState.listTop);
			assertEquals(0, GameState.menuIndex[0]);
		}
		GameDriver.choose(212);
		assertEquals(0, GameState.state);
		// Left before the exit sequence ends the application.
		Calculator.setState(16);
		GameDriver.frames(1);
	}

	// The sound row cycles on (music), effects only, off, as its value text 20, 18, 22 shows; the
	// units row switches; the save row asks (34), saves and tells (35).
	@Test
	public void optionsChangeSoundAndUnitsAndSave() {
		GameDriver.bootToMenu();
		GameState.playerName = "AB";
		GameDriver.choose(203);
		assertEquals(18, GameState.state);
		GameDriver.tap(15);
		assertFalse(GameState.soundOn || GameState.soundEffects || GameState.musicOn);
		GameDriver.tap(15);
		assertTrue(GameState.soundOn && GameState.musicOn && !GameState.soundEffects);
		GameDriver.tap(15);
		assertTrue(GameState.soundOn && GameState.soundEffects && !GameState.musicOn);
		boolean metric = GameState.metricUnits;
		GameDriver.tap(12);
		GameDriver.tap(15);
		assertEquals(!metric, GameState.metricUnits);
		GameDriver.tap(12);
		GameDriver.tap(15);
		assertEquals(34, GameState.state);
		GameDriver.frames(1);
		GameDriver.tap(12);
		GameDriver.tap(15);
		assertEquals("no", 18, GameState.state);
		GameDriver.frames(1);
		GameDriver.tap(12);
		GameDriver.tap(12);
		GameDriver.tap(15);
		GameDriver.frames(1);
		GameDriver.tap(15);
		assertEquals(35, GameState.state);
		// what the save wrote: the name (progress) and the units (settings)
		GameState.playerName = null;
		GameState.metricUnits = metric;
		Calculator.loadSaved();
		assertEquals("AB", GameState.playerName);
		assertEquals(!metric, GameState.metricUnits);
		GameDriver.tap(15);
		assertEquals(18, GameState.state);
		GameDriver.tap(19);
		assertEquals(16, GameState.state);
	}

	// Without a save or a name the options have no save row: down from the units row wraps.
	@Test
	public void saveRowNeedsASaveOrAName() {
		GameDriver.bootToMenu();
		GameState.playerName = null;
		Calculator.savedRecords = 0;
		GameDriver.choose(203);
		GameDriver.tap(12);
		GameDriver.tap(12);
		assertEquals(0, GameState.menuIndex[1]);
		Calculator.savedRecords = 1;
	}

	// Info (17) lists help (19) and about (20); back from each returns to the list, and back from
	// the list to the main menu. Help pages turn left/right without wrapping; the about text
	// scrolls back on up, forward on down, and drifts otherwise.
	@Test
	public void helpPagesAndAboutText() {
		GameDriver.bootToMenu();
		GameDriver.choose(209);
		assertEquals(17, GameState.state);
		GameDriver.tap(15);
		assertEquals(19, GameState.state);
		GameDriver.frames(1);
		GameDriver.tap(13);
		assertEquals(0, GameState.menuIndex[0]);
		GameDriver.tap(14);
		GameDriver.tap(14);
		assertEquals(2, GameState.menuIndex[0]);
		for (int k = 0; k < GameState.helpTexts.length; k++) {
			GameDriver.tap(14);
		}
		assertEquals(GameState.helpTexts.length - 1, GameState.menuIndex[0]);
		GameDriver.tap(19);
		assertEquals(17, GameState.state);
		GameDriver.frames(1);
		GameDriver.tap(12);
		GameDriver.tap(15);
		assertEquals(20, GameState.state);
		GameDriver.frames(2);
		assertEquals(2, GameState.scrollSpeed);
		GameDriver.hold(11);
		GameDriver.frames(1);
		assertEquals(-10, GameState.scrollSpeed);
		GameDriver.release(11);
		GameDriver.hold(12);
		GameDriver.frames(1);
		assertEquals(10, GameState.scrollSpeed);
		GameDriver.release(12);
		GameDriver.tap(19);
		assertEquals(17, GameState.state);
		GameDriver.frames(1);
		GameDriver.tap(19);
		assertEquals(16, GameState.state);
	}

	// The promotion entry (207) runs the promotion module's page (7, 8) and returns to the main
	// menu at its root. After the whole career, 55 leads through the text (20) and 56 to the
	// module's page (4, 6), which reloads the menus.
	@Test
	public void promotionScreens() {
		GameDriver.bootToMenu();
		GameDriver.choose(207);
		assertEquals(8, GameState.state);
		assertEquals(7, GameState.previousState);
		GameDriver.frames(2);
		GameDriver.tap(15);
		assertEquals(16, GameState.state);
		GameDriver.frames(1);
		assertEquals(0, GameState.menuLevel);
		for (int w = 0; w < GameState.levelRanks.length; w++) {
			for (int l = 0; l < GameState.levelRanks[w].length; l++) {
				GameState.levelRanks[w][l] = 0;
				GameState.challengeRecords[w][l][0] = GameState.challengeRecords[w][l][1] = 1;
			}
		}
		assertEquals(200, GameState.pointsTotal());
		GameState.pageItems = null;
		Calculator.setState(39);
		GameDriver.frames(2);
		assertEquals(55, GameState.state);
		GameDriver.tap(15);
		assertEquals(20, GameState.state);
		GameDriver.frames(2);
		GameDriver.tap(18);
		assertEquals(56, GameState.state);
		GameDriver.frames(1);
		GameDriver.tap(15);
		GameDriver.until(6, 5);
		GameDriver.tap(19);
		GameDriver.until(16, 200);
	}

	// Stats (23): places 1 to 3, cars owned and drivers unlocked counted from the tables, with the
	// points (in %), medals and trophies.
	@Test
	public void statsCountTheResults() {
		GameDriver.bootToMenu();
		for (int w = 0; w < GameState.levelRanks.length; w++) {
			for (int l = 0; l < GameState.levelRanks[w].length; l++) {
				GameState.levelRanks[w][l] = -1;
				GameState.challengeRecords[w][l][0] = GameState.challengeRecords[w][l][1] = -1;
			}
		}
		GameState.levelRanks[0][0] = 0;
		GameState.levelRanks[0][1] = 2;
		GameState.levelRanks[1][0] = 2;
		GameState.challengeRecords[0][0][1] = 1;
		GameState.achievements = new boolean[21];
		GameState.achievements[15] = true;
		GameDriver.choose(201);
		assertEquals(23, GameState.state);
		assertEquals(1, GameState.statCounts[0]);
		assertEquals(0, GameState.statCounts[1]);
		assertEquals(2, GameState.statCounts[2]);
		assertEquals(6 + 2 + 2 + 2, GameState.pointsTotal());
		assertEquals(5, GameState.getProgress(0));
		assertEquals(1, GameState.medalCount());
		assertEquals(1, GameState.trophyCount());
		GameDriver.tap(19);
		assertEquals(16, GameState.state);
	}

	// Name entry (21, from the career entry): multi-tap letters, at most five, left deletes, back
	// cancels; ok saves the name, which the garage (22) then shows.
	@Test
	public void nameEntry() {
		GameDriver.bootToMenu();
		GameState.nameConfirmed = false;
		GameState.testDriveMenu = false;
		GameDriver.choose(199);
		assertEquals(21, GameState.state);
		GameDriver.tap(3);
		GameDriver.tap(3);
		assertEquals("B", GameState.playerName);
		assertTrue(GameState.tapTimer > 0);
		GameDriver.frames(30);
		GameDriver.tap(3);
		GameDriver.tap(5);
		assertEquals("BAG", GameState.playerName);
		GameDriver.tap(13);
		assertEquals("BA", GameState.playerName);
		for (int k = 2; k < 10; k++) {
			GameDriver.tap(k);
		}
		assertEquals("BA1AD", GameState.playerName);
		GameDriver.tap(19);
		assertEquals(16, GameState.state);
		assertNull(GameState.playerName);
		GameDriver.choose(199);
		GameDriver.tap(10);
		GameDriver.tap(18);
		assertEquals(22, GameState.state);
		assertEquals("W", GameState.playerName);
		assertTrue(GameState.nameConfirmed);
		GameDriver.tap(19);
		assertEquals("back skips the name entry", 16, GameState.state);
	}
}
