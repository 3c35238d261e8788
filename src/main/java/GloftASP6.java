import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftASP6 extends MIDlet {

   static GloftASP6 instance;
   static GameCanvas canvas = null;
   static Display display = null;


   public GloftASP6() {
      instance = this;
   }

   public final void startApp() {
      if(display == null) {
         display = Display.getDisplay(this);
      }

      if(canvas == null) {
         // first start: create the canvas and run its main loop
         canvas = new GameCanvas();
         display.setCurrent(canvas);
         (new Thread(canvas)).start();
      } else {
         // resuming after a pause
         display.setCurrent(canvas);
         // Resuming reuses the canvas and thread made on first start; only the display target is
         // reset before calling GameCanvas.resume().
         GameCanvas.resume();
      }
   }

   public final void pauseApp() {
      GameCanvas.pause();
      // Set after GameCanvas.pause() so the flag is raised once the pause call has run.
      GameCanvas.wasPaused = true;

      try {
         // Sleeps briefly before returning from pauseApp; an interrupt is ignored.
         Thread.sleep(100L);
      } catch (Exception e) {
         ;
      }
   }

   public final void destroyApp(boolean unconditional) {
      if(canvas != null) {
         // Skipped when startApp never ran, since no canvas exists then.
         GameCanvas.exit();
      }

      this.notifyDestroyed();
   }
}
