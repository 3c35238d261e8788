import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game state: every value the screens and the race share, and the drawing, menu and flow
 * helpers they call.
 */
final class GameState {
	static boolean advanced;
	// The 21 achievements: unlocked or not
	static boolean[] achievements = new boolean[21];
	// The first menu loading shows the splash instead of the progress bar
	static boolean altLoading = true;
	static int animSpeed;
	static boolean backEnabled;
	// Width of the XP bar's fill (176 - Layout.progressBarInset when full), kept by
	// GameScreen.updateRaceProgress() and animated by stepAnimation()
	static int barFill;
	// Main-menu rows (text ids) without the promotion module; each row is the link of the same
	// index of root node 25 in Display.loadMenu's tree. 199 becomes 200 while there is progress.
	static int[] basicMenu = {199, 202, 206, 208, 201, 203, 209, 212};
	// Best result of each career level: -1 none, else the time in ms (types 0, 3, 4, 5) or the
	// pickups / distance / overtakes (types 1, 2, 6)
	static int[][] bestResults = Race.fill(4, 5, -1);
	static int blinkClock;
	static int bonusX;
	static int bonusTime;
	static int boostSpeed;
	static int boostTimer;
	static String briefingText;
	static Graphics bufferGraphics;
	static Image bufferImage;
	static int cameraBack;
	static int cameraBlend;
	static int cameraDistance;
	static int cameraFront;
	static int cameraHeight;
	// Worlds on the career world choice (careerLevels rows)
	static int worldCount = 4;
	// Per time-trial track (trialData row): still locked (built on entering state 61)
	static boolean[] trialLocked = new boolean[5];
	static FontMetrics carSprites;
	// Stock stats per car: [0] top speed (km/h), [1] grip (4096ths, shown as a decimal), [2] time
	// to 100 km/h (tenths of a second, lower is better), [3] power
	static short[][] carStats = {{180, 3482, 98, 110}, {205, 3686, 82, 150}, {235, 3891, 66, 210}, {270, 4096, 52, 300},
			{285, 4219, 48, 330}, {300, 4342, 45, 360}, {315, 4465, 42, 390}, {330, 4588, 39, 420}, {345, 4710, 36, 450},
			{360, 4833, 33, 480}, {375, 4956, 30, 510}};
	// Per car: 0 locked, 1 for sale, 2 owned. Car 0 is the starting car.
	static int[] carStatus = {2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	// Career worlds: [1] name text, [2..6] track of levels 0..4, [7..11] their objective (race type)
	static int[][] careerLevels = {{0, 88, 0, 1, 0, 2, 1, 0, 1, 3, 2, 4}, {0, 89, 1, 2, 3, 1, 2, 3, 6, 0, 5, 4},
			{0, 90, 2, 3, 4, 3, 0, 1, 2, 6, 0, 5}, {0, 91, 3, 4, 0, 4, 2, 4, 3, 2, 6, 5}};
	static boolean careerMode;
	static int category;
	// Rows per tuning category: 0 paints (itemColors[car]), 1 accents (Palette.colors), 2..8 parts
	// (row 0 the stock part)
	static byte[] categoryCounts = {4, 4, 4, 4, 4, 4, 4, 4, 4};
	// Text id of each part [category][row]; row 0 shows text 298, categories 0 and 1 are colours
	static int[][] categoryNameIds = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 374, 375, 376}, {0, 377, 378, 379}, {0, 380, 381, 382}, {0, 383, 384, 385}, {0, 386, 387, 388}, {0, 389, 390, 391}, {0, 392, 393, 394}};
	// The two challenges of the race: -1 not met, 1 met
	static int[] challengeDone = {-1, -1};
	// Challenges recorded on a won career level: -1 never
	static int[][][] challengeRecords = {Race.fill(5, 2, -1), Race.fill(5, 2, -1), Race.fill(5, 2, -1), Race.fill(5, 2, -1)};
	// Two challenges per career level: raceStats index of each, then their targets (stat 8 in
	// thousands, stat 5 in km/h, stat 6 at most, judged at the finish)
	static int[][][] challenges = {
			{{5, 2, 180, 4}, {2, 6, 6, 0}, {1, 5, 2, 190}, {8, 4, 60, 1}, {6, 0, 1, 3}},
			{{0, 6, 4, 0}, {2, 1, 14, 3}, {5, 6, 195, 0}, {6, 3, 0, 5}, {4, 1, 2, 2}},
			{{2, 6, 20, 0}, {8, 1, 150, 4}, {3, 5, 6, 200}, {0, 1, 4, 4}, {6, 4, 0, 2}},
			{{1, 2, 5, 12}, {6, 5, 0, 200}, {8, 3, 160, 8}, {2, 1, 18, 5}, {0, 6, 1, 0}}};
	static boolean choiceMade;
	static int comboCount;
	static int comboPoints;
	// Combo levels: a combo's points are rounded up to the first level at or above them
	static int[] comboThresholds = {100, 250, 500, 1000, 2000, 5000, 10000};
	static int comboTimer;
	static boolean confirming;
	static int controlMode;
	static boolean countdownSoundPlayed;
	static FontMetrics countdownSprite;
	static int countdownStep;
	static int countdownTimer;
	static int crashTimer;
	// Upgrade levels of stats 1..4 from the equipped parts (Calculator.computeAll)
	static int[] currentStats = new int[5];
	static int currentTrack;
	static int cursorFrame;
	static int cursorY;
	static String defaultName;
	static int dialogStep;
	// Per menu depth (see menuIndex)
	static boolean[] dirty = new boolean[10];
	static int displaySpeed;
	static int experience;
	static Effect doubleScore = new Effect();
	static Effect effectOverlay = new Effect();
	static boolean engineSoundPlaying;
	// Per car the row chosen in each tuning category: [0] paint, [1] accent, [2..8] parts
	static byte[][] equipped = new byte[11][9];
	static int eventFlags;
	static int expBonus;
	static int expGain;
	// XP for a career race won, [raceType][finishRank]
	static int[][] expRewards = {{120, 80, 50}, {100, 70, 40}, {100, 70, 40}, {120, 80, 50}, {140, 90, 60}, {200, 0, 0}, {100, 70, 40}};
	// Main-menu rows with the promotion module (root node 0); 207 is its entry with the icon
	static int[] extendedMenu = {199, 202, 206, 208, 207, 201, 203, 209, 212};
	static int fadeTimer;
	static int finishRank;
	static boolean finishSoundPending;
	static long finishTimer;
	static boolean finished;
	static boolean firstFrame = true;
	static FontMetrics[] fonts;
	static int frameCount;
	static int frameDelta;
	static int frameIndex;
	static int frameMillis;
	// Main-menu rows with the simple promotion module (root node 26): its two entries 207, 210
	static int[] fullMenu = {199, 202, 206, 207, 208, 201, 203, 209, 210, 212};
	// Camera per gear 0..6: distance behind the car, view distance ahead, horizon height
	static int[] gearCameraBack = {600, 600, 630, 660, 690, 720, 760};
	static int[] gearCameraFront = {8192, 8192, 9216, 10240, 11264, 12288, 13312};
	static int[] gearCameraHeight = {71, 71, 70, 69, 68, 67, 66};
	static Car ghostCar;
	static int raceLimit;
	static Graphics graphics;
	static int groupCount;
	static int hintColor = 0xFFFFFF;
	static byte[] hintIds;
	static boolean hudHidden;
	static Image iconImage;
	static int iconX;
	static int iconY;
	static int idleCounter;
	// Frames before the pending menu music starts
	static int idleLimit = 20;
	static boolean idleMusicPending;
	// The paints of each car
	static int[][] itemColors = {{0xC00000, 0xF0F0F0, 0x101010, 0x2050C0}, {0xF0A000, 0xC00000, 0x208020, 0xF0F0F0}, {0x404040, 0xE0E000, 0x3060E0, 0xC02020}, {0xF0F0F0, 0x000000, 0xC00000, 0x808080},
			{0x2050C0, 0xF0F0F0, 0xF0A000, 0x101010}, {0x208020, 0x404040, 0xF0F0F0, 0xC00000}, {0xE0E000, 0x101010, 0x2050C0, 0xF0F0F0},
			{0x808080, 0xC00000, 0x208020, 0x3060E0}, {0x101010, 0xF0A000, 0xF0F0F0, 0x208020}, {0xC02020, 0xE0E000, 0x404040, 0x2050C0},
			{0xF0F0F0, 0x3060E0, 0x101010, 0xF0A000}};
	static int[] itemOffsets = new int[8];
	// Per [category][row]: [0] price in thousands, [1..4] the levels the part adds to stats 1..4
	static int[][][] itemPrices = {
			{{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}},
			{{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}},
			{{0, 0, 0, 0, 0}, {2, 1, 0, 0, 2}, {5, 2, 0, 0, 4}, {10, 3, 0, 0, 6}},
			{{0, 0, 0, 0, 0}, {2, 1, 0, -1, 0}, {5, 1, 0, -2, 0}, {10, 2, 0, -3, 0}},
			{{0, 0, 0, 0, 0}, {3, 0, 2, 0, 0}, {6, 0, 4, 0, 0}, {12, 0, 6, 0, 0}},
			{{0, 0, 0, 0, 0}, {2, 0, 1, 0, 0}, {4, 0, 2, 0, 0}, {8, 0, 3, 0, 0}},
			{{0, 0, 0, 0, 0}, {3, 0, 1, -1, 0}, {6, 0, 2, -1, 0}, {12, 0, 3, -2, 0}},
			{{0, 0, 0, 0, 0}, {4, 0, 0, -1, 2}, {8, 0, 0, -2, 4}, {15, 0, 0, -3, 6}},
			{{0, 0, 0, 0, 0}, {3, 1, 0, -1, 0}, {7, 2, 0, -1, 0}, {14, 3, 0, -1, 0}}};
	// Per driver (ItemTables.entryTable row): 0 locked, 1 new, 2 chosen once
	static int[] driverStates = new int[3];
	// Per [category][row][car]: 0 locked, 1 for sale, 2 owned. Paints, accents and stock parts
	// are owned; the first engine part is for sale from the start.
	static byte[][][] itemStates = newItemStates();
	static boolean keepNotice;
	static byte[] keyCodes;
	// Multi-tap letters of keys 1..9 (key indices 2..10), for the name entry
	static char[][] keyLetters = {{'1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
			{'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
			{'W', 'X', 'Y', 'Z', '9'}};
	static int[] keys = new int[20];
	// The rows the stat preview shows, per category (the cursor's row where it moved)
	static byte[] lastChoices = new byte[9];
	static int lastCost;
	static int lastSelection;
	static long lastTime;
	static int launchRev;
	static int level;
	static FontMetrics levelIcons;
	// Best place of each career level: -1 never finished
	static int[][] levelRanks = Race.fill(4, 5, -1);
	// Career levels: 0 locked, 1 just opened, 2 opened and started once; the first is open
	static int[][] levelStates = {{1, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
	static int lineCount;
	static int[] lineEnds;
	static boolean listDragging;
	static boolean listScrolling;
	static int listTop;
	static int loadCounter;
	static int loadStep;
	static int loadTimer;
	static boolean loadingShown;
	// The pause menu is drawn over the race
	static boolean menuActive = true;
	static byte menuCount;
	static int[][] menuData;
	// Node of Display.loadMenu's tree at each depth; menuHistory[menuLevel] == menuStart
	static int[] menuHistory = new int[10];
	// Frame of sprite 31 for each tuning category
	static int[] menuIcons = {14, 15, 16, 17, 18, 19, 20, 21, 22};
	// Selected row per depth. The deepest path (resetLevel's career path, level start, shop, race
	// setup) reaches depth 7, and the selection screens use menuLevel + 1.
	static int[] menuIndex = new int[10];
	// Rows of the options over the race (18 from the pause menu): sound (its label 13 is drawn
	// with the value), units
	static int[] raceOptionItems = {13, 232};
	// Text id of each tuning category
	static int[] menuLabels = {395, 396, 397, 398, 399, 400, 401, 402, 403};
	static int menuLevel;
	static int menuStart;
	static int messageTimer;
	static boolean metricUnits;
	// Pause-menu rows (45), also the titles of the screens they open: resume, restart, options,
	// hints, quit race, exit game
	static int[] pauseMenuItems = {4, 5, 203, 7, 8, 212};
	// The player's money: every shop, the stats screens and the race rewards use this one value
	// (at most 999999).
	static int money = 5000;
	static int moneySpent;
	static boolean musicOn;
	static boolean musicPlaying;
	static boolean musicStarted;
	static boolean nameConfirmed;
	static FontMetrics nameSprite;
	static boolean needsPurchase;
	static boolean needsRedraw;
	static int nextState;
	static boolean notEnoughMoney;
	static String notice;
	// Per objective (race type): [0] name text, [1] icon frame, [3] [4] colours, [6] the text
	// of a lost race ([1][6] + 1 is its singular)
	static int[][] objectiveTexts = {{81, 0, 0, 0xE02020, 0x801010, 0, 73}, {82, 1, 0, 0xFFD700, 0x806C00, 0, 74},
			{83, 2, 0, 0x20A0E0, 0x105070, 0, 76}, {84, 3, 0, 0xFFFFFF, 0x808080, 0, 77}, {85, 4, 0, 0xFF8000, 0x804000, 0, 78},
			{86, 5, 0, 0xA03080, 0x501840, 0, 79}, {87, 6, 0, 0x40C040, 0x206020, 0, 80}};
	static int[] optionTable;
	static int pageIndex;
	static int[][] pageItems;
	static boolean paintChanged;
	// Rows of the full-screen options (18): sound (label 19 drawn with the value), units, save
	static int[] optionItems = {19, 232, 233};
	static int pausedState;
	static int pendingMask;
	static boolean pendingSelect;
	static String pendingText;
	// Help pages (19), one text each
	static int[] helpTexts = {333, 334, 335, 336, 337, 338, 339};
	static boolean helpViewed;
	static int pickups;
	static Car playerCar;
	static String playerName;
	// Upgrade levels of stats 1..4 from lastChoices
	static int[] previewStats = new int[5];
	static int previousState;
	static int punchTimer;
	static boolean raceFinished;
	static int raceMode;
	// The race chosen: [0] car, [1] world or time trial, [2] level or stage, [3] item bought,
	// [4] driver, [5] race music, [6] track, [7] objective, [8] engine sound
	static byte[] raceSetup = {0, 0, 0, 0, -1, 0, 0, 0, 0};
	// Stats of the race: [0] rivals passed, [1] near misses, [2] traffic passed, [3] longest
	// combo, [4] boosts, [5] top speed shown, [6] crashes, [7] lane changes, [8] distance
	static int[] raceStats = new int[9];
	// Per track and stage: [0] race type, [5] control mode (1 = the car accelerates by itself),
	// [6..8] targets (type 1 pickups for places 0..2; types 2 and 6 seconds left for places 0
	// and 1, then the goal; type 3 seconds for places 0..2), [9] laps, or the time limit in
	// seconds for types 1, 2 and 6
	static int[][][] raceTable = Race.perTrack(new int[][] {{0, 0, 0, 0, 0, 0, 0, 0, 0, 2}, {1, 0, 0, 0, 0, 0, 20, 14, 8, 40},
			{2, 0, 0, 0, 0, 0, 10, 5, 120000, 45}, {3, 0, 0, 0, 0, 0, 19, 22, 26, 2}, {4, 0, 0, 0, 0, 0, 0, 0, 0, 2},
			{5, 0, 0, 0, 0, 0, 0, 0, 0, 2}, {6, 0, 0, 0, 0, 1, 12, 6, 12, 45}});
	static int raceTime;
	static int raceType;
	static boolean raceWon;
	static int[][] randomOffsets = new int[5][2];
	static boolean redrawMessage;
	static boolean resetMenu;
	static boolean resultPending;
	static boolean resultSoundPlayed;
	static boolean resultsSaved;
	static boolean resumeSound;
	static boolean resumed;
	// XP that opens each career level, [world][level] (the start of XP levels 1..5, 8..12,
	// 15..19 and 22..26)
	static int[][] levelOpenXp = {{0, 100, 250, 450, 700}, {1750, 2200, 2700, 3250, 3850}, {5950, 6750, 7600, 8500, 9450}, {12600, 13750, 14950, 16200, 17500}};
	static Car rivalCar;
	static int crashCount;
	// Per car: [0] unused, [1] XP level that puts it on sale, [2] sprite, [3] description text,
	// [4] badge frame (sprite 45), [5] accessory frame (sprite 8; below 0 none, and then no accent),
	// [6] unused, [7] price
	static int[][] carTable = {{0, 0, 32, 303, 0, -1, 0, 0}, {0, 1, 33, 304, 1, 0, 0, 15000}, {0, 8, 34, 305, 2, 1, 0, 40000}, {0, 16, 35, 306, 3, 2, 0, 90000},
			{0, 18, 36, 307, 4, 3, 0, 130000}, {0, 20, 37, 308, 5, 4, 0, 180000}, {0, 22, 38, 309, 6, 5, 0, 240000},
			{0, 24, 39, 310, 7, 6, 0, 310000}, {0, 26, 40, 311, 8, 7, 0, 390000}, {0, 28, 41, 312, 9, 8, 0, 480000},
			{0, 30, 42, 313, 10, 9, 0, 580000}};
	// Mark per status-screen row: -1 none, 0 blinking (something new behind it)
	static int[] rowStates = new int[4];
	static int savedTopSpeed;
	static int score;
	// Tally rows of the last race: [i][0] shown, [i][1] amount; row 0 the place bonus, row 9
	// the type-5 bonus
	static int[][] scoreLines = new int[10][2];
	static int scrollIndex;
	static int scrollOffset;
	static int scrollPos;
	static int scrollSpeed;
	static String seenNotice;
	static FontMetrics selectSprite;
	static int selectedTrack;
	static int shake;
	static boolean showResult;
	static int shownPaint;
	static int skyColor;
	static int slideOffset;
	static int slotCount;
	// Rows 1..8 of the earnings tally (36): [2] is the index in stats of the points the row shows
	// (passes, near misses, pickups, kinds 3..5, combos, crashes); [0] and [1] are not used.
	static int[][] tallyRows = {{0, 0, 0}, {0, 0, 0}, {0, 0, 1}, {0, 0, 2}, {0, 0, 3}, {0, 0, 4}, {0, 0, 5}, {0, 0, 13}, {0, 0, 14}};
	static int slowMotion;
	static boolean slowMotionActive;
	static boolean soundEffects;
	static boolean soundOn;
	// Per sound id: a playing sound gives way to one whose value is not above its own
	static int[] soundPriority = {9, 1, 1, 9, 9, 9, 9, 9, 6, 6, 6, 6, 6, 2, 5, 5, 5, 6, 8, 8, 8, 8, 1, 5, 5, 8, 8, 8, 1, 8, 7,
			8, 5};
	static boolean soundReady;
	static int speed;
	static FontMetrics splashSprite;
	static FontMetrics[] sprites;
	// Money for a career race won, [raceType][finishRank]
	static int[][] stageBonus = {{3000, 2000, 1000}, {2500, 1500, 800}, {2500, 1500, 800}, {3000, 2000, 1000}, {3500, 2500, 1200}, {6000, 0, 0}, {2500, 1500, 800}};
	static int stars;
	static int startSegment;
	// Stats screen (23): gold, silver, bronze results, cars owned, drivers unlocked
	static int[] statCounts = new int[5];
	static int state = 1;
	// Points of the race by kind: [0] passing, [1] near misses, [2] pickups, [13] combos,
	// [14] crash penalties; [15] crashes, [16] the final score
	static int[] stats = new int[17];
	static boolean stepChanged;
	// XP at which each level starts: level n runs from levelStartXp[n - 1] to levelStartXp[n],
	// and level 30 starts at levelStartXp[29], the most XP there is
	static int[] levelStartXp = {0, 100, 250, 450, 700, 1000, 1350, 1750, 2200, 2700, 3250, 3850, 4500, 5200, 5950, 6750, 7600, 8500, 9450, 10450, 11500, 12600, 13750, 14950, 16200, 17500, 18850, 20250, 21700, 23200};
	static int rankBand;
	// Levels at which the rank band (rankBand, rank title 349 + band) goes up
	static int[] rankBandLevels = {4, 8, 13, 19, 30};
	static int streak;
	static int subStep;
	static boolean successMusicStarted;
	static int tapIndex;
	static int tapKey;
	static int tapTimer;
	static int[] targets = new int[3];
	// Per track: [1] name text, [2] icon frame, [11] race music, [13] engine sound, [14] its time trial
	static int[][] trackTable = {{0, 92, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 8, 0}, {0, 93, 1, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 9, 1},
			{0, 94, 2, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 10, 2}, {0, 95, 3, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 11, 3},
			{0, 96, 4, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 12, 4}};
	static boolean testDrive;
	static boolean testDriveFromStatus;
	// Rows of the test-drive menu (58); each leads to the test drive
	static int[] testDriveItems = {231};
	static boolean testDriveMenu;
	static int tickCount;
	static long timer;
	static int titleOffset;
	static String titleText;
	static boolean topSpeedSoundPlayed;
	static boolean touchMode;
	static int[] trackFlags;
	static int trailSpeed;
	// Time trials: [1] name text, [4] icon frame, [13] track, [14] race music, [16] engine sound
	static int[][] trialData = {{0, 92, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 8}, {0, 93, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 4, 0, 9},
			{0, 94, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 2, 5, 0, 10}, {0, 95, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 3, 6, 0, 11},
			{0, 96, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 4, 7, 0, 12}};
	static boolean tutorialRedraw;
	static long tutorialStart;
	// The tutorialStart of the drive step whose distance raceStats[8] holds
	static long driveStart;
	static int tutorialStep;
	static int unlockCount;
	// Level a part needs to go on sale (the level must be above it), [category][row]
	static int[][] unlockThresholds = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 7, 15}, {0, 1, 9, 17}, {0, 2, 10, 19}, {0, 3, 11, 21}, {0, 4, 13, 23}, {0, 5, 14, 25}, {0, 6, 16, 27}};
	static int updateCount;
	// Per stat 1..4, the most levels the parts can add (the top of the stat bars)
	static int[] upgradeLevels = {0, 8, 12, 0, 12};
	// Per stat 1..4, what one level adds: a percentage, for stat 2 an amount in 4096ths
	static int[] upgradeStep = {0, 2, 41, 3, 3};
	static int visibleRows;
	static int world;
	// The player's XP level 1..30 (GameState.levelForXp(experience))
	static int xpLevel = 1;
	static int zoom;

	// Draws a string in the given font and the font's palette.
	static void drawString(String text, int font, int x, int y, int anchor) {
		fonts[font].draw(graphics, text, x, y, anchor);
	}

	// The same, without the font's shade when plain is set.
	static void drawString(String text, int font, int x, int y, int anchor, boolean plain) {
		int style = fonts[font].style;
		if (plain) {
			fonts[font].style = 0;
		}
		drawString(text, font, x, y, anchor);
		fonts[font].style = style;
	}

	static void drawStringId(int id, int font, int x, int y, int anchor, boolean plain) {
		drawString(Strings.getString(id), font, x, y, anchor, plain);
	}
	// A tutorial page (texts 119..146) in a box over the race view, with the "press a key"
	// prompt under it when prompt is set.
	static void drawTutorialText(int textId, boolean prompt) {
		ClipHelper.setClip(0, 0, 176, 205);
		int y = Camera.viewY + 6;
		drawFrame(6, y, 164, 92, 9, y + 3, 158, 86, 0, 294843, 8974079);
		fonts[0].setPalette(1);
		drawWrapped(wrapText(Strings.getText(textId), 0, 150), 0, 88, y + 8, Graphics.TOP | Graphics.HCENTER);
		if (prompt) {
			drawPrompt(6, y + 78, 1, 4);
		}
	}
	// The number of saved progress records (Calculator.saveProgress), 0 before the first save.
	static int getSavedCount() {
		return Calculator.savedRecords;
	}
	// The career level chosen in the level chooser (26), which stores it in raceSetup[2]
	static int getSelectedLevel() {
		return raceSetup[2];
	}
	// The career world chosen in the world chooser (25), which stores it in raceSetup[1]
	static int getSelectedWorld() {
		return raceSetup[1];
	}
	// Moves the selection of list level k (count rows) on keyPrev/keyNext or their keypad twins,
	// wrapping or stopping at the ends, and marks the list for a redraw. True on confirm.
	static boolean handleMenuInput(int k, int count, int keyPrev, int keyNext, boolean wrap) {
		int move = 0;
		if (keys[keyPrev] == 1 || keys[keypadTwin(keyPrev)] == 1) {
			move = -1;
		} else if (keys[keyNext] == 1 || keys[keypadTwin(keyNext)] == 1) {
			move = 1;
		}
		if (move != 0 && count > 0) {
			int row = menuIndex[k] + move;
			if (row < 0) {
				row = wrap ? count - 1 : 0;
			} else if (row >= count) {
				row = wrap ? 0 : count - 1;
			}
			dirty[k] |= row != menuIndex[k];
			menuIndex[k] = row;
		}
		return keys[15] == 1 || keys[6] == 1 || keys[18] == 1;
	}

	// The keypad digit that doubles a direction key: 2 up, 8 down, 4 left, 6 right, 5 fire.
	static int keypadTwin(int key) {
		switch (key) {
			case 11: return 3;
			case 12: return 9;
			case 13: return 5;
			case 14: return 7;
			case 15: return 6;
		}
		return key;
	}
	// A career race or test drive is set up: no tally rows of the last race, the tutorial at its
	// first page. (A restart keeps the tutorial's page; Display.startRace resets the race.)
	static void initRace() {
		for (int i = 0; i < scoreLines.length; i++) {
			scoreLines[i][0] = 0;
			scoreLines[i][1] = 0;
		}
		tutorialStep = 0;
		tutorialRedraw = true;
	}
	// Challenge medals won, two per career level at most (challengeRecords).
	static int medalCount() {
		int count = 0;
		for (int w = 0; w < challengeRecords.length; w++) {
			for (int l = 0; l < challengeRecords[w].length; l++) {
				for (int c = 0; c < challengeRecords[w][l].length; c++) {
					if (challengeRecords[w][l][c] == 1) {
						count++;
					}
				}
			}
		}
		return count;
	}
	// A random start for the level choice: one of the open levels of world raceSetup[1].
	static int pickRandom() {
		int[] open = levelStates[raceSetup[1]];
		int count = 0;
		for (int l = 0; l < open.length; l++) {
			if (open[l] != 0) {
				count++;
			}
		}
		int pick = count > 0 ? Strings.randomInt(0, count) : 0;
		for (int l = 0; l < open.length; l++) {
			if (open[l] != 0 && pick-- == 0) {
				return l;
			}
		}
		return 0;
	}
	// Career points, 10 a level at most: 6, 4 or 2 for the best place 1 to 3 (levelRanks) and 2
	// for each challenge medal. 20 levels give the 200 of the stats screen (shown halved, in %).
	static int pointsTotal() {
		int points = 0;
		for (int w = 0; w < levelRanks.length; w++) {
			points += getProgress(w) * 2;
		}
		return points;
	}
	// Puts on sale each car whose XP level has been reached, with a notice for state 39 (page 2).
	static void putCarsOnSale() {
		for (int car = 0; car < carStatus.length; car++) {
			if (carStatus[car] == 0 && xpLevel >= carTable[car][1]) {
				carStatus[car] = 1;
				GameScreen.storeValue(2, car);
				unlockCount++;
			}
		}
	}
	// The road, the pickups and the cars in the race view (plain stand-in, see Race).
	static void renderScene() {
		Race.render();
	}
	// Clears the level-up flags of the XP screen (38) as it is left, so the next visit starts
	// without a level gained.
	static void clearLevelUp() {
		advanced = false;
		stepChanged = false;
	}
	/**
	 * The level choice panel for choice: in mode 0 the career level of world raceSetup[1], in
	 * mode 1 the stage of time-trial track raceSetup[1]: the track's icon and name, the
	 * objective's icon and name, and the lock mark of a career level not yet open. It is drawn
	 * into the cached screen on entry and after a change; while needsPurchase is set (the stake
	 * box of state 33 goes on top) the cached screen is left open for the caller to close.
	 */
	static void drawLevelPanel(int choice, int mode) {
		if (resumed || firstFrame || dirty[menuLevel] || needsPurchase) {
			int track;
			int objective;
			boolean locked = false;
			if (mode == 0) {
				track = careerLevels[raceSetup[1]][2 + choice];
				objective = careerLevels[raceSetup[1]][7 + choice];
				locked = levelStates[raceSetup[1]][choice] == 0;
			} else {
				track = trialData[raceSetup[1]][13];
				objective = choice;
			}
			Display.beginScreen();
			Display.drawHeader(graphics, Strings.getString(mode == 0 ? 373 : 214), mode == 0 ? 13 : 4, Strings.getString(2),
					locked ? null : Strings.getString(1), true, true);
			drawFrame(8, 30, 160, 140, 12, 34, 152, 132, 8974079, 294843, 8974079);
			levelIcons.paintFrame(graphics, trackTable[track][2], 88 - (levelIcons.getFrameWidth(0) >> 1), 40, 0);
			fonts[1].setPalette(1);
			drawString(Strings.getString(trackTable[track][1]), 1, 88, 84, 17);
			sprites[31].setPalette(locked ? 1 : 0);
			sprites[31].paintFrame(graphics, objectiveTexts[objective][1], 20, 110, 0);
			fonts[0].setPalette(1);
			drawString(Strings.getString(objectiveTexts[objective][0]), 0, 88, 114, 17);
			if (locked) {
				sprites[31].paintFrame(graphics, 27, 140, 110, 0);
				fonts[1].setPalette(0);
				drawString(Strings.getString(283), 1, 88, 140, 17);
			}
			if (!needsPurchase) {
				Display.endScreen();
			}
			dirty[menuLevel] = false;
		}
		if (!needsPurchase) {
			Display.flush();
		}
	}
	// Enters state a, which later resumes into state b.
	static void transitionTo(int a, int b) {
		nextState = b;
		Calculator.setState(a);
	}
	// Achievements unlocked, of 21.
	static int trophyCount() {
		int count = 0;
		for (int a = 0; a < achievements.length; a++) {
			if (achievements[a]) {
				count++;
			}
		}
		return count;
	}
	static void unlockAchievement(int id) {
		achievements[id] = true;
	}
	/**
	 * State 26, the level choice of the career world raceSetup[1] (GameScreen.drawChoiceScreen(0)):
	 * state 25's world choice leads here, and so does resetLevel() after a lost race (from 12) and
	 * after the unlock notices (39), which have then been shown and are dropped. Coming from a
	 * race, what it earned (money, XP, unlocks) is saved.
	 */
	static void updateLevelChoice() {
		if (resumed) {
			pageItems = null;
			if (previousState == 39 || previousState == 12) {
				Calculator.saveProgress();
			}
		}
		GameScreen.drawChoiceScreen(0);
	}

	/**
	 * State 25, the career world choice (GameScreen.drawSelectScreen(0)). resetLevel() rebuilds
	 * the menu path to it, with the cursor on the world raced, and goes straight on to its level
	 * choice (26); coming back from there keeps that world.
	 */
	static void updateWorldChoice() {
		if (resumed) {
			pageItems = null;
		}
		GameScreen.drawSelectScreen(0);
	}

	/**
	 * State 37, a career race won: the level won (world, track, objective) and the place reached,
	 * under the header of the earnings tally, while state 37 plays the jingle and then the music.
	 * A key goes on to the tally (36).
	 */
	static void updateSuccess() {
		if (resumed || firstFrame) {
			Display.beginScreen();
			Display.drawHeader(graphics, Strings.getString(224), 13, null, Strings.getString(0), false, true);
			drawFrame(Layout.resultPanelX, Layout.resultPanelY, Layout.resultPanelW, Layout.resultPanelH, 0, 0, 0, 0, 8974079, 294843, 0);
			graphics.setColor(16777215);
			graphics.fillRect(Layout.bannerX, ScreenMetrics.bannerY, Layout.bannerWidth, Layout.bannerHeight);
			fonts[1].setPalette(0);
			Calculator.drawTextId(358 + finishRank, 1, 88, ScreenMetrics.bannerY, 17);
			fonts[1].setPalette(1);
			Calculator.drawTextId(careerLevels[world][1], 1, 88, ScreenMetrics.titleYLow, 17);
			fonts[0].setPalette(1);
			Calculator.drawTextId(trackTable[careerLevels[world][2 + level]][1], 0, 88, ScreenMetrics.listTop, 17);
			Calculator.drawTextId(objectiveTexts[raceSetup[7]][0], 0, 88, ScreenMetrics.listTop + ScreenMetrics.listRowHeight, 17);
			Display.endScreen();
			Display.flush();
		}
		if (keys[15] == 1 || keys[18] == 1 || keys[6] == 1) {
			Calculator.clearKeys();
			Calculator.setState(36);
		}
	}
	// The tutorial's car waiting on the road with its engine running: the part of the view
	// around it is drawn again with the car bobbing, so a page box above it stays.
	static void updateTutorialCar() {
		int top = Camera.viewY + Camera.viewHeight - 44;
		ClipHelper.setClip(0, top, 176, Camera.viewY + Camera.viewHeight - top);
		graphics.setColor(skyColor);
		graphics.fillRect(0, top, 176, 44);
		Race.bob = (frameCount >> 1) & 1;
		Race.render();
		Race.bob = 0;
		ClipHelper.setClip(0, 0, 176, 205);
	}
	// A drive step of the tutorial: the race runs as in state 49 (the car in gear, the keys
	// drive it, the other cars move, a crash leads to 50) and is drawn with its HUD.
	static void updateTutorialDrive() {
		// Each drive step measures its distance (stat 8) from its own start.
		if (tutorialStart != driveStart) {
			driveStart = tutorialStart;
			raceStats[8] = 0;
		}
		if (playerCar.gear <= 0) {
			playerCar.setGear(1);
		}
		if (messageTimer >= 0) {
			messageTimer -= frameDelta;
		}
		graphics.setColor(skyColor);
		ClipHelper.setGameClip();
		graphics.fillRect(0, Camera.viewY, 176, Camera.viewHeight);
		ClipHelper.drivePlayer(frameDelta);
		ClipHelper.updateTraffic(frameDelta);
		GameScreen.initRandomOffsets();
		displaySpeed = speed;
		renderScene();
		ClipHelper.drawHud();
	}
	/**
	 * The XP bar of the stats screen, centred on 88 from x: height h, the fill at the share of the
	 * current level reached (inset pixels inside the border), cut by ticks marks.
	 */
	static void drawBar(int x, int y, int h, int inset, int ticks) {
		int w = (88 - x) << 1;
		int step = xpLevel < 30 ? xpLevel : 29;
		int fill = xpLevel < 30 ? (w - 2) * (experience - levelStartXp[step - 1]) / (levelStartXp[step] - levelStartXp[step - 1]) : w - 2;
		graphics.setColor(8425345);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(0);
		graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
		graphics.setColor(16777215);
		graphics.fillRect(x + 1 + inset, y + 1 + inset, fill - (inset << 1), h - 2 - (inset << 1));
		graphics.setColor(8425345);
		for (int k = 1; k <= ticks; k++) {
			graphics.fillRect(x + k * w / (ticks + 1), y + 1, 1, h - 2);
		}
	}
	// A box filled with fill and outlined with border, and an inner box outlined with inner.
	static void drawFrame(int x, int y, int w, int h, int ix, int iy, int iw, int ih, int border, int fill, int inner) {
		graphics.setColor(fill);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(border);
		graphics.drawRect(x, y, w - 1, h - 1);
		if (iw > 0 && ih > 0) {
			graphics.setColor(inner);
			graphics.drawRect(ix, iy, iw - 1, ih - 1);
		}
	}

	// A centred prompt line that blinks between palettes a and b.
	static void drawPrompt(int textId, int y, int a, int b) {
		fonts[0].setPalette((frameCount & 8) == 0 ? a : b);
		drawString(Strings.getString(textId), 0, 88, y, Graphics.VCENTER | Graphics.HCENTER);
	}
	// The results of a won race (54): the race's title, the place, the time, the race's own
	// result, the score, the best result of the level and the challenges met. Drawn every frame,
	// under the blinking prompt.
	static void drawResults(int rank) {
		ClipHelper.setClip(0, 0, 176, 205);
		graphics.setColor(294843);
		graphics.fillRect(0, 0, 176, 205);
		drawFrame(6, 6, 164, 160, 9, 9, 158, 154, 0, 294843, 8974079);
		fonts[1].setPalette(1);
		Calculator.drawTextId(objectiveTexts[raceType][0], 1, 88, 14, Graphics.TOP | Graphics.HCENTER);
		fonts[2].setPalette(2);
		drawString(String.valueOf(rank + 1), 2, 88, 34, Graphics.TOP | Graphics.HCENTER);
		fonts[0].setPalette(1);
		int y = 74;
		drawString(GameScreen.formatTime(Math.max(raceTime, 0), 1 | 2 | 8), 0, 88, y, Graphics.TOP | Graphics.HCENTER);
		String result = raceType == 1 ? String.valueOf(pickups) : raceType == 2 ? String.valueOf(raceStats[8] / 1000)
				: raceType == 6 ? String.valueOf(raceStats[2]) : null;
		if (result != null) {
			drawString(result, 0, 88, y += 16, Graphics.TOP | Graphics.HCENTER);
		}
		fonts[0].setPalette(2);
		drawString(String.valueOf(score), 0, 88, y += 16, Graphics.TOP | Graphics.HCENTER);
		if (raceMode == 0) {
			int best = bestResults[careerMode ? world : raceSetup[1]][careerMode ? level : raceSetup[2]];
			fonts[0].setPalette(1);
			drawString(raceType == 1 || raceType == 2 || raceType == 6 ? String.valueOf(best)
					: GameScreen.formatTime(best, 1 | 2 | 8), 0, 88, y += 16, Graphics.TOP | Graphics.HCENTER);
			// A challenge met is a filled gold box, one not met an outline.
			for (int i = 0; i < 2; i++) {
				graphics.setColor(0xFFD700);
				if (challengeDone[i] == 1) {
					graphics.fillRect(72 + i * 22, y + 20, 12, 12);
				} else {
					graphics.drawRect(72 + i * 22, y + 20, 11, 11);
				}
			}
		}
	}
	// The title bar: the logo art is missing, so the title text stands in its place.
	static void drawTitleBar(int x, int y) {
		fonts[1].setPalette(1);
		drawString(titleText, 1, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	// Draws text with '\n' line breaks.
	static void drawWrapped(String text, int font, int x, int y, int anchor) {
		fonts[font].drawLines(graphics, text, x, y, anchor);
	}
	// The level an XP requirement stands for, after a space, as the other lock texts (314) show
	// it: 450 XP gives " 4".
	static String formatAmount(int xp) {
		return " " + levelForXp(xp);
	}
	// Half the career points of a world (see pointsTotal): 25 for its five levels at most.
	static int getProgress(int world) {
		int points = 0;
		for (int l = 0; l < levelRanks[world].length; l++) {
			if (levelRanks[world][l] >= 0 && levelRanks[world][l] <= 2) {
				points += 6 - 2 * levelRanks[world][l];
			}
			for (int c = 0; c < challengeRecords[world][l].length; c++) {
				if (challengeRecords[world][l][c] == 1) {
					points += 2;
				}
			}
		}
		return points / 2;
	}
	// The framed white backdrop of a notice's picture, centred on x from y down: the pages of
	// worlds, levels and parts (0, 1, 3) draw it; cars and drivers fill the place themselves.
	static void drawNoticeBackdrop(int x, int y) {
		drawFrame(x - 60, y, 120, 50, 0, 0, 0, 0, 8974079, 16777215, 0);
	}
	// The softkey labels: ok (key 18) bottom left, back (key 19) bottom right.
	static void setSoftkeys(String back, String ok) {
		fonts[0].setPalette(1);
		if (ok != null) {
			drawString(ok, 0, 2, 204, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (back != null) {
			drawString(back, 0, 174, 204, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
	// The XP level of an XP total: the number of level starts (levelStartXp) reached, 1..30.
	static int levelForXp(int xp) {
		int step = 0;
		while (step < levelStartXp.length && xp >= levelStartXp[step]) {
			step++;
		}
		return step;
	}

	// The starting ownership table (see itemStates).
	static byte[][][] newItemStates() {
		byte[][][] states = new byte[9][4][carStats.length];
		for (int c = 0; c < 9; c++) {
			for (int row = 0; row < 4; row++) {
				for (int car = 0; car < carStats.length; car++) {
					states[c][row][car] = (byte) (c < 2 || row == 0 ? 2 : c == 2 && row == 1 ? 1 : 0);
				}
			}
		}
		return states;
	}
	// Breaks text into lines no wider than width, at spaces where it can; keeps its own breaks.
	static String wrapText(String text, int font, int width) {
		FontMetrics f = fonts[font];
		StringBuffer out = new StringBuffer();
		int lineStart = 0;
		int lastSpace = -1;
		for (int k = 0; k < text.length(); k++) {
			char c = text.charAt(k);
			if (c == '\n') {
				lineStart = k + 1;
				lastSpace = -1;
			} else if (f.measure(text, lineStart, k + 1) > width && k > lineStart) {
				int cut = lastSpace > lineStart ? lastSpace : k;
				out.setLength(out.length() - (k - cut));
				out.append('\n');
				lineStart = cut == lastSpace ? cut + 1 : cut;
				k = lineStart - 1;
				lastSpace = -1;
				continue;
			} else if (c == ' ') {
				lastSpace = k;
			}
			out.append(c);
		}
		return out.toString();
	}
}
