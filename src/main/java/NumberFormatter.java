final class NumberFormatter {
	// Ends a boost: no boost time, no target speed, no boost bar.
	static void resetBoost() {
		boostTime = 0;
		boostTarget = -1;
		GameState.boostTimer = 0;
	}
	// After a crash: the traffic just ahead of the player is moved on (see Race.clearAhead).
	static void resetCars() {
		Race.clearAhead();
	}
	// After a crash: double score, slow motion, shake and the running combo end.
	static void resetEffects() {
		GameState.doubleScore.active = false;
		GameState.slowMotion = 0;
		GameState.slowMotionActive = false;
		GameState.shake = 0;
		GameState.comboTimer = 0;
		GameState.comboPoints = 0;
		GameState.comboCount = 0;
	}
	// Converts a value in 4096ths (the game's fixed point, 4096 = 1) to hundredths, rounded:
	// 3481 gives 85.
	static int toDecimal(int fixed) {
		return (fixed * 100 + 2048) >> 12;
	}
	// Vibrates the phone for length * step ms (the start keys use 18, 4096, false, 10). What the
	// strength and repeat arguments did is not known; the phone's vibration has no such settings.
	static void vibrate(int length, int strength, boolean repeat, int step) {
		if (GloftASP6.display != null) {
			GloftASP6.display.vibrate(length * step);
		}
	}
	// Boosted speed on the 4096 = top speed scale, -1 when there is no boost
	static int boostTarget = -1;
	// Time left of the boost, in 4096ths of a second
	static int boostTime;
	// Countdown frame: the engine's rev falls back unless a start key keeps it up (Car.rev).
	static void updateCountdown(int delta) {
		GameState.launchRev -= delta >> 1;
		if (GameState.launchRev < 0) {
			GameState.launchRev = 0;
		}
	}
	// Writes a value in hundredths with two decimals: 85 gives "0.85", 105 gives "1.05".
	static StringBuffer formatDecimal(int value) {
		StringBuffer text = new StringBuffer();
		if (value < 0) {
			text.append('-');
			value = -value;
		}
		text.append(value / 100).append('.');
		if (value % 100 < 10) {
			text.append('0');
		}
		return text.append(value % 100);
	}
}
