import javax.microedition.media.Player;

final class Strings {
	static void closePack() {
	}
	static String getString(int a0) {
		return null;
	}
	static String getText(int a0) {
		return null;
	}
	static void initSound() {
	}
	static boolean isPlaying(int a0) {
		return false;
	}
	static void load(int a0, int a1) {
	}
	static void loadImages(int a0, int a1, int a2) {
	}
	static void loadSounds(int a0) {
	}
	static void loadSprites(int a0) {
	}
	static void openPack(String a0) {
	}
	static boolean play(int a0, int a1, int a2) {
		return false;
	}
	static void preload(int a0, int a1) {
	}
	static int randomInt(int a0, int a1) {
		return 0;
	}
	static void stop(int a0) {
	}
	static int[] channelStates;
	static int[] currentSound;
	static int[] loadedSounds;
	static int[] loopCounts;
	static Player[] players;
	static int[] soundState;
	static boolean stopped;
	static String format(String template, String arg) {
		return null;
	}
}
