/**
 * The accent colours of tuning category 1 (screen 30): a car's accent is the index
 * GameState.equipped[car][1] into this table.
 */
final class Palette {
	static int[] colors = {0xD01010, 0x1040D0, 0xF0C000, 0x20A020};
}
