package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The drawing surface the screens paint on: a wrapper of the host's graphics.
 */
final class Canvas {
   public final Graphics graphics;

   public Canvas(Graphics graphics) {
      this.graphics = graphics;
   }

   /**
    * The alpha byte is dropped; the host draws opaque colours.
    */
   public void setColor(int argb) {
      graphics.setColor(argb & 0xFFFFFF);
   }

   public void fillRect(int x, int y, int width, int height) {
      graphics.fillRect(x, y, width, height);
   }

   public void drawRect(int x, int y, int width, int height) {
      graphics.drawRect(x, y, width, height);
   }

   public void setClip(int x, int y, int width, int height) {
      // The host replaces the clip here rather than narrowing it, so each call sets the whole clip
      // afresh.
      graphics.setClip(x, y, width, height);
   }

   /**
    * Draws the sloped run between two points in the current colour.
    */
   public void fillGradient(int x1, int y1, int x2, int y2) {
      // Only a one-pixel line is drawn; the area under the run stays unfilled.
      graphics.drawLine(x1, y1, x2, y2);
   }
}
