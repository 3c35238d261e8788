import javax.microedition.lcdui.Graphics;

final class FontMetrics {
	static int lastWidth;
	int style;
	int[] metrics = new int[4];

	void drawScrollingText(Graphics g, String text, int x, int y, int anchor, int w, int h) {
	}
	void drawShifted(Graphics g, int frame, int x, int y, int h, int flags) {
	}
	int getFrameWidth(int frame) {
		return 0;
	}
	int getFrameHeight(int frame) {
		return 0;
	}
	int getSpan(int frame) {
		return 0;
	}
	int measure(String text, int start, int end) {
		return 0;
	}
	void paintFrame(Graphics g, int frame, int x, int y, int flags) {
	}
	void paintFrame(Graphics g, int frame, int palette, int x, int y, int flags) {
	}
	int pointX(int frame, int point) {
		return 0;
	}
	int pointY(int frame, int point) {
		return 0;
	}
	void setPalette(int palette) {
	}
}
