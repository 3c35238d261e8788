final class ScreenMetrics {
	static int bannerY;
	static int dialogMessageY;
	static int headerGap;
	static int hudHeight;
	static int labelColX;
	static int lineHeight;
	static int listRowHeight;
	static int listTop;
	static int menuIndent;
	static int menuWidth;
	static int promptY;
	static int rowGap;
	static int rowOffset;
	static int rowSpacing;
	static int titleY;
	static int titleYLow;
	static int totalLabelX;
	static int totalValueX;
	static int totalY;
	static int valueColX;
}
