final class Calculator {
	static void clearKeys() {
	}
	static void drawLines(byte[] a0, int a1, int a2, int a3, int a4) {
	}
	static void drawTextId(int a0, int a1, int a2, int a3, int a4) {
	}
	static void fillArea(int a0, int a1, int a2, int a3) {
	}
	static void goBack() {
	}
	static void initLoading() {
	}
	static void initialize() {
	}
	static void resetInput() {
	}
	static void resumeState() {
	}
	static void saveProgress() {
	}
	static void saveSettings() {
	}
	static void setState(int a0) {
	}
	static void showBonus(int a0, boolean a1) {
	}
	static void computeAll(int[] stats, byte[] config) {
	}
	static void loadCar(int car) {
	}
	static int statValue(short raw, int stat, int[] stats) {
		return 0;
	}
	static byte[] wrap(String text, int font, int width) {
		return null;
	}
}
