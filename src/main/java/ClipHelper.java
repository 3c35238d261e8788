import javax.microedition.lcdui.Font;

/**
 * Clipping, resource loading and the race screens.
 */
final class ClipHelper {
	// Frames the menu loading takes
	static final int loadingSteps = 8;

	// The race HUD (Race is the plain stand-in for the missing race code).
	static void drawHud() {
		Race.hud();
	}
	// The panel of a menu over the race: rows + extra rows of ScreenMetrics.rowSpacing, centred
	// in the race view, moved down by shift, with a border of the given width. Returns its top.
	static int drawPanel(int rows, int shift, int extra, int border) {
		int h = (rows + extra) * ScreenMetrics.rowSpacing;
		int w = ScreenMetrics.menuWidth;
		int x = (176 - w) / 2;
		int y = Camera.viewY + (Camera.viewHeight - h) / 2 + shift;
		GameState.graphics.setColor(8974079);
		GameState.graphics.fillRoundRect(x - border, y - border, w + 2 * border, h + 2 * border, 8, 8);
		GameState.graphics.setColor(294843);
		GameState.graphics.fillRoundRect(x, y, w, h, 8, 8);
		return y;
	}
	// Frees the menu resources; the next menu loading (state 12) reads them again.
	static void freeResources() {
		GameState.menuData = null;
		GameState.iconImage = null;
	}
	// Fonts 0 small, 1 large, 2 the digits, drawn with the system font.
	static void loadFonts() {
		GameState.fonts = new FontMetrics[] {new FontMetrics(Font.SIZE_SMALL), new FontMetrics(Font.SIZE_MEDIUM),
				new FontMetrics(Font.SIZE_LARGE)};
	}
	// A sprite of the open pack; the art is missing, so it is a placeholder box.
	static FontMetrics loadSprite(int index, boolean cached, int palette, int frame) {
		return new FontMetrics(80, 40);
	}
	static void setClip(int x, int y, int w, int h) {
		GameState.graphics.setClip(x, y, w, h);
	}
	// Clips to the race view.
	static void setGameClip() {
		setClip(0, Camera.viewY, 176, Camera.viewHeight);
	}
	// Frees the race: the track and the other cars, after saving what the race earned (state 54
	// put it in the progress). A career race ends here, so the next race is not taken for a
	// career level unless state 40 starts one again.
	static void unloadRace() {
		Calculator.saveProgress();
		GameState.trackFlags = null;
		Race.racers = null;
		Race.traffic = null;
		GameState.countdownSprite = null;
		GameState.careerMode = false;
	}
	// The crashed car slides to a stop while the other cars drive on.
	static void updateCrash() {
		Race.crashStep(GameState.frameDelta);
	}
	// One step of the menu loading a frame: the images, the sprites if they were freed, the menu
	// data. Advances loadStep towards 39 and returns true when done.
	static boolean updateLoading() {
		switch (GameState.loadCounter) {
			case 0:
				if (GameState.iconImage == null) {
					Strings.openPack("/0");
					Strings.loadImages(0, -1, -1);
					Strings.closePack();
				}
				break;
			case 1:
				if (GameState.sprites == null) {
					Strings.openPack("/2");
					Strings.loadSprites(2);
					Strings.closePack();
				}
				break;
			case 2:
				if (GameState.menuData == null) {
					Strings.openPack("/4");
					Display.loadMenu();
					Strings.closePack();
				}
				break;
		}
		if (GameState.loadCounter < loadingSteps) {
			GameState.loadCounter++;
		}
		GameState.loadStep = GameState.loadCounter * 39 / loadingSteps;
		return GameState.loadCounter >= loadingSteps;
	}
	// One step of the race loading a frame, 28 in all: the track and its cars, the countdown
	// sprite, then the race is put at its start. True when done.
	static boolean updateRaceLoading() {
		switch (GameState.loadStep) {
			case 0:
				Race.build(Race.track);
				break;
			case 1:
				GameState.countdownSprite = new FontMetrics(48, 48);
				break;
			case 27:
				Display.startRace();
				break;
		}
		return ++GameState.loadStep >= 28;
	}
	// The player's car: keys, speed, gear, lane, motion, pickups.
	static void drivePlayer(int delta) {
		Race.drive(delta);
	}
	// The other cars, and the player's car running into one (crash, state 50) or passing it.
	static void updateTraffic(int delta) {
		Race.others(delta);
	}
}
