/**
 * Fixed tables: four-entry arrays of ids, amounts, label ids, prices and bonus points, plus
 * entryTable with three rows of four ints. Its row count, 3, becomes entryCount and the size of
 * LayoutConstants block 6.
 */
interface ItemTables {
	public static final int[] itemIds = new int[]{236, 223, 220, 219};
	public static final int[] itemAmounts = new int[]{3, 5, 12, 10};
	public static final int[] itemLabelIds = new int[]{264, 270, 268, 269};
	public static final int[][] entryTable = new int[][]{{300, 28, 343, 6}, {299, 27, 342, 14}, {301, 29, 344, 21}};
	public static final int entryCount = ItemTables.entryTable.length;
	public static final int[] prices = new int[]{0, 2000, 5000, 10000};
	public static final boolean ready = ItemTables.init();

	static boolean init() {
		return true;
	}
	// Race bonus of each item (raceSetup[3]); type 5 pays it twice
	public static final int[] bonusPoints = new int[]{0, 100, 250, 500};
}
