import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game state: every value the screens and the race share, and the drawing, menu and flow
 * helpers they call.
 */
final class GameState {
	static boolean advanced;
	static boolean altLoading;
	static int animSpeed;
	static boolean backEnabled;
	static int barFill;
	static int barScroll;
	static int[] basicMenu;
	static int[][] bestResults;
	static int blinkClock;
	static int bonusBase;
	static int bonusCount;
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
	static int carCount;
	static boolean[] carLocked;
	static FontMetrics carSprites;
	static short[][] carStats;
	static int[] carStatus;
	static int[][] careerLevels;
	static boolean careerMode;
	static int category;
	static byte[] categoryCounts;
	static int[][] categoryNameIds;
	static int[] challengeDone;
	static int[][][] challengeRecords;
	static int[][][] challenges;
	static boolean choiceMade;
	static int comboCount;
	static int comboPoints;
	static int[] comboThresholds;
	static int comboTimer;
	static boolean confirming;
	static int controlMode;
	static boolean countdownSoundPlayed;
	static FontMetrics countdownSprite;
	static int countdownStep;
	static int countdownTimer;
	static int crashTimer;
	static int[] cupStates;
	static int[] currentStats;
	static int currentTrack;
	static int cursorFrame;
	static int cursorY;
	static String defaultName;
	static int dialogStep;
	static boolean[] dirty;
	static int displaySpeed;
	static int distance;
	static Effect doubleScore;
	static Effect effectOverlay;
	static boolean engineSoundPlaying;
	static byte[][] equipped;
	static int eventFlags;
	static int expBonus;
	static int expGain;
	static int[][] expRewards;
	static int[] extendedMenu;
	static int fadeTimer;
	static int finishRank;
	static boolean finishSoundPending;
	static long finishTimer;
	static boolean finished;
	static boolean firstFrame;
	static int[] flagsA;
	static int[] flagsB;
	static FontMetrics[] fonts;
	static int frameCount;
	static int frameDelta;
	static int frameIndex;
	static int frameMillis;
	static int[] fullMenu;
	static int[] gearCameraBack;
	static int[] gearCameraFront;
	static int[] gearCameraHeight;
	static Car ghostCar;
	static int goodTime;
	static Graphics graphics;
	static int[][] grid;
	static int groupCount;
	static boolean hasBonus;
	static int hintColor;
	static byte[] hintIds;
	static boolean hudHidden;
	static Image iconImage;
	static int iconX;
	static int iconY;
	static int idleCounter;
	static int idleLimit;
	static boolean idleMusicPending;
	static int[][] itemColors;
	static int[] itemOffsets;
	static int[][][] itemPrices;
	static int[] itemState;
	static byte[][][] itemStates;
	static boolean keepNotice;
	static byte[] keyCodes;
	static int[][] keyLetters;
	static int[] keys;
	static byte[] lastChoices;
	static int lastCost;
	static int lastSelection;
	static long lastTime;
	static int launchRev;
	static int level;
	static FontMetrics levelIcons;
	static int[][] levelRanks;
	static int[][] levelSplash;
	static int lineCount;
	static int[] lineEnds;
	static boolean listDragging;
	static boolean listScrolling;
	static int listTop;
	static int loadCounter;
	static int loadStep;
	static int loadTimer;
	static boolean loadingShown;
	static int loopIndex;
	static boolean menuActive;
	static byte menuCount;
	static int[][] menuData;
	static int[] menuHistory;
	static int[] menuIcons;
	static int[] menuIndex;
	static int[] menuItems;
	static int[] menuLabels;
	static int menuLevel;
	static int menuStart;
	static int messageTimer;
	static boolean metricUnits;
	static int[] modeTitles;
	static int money;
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
	static int[][] objectiveTexts;
	static int[] optionTable;
	static int pageIndex;
	static int[][] pageItems;
	static boolean paintChanged;
	static int[] pauseItems;
	static int pausedState;
	static int pendingMask;
	static boolean pendingSelect;
	static String pendingText;
	static int[] perkTexts;
	static boolean perkViewed;
	static int pickups;
	static Car playerCar;
	static String playerName;
	static int[] previewStats;
	static int previousState;
	static int punchTimer;
	static boolean raceFinished;
	static int raceMode;
	static byte[] raceSetup;
	static int[] raceStats;
	static int[][][] raceTable;
	static int raceTime;
	static int raceType;
	static boolean raceWon;
	static int[][] randomOffsets;
	static int rankOffset;
	static boolean redrawMessage;
	static boolean resetMenu;
	static boolean resultPending;
	static boolean resultSoundPlayed;
	static boolean resultsSaved;
	static boolean resumeSound;
	static boolean resumed;
	static int[][] rewardThresholds;
	static Car rivalCar;
	static int rivalsBeaten;
	static int[][] rowFlags;
	static int[] rowStates;
	static int savedTopSpeed;
	static int score;
	static int[][] scoreLines;
	static int screenId;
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
	static int[][] slotTable;
	static int slowMotion;
	static boolean slowMotionActive;
	static boolean soundEffects;
	static boolean soundEnabled;
	static boolean soundOn;
	static int[] soundPriority;
	static boolean soundReady;
	static int speed;
	static FontMetrics splashSprite;
	static FontMetrics[] sprites;
	static int[][] stageBonus;
	static int stars;
	static int startSegment;
	static int[] statCounts;
	static int state;
	static int[] stats;
	static boolean stepChanged;
	static int[] stepDistances;
	static int stepIndex;
	static int[] stepLimits;
	static int streak;
	static int subStep;
	static boolean successMusicStarted;
	static int tapIndex;
	static int tapKey;
	static int tapTimer;
	static int[] targets;
	static int[][] teamData;
	static boolean testDrive;
	static boolean testDriveFromStatus;
	static int[] testDriveItems;
	static boolean testDriveMenu;
	static int tick;
	static int tickCount;
	static long timer;
	static int titleOffset;
	static String titleText;
	static boolean topSpeedSoundPlayed;
	static boolean touchMode;
	static int[] trackFlags;
	static int trailSpeed;
	static int[][] trialData;
	static boolean tutorialRedraw;
	static long tutorialStart;
	static int tutorialStep;
	static int unlockCount;
	static int[][] unlockThresholds;
	static int updateCount;
	static int[] upgradeLevels;
	static int[] upgradeStep;
	static int[] values;
	static int visibleRows;
	static int world;
	static int xpLevel;
	static int zoom;

	static void drawString(String a0, int a1, int a2, int a3, int a4) {
	}
	static void drawString(String a0, int a1, int a2, int a3, int a4, boolean a5) {
	}
	static void drawStringId(int a0, int a1, int a2, int a3, int a4, boolean a5) {
	}
	static void drawTutorialText(int a0, boolean a1) {
	}
	static int getSavedCount() {
		return 0;
	}
	static int getSelectedLevel() {
		return 0;
	}
	static int getSelectedWorld() {
		return 0;
	}
	static boolean handleMenuInput(int a0, int a1, int a2, int a3, boolean a4) {
		return false;
	}
	static void initRace() {
	}
	static int medalCount() {
		return 0;
	}
	static int pickRandom() {
		return 0;
	}
	static void playSound(int a0, int a1, int a2) {
	}
	static int pointsTotal() {
		return 0;
	}
	static void refresh() {
	}
	static void renderScene() {
	}
	static void resetState() {
	}
	static void selectItem(int a0, int a1) {
	}
	static void showPopup(String a0, String a1) {
	}
	static void transitionTo(int a0, int a1) {
	}
	static int trophyCount() {
		return 0;
	}
	static void unlockAchievement(int a0) {
	}
	static void updateContinue() {
	}
	static void updateRetry() {
	}
	static void updateSuccess() {
	}
	static void updateTutorialCar() {
	}
	static void updateTutorialDrive() {
	}
	static void drawBar(int x, int y, int w, int a, int b) {
	}
	static void drawFrame(int x, int y, int w, int h, int ix, int iy, int iw, int ih, int c1, int c2, int c3) {
	}
	static void drawPrompt(int textId, int y, int a, int b) {
	}
	static void drawResults(int rank) {
	}
	static void drawText(String text, int font, int x, int y, int anchor) {
	}
	static void drawTitleBar(int x, int y) {
	}
	static void drawWrapped(String text, int font, int x, int y, int anchor) {
	}
	static String formatAmount(int value) {
		return null;
	}
	static int getProgress(int world) {
		return 0;
	}
	static void setScroll(int x, int y) {
	}
	static void setSoftkeys(String back, String ok) {
	}
	static int stepFor(int distance) {
		return 0;
	}
	static String wrapText(String text, int font, int width) {
		return null;
	}
}
