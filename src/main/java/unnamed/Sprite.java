package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames of one image file. A .png file is one frame of real art. Other files are blank
 * placeholders: a frame count, one flat colour (black draws nothing) and each frame's size. Every
 * sprite draws text with the host's font, in a colour picked by the text style.
 */
final class Sprite {
   /**
    * Styles past the table wrap: style 6 uses index 1.
    */
   private static final int[] styleColors = new int[]{0xFFFFFF, 0xFFFF00, 0xA0A0A0, 0x00FFFF, 0x00FF00};
   private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private Image image;
   private int color;
   private int[] widths;
   private int[] heights;

   /**
    * A missing or unreadable file throws IllegalArgumentException.
    */
   public static Sprite load(String path) {
      Sprite sprite = new Sprite();
      byte[] data;
      try {
         if (path.endsWith(".png")) {
            // Only the .png suffix picks real art. A missing image throws IOException, caught
            // below.
            sprite.setImage(Image.createImage(path));
            return sprite;
         }

         data = ResourceLoader.readFile(path);
      } catch (java.io.IOException e) {
         throw new IllegalArgumentException(path);
      }

      // Layout: byte 0 is the frame count, bytes 1..3 are RGB, then width/height byte pairs from
      // byte 4. A file shorter than 4 + 2 * count throws.
      int count = data[0] & 255;
      sprite.color = (data[1] & 255) << 16 | (data[2] & 255) << 8 | data[3] & 255;
      sprite.widths = new int[count];
      sprite.heights = new int[count];

      for(int i = 0; i < count; ++i) {
         sprite.widths[i] = data[4 + i * 2] & 255;
         sprite.heights[i] = data[5 + i * 2] & 255;
      }

      return sprite;
   }

   /**
    * Placeholder art has no colours to swap, so the palettes are not used.
    */
   public static Sprite load(String path, byte[] palette, int offset, int colors, int palettes) {
      return load(path);
   }

   public static Sprite load(String path, int parts, int looks) {
      return load(path);
   }

   public static Sprite create(int width, int height) {
      Sprite sprite = new Sprite();
      sprite.setImage(Image.createImage(width, height));
      return sprite;
   }

   /**
    * Draws a 64x64 tile of ARGB pixels, blending by their alpha, cut to the clip (the host does
    * not clip it).
    */
   public static void blit(Canvas g, int[] argb, int x, int y) {
      Graphics graphics = g.graphics;
      // The width is what is left of the clip right of x, at most the 64-pixel row stride. Zero or
      // less draws nothing.
      int width = Math.min(64, graphics.getClipX() + graphics.getClipWidth() - x);
      int height = Math.min(64, graphics.getClipY() + graphics.getClipHeight() - y);
      if (width > 0 && height > 0) {
         graphics.drawRGB(argb, 0, 64, x, y, width, height, true);
      }
   }

   private void setImage(Image image) {
      this.image = image;
      // Real art is one frame the size of the whole image.
      widths = new int[]{image.getWidth()};
      heights = new int[]{image.getHeight()};
   }

   public void draw(Canvas g, int x, int y, int frame, int variant, int anchor) {
      // Real art ignores frame and variant.
      if (image != null) {
         g.graphics.drawImage(image, x, y, anchor);
      } else if (color != 0) {
         int width = widths[frame];
         int height = heights[frame];
         g.graphics.setColor(color);
         // Turns the anchor into a top-left corner, e.g. HCENTER with width 20 moves x left by 10.
         g.graphics.fillRect(x - ((anchor & Graphics.HCENTER) != 0 ? width / 2 : (anchor & Graphics.RIGHT) != 0 ? width : 0),
               y - ((anchor & Graphics.VCENTER) != 0 ? height / 2 : (anchor & Graphics.BOTTOM) != 0 ? height : 0), width, height);
      }
   }

   public int frameWidth(int frame) {
      return widths[frame];
   }

   public int frameHeight(int frame) {
      return heights[frame];
   }

   /**
    * The number of frames.
    */
   public int getWidth() {
      // This is a frame count, not pixels.
      return widths.length;
   }

   public Canvas getCanvas() {
      // MIDP only gives Graphics for a mutable image, such as one from create. A loaded .png
      // throws here.
      return new Canvas(image.getGraphics());
   }

   public Canvas createBuffer() {
      return getCanvas();
   }

   /**
    * The font of a text style. Unless it is kept for later, the style also becomes the one that
    * HorizonTile measures with.
    */
   public Object frame(int style, boolean keep) {
      if (!keep) {
         // Every style shares one font, so only the colour differs between styles.
         HorizonTile.font = font;
      }

      return font;
   }

   /**
    * Draws length chars of text from start. A vertical centre anchor centres on the font height.
    */
   public void drawRange(TextBuilder text, int start, int length, Canvas g, int x, int y, int style, int anchor) {
      if ((anchor & Graphics.VCENTER) != 0) {
         // MIDP text does not accept VCENTER. It is turned into TOP after moving up half a line.
         y -= font.getHeight() / 2;
         anchor &= ~Graphics.VCENTER;
      }

      // MIDP needs one vertical and one horizontal bit once any bit is set, so missing ones
      // default to TOP and LEFT.
      if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
         anchor |= Graphics.TOP;
      }

      if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
         anchor |= Graphics.LEFT;
      }

      g.graphics.setFont(font);
      g.graphics.setColor(styleColors[style % styleColors.length]);
      g.graphics.drawSubstring(text.toString(), start, length, x, y, anchor);
   }

   public void release() {
      image = null;
   }
}
