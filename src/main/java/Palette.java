final class Palette {
	static int[] colors;
}
