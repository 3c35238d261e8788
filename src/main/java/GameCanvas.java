import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas and its main loop: one GameScreen.updateState() a frame, drawn into a 176x205
 * screen image that paint() copies to the phone's screen.
 */
final class GameCanvas extends Canvas implements Runnable {

   // Raised by GloftASP6 after a pause: the next frame is drawn in full, as after a resume.
   static boolean wasPaused;
   static boolean paused;
   static Image screen;
   static Graphics screenGraphics;
   // Key events since the last frame, by key index (see GameState.keys)
   static final boolean[] pressed = new boolean[20];
   static final boolean[] released = new boolean[20];

   GameCanvas() {
      setFullScreenMode(true);
      screen = Image.createImage(176, 205);
      GameState.graphics = screenGraphics = screen.getGraphics();
   }

   public final void run() {
      long last = System.currentTimeMillis();
      while (GameState.state != -1) {
         long now = System.currentTimeMillis();
         if (!paused) {
            GameState.frameMillis = (int) (now - last);
            frame();
            repaint();
            serviceRepaints();
         }
         last = now;
         long spare = 50 - (System.currentTimeMillis() - now);
         try {
            Thread.sleep(spare > 5 ? spare : 5);
         } catch (InterruptedException e) {
            ;
         }
      }
      GloftASP6.instance.destroyApp(true);
   }

   // One frame: key states, the state machine, then the state bookkeeping.
   static synchronized void frame() {
      if (wasPaused) {
         wasPaused = false;
         GameState.firstFrame = true;
      }
      for (int k = 0; k < 20; k++) {
         if (pressed[k]) {
            pressed[k] = false;
            GameState.keys[k] = 1;
         } else if (released[k]) {
            released[k] = false;
            GameState.keys[k] = GameState.keys[k] > 0 ? -GameState.keys[k] : -1;
         } else if (GameState.keys[k] > 0) {
            GameState.keys[k]++;
         } else if (GameState.keys[k] < 0) {
            GameState.keys[k] = 0;
         }
      }
      int before = GameState.state;
      GameState.graphics = screenGraphics;
      GameScreen.updateState();
      GameState.frameCount++;
      GameState.blinkClock += GameState.frameMillis;
      GameState.firstFrame = false;
      // previousState is the state of the last frame, so the last change in a frame wins.
      GameState.resumed = GameState.state != before;
      if (GameState.resumed) {
         GameState.previousState = before;
      }
   }

   protected final void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 205, getWidth(), getHeight() - 205);
      g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   // Key index of a key code: 2..10 digits 1..9, 11..14 up, down, left, right, 15 fire,
   // 18 left softkey, 19 right softkey; -1 for other keys.
   final int keyIndex(int code) {
      if (code >= KEY_NUM1 && code <= KEY_NUM9) {
         return code - KEY_NUM1 + 2;
      }
      switch (code) {
         case KEY_NUM0: return 1;
         case KEY_STAR: return 16;
         case KEY_POUND: return 17;
         case -6: return 18;
         case -7: case -8: return 19;
      }
      int action;
      try {
         action = getGameAction(code);
      } catch (Exception e) {
         return -1;
      }
      switch (action) {
         case UP: return 11;
         case DOWN: return 12;
         case LEFT: return 13;
         case RIGHT: return 14;
         case FIRE: return 15;
      }
      return -1;
   }

   public final void keyPressed(int code) {
      int k = keyIndex(code);
      if (k >= 0) {
         pressed[k] = true;
      }
   }

   public final void keyReleased(int code) {
      int k = keyIndex(code);
      if (k >= 0) {
         released[k] = true;
      }
   }

   protected final void hideNotify() {
      pause();
   }

   protected final void showNotify() {
      resume();
   }

   // Pause: the loop stops and the sound with it.
   static void pause() {
      paused = true;
      Strings.stop(0);
   }

   // Resume: the next frame redraws everything (and pauses a race).
   static void resume() {
      paused = false;
      GameState.firstFrame = true;
   }

   // Exit: the loop ends and the sound thread stops.
   static void exit() {
      GameState.state = -1;
      Strings.stop(0);
      SoundThread.stop();
   }
}
