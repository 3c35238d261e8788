import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The test drive menu, the tutorial, the test-drive offer and the time trial, played through the
 * running game; then the tutorial's step rules.
 */
public class TutorialTest {

	// From the start, moves the main-menu cursor to the row of text id and confirms it.
	static void choose(int text) {
		GameDriver.bootToMenu();
		GameDriver.choose(text);
	}

	// From the main menu through the test drive menu to the tutorial's first page.
	static void tutorial() {
		choose(208);
		assertEquals(58, GameState.state);
		GameDriver.frames(1);
		GameDriver.tap(15);
		assertTrue(GameState.testDrive);
		GameDriver.until(59, 60);
		assertEquals(0, GameState.tutorialStep);
	}

	// The drive step's clock: ms more have passed since it started.
	static void elapse(long ms) {
		GameState.tutorialStart -= ms;
		GameDriver.frames(1);
	}

	// Runs tutorial pages (ok on each) up to step.
	static void pagesTo(int step) {
		while (GameState.tutorialStep < step) {
			GameDriver.tap(15);
		}
		assertEquals(step, GameState.tutorialStep);
	}

	// Drives until the tutorial leaves the step (the goal met), or fails after maxFrames.
	static void driveThrough(int step) {
		for (int f = 0; f < 400 && GameState.tutorialStep == step; f++) {
			RaceTest.drive();
		}
		GloftASP6.canvas.keyReleased(GameDriver.code(15));
		GameDriver.frames(1);
		assertEquals(step + 2, GameState.tutorialStep);
	}

	// The test drive menu opens the race setup of its entry as a test drive; back leaves.
	@Test
	public void testDriveMenuStartsATestDrive() {
		choose(208);
		assertEquals(58, GameState.state);
		GameDriver.frames(1);
		GameDriver.tap(19);
		assertEquals(16, GameState.state);
		tutorial();
		assertEquals(0, GameState.raceMode);
		assertEquals(5, GameState.raceType);
		assertEquals(4, Race.track);
		quit();
	}

	// Quits the test drive from the pause menu: back to the main menu, no longer a test drive.
	static void quit() {
		GameDriver.tap(18);
		for (int k = 0; k < 4; k++) {
			GameDriver.tap(12);
		}
		GameDriver.tap(15);
		GameDriver.frames(1);
		GameDriver.tap(11);
		GameDriver.tap(15);
		GameDriver.until(16, 100);
		assertFalse(GameState.testDrive);
	}

	// The pages go on with ok, the drive steps let the car drive for their time or until
	// their goal is met, the last page ends the test drive back in the test drive menu.
	@Test
	public void tutorialRunsToItsLastPage() {
		tutorial();
		pagesTo(8);
		GameDriver.hold(11);
		GameDriver.frames(10);
		assertTrue(GameState.playerCar.speed > 0 && GameState.playerCar.segment >= 0);
		GameDriver.release(11);
		elapse(5001);
		assertEquals(9, GameState.tutorialStep);
		pagesTo(10);
		GameDriver.hold(12);
		for (int f = 0; f < 100 && GameState.tutorialStep == 10; f++) {
			GameDriver.frames(1);
		}
		GameDriver.release(12);
		assertEquals(12, GameState.tutorialStep);
		pagesTo(13);
		elapse(7001);
		pagesTo(16);
		driveThrough(16);
		pagesTo(21);
		elapse(7001);
		pagesTo(24);
		GameDriver.tap(15);
		assertEquals(26, GameState.tutorialStep);
		elapse(5001);
		pagesTo(28);
		driveThrough(28);
		pagesTo(32);
		GameDriver.tap(6);
		assertEquals(34, GameState.tutorialStep);
		elapse(6001);
		pagesTo(36);
		GameDriver.tap(15);
		GameDriver.until(58, 100);
		assertFalse(GameState.testDrive);
	}

	// The test-drive offer after a new player's name: yes runs a test drive (its last
	// page reached here at once) that ends in the garage (22); no opens the garage.
	@Test
	public void testDriveOfferRunsATestDrive() {
		choose(199);
		GameDriver.tap(2);
		GameDriver.tap(18);
		assertEquals(60, GameState.state);
		GameDriver.frames(1);
		GameDriver.tap(15);
		assertTrue(GameState.testDrive && GameState.testDriveFromStatus);
		GameDriver.until(59, 60);
		GameState.tutorialStep = 36;
		GameState.tutorialRedraw = true;
		GameDriver.frames(1);
		GameDriver.tap(15);
		GameDriver.until(22, 100);
		assertFalse(GameState.testDrive || GameState.testDriveFromStatus);
		// the offer to a new player again
		GameDriver.bootToMenu();
		GameState.testDriveMenu = true;
		GameDriver.choose(199);
		assertEquals(60, GameState.state);
		GameDriver.frames(1);
		GameDriver.tap(12);
		GameDriver.tap(15);
		assertEquals(22, GameState.state);
		assertFalse(GameState.testDrive);
	}

	// The time trial: a track, a stage (3, a time attack), the car, the race in race mode
	// 1, won, then the earnings tally (36) and back to the time trial (61), the winnings saved.
	@Test
	public void timeTrialRacesTheChosenStage() {
		choose(206);
		assertEquals(61, GameState.state);
		assertEquals(1, GameState.raceMode);
		GameDriver.frames(1);
		GameDriver.tap(15);
		assertEquals(62, GameState.state);
		GameDriver.frames(1);
		GameDriver.tap(14);
		GameDriver.tap(14);
		GameDriver.tap(14);
		GameDriver.tap(15);
		assertEquals(63, GameState.state);
		GameDriver.frames(1);
		GameDriver.tap(15);
		GameDriver.until(52, 60);
		assertEquals(3, GameState.raceType);
		assertEquals(GameState.raceTable[GameState.trialData[0][13]][3][8], GameState.targets[2]);
		GameDriver.hold(15);
		GameDriver.until(49, 300);
		RaceTest.driveUntil(54, 3000);
		assertTrue(GameState.raceWon);
		GameDriver.frames(1);
		int money = GameState.money;
		GameDriver.tap(15);
		GameDriver.until(36, 200);
		GameDriver.frames(1);
		GameDriver.tap(15);
		GameDriver.frames(1);
		GameDriver.tap(15);
		GameDriver.frames(1);
		assertEquals(61, GameState.state);
		assertEquals(money, GameState.money);
		GameState.money = 0;
		Calculator.loadSaved();
		assertEquals(money, GameState.money);
	}

	// A goal missed in its time shows the step's retry page, whose ok starts the step again
	// with a new time; page steps take only ok (fire, 5), and the pause key pauses.
	@Test
	public void missedGoalsRepeatTheirStep() {
		tutorial();
		GameDriver.tap(12);
		assertEquals(0, GameState.tutorialStep);
		GameDriver.tap(6);
		assertEquals(1, GameState.tutorialStep);
		GameDriver.tap(18);
		assertEquals(45, GameState.state);
		GameDriver.tap(19);
		GameDriver.until(59, 5);
		pagesTo(8);
		GameDriver.hold(11);
		elapse(5001);
		pagesTo(10);
		// still moving after 5 s: retry page 11, then step 10 again
		elapse(5001);
		assertEquals(11, GameState.tutorialStep);
		GameDriver.release(11);
		long before = GameState.tutorialStart;
		GameDriver.tap(15);
		assertEquals(10, GameState.tutorialStep);
		assertTrue(GameState.tutorialStart > before);
		int[][] steps = {{16, 17}, {24, 25}, {28, 29}, {32, 33}};
		long[] limits = {8001, 5001, 6001, 6001};
		for (int k = 0; k < steps.length; k++) {
			GameState.tutorialStep = steps[k][0] - 1;
			GameState.tutorialRedraw = true;
			GameDriver.tap(15);
			assertEquals(steps[k][0], GameState.tutorialStep);
			elapse(limits[k]);
			assertEquals(steps[k][1], GameState.tutorialStep);
			GameDriver.tap(15);
			assertEquals(steps[k][0], GameState.tutorialStep);
		}
		quit();
	}
}
