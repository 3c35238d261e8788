import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {

	// The start: splash and loading steps, the menu loading, the sound prompt, the title and the
	// main menu, whose cursor moves and wraps.
	@Test
	public void startReachesTheMainMenu() {
		GameDriver.start();
		GameDriver.until(12, 200);
		assertEquals(14, GameState.nextState);
		assertTrue(GameState.bufferImage != null && GameState.menuData != null);
		GameDriver.until(14, 100);
		GameDriver.frames(2);
		GameDriver.tap(12);
		assertEquals(1, GameState.menuIndex[0]);
		GameDriver.tap(11);
		GameDriver.tap(15);
		assertTrue(GameState.soundOn && GameState.soundEffects);
		assertFalse(GameState.musicOn);
		GameDriver.until(15, 100);
		GameDriver.tap(15);
		GameDriver.until(16, 5);
		GameDriver.frames(2);
		int rows = GameState.extendedMenu.length;
		GameDriver.tap(11);
		assertEquals(rows - 1, GameState.menuIndex[0]);
		GameDriver.tap(12);
		assertEquals(0, GameState.menuIndex[0]);
	}

	// Key states: 1 in the frame a key goes down, above 1 while held, below 0 as it goes up.
	@Test
	public void keyStatesFollowThePresses() {
		GameDriver.start();
		GameDriver.hold(2);
		assertEquals(1, GameState.keys[2]);
		GameDriver.frames(2);
		assertEquals(3, GameState.keys[2]);
		GameDriver.release(2);
		assertTrue(GameState.keys[2] < 0);
		GameDriver.frames(1);
		assertEquals(0, GameState.keys[2]);
	}
}
