/**
 * Sizes shared by the menus drawn over the race and by the achievement and result lists, in pixels
 * of the 176 x 205 screen.
 */
final class ScreenMetrics {
	// Text line height, as HudLayout.lineHeight
	static final int lineHeight = HudLayout.lineHeight;

	// HUD strip at the bottom of the race screen; the race view is above it
	static final int hudHeight = 26;

	// Options over the race (18): title at panel top + lineHeight + headerGap, rows every 2 lines
	static final int headerGap = 5;
	static final int menuWidth = 150;
	static final int menuIndent = 8;

	// Pause menu (45): title at panel top + rowSpacing + rowOffset, rows rowGap below it; the
	// panel (ClipHelper.drawPanel) is rows * rowSpacing high and menuWidth wide
	static final int rowSpacing = lineHeight + 5;
	static final int rowOffset = -(int) (5 * HudLayout.scaleY);
	static final int rowGap = (int) (8 * HudLayout.scaleY);

	// Retry prompt (47): the message and the objective above the dialog box
	static final int dialogMessageY = 34;

	// Blinking prompt line of the results (54) and controls (55) screens
	static final int promptY = 176;

	// Achievements and results (36, 38): bonus banner, title, rows of labels and values, total
	static final int bannerY = 25;
	static final int titleY = 26;
	static final int titleYLow = 43;
	static final int listTop = 58;
	static final int listRowHeight = 11;
	static final int labelColX = 12;
	static final int valueColX = 164;
	static final int totalY = 172;
	static final int totalLabelX = labelColX;
	static final int totalValueX = valueColX;
}
