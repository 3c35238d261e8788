import static org.junit.Assert.fail;

import javax.microedition.lcdui.Canvas;

/**
 * Starts the MIDlet on MicroEmulator's headless device and drives it frame by frame: the canvas
 * loop is held paused and the test runs each frame itself, with key presses sent to the canvas.
 */
final class GameDriver {

	static void start() {
		if (GloftASP6.canvas == null) {
			org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GloftASP6"});
			long until = System.currentTimeMillis() + 20000;
			while (GloftASP6.canvas == null || !GloftASP6.canvas.isShown()) {
				if (System.currentTimeMillis() > until) {
					fail("the MIDlet did not start");
				}
				sleep();
			}
		}
		GameCanvas.paused = true;
	}

	static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			;
		}
	}

	static void frames(int n) {
		for (int k = 0; k < n; k++) {
			GameState.frameMillis = 50;
			GameCanvas.frame();
		}
	}

	// Runs frames until the state is reached.
	static void until(int state, int maxFrames) {
		for (int k = 0; k < maxFrames && GameState.state != state; k++) {
			frames(1);
		}
		if (GameState.state != state) {
			fail("state " + GameState.state + " instead of " + state);
		}
	}

	// The key code the canvas maps to key index k.
	static int code(int k) {
		if (k >= 2 && k <= 10) {
			return Canvas.KEY_NUM1 + k - 2;
		}
		switch (k) {
			case 11: return GloftASP6.canvas.getKeyCode(Canvas.UP);
			case 12: return GloftASP6.canvas.getKeyCode(Canvas.DOWN);
			case 13: return GloftASP6.canvas.getKeyCode(Canvas.LEFT);
			case 14: return GloftASP6.canvas.getKeyCode(Canvas.RIGHT);
			case 15: return GloftASP6.canvas.getKeyCode(Canvas.FIRE);
			case 18: return -6;
			case 19: return -7;
		}
		throw new IllegalArgumentException("key " + k);
	}

	static void hold(int k) {
		GloftASP6.canvas.keyPressed(code(k));
		frames(1);
	}

	static void release(int k) {
		GloftASP6.canvas.keyReleased(code(k));
		frames(1);
	}

	// Key k down for a frame, then up for a frame.
	static void tap(int k) {
		hold(k);
		release(k);
	}

	// From the start (a restart from state 1 once started): loading, the sound prompt (sound on),
	// the title, the main menu.
	static void bootToMenu() {
		if (GloftASP6.canvas != null) {
			Calculator.setState(1);
		}
		start();
		until(14, 400);
		frames(2);
		tap(15);
		until(15, 400);
		tap(15);
		until(16, 10);
		frames(2);
	}

	// Moves the main-menu cursor down to the row of text id and confirms it (the career row 199
	// reads 200 while there is progress).
	static void choose(int text) {
		int alias = text == 199 ? 200 : text;
		while (GameState.extendedMenu[GameState.menuIndex[0]] != text && GameState.extendedMenu[GameState.menuIndex[0]] != alias) {
			tap(12);
		}
		tap(15);
	}

	// The application hidden and shown again, as the phone does it (pauseApp, then startApp); the
	// canvas loop is held paused again afterwards.
	static void hideAndShow() {
		GloftASP6.instance.pauseApp();
		GloftASP6.instance.startApp();
		GameCanvas.paused = true;
	}
}
