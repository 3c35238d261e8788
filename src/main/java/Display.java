import javax.microedition.lcdui.Graphics;

final class Display {
	static void beginScreen() {
	}
	static void drawBackground(boolean a0, boolean a1) {
	}
	static void drawBorder() {
	}
	static void drawLoading() {
	}
	static void drawTitle() {
	}
	static void endScreen() {
	}
	static void flush() {
	}
	static void goBack() {
	}
	static void loadMenu() {
	}
	static void loadRace() {
	}
	static void openMenu(int a0) {
	}
	static void selectMode(int a0) {
	}
	static void setBackground(int a0) {
	}
	static void startRace() {
	}
	static boolean updateMenu(int a0) {
		return false;
	}
	static boolean animateSelection(int row) {
		return false;
	}
	static void drawHeader(Graphics g, String title, int icon, String back, String ok, boolean a, boolean b) {
	}
	static void drawProgress(int x, int y, int step, int total) {
	}
	static boolean handleSelection(int level, int count, int keyPrev, int keyNext, boolean wrap, boolean okLabel, boolean buyLabel) {
		return false;
	}
	static int showDialog(String message, int type, int x, int y, int w) {
		return 0;
	}
}
