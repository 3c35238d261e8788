import javax.microedition.lcdui.Graphics;

/**
 * The screen cache, the common screen parts and the menus.
 */
final class Display {
	static final int headerHeight = 20;

	// Screens draw their background into the cached image between beginScreen and endScreen;
	// flush copies it back to the screen within the clip.
	static void beginScreen() {
		GameState.graphics = GameState.bufferGraphics;
		GameState.graphics.setClip(0, 0, 176, 205);
	}
	// The title background; its art is missing, so it is a plain colour with a light band at the
	// top (the title) and at the bottom (the softkeys) when asked for.
	static void drawBackground(boolean topBand, boolean bottomBand) {
		GameState.graphics.setColor(0x1D5F7A);
		GameState.graphics.fillRect(0, 0, 176, 205);
		GameState.graphics.setColor(8974079);
		if (topBand) {
			GameState.graphics.fillRect(0, 0, 176, headerHeight << 1);
		}
		if (bottomBand) {
			GameState.graphics.fillRect(0, 205 - headerHeight, 176, headerHeight);
		}
	}
	// The loading screen: plain, with the title.
	static void drawLoading() {
		ClipHelper.setClip(0, 0, 176, 205);
		GameState.graphics.setColor(294843);
		GameState.graphics.fillRect(0, 0, 176, 205);
		GameState.drawTitleBar(88, 60);
	}
	// The logo (sprite 35, a blank placeholder) at the top of the title background.
	static void drawTitle() {
		GameState.sprites[35].paintFrame(GameState.graphics, 0, 88, 0, 0);
	}
	static void endScreen() {
		GameState.graphics = GameCanvas.screenGraphics;
	}

	static void flush() {
		GameCanvas.screenGraphics.drawImage(GameState.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
	// Returns to the node one level up the menu path and enters its state.
	static void goBack() {
		GameState.menuLevel--;
		GameState.menuStart = GameState.menuHistory[GameState.menuLevel];
		Calculator.setState(GameState.menuData[GameState.menuStart][0]);
	}

	/*
	 * The menu tree. Pack /4, which held it, is missing, so it ships here. Node n is
	 * {state, title text, row 0 text, link 0, row 1 text, link 1, ...}; a link is a node, -1 none.
	 * openMenu(r) enters the node of link r one level deeper, or returns to it when it is already
	 * on the path. Only the generic lists (17, and the yes/no dialogs 34 and 60) draw the row
	 * texts; the other screens draw their own rows and use the links.
	 *
	 *  0 main menu (16), promotion module active: career 14, garage 15, time trial 27,
	 *    test drive 20, promotion 12, stats 2, options 1, info 13, exit 21
	 * 25 the same without the promotion module, 26 with its two entries (the simple module).
	 *    The rows are GameState.basicMenu / extendedMenu / fullMenu; setMenuRoot picks the root.
	 *  1 options (18)                   2 stats (23)
	 * 14 name entry (21) -> garage 15; the test-drive offer (60) opens over it
	 * 15 garage (22): career 3, car dealer 16, tuning 17, drivers 19
	 *  3 career: world chooser (25) -> 4 level chooser (26) -> 5 level start (40)
	 *  5 level start (40): 0 race setup 6, 1 stake shop 7 (objective 5)
	 *  6 race setup (41)
	 *  7 stake shop (33): 0 car choice 8 (time trial), 1 race setup 6 (career, from 40)
	 *  8 car choice (63) -> race setup 6
	 * 16 car dealer (27) -> back to the garage 15
	 * 17 tuning (29): 0 upgrades 18, 1 back to the garage 15
	 * 18 upgrades (30) -> back to tuning 17
	 * 19 drivers (31)
	 * 27 time trial (61) -> 9 stage choice (62): 0 car choice 8, 1 stake shop 7 (stage 5)
	 * 20 test-drive menu (58): its row -> race setup 6
	 * 10 help pages (19)    11 about (20)    12 promotion (7)    21 exit (0)
	 * 13 info (17): help 10, about 11
	 * 22 yes/no dialog of 34 (save), 23 yes/no dialog of 60 (test-drive offer)
	 * 24 not used
	 * resetLevel rebuilds the career path 0, 14, 15, 3; state 43 sets nodes 0, 27 and the
	 * test-drive menu's level by hand.
	 */
	static final int[][] menuTree = {
		{16, -1, 199, 14, 202, 15, 206, 27, 208, 20, 207, 12, 201, 2, 203, 1, 209, 13, 212, 21},
		{18, 203},
		{23, 225},
		{25, 373, -1, 4},
		{26, -1, -1, 5, -1, 5},
		{40, -1, -1, 6, -1, 7},
		{41, -1},
		{33, 221, -1, 8, -1, 6},
		{63, 216, -1, 6},
		{62, -1, -1, 8, -1, 7},
		{19, 204},
		{20, 205},
		{7, -1},
		{17, 209, 204, 10, 205, 11},
		{21, 222, -1, 15},
		{22, 211, 236, 3, 223, 16, 220, 17, 219, 19},
		{27, 213, -1, 15},
		{29, 220, -1, 18, -1, 15},
		{30, -1, -1, 17},
		{31, 219},
		{58, 204, 231, 6},
		{0, -1},
		{34, 229, 21, -1, 22, -1},
		{60, 230, 21, -1, 22, -1},
		{-1, -1},
		{16, -1, 199, 14, 202, 15, 206, 27, 208, 20, 201, 2, 203, 1, 209, 13, 212, 21},
		{16, -1, 199, 14, 202, 15, 206, 27, 207, 12, 208, 20, 201, 2, 203, 1, 209, 13, 210, 12, 212, 21},
		{61, 214, -1, 9},
	};

	// "Reads" the menu tree and the menu texts of pack /4.
	static void loadMenu() {
		GameState.menuData = menuTree;
		GameState.briefingText = Strings.getText(215);
		GameState.defaultName = Strings.getString(217);
	}
	// Stages the race that state 41 set up, before the menus are freed: the track, worked out as
	// state 41 does. The loading steps start from 0.
	static void loadRace() {
		int track = GameState.careerMode ? GameState.careerLevels[GameState.world][2 + GameState.level] : GameState.raceSetup[6];
		if (GameState.testDrive) {
			track = 4;
		}
		if (GameState.raceMode == 1) {
			track = GameState.trialData[GameState.careerMode ? GameState.careerLevels[GameState.world][2 + GameState.level]
					: GameState.raceSetup[1]][13];
		}
		Race.track = track;
		GameState.loadStep = 0;
	}
	// Follows link n of the current node: enters the linked node one level deeper, with its first
	// row selected, or returns to its level when it is already on the path; then enters its state.
	static void openMenu(int n) {
		int node = GameState.menuData[GameState.menuStart][3 + 2 * n];
		int level = GameState.menuLevel;
		GameState.menuHistory[level] = GameState.menuStart;
		while (level >= 0 && GameState.menuHistory[level] != node) {
			level--;
		}
		if (level < 0) {
			level = GameState.menuLevel + 1;
			GameState.menuHistory[level] = node;
			GameState.menuIndex[level] = 0;
		}
		GameState.menuLevel = level;
		GameState.menuStart = node;
		Calculator.setState(GameState.menuData[node][0]);
	}

	// Makes node the current one at depth 0. The main menu's rows depend on the promotion module,
	// so the tree has three roots (26 simple module, 0 module, 25 none) and the main menu picks
	// its root on entry. resetLevel makes node 3 current with it before rebuilding the path.
	static void setMenuRoot(int node) {
		GameState.menuLevel = 0;
		GameState.menuStart = GameState.menuHistory[0] = node;
	}
	// Puts the race back at its start without loading it again (retry, restart).
	static void startRace() {
		Race.start();
	}
	/**
	 * The generic list at depth k: the node of state 17 that openMenu entered, or the yes/no node
	 * of state 34 or 60, which opens over the node of the screen before it. Draws the title and the
	 * rows, moves menuIndex[k] and returns true when a row is confirmed. Back leaves a menu
	 * (goBack) and answers a dialog with its last row, "no".
	 */
	static boolean updateMenu(int k) {
		int[] node = GameState.menuData[GameState.menuStart];
		boolean dialog = node[0] != GameState.state;
		for (int n = 0; node[0] != GameState.state; n++) {
			node = GameState.menuData[n];
		}
		int rows = (node.length - 2) / 2;
		if (GameState.firstFrame || GameState.resumed) {
			if (!GameState.firstFrame) {
				GameState.menuIndex[k] = 0;
			}
			beginScreen();
			ClipHelper.setClip(0, 0, 176, 205);
			drawHeader(GameState.graphics, Strings.getString(node[1]), 12, Strings.getString(2), Strings.getString(1), true, false);
			GameState.drawFrame(Layout.frameX, Layout.frameY, Layout.frameW, Layout.frameH, Layout.frameInnerX, Layout.frameInnerY, Layout.frameInnerW, Layout.frameInnerH, 0, 294843, 8974079);
			GameState.fonts[1].setPalette(1);
			Calculator.drawTextId(node[1], 1, Layout.helpTitleX, Layout.helpTitleY, 3);
			endScreen();
			GameState.dirty[k] = true;
			flush();
		}
		if (GameState.dirty[k]) {
			if (!GameState.resumed) {
				ClipHelper.setClip(Layout.frameX, Layout.frameInnerY, Layout.frameW, Layout.frameInnerH);
				flush();
				ClipHelper.setClip(0, 0, 176, 205);
			}
			GameState.graphics.setColor(0xFFFFFF);
			GameState.graphics.fillRect(Layout.listHighlightX, GameState.menuIndex[k] * Layout.testMenuSpacing + Layout.testHighlightY, Layout.listHighlightW + 1, Layout.listHighlightH);
			for (int r = 0; r < rows; r++) {
				GameState.fonts[1].setPalette(r == GameState.menuIndex[k] ? 0 : 1);
				Calculator.drawTextId(node[2 + 2 * r], 1, Layout.testMenuX, Layout.testMenuY + r * Layout.testMenuSpacing, 6);
			}
			GameState.dirty[k] = false;
		}
		if (GameState.keys[19] == 1) {
			if (GameState.soundOn) {
				Strings.play(15, 0, 1);
			}
			if (dialog) {
				GameState.menuIndex[k] = rows - 1;
				return true;
			}
			goBack();
			return false;
		}
		return GameState.handleMenuInput(k, rows, 11, 12, true);
	}

	/**
	 * Runs every frame on the options lists (18) and says whether the rows need a redraw. A confirm
	 * on row 0 cycles the sound: on (music) -> effects only -> off -> on, which the row shows as
	 * texts 20, 18 and 22; on row 1 it switches the units.
	 */
	static boolean toggleOption(int row) {
		if (row > 1 || GameState.keys[15] != 1 && GameState.keys[6] != 1 && GameState.keys[18] != 1) {
			return false;
		}
		if (row == 1) {
			GameState.metricUnits = !GameState.metricUnits;
		} else if (GameState.musicOn) {
			GameState.musicOn = false;
			GameState.soundEffects = true;
		} else if (GameState.soundEffects) {
			GameState.soundOn = GameState.soundEffects = false;
			Strings.stop(0);
		} else {
			GameState.soundOn = GameState.musicOn = true;
		}
		return true;
	}
	// The header bar with its icon and title, and the softkey labels. arrows puts the left and right
	// arrows beside the title (the screen pages sideways); background fills the screen under the
	// header with the menu background first.
	static void drawHeader(Graphics g, String title, int icon, String back, String ok, boolean arrows, boolean background) {
		if (background) {
			g.setColor(294843);
			g.fillRect(0, headerHeight, 176, 205 - headerHeight);
		}
		g.setColor(8974079);
		g.fillRect(0, 0, 176, headerHeight);
		if (arrows) {
			GameState.sprites[44].paintFrame(g, 7, 4, (headerHeight >> 1) - 4, 0);
			GameState.sprites[44].paintFrame(g, 7, 164, (headerHeight >> 1) - 4, 2);
		}
		GameState.sprites[46].paintFrame(g, icon, 2, 2, 0);
		GameState.fonts[1].setPalette(1);
		GameState.drawString(title, 1, 88, headerHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
		GameState.setSoftkeys(back, ok);
	}
	// A progress bar from x to 176 - x, filled by step out of total.
	static void drawProgress(int x, int y, int step, int total) {
		int w = 176 - 2 * x;
		GameState.graphics.setColor(8974079);
		GameState.graphics.drawRect(x, y, w, 6);
		GameState.graphics.fillRect(x + 2, y + 2, (w - 3) * Math.min(step, total) / total, 3);
	}
	/**
	 * The input of the pickers and shop lists: moves menuIndex[level] like
	 * GameState.handleMenuInput and shows the back label with "buy" (buyLabel) or "OK" (okLabel)
	 * on the confirm softkey. A confirm counts only while one of the two is shown.
	 */
	static boolean handleSelection(int level, int count, int keyPrev, int keyNext, boolean wrap, boolean okLabel, boolean buyLabel) {
		GameState.setSoftkeys(Strings.getString(2), buyLabel ? Strings.getString(10) : okLabel ? Strings.getString(1) : null);
		return GameState.handleMenuInput(level, count, keyPrev, keyNext, wrap) && (okLabel || buyLabel);
	}

	/**
	 * The shops' dialog, drawn every frame while GameState.confirming: the message in a box at x, y,
	 * w wide. Type 0 asks yes (confirm keys) or no (back); type 1 only tells, and any of those keys
	 * closes it. Returns 0 while open, 1 for yes, 2 for no or closed; closing clears confirming and
	 * has the screen redrawn.
	 */
	static int showDialog(String message, int type, int x, int y, int w) {
		int lines = 2;
		for (int k = message.indexOf('\n'); k >= 0; k = message.indexOf('\n', k + 1)) {
			lines++;
		}
		int h = lines * GameState.fonts[0].getFrameHeight(0);
		GameState.drawFrame(x, y, w, h, x + 2, y + 2, w - 4, h - 4, 0, 294843, 8974079);
		GameState.fonts[0].setPalette(1);
		GameState.drawWrapped(message, 0, x + (w >> 1), y + (h >> 1), Graphics.VCENTER | Graphics.HCENTER);
		if (type == 0) {
			GameState.setSoftkeys(Strings.getString(22), Strings.getString(21));
		} else {
			GameState.setSoftkeys(null, Strings.getString(1));
		}
		int answer = 0;
		if (GameState.keys[15] == 1 || GameState.keys[6] == 1 || GameState.keys[18] == 1) {
			answer = type == 0 ? 1 : 2;
		} else if (GameState.keys[19] == 1) {
			answer = 2;
		}
		if (answer != 0) {
			GameState.confirming = false;
			GameState.dirty[GameState.menuLevel] = true;
			GameState.needsRedraw = true;
		}
		return answer;
	}
}
