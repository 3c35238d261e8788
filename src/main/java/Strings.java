import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Texts, resource packs and sound channels. The packs (/0 /2 /3 /4 /6) are not part of the
 * source: a text is shown as a placeholder naming its id, images and sprites are blank
 * placeholders, and a sound without data leaves its channel silent.
 */
final class Strings {
	static final int channels = 1;
	// Sound data by id, read from pack /6; none is shipped
	static byte[][] sounds = new byte[33][];
	static InputStream pack;
	static final Random random = new Random();

	// Per channel: the sound last asked for, the sound loaded, its state (0 none, 2 prepared,
	// 3 started), its loop count and its player
	static int[] currentSound = {-1};
	static int[] loadedSounds = {-1};
	static int[] channelStates = new int[channels];
	static int[] loopCounts = new int[channels];
	static Player[] players = new Player[channels];
	static boolean stopped = true;

	static String getString(int id) {
		return "#" + id;
	}

	static String getText(int id) {
		return "#" + id;
	}

	// Puts arg in place of the template's first %-mark, or after the template when it has none.
	static String format(String template, String arg) {
		int mark = template.indexOf('%');
		if (mark < 0) {
			return arg.length() == 0 ? template : template + " " + arg;
		}
		return template.substring(0, mark) + arg + template.substring(Math.min(mark + 2, template.length()));
	}

	static int randomInt(int low, int high) {
		return low + (random.nextInt() >>> 1) % (high - low);
	}

	static void openPack(String name) {
		pack = Strings.class.getResourceAsStream(name);
	}

	static void closePack() {
		try {
			if (pack != null) {
				pack.close();
			}
		} catch (Exception e) {
			;
		}
		pack = null;
	}

	// The images of pack /0: the promotion icon is a blank placeholder.
	static void loadImages(int first, int last, int palette) {
		GameState.iconImage = Image.createImage(24, 12);
	}

	// The sprites of pack /2, all blank placeholders.
	static void loadSprites(int pack) {
		GameState.sprites = new FontMetrics[48];
		for (int k = 0; k < GameState.sprites.length; k++) {
			GameState.sprites[k] = new FontMetrics();
		}
		GameState.countdownSprite = new FontMetrics(32, 32);
		GameState.levelIcons = new FontMetrics();
		GameState.nameSprite = new FontMetrics();
		GameState.selectSprite = new FontMetrics();
		GameState.carSprites = new FontMetrics(40, 24);
	}

	// The sounds of pack /6 from the given id on. The pack is not shipped and its format is not
	// known, so no sound data is read: those channels stay silent.
	static void loadSounds(int first) {
		for (int id = first; id < sounds.length; id++) {
			sounds[id] = null;
		}
	}

	static void initSound() {
		for (int ch = 0; ch < channels; ch++) {
			if (players[ch] != null) {
				players[ch].close();
				players[ch] = null;
			}
			loadedSounds[ch] = -1;
			channelStates[ch] = 0;
		}
	}

	// Loads a sound onto a channel; without data the channel stays silent.
	static void load(int id, int ch) throws Exception {
		if (players[ch] != null) {
			players[ch].close();
			players[ch] = null;
		}
		loadedSounds[ch] = id;
		channelStates[ch] = 0;
		if (id >= 0 && id < sounds.length && sounds[id] != null) {
			players[ch] = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/midi");
			players[ch].prefetch();
			channelStates[ch] = 2;
		}
	}

	static void preload(int id, int ch) {
		try {
			if (loadedSounds[ch] != id || players[ch] == null) {
				load(id, ch);
			}
		} catch (Exception e) {
			channelStates[ch] = 0;
		}
	}

	// Asks the sound thread to play a sound; loops 0 means forever. False if the request failed.
	static boolean play(int id, int ch, int loops) {
		currentSound[ch] = id;
		SoundThread.ensureStarted();
		try {
			SoundThread.request(id, ch, loops);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	static boolean isPlaying(int ch) {
		return players[ch] != null && players[ch].getState() == Player.STARTED;
	}

	static void stop(int ch) {
		try {
			if (players[ch] != null) {
				players[ch].stop();
				channelStates[ch] = 2;
			}
		} catch (Exception e) {
			;
		}
		stopped = true;
	}
}
