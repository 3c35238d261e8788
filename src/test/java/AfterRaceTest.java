import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * After the race, played through the running game: the routing of state 43, the success screen
 * (37), the earnings tally (36), the level progress (38) and the unlock notices (39); and the
 * rules they rest on.
 */
public class AfterRaceTest {

	static void key(int k) {
		GameDriver.tap(k);
		GameDriver.frames(1);
	}

	// The game from its start (a restart after the first test) to the main menu, with what the
	// test set up saved first, as the start reads the saved progress.
	static void menu() {
		if (GloftASP6.canvas != null) {
			Calculator.saveProgress();
		}
		GameDriver.bootToMenu();
	}

	// From the main menu: garage, career, world 0, level, and on into the race.
	static void careerLevel(int level) {
		GameDriver.choose(202);
		key(15);
		key(15);
		assertEquals(26, GameState.state);
		while (GameState.menuIndex[GameState.menuLevel] != level) {
			key(14);
		}
		GameDriver.tap(15);
	}

	// Races to the end: driven round the other cars to the results (54), or with the clock run out
	// at once to the lost race's prompt (47).
	static void race(boolean win) {
		if (win) {
			GameDriver.hold(15);
			GameDriver.until(49, 400);
			RaceTest.driveUntil(54, 3000);
		} else {
			GameDriver.until(49, 400);
			GameState.raceTime = 0;
			GameDriver.until(47, 600);
		}
		GameDriver.frames(2);
	}

	// A career race won at XP 200 (level 2): results, the success screen (37), the tally (36).
	static void winCareerRace() {
		GameState.raceSetup[4] = -1;
		GameState.experience = 200;
		GameState.xpLevel = 2;
		GameState.barFill = (176 - Layout.progressBarInset) * 100 / 150;
		menu();
		careerLevel(0);
		race(true);
		key(15);
		GameDriver.until(37, 100);
		GameDriver.frames(2);
		key(15);
		assertEquals(36, GameState.state);
	}

	// A lost career race: "no" on the prompt leads through 43 and resetLevel to the level choice of
	// the same world (26, over the world choice 25).
	@Test
	public void lostRaceReturnsToTheLevelChoice() {
		GameState.levelStates[0][1] = 2;
		menu();
		careerLevel(1);
		race(false);
		key(12);
		key(15);
		GameDriver.until(26, 100);
		assertEquals(12, GameState.previousState);
		assertEquals(4, GameState.menuLevel);
		assertEquals(0, GameState.raceSetup[1]);
		key(19);
		assertEquals(25, GameState.state);
	}

	// The success screen leads to the tally, whose rows count up in turn; a key shows the totals,
	// the next goes on to the level progress (XP was earned). The money took the whole score.
	@Test
	public void tallyCountsUpAndSkips() {
		GameState.money = 5000;
		winCareerRace();
		assertEquals(5000 + GameState.score, GameState.money);
		GameDriver.frames(3);
		assertTrue(GameState.scoreLines[0][0] > 0 && GameState.scoreLines[0][0] < GameState.scoreLines[0][1]);
		assertEquals(0, GameState.scoreLines[1][0]);
		key(15);
		assertTrue(GameState.finished);
		for (int r = 0; r < 9; r++) {
			assertEquals(GameState.scoreLines[r][1], GameState.scoreLines[r][0]);
		}
		assertTrue(GameState.expGain > 0);
		key(15);
		assertEquals(38, GameState.state);
	}

	// The XP bar fills from where it was to the new XP, steps up a level at 250 and shows the
	// level; a key cuts the level panel short, the next leaves to the notices.
	@Test
	public void levelProgressFillsAndStepsUp() {
		winCareerRace();
		key(15);
		key(15);
		assertEquals(38, GameState.state);
		int fill = GameState.barFill;
		GameDriver.frames(4);
		assertTrue(GameState.barFill > fill);
		for (int f = 0; f < 200 && GameState.showResult; f++) {
			GameDriver.frames(1);
		}
		assertTrue(GameState.advanced);
		assertEquals(3, GameState.xpLevel);
		assertTrue(GameState.timer > 0);
		key(15);
		assertEquals(38, GameState.state);
		key(15);
		assertEquals(39, GameState.state);
		assertFalse(GameState.advanced);
	}

	// The notices: the levels opened by the XP (page 1), the car put on sale (2) and the parts (3),
	// one at a time with scrolling; then on to the level choice, they are not shown again, and what
	// the race earned is saved.
	@Test
	public void noticesShowEachUnlockOnce() {
		GameState.carStatus = new int[] {2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		GameState.itemStates = GameState.newItemStates();
		GameState.levelStates[0][1] = 0;
		GameState.levelStates[0][2] = 0;
		winCareerRace();
		key(15);
		key(15);
		for (int f = 0; f < 100 && GameState.state == 38; f++) {
			key(15);
		}
		assertEquals(39, GameState.state);
		GameDriver.frames(2);
		assertEquals(1, GameState.pageIndex);
		assertEquals(1, GameState.pageItems[1][0]);
		assertEquals(2, GameState.pageItems[1][1]);
		key(12);
		key(12);
		assertEquals(1, GameState.scrollIndex);
		key(11);
		assertEquals(0, GameState.scrollIndex);
		key(15);
		assertEquals(2, GameState.pageIndex);
		assertEquals(1, GameState.pageItems[2][0]);
		assertEquals(1, GameState.carStatus[1]);
		key(15);
		assertEquals(3, GameState.pageIndex);
		assertEquals((3 << 16) + 1, GameState.pageItems[3][0]);
		assertEquals((4 << 16) + 1, GameState.pageItems[3][1]);
		key(15);
		GameDriver.until(26, 5);
		assertEquals(39, GameState.previousState);
		assertNull(GameState.pageItems);
		// the music is asked for on arrival, and not again on the next frames
		assertEquals(0, Strings.currentSound[0]);
		Strings.currentSound[0] = -1;
		GameDriver.frames(1);
		assertEquals(-1, Strings.currentSound[0]);
		assertEquals(1, GameState.levelStates[0][2]);
		int xp = GameState.experience;
		GameState.experience = 0;
		Calculator.loadSaved();
		assertEquals(xp, GameState.experience);
		assertEquals(1, GameState.carStatus[1]);
	}

	// The race money goes on the one money value, which stops at 999999.
	@Test
	public void moneyTakesTheScoreUpToTheCap() throws Exception {
		GameState.raceType = 0;
		GameState.finishRank = 1;
		GameState.score = 400;
		GameState.money = 1000;
		ShopTest.call("accumulateScore");
		assertEquals(2400, GameState.score);
		assertEquals(3400, GameState.money);
		GameState.raceType = 5;
		GameState.score = 400;
		GameState.scoreLines[0][1] = 0;
		GameState.money = 999800;
		ShopTest.call("accumulateScore");
		assertEquals(400, GameState.score);
		assertEquals(999999, GameState.money);
	}

	// XP: per type and place, a fifth more with driver 2, 10 for each challenge; it stops at the
	// last level's XP; levels open at their thresholds with notices (the world's first on page 0).
	@Test
	public void xpOpensLevelsAndStopsAtTheTop() throws Exception {
		GameState.pageItems = null;
		GameState.levelStates = new int[][] {{1, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
		GameState.raceType = 4;
		GameState.finishRank = 0;
		GameState.raceSetup[4] = 2;
		GameState.challengeDone[0] = 1;
		GameState.challengeDone[1] = -1;
		GameState.experience = 1700;
		ShopTest.call("updateScore");
		assertEquals(150, GameState.expGain);
		assertEquals(28, GameState.expBonus);
		assertEquals(1878, GameState.experience);
		assertEquals(1, GameState.levelStates[1][0]);
		assertEquals(0, GameState.levelStates[1][1]);
		assertEquals(1, GameState.pageItems[0][0]);
		assertEquals(1 << 16, GameState.pageItems[1][4]);
		assertEquals(8, GameState.levelForXp(GameState.experience));
		GameState.experience = 23190;
		ShopTest.call("updateScore");
		assertEquals(23200, GameState.experience);
		assertEquals(30, GameState.levelForXp(GameState.experience));
		ShopTest.call("updateScore");
		assertEquals(0, GameState.expGain);
		assertEquals(1, GameState.levelForXp(99));
		assertEquals(2, GameState.levelForXp(100));
	}

	// A part opens only above its threshold level; a notice page keeps ten entries.
	@Test
	public void partsOpenAboveThresholdsAndPagesHoldTen() throws Exception {
		GameState.pageItems = null;
		GameState.itemStates = GameState.newItemStates();
		GameState.xpLevel = 1;
		ShopTest.call("unlockItems");
		assertEquals(0, GameState.itemStates[3][1][0]);
		assertNull(GameState.pageItems);
		GameState.xpLevel = 2;
		ShopTest.call("unlockItems");
		assertEquals(1, GameState.itemStates[3][1][2]);
		for (int k = 0; k < 12; k++) {
			GameScreen.storeValue(0, k);
		}
		assertEquals(9, GameState.pageItems[0][9]);
		assertEquals(10, GameState.pageItems[0].length);
	}
}
