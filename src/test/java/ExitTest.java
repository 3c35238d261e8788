import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {

	// The exit row leads through the exit sequence (0) to state -1, which ends the loop and the
	// MIDlet.
	@Test
	public void exitEndsTheMidlet() {
		GameDriver.bootToMenu();
		GameDriver.choose(212);
		assertEquals(0, GameState.state);
		GameCanvas.paused = false;
		long until = System.currentTimeMillis() + 5000;
		while (org.microemu.MIDletBridge.getMIDletContext(GloftASP6.instance) != null && System.currentTimeMillis() < until) {
			GameDriver.sleep();
		}
		assertEquals(-1, GameState.state);
		assertNull(org.microemu.MIDletBridge.getMIDletContext(GloftASP6.instance));
	}
}
