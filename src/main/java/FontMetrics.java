import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite or a font. The art packs are not part of the source, so a sprite's frames are plain
 * boxes of a fixed size, and a font draws its text with the phone's system font.
 */
final class FontMetrics {
	// Width of the last text drawn or measured
	static int lastWidth;
	// Text colours by palette: 0 selected, 1 normal, 2 money, 3 a drop, 4 a rise
	static final int[] palettes = {0x000000, 0x102040, 0x806000, 0xA00000, 0x006000};

	// 0 plain, 1 with a light shade, 3 and 4 shaded and bold (headings and prompts)
	int style = 1;
	// [3] is the spacing after a label
	int[] metrics = new int[4];
	int palette = 1;
	int frameWidth;
	int frameHeight;
	Font font;

	// A placeholder sprite whose frames are small boxes
	FontMetrics() {
		this(8, 8);
	}

	FontMetrics(int frameWidth, int frameHeight) {
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
	}

	// A font drawn with the system font of the given size
	FontMetrics(int size) {
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
		frameWidth = font.charWidth('0');
		frameHeight = font.getHeight();
		metrics[3] = font.charWidth(' ');
	}

	void setPalette(int palette) {
		this.palette = palette;
	}

	int getFrameWidth(int frame) {
		return frameWidth;
	}

	int getFrameHeight(int frame) {
		return frameHeight;
	}

	int getSpan(int frame) {
		return frameWidth;
	}

	// The anchor point of a frame: the frame's centre
	int pointX(int frame, int point) {
		return frameWidth >> 1;
	}

	int pointY(int frame, int point) {
		return frameHeight >> 1;
	}

	// A frame is drawn as the outline of its box, from (x, y).
	void paintFrame(Graphics g, int frame, int x, int y, int flags) {
		g.setColor(0xC0C0C0);
		g.drawRect(x, y, frameWidth - 1, frameHeight - 1);
	}

	void paintFrame(Graphics g, int frame, int palette, int x, int y, int flags) {
		this.palette = palette;
		paintFrame(g, frame, x, y, flags);
	}

	void drawShifted(Graphics g, int frame, int shift, int x, int y, int flags) {
		paintFrame(g, frame, x + shift, y, flags);
	}

	int measure(String text, int start, int end) {
		return lastWidth = font().substringWidth(text, start, end - start);
	}

	final Font font() {
		if (font == null) {
			font = Font.getDefaultFont();
		}
		return style < 3 ? font : Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
	}

	// Draws one line of text; the anchor may hold VCENTER, which the phone's drawString lacks.
	void draw(Graphics g, String text, int x, int y, int anchor) {
		Font f = font();
		g.setFont(f);
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= f.getHeight() >> 1;
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		}
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
			anchor |= Graphics.TOP;
		}
		if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
			anchor |= Graphics.LEFT;
		}
		if (style != 0) {
			g.setColor(0xFFFFFF);
			g.drawString(text, x + 1, y + 1, anchor);
		}
		g.setColor(palettes[palette % palettes.length]);
		g.drawString(text, x, y, anchor);
		lastWidth = f.stringWidth(text);
	}

	// Draws text with '\n' breaks, the block placed at (x, y) by the anchor.
	void drawLines(Graphics g, String text, int x, int y, int anchor) {
		int lineHeight = font().getHeight();
		int lines = 1;
		for (int k = text.indexOf('\n'); k >= 0; k = text.indexOf('\n', k + 1)) {
			lines++;
		}
		int top = y;
		if ((anchor & Graphics.VCENTER) != 0) {
			top = y - lines * lineHeight / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			top = y - lines * lineHeight;
		}
		int lineAnchor = anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER) | Graphics.TOP;
		int start = 0;
		for (int line = 0; line < lines; line++) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			draw(g, text.substring(start, end), x, top + line * lineHeight, lineAnchor);
			start = end + 1;
		}
	}

	// Text with '\n' breaks inside a w x h window; the caller moves y to scroll it.
	void drawScrollingText(Graphics g, String text, int x, int y, int anchor, int w, int h) {
		drawLines(g, text, x, y, anchor);
	}
}
