import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Plain stand-in for the in-game promotion module, an ad service of the game's maker that is not
 * part of this source. It shows a plain page with a message, takes the mapped key codes (21 up,
 * 32 down, 23 left, 24 right, 25 ok, 26 back) and says when the player leaves. It reports itself
 * active (not simple), so the menus show its entries and icon.
 */
final class MenuSystem {

   static int width;
   static int height;
   static String message;
   static int row;

   static void init(MIDlet midlet, Display display, int w, int h) {
      width = w;
      height = h;
      reset();
   }

   static void setMessage(String text, int style) {
      message = text;
   }

   static void reset() {
      message = null;
      row = 0;
   }

   static boolean isActive() {
      return true;
   }

   static boolean isSimple() {
      return false;
   }

   static void paint(Graphics g) {
      g.setClip(0, 0, width, height);
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      g.setColor(0xFFFFFF);
      g.drawRect(4, 4 + row * 4, width - 9, height - 9 - row * 4);
      g.drawString(message != null ? message : "-", width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
   }

   // Returns true once the player leaves the page (ok or back).
   static boolean update(int code) {
      if (code == 21 && row > 0) {
         row--;
      } else if (code == 32 && row < 3) {
         row++;
      }
      if (code == 25 || code == 26) {
         message = null;
         return true;
      }
      return false;
   }

   static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
      g.drawImage(image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
   }
}
