final class ClipHelper {
	static void drawHud() {
	}
	static int drawPanel(int a0, int a1, int a2, int a3) {
		return 0;
	}
	static void freeResources() {
	}
	static void loadFonts() {
	}
	static FontMetrics loadSprite(int a0, boolean a1, int a2, int a3) {
		return null;
	}
	static void setClip(int a0, int a1, int a2, int a3) {
	}
	static void setGameClip() {
	}
	static void unloadRace() {
	}
	static boolean updateAltLoading() {
		return false;
	}
	static void updateCrash() {
	}
	static boolean updateLoading() {
		return false;
	}
	static boolean updateRaceLoading() {
		return false;
	}
	static void updateBackground(int delta) {
	}
	static void updateTraffic(int delta) {
	}
}
