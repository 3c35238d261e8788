/**
 * Start offsets and sizes of consecutive blocks in a shared index range;
 * each start is the previous start plus the previous block's size.
 */
interface LayoutConstants {
	/**
	 * Block 0 starts at 10, as block1Start shows, so indices 0 to 9 come before it. With a
	 * slotCount of 2, this size is 10, block1Start is 20, block1Size is 20 and block2Start is 40.
	 */
	public static final int block0Size = GameState.slotCount * 5;
	public static final int block1Start = 10 + LayoutConstants.block0Size;
	public static final int block1Size = GameState.slotCount * 5 * 2;
	public static final int block2Start = LayoutConstants.block1Start + LayoutConstants.block1Size;
	public static final int block2Size = GameState.slotCount * 5 * 4;
	public static final int block3Start = LayoutConstants.block2Start + LayoutConstants.block2Size;
	/**
	 * block3Size and block5Size both depend on GameState.optionTable.length, taking 9 indices and
	 * 1 index per entry.
	 */
	public static final int block3Size = GameState.optionTable.length * 9;
	public static final int block4Start = LayoutConstants.block3Start + LayoutConstants.block3Size;
	public static final int block4Size = GameState.groupCount * 9 * 4;
	public static final int block5Start = LayoutConstants.block4Start + LayoutConstants.block4Size;
	public static final int block5Size = GameState.optionTable.length;
	public static final int block6Start = LayoutConstants.block5Start + LayoutConstants.block5Size;
	/**
	 * ItemTables.entryCount is 3, so block 6 spans three indices.
	 */
	public static final int block6Size = ItemTables.entryCount;
	public static final int block7Start = LayoutConstants.block6Start + LayoutConstants.block6Size;
	public static final int block7Size = GameState.slotCount * 5;
	public static final int block8Start = LayoutConstants.block7Start + LayoutConstants.block7Size;
	/**
	 * From block8Start on, the sizes are fixed at 4, 4, 4, 4, 5 and 9, so block14Start is
	 * block8Start plus 30.
	 */
	public static final int block9Start = LayoutConstants.block8Start + 4;
	public static final int block10Start = LayoutConstants.block9Start + 4;
	public static final int block11Start = LayoutConstants.block10Start + 4;
	public static final int block12Start = LayoutConstants.block11Start + 4;
	public static final int block13Start = LayoutConstants.block12Start + 5;
	public static final int block14Start = LayoutConstants.block13Start + 9;
}
