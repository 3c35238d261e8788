import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;

/**
 * State control, text drawing, saving and the car-stat arithmetic.
 */
final class Calculator {
	// Sets every key state to 0.
	static void clearKeys() {
		for (int k = 0; k < GameState.keys.length; k++) {
			GameState.keys[k] = 0;
		}
	}
	// Draws lines made by wrap().
	static void drawLines(byte[] lines, int font, int x, int y, int anchor) {
		GameState.fonts[font].drawLines(GameState.graphics, new String(lines), x, y, anchor);
	}
	static void drawTextId(int id, int font, int x, int y, int anchor) {
		GameState.drawString(Strings.getString(id), font, x, y, anchor);
	}
	static void fillArea(int x, int y, int w, int h) {
		GameState.graphics.fillRect(x, y, w, h);
	}
	// Back to the state before this one (the hint pages return to the pause menu).
	static void goBack() {
		setState(GameState.previousState);
	}
	// Prepares the step loader of state 2: it counts from step 0.
	static void initLoading() {
		GameState.loadCounter = 0;
	}
	static void initialize() {
		loadSaved();
	}
	// Clears the key states and the key events not yet read, so a key held across a
	// transition does not act in the new state.
	static void resetInput() {
		for (int k = 0; k < GameCanvas.pressed.length; k++) {
			GameCanvas.pressed[k] = false;
			GameCanvas.released[k] = false;
		}
		clearKeys();
	}
	static void resumeState() {
		setState(GameState.nextState);
	}
	// Progress records saved (GameState.getSavedCount)
	static int savedRecords;

	// Writes the progress (money, unlocks, results, ranks, cars, parts, name) to record store
	// "progress".
	static void saveProgress() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			progress(new DataOutputStream(bytes), null);
		} catch (IOException e) {}
		store("progress", bytes.toByteArray());
		savedRecords = 1;
	}

	// Writes the settings (sound, units) to record store "settings".
	static void saveSettings() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			settings(new DataOutputStream(bytes), null);
		} catch (IOException e) {}
		store("settings", bytes.toByteArray());
	}

	// Reads back what saveProgress and saveSettings wrote, at the start. Without saved progress
	// the first name entry offers the test drive (60).
	static void loadSaved() {
		byte[] data = restore("progress");
		GameState.testDriveMenu = data == null;
		try {
			if (data != null) {
				progress(null, new DataInputStream(new ByteArrayInputStream(data)));
				savedRecords = 1;
			}
			data = restore("settings");
			if (data != null) {
				settings(null, new DataInputStream(new ByteArrayInputStream(data)));
			}
		} catch (IOException e) {}
	}

	// The progress record, written to out or read from in, one field after the other.
	private static void progress(DataOutputStream out, DataInputStream in) throws IOException {
		GameState.money = value(out, in, GameState.money);
		GameState.moneySpent = value(out, in, GameState.moneySpent);
		GameState.stars = value(out, in, GameState.stars);
		GameState.experience = value(out, in, GameState.experience);
		GameState.xpLevel = value(out, in, GameState.xpLevel);
		GameState.rankBand = value(out, in, GameState.rankBand);
		GameState.unlockCount = value(out, in, GameState.unlockCount);
		GameState.nameConfirmed = value(out, in, GameState.nameConfirmed ? 1 : 0) != 0;
		if (out != null) {
			out.writeUTF(GameState.playerName == null ? "" : GameState.playerName);
		} else {
			GameState.playerName = in.readUTF();
			if (GameState.playerName.length() == 0) {
				GameState.playerName = null;
			}
		}
		GameState.levelStates = ints(out, in, GameState.levelStates);
		GameState.levelRanks = ints(out, in, GameState.levelRanks);
		GameState.bestResults = ints(out, in, GameState.bestResults);
		GameState.challengeRecords = ints(out, in, GameState.challengeRecords);
		GameState.achievements = flags(out, in, GameState.achievements);
		GameState.carStatus = ints(out, in, GameState.carStatus);
		GameState.driverStates = ints(out, in, GameState.driverStates);
		GameState.equipped = bytes(out, in, GameState.equipped);
		GameState.itemStates = bytes(out, in, GameState.itemStates);
		GameState.raceSetup = bytes(out, in, GameState.raceSetup);
	}

	private static void settings(DataOutputStream out, DataInputStream in) throws IOException {
		GameState.soundOn = value(out, in, GameState.soundOn ? 1 : 0) != 0;
		GameState.soundEffects = value(out, in, GameState.soundEffects ? 1 : 0) != 0;
		GameState.musicOn = value(out, in, GameState.musicOn ? 1 : 0) != 0;
		GameState.metricUnits = value(out, in, GameState.metricUnits ? 1 : 0) != 0;
	}

	// Writes v to out and returns it, or returns the value read from in.
	private static int value(DataOutputStream out, DataInputStream in, int v) throws IOException {
		if (out != null) {
			out.writeInt(v);
			return v;
		}
		return in.readInt();
	}

	// An array as its length (-1 for none) and its elements. Reading fills the array in place when
	// it has the saved length, so tables that share it keep doing so; a saved null keeps it.
	private static int[] ints(DataOutputStream out, DataInputStream in, int[] a) throws IOException {
		int n = value(out, in, a == null ? -1 : a.length);
		if (n >= 0 && (a == null || a.length != n)) {
			a = new int[n];
		}
		for (int k = 0; k < n; k++) {
			a[k] = value(out, in, a[k]);
		}
		return a;
	}

	private static int[][] ints(DataOutputStream out, DataInputStream in, int[][] a) throws IOException {
		int n = value(out, in, a == null ? -1 : a.length);
		if (n >= 0 && (a == null || a.length != n)) {
			a = new int[n][];
		}
		for (int k = 0; k < n; k++) {
			a[k] = ints(out, in, a[k]);
		}
		return a;
	}

	private static int[][][] ints(DataOutputStream out, DataInputStream in, int[][][] a) throws IOException {
		int n = value(out, in, a == null ? -1 : a.length);
		if (n >= 0 && (a == null || a.length != n)) {
			a = new int[n][][];
		}
		for (int k = 0; k < n; k++) {
			a[k] = ints(out, in, a[k]);
		}
		return a;
	}

	private static byte[] bytes(DataOutputStream out, DataInputStream in, byte[] a) throws IOException {
		int n = value(out, in, a == null ? -1 : a.length);
		if (n >= 0 && (a == null || a.length != n)) {
			a = new byte[n];
		}
		for (int k = 0; k < n; k++) {
			a[k] = (byte) value(out, in, a[k]);
		}
		return a;
	}

	private static byte[][] bytes(DataOutputStream out, DataInputStream in, byte[][] a) throws IOException {
		int n = value(out, in, a == null ? -1 : a.length);
		if (n >= 0 && (a == null || a.length != n)) {
			a = new byte[n][];
		}
		for (int k = 0; k < n; k++) {
			a[k] = bytes(out, in, a[k]);
		}
		return a;
	}

	private static byte[][][] bytes(DataOutputStream out, DataInputStream in, byte[][][] a) throws IOException {
		int n = value(out, in, a == null ? -1 : a.length);
		if (n >= 0 && (a == null || a.length != n)) {
			a = new byte[n][][];
		}
		for (int k = 0; k < n; k++) {
			a[k] = bytes(out, in, a[k]);
		}
		return a;
	}

	private static boolean[] flags(DataOutputStream out, DataInputStream in, boolean[] a) throws IOException {
		int n = value(out, in, a == null ? -1 : a.length);
		if (n >= 0 && (a == null || a.length != n)) {
			a = new boolean[n];
		}
		for (int k = 0; k < n; k++) {
			a[k] = value(out, in, a[k] ? 1 : 0) != 0;
		}
		return a;
	}

	// Writes data as record 1 of the record store name.
	private static void store(String name, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {}
	}

	// Record 1 of the record store name, or null when it was never written.
	private static byte[] restore(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}
	static void setState(int state) {
		GameState.previousState = GameState.state;
		GameState.state = state;
		GameState.subStep = 0;
		GameState.needsRedraw = true;
	}
	// The race pop-up: a combo level 0.. (its points, doubled with double score), 1111 or 2222
	// challenge 1 or 2 met, or a crash penalty (negative, or 0, given as state 50 ends).
	static void showBonus(int code, boolean doubled) {
		Race.popupCode = code;
		if (code < 0 || GameState.state == 53) {
			Race.popupPoints = code;
		} else if (code < GameState.comboThresholds.length) {
			Race.popupPoints = GameState.comboThresholds[code] << (doubled ? 1 : 0);
		}
		GameState.messageTimer = 4096;
	}
	/**
	 * Fills stats[1..4] with the upgrade levels that the parts of a car config add to stats 1 to
	 * 4: config[c] is the row chosen in category c, and GameState.itemPrices[c][row][1..4] are
	 * that row's levels. Categories 0 (paint) and 1 (accent) change no stat.
	 */
	static void computeAll(int[] stats, byte[] config) {
		for (int s = 0; s < stats.length; s++) {
			stats[s] = 0;
		}
		for (int c = 2; c < config.length; c++) {
			int[] row = GameState.itemPrices[c][config[c]];
			for (int s = 1; s < stats.length; s++) {
				stats[s] += row[s];
			}
		}
	}

	/**
	 * Makes car the one the tuning screens work on: the preview choices start as its equipped
	 * parts, and both stat sets are computed from them.
	 */
	static void loadCar(int car) {
		System.arraycopy(GameState.equipped[car], 0, GameState.lastChoices, 0, GameState.lastChoices.length);
		computeAll(GameState.currentStats, GameState.equipped[car]);
		computeAll(GameState.previewStats, GameState.lastChoices);
	}

	/**
	 * The shown value of stat 1..4 of a car whose stock value is raw, under the levels in stats:
	 * each level adds upgradeStep[stat] percent, except for stat 2, where it adds upgradeStep[2]
	 * itself. Stat 3 (a time in tenths) has negative levels, so it drops.
	 */
	static int statValue(short raw, int stat, int[] stats) {
		if (stat == 2) {
			return raw + GameState.upgradeStep[stat] * stats[stat];
		}
		return raw * (100 + GameState.upgradeStep[stat] * stats[stat]) / 100;
	}
	// Line-breaks text to the width; the result is drawn by drawLines().
	static byte[] wrap(String text, int font, int width) {
		return GameState.wrapText(text, font, width).getBytes();
	}
}
