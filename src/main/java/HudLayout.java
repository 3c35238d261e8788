/**
 * Screen layout constants built from two scale factors and their ratio, aspectRatio. Most sizes
 * multiply a fixed number by aspectRatio or scaleY and truncate with an int cast, so every result
 * rounds down. The tables hold label ids, per-level goal rows, mirrored left and right offset
 * pairs and a list of outline points. createLabelIds and createLevelGoals each run once, from
 * their field initializers.
 */
interface HudLayout {
	/**
	 * scaleX is 128/176, about 0.727, and scaleY is 160/204, about 0.784.
	 */
	public static final float scaleX = 128f / 176f;
	public static final float scaleY = 160f / 204f;
	/**
	 * Equals scaleY divided by scaleX, which is 220/204 or about 1.078.
	 */
	public static final float aspectRatio = 160f / 128f / (204f / 176f);
	/**
	 * scaleY * 10 is about 7.84 and truncates to 7, so this is 87.
	 */
	public static final int centerY = 80 + (int)(HudLayout.scaleY * 10.0f);
	/**
	 * 280 * 1.078 is about 301.96 and truncates to 301; scaled128, scaled640, scaled200 and
	 * scaled500 are worked out the same way and give 138, 690, 215 and 539.
	 */
	public static final int scaled280 = (int)(HudLayout.aspectRatio * 280.0f);
	public static final int scaled128 = (int)(HudLayout.aspectRatio * 128.0f);
	public static final int scaled640 = (int)(HudLayout.aspectRatio * 640.0f);
	/**
	 * Multiplying by zero makes originX, originY and originZ all 0.
	 */
	public static final int originX = (int)(HudLayout.aspectRatio * 0.0f);
	public static final int originY = (int)(HudLayout.aspectRatio * 0.0f);
	public static final int originZ = (int)(HudLayout.aspectRatio * 0.0f);
	public static final int scaled200 = (int)(HudLayout.aspectRatio * 200.0f);
	/**
	 * 88 * 1.078 is about 94.9 and truncates to 94, so this is 66.
	 */
	public static final int bottomOffsetY = 160 - (int)(HudLayout.aspectRatio * 88.0f);
	/**
	 * About 7.55, which truncates to 7, the same value as DisplayScale.unitSize.
	 */
	public static final int scaled7 = (int)(HudLayout.aspectRatio * 7.0f);
	public static final int scaled500 = (int)(HudLayout.aspectRatio * 500.0f);
	/**
	 * 17 * 0.784 is about 13.3, so this is 13.
	 */
	public static final int lineHeight = (int)(HudLayout.scaleY * 17.0f);
	/**
	 * Holds the same four values as ItemTables.itemLabelIds.
	 */
	public static final int[] labelIds = HudLayout.createLabelIds();
	/**
	 * Seven rows: rows 0 and 1 are empty, and rows 2 to 6 each hold seven ints whose first entry
	 * equals the row index.
	 */
	public static final int[][] levelGoals = HudLayout.createLevelGoals();
	/**
	 * Eleven pairs in which the second point mirrors the first in x and keeps its y, for example
	 * {-11, -1} and {11, -1}.
	 */
	public static final byte[][][] sideOffsets = new byte[][][]{{{-11, -1}, {11, -1}}, {{-11, 3}, {11, 3}}, {{-8, 5}, {8, 5}}, {{-9, 3}, {9, 3}}, {{-10, 6}, {10, 6}}, {{-11, 3}, {11, 3}}, {{-11, 4}, {11, 4}}, {{-10, 5}, {10, 5}}, {{-11, 4}, {11, 4}}, {{-10, 2}, {10, 2}}, {{-13, 2}, {13, 2}}};
	// Alternating x, y coordinates of an outline, scaled to the screen
	public static final int[] outlinePoints = new int[]{(int)(HudLayout.scaleX * 21.0f), (int)(HudLayout.scaleY * 17.0f), (int)(HudLayout.scaleX * 19.0f), (int)(HudLayout.scaleY * 17.0f), (int)(HudLayout.scaleX * 17.0f), (int)(HudLayout.scaleY * 17.0f), (int)(HudLayout.scaleX * 15.0f), (int)(HudLayout.scaleY * 17.0f), (int)(HudLayout.scaleX * 13.0f), (int)(HudLayout.scaleY * 17.0f), (int)(HudLayout.scaleX * 11.0f), (int)(HudLayout.scaleY * 17.0f), (int)(HudLayout.scaleX * 9.0f), (int)(HudLayout.scaleY * 17.0f), (int)(HudLayout.scaleX * 7.0f), (int)(HudLayout.scaleY * 17.0f), (int)(HudLayout.scaleX * 5.0f), (int)(HudLayout.scaleY * 17.0f), (int)(HudLayout.scaleX * 3.0f), (int)(HudLayout.scaleY * 15.0f), (int)(HudLayout.scaleX * 2.0f), (int)(HudLayout.scaleY * 14.0f), (int)(HudLayout.scaleX * 1.0f) + 1, (int)(HudLayout.scaleY * 12.0f), (int)(HudLayout.scaleX * 1.0f) + 1, (int)(HudLayout.scaleY * 10.0f), (int)(HudLayout.scaleX * 1.0f) + 1, (int)(HudLayout.scaleY * 8.0f), (int)(HudLayout.scaleX * 1.0f) + 1, (int)(HudLayout.scaleY * 6.0f), (int)(HudLayout.scaleX * 2.0f), (int)(HudLayout.scaleY * 4.0f), (int)(HudLayout.scaleX * 3.0f), (int)(HudLayout.scaleY * 3.0f), (int)(HudLayout.scaleX * 5.0f), (int)(HudLayout.scaleY * 2.0f), (int)(HudLayout.scaleX * 7.0f), (int)(HudLayout.scaleY * 1.0f) + 1, (int)(HudLayout.scaleX * 9.0f), (int)(HudLayout.scaleY * 1.0f) + 1, (int)(HudLayout.scaleX * 11.0f), (int)(HudLayout.scaleY * 1.0f) + 1, (int)(HudLayout.scaleX * 13.0f), (int)(HudLayout.scaleY * 1.0f) + 1, (int)(HudLayout.scaleX * 15.0f), (int)(HudLayout.scaleY * 1.0f) + 1, (int)(HudLayout.scaleX * 17.0f), (int)(HudLayout.scaleY * 1.0f) + 1, (int)(HudLayout.scaleX * 19.0f), (int)(HudLayout.scaleY * 1.0f) + 1, (int)(HudLayout.scaleX * 21.0f), (int)(HudLayout.scaleY * 1.0f) + 1, (int)(HudLayout.scaleX * 23.0f), (int)(HudLayout.scaleY * 1.0f) + 1, (int)(HudLayout.scaleX * 25.0f), (int)(HudLayout.scaleY * 1.0f) + 1, (int)(HudLayout.scaleX * 27.0f), (int)(HudLayout.scaleY * 1.0f) + 1, (int)(HudLayout.scaleX * 29.0f), (int)(HudLayout.scaleY * 1.0f) + 1, (int)(HudLayout.scaleX * 31.0f), (int)(HudLayout.scaleY * 1.0f) + 1, (int)(HudLayout.scaleX * 33.0f), (int)(HudLayout.scaleY * 1.0f) + 1, (int)(HudLayout.scaleX * 35.0f), (int)(HudLayout.scaleY * 1.0f) + 1, (int)(HudLayout.scaleX * 37.0f), (int)(HudLayout.scaleY * 1.0f) + 1, (int)(HudLayout.scaleX * 39.0f), (int)(HudLayout.scaleY * 2.0f), (int)(HudLayout.scaleX * 41.0f), (int)(HudLayout.scaleY * 4.0f), (int)(HudLayout.scaleX * 42.0f) + 2, (int)(HudLayout.scaleY * 6.0f), (int)(HudLayout.scaleX * 42.0f) + 2, (int)(HudLayout.scaleY * 8.0f), (int)(HudLayout.scaleX * 42.0f) + 2, (int)(HudLayout.scaleY * 10.0f), (int)(HudLayout.scaleX * 42.0f) + 2, (int)(HudLayout.scaleY * 12.0f), (int)(HudLayout.scaleX * 41.0f) + 2, (int)(HudLayout.scaleY * 14.0f), (int)(HudLayout.scaleX * 40.0f) + 2, (int)(HudLayout.scaleY * 15.0f), (int)(HudLayout.scaleX * 38.0f) + 2, (int)(HudLayout.scaleY * 17.0f), (int)(HudLayout.scaleX * 36.0f), (int)(HudLayout.scaleY * 17.0f), (int)(HudLayout.scaleX * 34.0f), (int)(HudLayout.scaleY * 17.0f), (int)(HudLayout.scaleX * 32.0f), (int)(HudLayout.scaleY * 17.0f), (int)(HudLayout.scaleX * 30.0f), (int)(HudLayout.scaleY * 17.0f), (int)(HudLayout.scaleX * 28.0f), (int)(HudLayout.scaleY * 17.0f), (int)(HudLayout.scaleX * 26.0f), (int)(HudLayout.scaleY * 17.0f), (int)(HudLayout.scaleX * 24.0f), (int)(HudLayout.scaleY * 17.0f)};

	/**
	 * Returns a new array on each call, but it is called only by the labelIds initializer, so all
	 * readers share that one array.
	 */
	static int[] createLabelIds() {
		return new int[]{264, 270, 268, 269};
	}

	/**
	 * Rows 0 and 1 have length 0, so reading any element of them throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static int[][] createLevelGoals() {
		return new int[][]{new int[0], new int[0], {2, 25, 5, 4000, 30, 24, 10}, {3, 30, 7, 5000, 50, 30, 20},
				{4, 60, 10, 6000, 80, 45, 30}, {5, 200, 13, 7000, 250, 70, 50}, {6, 0, 0, 3500, 170, 0, 100}};
	}
}
