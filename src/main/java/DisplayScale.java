/**
 * Screen constants: scale equals HudLayout.scaleY, 160/204 or about 0.784, and unitSize truncates
 * 7 * 1.078 to 7.
 */
interface DisplayScale {
	public static final float scale = DisplayScale.computeScale();
	public static final int unitSize = (int)(HudLayout.aspectRatio * 7.0f);
	public static final int[][] colorTable = new int[][]{{0, 0, 526344, 526344, 526344, 526344, 1513239, 1513239, 1710618}, {16304128, 16304128, 16304128, 16304128, 16304128, 16304128, 16310288, 16310288, 16310288}, {51200, 51200, 51200, 51200, 51200, 51200, 57360, 57360, 57360}};
	/**
	 * init always returns true, so ready is true once the interface is initialized.
	 */
	public static final boolean ready = DisplayScale.init();

	static float computeScale() {
		return 160f / 204f;
	}

	static boolean init() {
		return true;
	}
}
