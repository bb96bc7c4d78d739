package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * Texts, font metrics, the saved record and the purchase gate.
 */
final class HorizonTile {
   /**
    * The font the last selected text style uses; measure, wrapText and lineHeight use it.
    */
   public static Font font = Font.getDefaultFont();
   /**
    * Purchase slots 2..4 stand for game modes 0..2. Nothing in the game sets a slot paid.
    */
   static final boolean[] paid = new boolean[5];
   private static String[] texts = new String[0];
   private static int palette;
   private static int bank;
   private static int slot;

   /**
    * Reads the text file: one text a line, its id first, then a space and the text.
    */
   public static void setHeader(byte[] data) {
      String all;
      try {
         all = new String(data, "UTF-8");
      } catch (java.io.UnsupportedEncodingException e) {
         all = new String(data);
      }

      // Ids must be 0..511. A larger id, or a non-number before the space, throws here.
      texts = new String[512];

      // end + 1 steps over the '\n', so a last line with no newline still ends the loop.
      for(int start = 0, end; start < all.length(); start = end + 1) {
         if ((end = all.indexOf('\n', start)) < 0) {
            end = all.length();
         }

         int space = all.indexOf(' ', start);
         // Lines with no space, a leading space, or whose first space lies on a later line are
         // skipped. With CRLF files the text keeps its '\r'.
         if (space > start && space < end) {
            texts[Integer.parseInt(all.substring(start, space))] = all.substring(space + 1, end);
         }
      }
   }

   /**
    * The saved palette choice, or 0 when there is none.
    */
   public static int paletteFor(int saved) {
      // Any negative value means nothing is saved, e.g. -1 gives palette 0.
      return saved < 0 ? 0 : saved;
   }

   public static void setPalette(int value) {
      palette = value;
   }

   public static void selectBank(int value) {
      bank = value;
   }

   /**
    * Loads text id into text, or into a new buffer when text is null. Unknown ids give "".
    */
   public static TextBuilder text(int id, TextBuilder text) {
      if (text == null) {
         text = new TextBuilder();
      }

      // Out-of-range ids and ids with no line both reach setText(null), which leaves an empty
      // buffer.
      text.setText(id >= 0 && id < texts.length ? texts[id] : null);
      return text;
   }

   public static int measure(TextBuilder text, int start, int length) {
      return font.substringWidth(text.toString(), start, length);
   }

   /**
    * Breaks text into lines of at most width pixels, after a space or at the break char. lines[0]
    * gets the line count, lines[1..count] the line starts and lines[count + 1] the end. Each line
    * keeps the char that ends it.
    */
   public static short[] wrapText(TextBuilder text, int start, int length, short[] lines, int width, short breakChar) {
      String chars = text.toString();
      int count = 0;
      int end = start + length;

      for(int lineStart = start; lineStart < end; ) {
         int next = lineStart;
         int lastSpace = -1;

         // The width test includes the char at next, so a line only grows while it still fits.
         while(next < end && chars.charAt(next) != breakChar
               && font.substringWidth(chars, lineStart, next - lineStart + 1) <= width) {
            if (chars.charAt(next) == ' ') {
               lastSpace = next;
            }

            ++next;
         }

         if (next < end && chars.charAt(next) == breakChar) {
            ++next;
         } else if (next < end && lastSpace >= 0) {
            // Break after the last space, so the space stays on this line and the next line starts
            // on a word.
            next = lastSpace + 1;
         } else if (next == lineStart) {
            // A char wider than width still takes a line of its own, so the loop always moves on.
            ++next;
         }

         // Room for this start and the end slot after it. lines must not be empty, or doubling
         // keeps it at 0. Callers must use the returned array.
         if (count + 3 > lines.length) {
            short[] grown = new short[lines.length * 2];
            System.arraycopy(lines, 0, grown, 0, lines.length);
            lines = grown;
         }

         lines[++count] = (short)lineStart;
         lineStart = next;
      }

      lines[0] = (short)count;
      lines[count + 1] = (short)end;
      return lines;
   }

   public static int lineHeight() {
      return font.getHeight();
   }

   /**
    * The record's bytes, or null when there is none.
    */
   public static byte[] readRaw(int id) {
      try {
         RecordStore store = RecordStore.openRecordStore("save", true);
         // Record ids start at 1. An id above the record count gives null rather than throwing.
         byte[] data = store.getNumRecords() >= id ? store.getRecord(id) : null;
         store.closeRecordStore();
         return data;
      } catch (Exception e) {
         return null;
      }
   }

   public static void writeRaw(int id, byte[] data) {
      try {
         RecordStore store = RecordStore.openRecordStore("save", true);
         // An id past the count appends, and the store picks the new record's id. Any failure is
         // dropped without notice.
         if (store.getNumRecords() >= id) {
            store.setRecord(id, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   public static boolean isUnlocked(int value) {
      // value must be 0..4.
      return paid[value];
   }

   /**
    * The slot a purchase would be for.
    */
   public static void selectSlot(int value) {
      slot = value;
   }
}
