import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The career race played through the running game: level start, countdown, racing and crash,
 * pause, lost and won race; then the rules the race rests on.
 */
public class RaceTest {

	// From the main menu through the name entry (and the test-drive offer, declined) and the
	// garage to the countdown of a career level of world 0 (opened as by a saved game).
	static void careerLevel(int level) {
		GameDriver.bootToMenu();
		GameState.levelStates[0][level] |= 2;
		GameDriver.tap(15);
		if (GameState.state == 21) {
			GameDriver.tap(2);
			GameDriver.tap(18);
		}
		if (GameState.state == 60) {
			GameDriver.frames(1);
			GameDriver.tap(12);
			GameDriver.tap(15);
		}
		assertEquals(22, GameState.state);
		GameDriver.tap(15);
		assertEquals(25, GameState.state);
		GameDriver.tap(15);
		assertEquals(26, GameState.state);
		while (GameState.menuIndex[GameState.menuLevel] != level) {
			GameDriver.tap(GameState.menuIndex[GameState.menuLevel] < level ? 14 : 13);
		}
		GameDriver.tap(15);
		GameDriver.until(42, 10);
		GameDriver.until(52, 60);
	}

	// A race of a type on track 0 as a quick race (not career), set up as the menus would, up to
	// the start of racing.
	static void race(int type) {
		GameState.raceMode = 0;
		GameState.careerMode = false;
		GameState.raceSetup[1] = 0;
		GameState.raceSetup[2] = 0;
		GameState.raceSetup[6] = 0;
		GameState.raceSetup[7] = (byte) type;
		Calculator.setState(41);
		GameDriver.until(52, 60);
		GameDriver.until(49, 300);
	}

	// A car in a lane less than reach ahead (or beside the player)
	static boolean blocked(int lane, int reach) {
		for (int k = 0; k < Race.traffic.length; k++) {
			int g = Race.gap(Race.traffic[k]);
			if (Race.traffic[k].lane == lane && g > -700 && g < reach) {
				return true;
			}
		}
		for (int k = 0; k < Race.racers.length; k++) {
			Car r = Race.racers[k];
			int g = r.progress() - GameState.playerCar.progress();
			if (r.active && r.lane == lane && g > -700 && g < reach && r.speed < GameState.playerCar.speed) {
				return true;
			}
		}
		return false;
	}

	// One frame of a player who holds fire and steers round the cars ahead, or brakes.
	static void drive() {
		Car p = GameState.playerCar;
		if (GameState.keys[15] <= 0) {
			GloftASP6.canvas.keyPressed(GameDriver.code(15));
		}
		if (blocked(p.lane, 2500) && (GameState.state == 49 || GameState.state == 59)) {
			for (int l = p.lane - 1; l <= p.lane + 1; l += 2) {
				if (l >= 0 && l < 3 && !blocked(l, 2500)) {
					GameDriver.tap(l < p.lane ? 13 : 14);
					return;
				}
			}
			if (blocked(p.lane, 1400)) {
				GloftASP6.canvas.keyReleased(GameDriver.code(15));
				GameDriver.tap(12);
				return;
			}
		}
		GameDriver.frames(1);
	}

	static void driveUntil(int state, int maxFrames) {
		for (int f = 0; f < maxFrames && GameState.state != state; f++) {
			drive();
		}
		GloftASP6.canvas.keyReleased(GameDriver.code(15));
		GameDriver.frames(1);
		assertEquals(state, GameState.state);
	}

	// The level chosen in the choosers is set up from the career tables and loaded.
	@Test
	public void levelStartSetsUpTheChosenLevel() {
		careerLevel(0);
		int track = GameState.careerLevels[0][2];
		int stage = GameState.careerLevels[0][7];
		assertTrue(GameState.careerMode);
		assertEquals(0, GameState.world);
		assertEquals(0, GameState.level);
		assertEquals(stage, GameState.raceSetup[7]);
		assertEquals(2, GameState.levelStates[0][0]);
		assertEquals(GameState.raceTable[track][stage][0], GameState.raceType);
		assertEquals(GameState.raceTable[track][stage][9], GameState.raceLimit);
		assertEquals(GameState.trackTable[track][11], GameState.raceSetup[5]);
		assertEquals(8, GameState.hintIds.length);
		assertEquals(track, Race.track);
		assertEquals(0, GameState.countdownStep);
	}

	// The camera pulls in, a start key held through the countdown revs the engine to the
	// launch gear 6; without it the car starts in gear 1; the punch driver starts at full speed.
	@Test
	public void countdownLaunchesTheCar() {
		careerLevel(0);
		GameDriver.frames(4);
		assertEquals(3, GameState.countdownStep);
		assertTrue(GameState.cameraBack > Camera.baseOffset);
		GameDriver.hold(15);
		while (GameState.countdownStep < 4) {
			GameDriver.frames(1);
		}
		assertEquals(Camera.baseOffset, GameState.cameraBack);
		assertEquals(0, GameState.playerCar.gear);
		GameDriver.until(49, 200);
		assertEquals(6, GameState.playerCar.gear);
		assertTrue(GameState.launchRev >= 1536);
		assertTrue((GameState.eventFlags & 0x40000) != 0);
		GameDriver.release(15);

		race(0);
		GameDriver.frames(1);
		assertEquals(1, GameState.playerCar.gear);
		assertEquals(0, GameState.speed);
		assertEquals(0, GameState.raceStats[2]);
		GameState.raceSetup[4] = 1;
		race(0);
		GameState.raceSetup[4] = -1;
		assertEquals(4096, GameState.speed);
	}

	// The keys drive the car (speed, gear, segment, lane, the lap clock of type 3); running
	// into traffic crashes (50), the black fade (53) puts the car back and the race goes on.
	@Test
	public void racingDrivesAndCrashes() {
		careerLevel(0);
		GameDriver.until(49, 300);
		GameDriver.hold(11);
		GameDriver.frames(50);
		Car p = GameState.playerCar;
		assertTrue(GameState.speed > 3000);
		assertTrue(p.gear > 3 && p.segment > 1);
		int lane = p.lane;
		GameDriver.tap(13);
		assertEquals(lane - 1, p.lane);
		GameDriver.tap(14);
		assertEquals(lane, p.lane);
		GameDriver.release(11);
		GameDriver.tap(12);
		// Traffic just ahead in the car's lane
		Car t = Race.traffic[0];
		t.placeAt(0, p.segment, p.lane, p.offset + 100);
		GameDriver.frames(1);
		assertEquals(50, GameState.state);
		assertTrue(p.crashed && GameState.crashTimer > 0);
		GameDriver.until(53, 60);
		GameDriver.until(49, 20);
		assertFalse(p.crashed);
		assertEquals(1, GameState.raceStats[6]);
		driveUntil(54, 3000);
	}

	// The pause menu over the race, its resume, options, hints, restart, quit and exit,
	// and the pause when the application is shown again.
	@Test
	public void pauseMenuRowsDoWhatTheySay() {
		careerLevel(0);
		GameDriver.until(49, 300);
		GameDriver.tap(18);
		assertEquals(45, GameState.state);
		assertEquals(49, GameState.pausedState);
		GameDriver.tap(19);
		GameDriver.until(49, 5);
		// options over the race, back to the pause menu
		GameDriver.tap(18);
		GameDriver.tap(12);
		GameDriver.tap(12);
		GameDriver.tap(15);
		assertEquals(18, GameState.state);
		GameDriver.frames(1);
		GameDriver.tap(19);
		assertEquals(45, GameState.state);
		// hint pages, paged on release, back to the pause menu
		GameDriver.tap(12);
		GameDriver.tap(12);
		GameDriver.tap(12);
		GameDriver.tap(15);
		assertEquals(48, GameState.state);
		GameDriver.tap(14);
		assertEquals(1, GameState.menuIndex[1]);
		GameDriver.tap(13);
		assertEquals(0, GameState.menuIndex[1]);
		GameDriver.tap(19);
		assertEquals(45, GameState.state);
		// restart: "no" returns, "yes" puts the race back to the countdown
		GameDriver.tap(12);
		GameDriver.tap(15);
		assertEquals(46, GameState.state);
		GameDriver.frames(1);
		GameDriver.tap(15);
		assertEquals(45, GameState.state);
		GameDriver.tap(12);
		GameDriver.tap(15);
		GameDriver.frames(1);
		GameDriver.tap(11);
		GameDriver.tap(15);
		assertEquals(52, GameState.state);
		assertEquals(0, GameState.playerCar.segment);
		assertEquals(1, GameState.playerCar.lap);
		// shown again: the race pauses
		GameDriver.until(49, 300);
		GameDriver.hideAndShow();
		GameDriver.frames(1);
		assertEquals(45, GameState.state);
		// quit race: to the main menu
		GameDriver.tap(12);
		GameDriver.tap(12);
		GameDriver.tap(12);
		GameDriver.tap(12);
		GameDriver.tap(15);
		GameDriver.frames(1);
		GameDriver.tap(11);
		GameDriver.tap(15);
		GameDriver.until(16, 100);
		assertFalse(GameState.careerMode);
		// exit game: to the exit sequence (state 0)
		careerLevel(0);
		GameDriver.tap(18);
		GameDriver.tap(11);
		GameDriver.tap(15);
		GameDriver.frames(1);
		GameDriver.tap(11);
		GameDriver.tap(15);
		assertEquals(0, GameState.state);
	}

	// A lost race stops on the retry prompt: yes races again from the countdown, no
	// leaves through 43 to the career (25).
	@Test
	public void lostRaceOffersARetry() {
		careerLevel(1);
		assertEquals(1, GameState.raceType);
		GameDriver.until(47, 1500);
		assertFalse(GameState.raceWon);
		GameDriver.frames(1);
		GameDriver.tap(15);
		assertEquals(52, GameState.state);
		assertEquals(GameState.raceLimit * 1000, GameState.raceTime);
		GameDriver.until(47, 1500);
		GameDriver.frames(1);
		GameDriver.tap(12);
		GameDriver.tap(15);
		assertEquals(43, GameState.state);
		GameDriver.until(26, 200);
		assertEquals(-1, GameState.levelRanks[0][1]);
	}

	// A won race shows its results, keeps the best result, the place and the challenges
	// met, pays the score, and goes on to the career win (37).
	@Test
	public void wonRaceShowsAndKeepsTheResult() {
		careerLevel(0);
		int stars = GameState.stars;
		int money = GameState.money;
		GameDriver.hold(15);
		GameDriver.until(49, 300);
		driveUntil(54, 3000);
		assertTrue(GameState.raceWon);
		GameDriver.frames(2);
		assertTrue(GameState.resultsSaved);
		assertEquals(GameState.finishRank, GameState.levelRanks[0][0]);
		assertEquals(stars + 2, GameState.stars);
		assertEquals(GameState.score, GameState.stats[16] + GameState.scoreLines[0][1]);
		assertTrue(GameState.money > money);
		assertEquals(GameState.challengeDone[0], GameState.challengeRecords[0][0][0]);
		assertEquals(1, GameState.challengeRecords[0][0][0]);
		GameDriver.tap(15);
		assertEquals(43, GameState.state);
		GameDriver.until(37, 200);
	}

	// Finish and win rule of each race type: the set-up lets the race end, then the place and
	// the outcome (54 won, 47 lost) follow.
	@Test
	public void eachRaceTypeFinishesAndWinsByItsRule() {
		GameDriver.bootToMenu();
		int[][] cases = {
				// type, setting, place, won
				{0, 2, 2, 1}, {0, 3, 3, 0}, {1, 1, 1, 1}, {1, 3, 3, 0}, {2, 0, 0, 1}, {2, 3, 3, 0},
				{3, 1, 1, 1}, {3, 3, 3, 0}, {4, 1, 1, 1}, {4, 3, -1, 0}, {5, 0, 0, 1}, {5, 1, 1, 0},
				{6, 1, 1, 1}, {6, 3, 3, 0}};
		for (int c = 0; c < cases.length; c++) {
			int type = cases[c][0];
			int n = cases[c][1];
			race(type);
			Car p = GameState.playerCar;
			int[] t = GameState.targets;
			switch (type) {
				case 0: case 5:
					// n opponents finish ahead of the player
					p.placeAt(GameState.raceLimit + 1, 0, 1, 0);
					for (int k = 0; k < Race.racers.length; k++) {
						Race.racers[k].placeAt(GameState.raceLimit + (k < n ? 1 : 0), 2, k % 2 * 2, 0);
					}
					break;
				case 1:
					GameState.pickups = t[n < 3 ? n : 2] - (n < 3 ? 0 : 1);
					GameState.raceTime = 0;
					break;
				case 2: case 6:
					GameState.raceStats[type == 2 ? 8 : 2] = n < 3 ? t[2] : 0;
					GameState.raceTime = n < 3 ? t[n] * 1000 : 0;
					break;
				case 3:
					p.placeAt(GameState.raceLimit + 1, 0, 1, 0);
					GameState.raceTime = t[n < 3 ? n : 2] * 1000 + (n < 3 ? 0 : 1000);
					break;
				case 4:
					GameState.crashCount = n;
					if (n < 3) {
						p.placeAt(GameState.raceLimit + 1, 0, 1, 0);
					}
					break;
			}
			GameDriver.until(cases[c][3] == 1 ? 54 : 47, 200);
			assertTrue("type " + type, GameState.raceFinished);
			if (cases[c][2] >= 0) {
				assertEquals("type " + type, cases[c][2], GameState.finishRank);
			}
		}
	}

	// A crash costs a quarter of the score with driver 0 (raceSetup[4]), else half; it ends the
	// streak, or in type 4 counts towards the three crashes that lose the race.
	@Test
	public void crashCostsScoreAndEndsTheStreak() {
		GameDriver.bootToMenu();
		for (int c = 0; c < 3; c++) {
			GameState.raceSetup[4] = (byte) (c == 1 ? 1 : 0);
			race(c == 2 ? 4 : 0);
			GameDriver.hold(11);
			GameDriver.frames(40);
			GameState.score = 1000;
			GameState.streak = 7;
			Car p = GameState.playerCar;
			Race.traffic[0].placeAt(0, p.segment, p.lane, p.offset + 100);
			GameDriver.frames(1);
			assertEquals(50, GameState.state);
			GameDriver.release(11);
			GameDriver.until(53, 60);
			assertEquals(c == 1 ? 500 : 750, GameState.score);
			assertEquals(-(1000 - GameState.score), GameState.stats[14]);
			assertEquals(1, GameState.stats[15]);
			assertEquals(c == 2 ? 7 : 0, GameState.streak);
			assertEquals(c == 2 ? 1 : 0, GameState.crashCount);
		}
		GameState.raceSetup[4] = -1;
	}

	// A challenge is met once its stat reaches the target (a "no more than" stat only at the
	// finish) and is kept only when the race is won.
	@Test
	public void challengesAreKeptOnAWin() {
		GameDriver.bootToMenu();
		for (int c = 0; c < 2; c++) {
			race(0);
			GameState.raceSetup[2] = 1;
			GameState.challengeRecords[0][1][0] = GameState.challengeRecords[0][1][1] = -1;
			// level 1 of world 0: traffic passed, and crashes judged at the finish
			GameState.raceStats[2] = GameState.challenges[0][1][2];
			GameDriver.frames(1);
			assertEquals(1, GameState.challengeDone[0]);
			assertEquals(-1, GameState.challengeDone[1]);
			GameState.playerCar.placeAt(GameState.raceLimit + 1, 0, 1, 0);
			for (int k = 0; k < Race.racers.length; k++) {
				Race.racers[k].placeAt(GameState.raceLimit + (c == 0 ? 1 : 0), 2, 0, 0);
			}
			GameDriver.frames(1);
			assertEquals(1, GameState.challengeDone[1]);
			GameDriver.until(c == 0 ? 47 : 54, 200);
			assertEquals(c == 0 ? -1 : 1, GameState.challengeRecords[0][1][0]);
			assertEquals(c == 0 ? -1 : 1, GameState.challengeRecords[0][1][1]);
		}
	}
}
