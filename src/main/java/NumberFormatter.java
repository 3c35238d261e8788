final class NumberFormatter {
	static void resetBoost() {
	}
	static void resetCars() {
	}
	static void resetEffects() {
	}
	static int toDecimal(int a0) {
		return 0;
	}
	static void vibrate(int a0, int a1, boolean a2, int a3) {
	}
	static int boostTarget;
	static int boostTime;
	static void updateCountdown(int delta) {
	}
	static StringBuffer formatDecimal(int value) {
		return null;
	}
}
