package unnamed;

/**
 * A growable char buffer for texts shown on screen.
 */
final class TextBuilder {
   private char[] chars;
   private int length;

   public TextBuilder() {
      this(32, 0);
   }

   /**
    * kind is kept for the callers' sake; every buffer holds plain chars.
    */
   public TextBuilder(int capacity, int kind) {
      // At least 1, so the doubling in ensure always grows.
      chars = new char[capacity > 0 ? capacity : 1];
   }

   public TextBuilder(char[] source, int start, int count) {
      this(count, 0);
      // source must hold start + count chars.
      System.arraycopy(source, start, chars, 0, count);
      length = count;
   }

   public int length() {
      return length;
   }

   /**
    * Growing keeps the chars already written past the length.
    */
   public void setLength(int newLength) {
      ensure(newLength);
      length = newLength;
   }

   public char charAt(int index) {
      return chars[index];
   }

   /**
    * May write past the length, within the capacity, without changing it.
    */
   public void setCharAt(int index, char ch) {
      // length is unchanged, so the char only shows after a later setLength covers it.
      ensure(index + 1);
      chars[index] = ch;
   }

   public TextBuilder append(String text) {
      ensure(length + text.length());
      text.getChars(0, text.length(), chars, length);
      length += text.length();
      return this;
   }

   public TextBuilder append(int value) {
      return append(String.valueOf(value));
   }

   public TextBuilder appendInt(int value) {
      return append(value);
   }

   public TextBuilder append(TextBuilder text) {
      ensure(length + text.length);
      System.arraycopy(text.chars, 0, chars, length, text.length);
      length += text.length;
      return this;
   }

   public void setText(String text) {
      length = 0;
      if (text != null) {
         append(text);
      }
   }

   public String toString() {
      return new String(chars, 0, length);
   }

   /**
    * Replaces each placeholder %0..%3 with the matching value and returns this buffer.
    */
   public TextBuilder combine(TextBuilder[] values) {
      // A copy is taken first because the appends below overwrite the same chars.
      String text = toString();
      length = 0;

      for(int i = 0; i < text.length(); ++i) {
         char ch = text.charAt(i);
         // Only one digit is read, so slots reach values.length - 1 at most. A '%' at the end or
         // before another char is kept as is. Example: "%1 pts" with values[1] = "30" gives "30
         // pts".
         int slot = i + 1 < text.length() ? text.charAt(i + 1) - '0' : -1;
         if (ch == '%' && slot >= 0 && slot < values.length) {
            append(values[slot]);
            ++i;
         } else {
            append(String.valueOf(ch));
         }
      }

      return this;
   }

   private void ensure(int capacity) {
      if (capacity > chars.length) {
         // Grows to at least double, e.g. 32 chars needing 33 become 64.
         char[] grown = new char[Math.max(capacity, chars.length * 2)];
         System.arraycopy(chars, 0, grown, 0, chars.length);
         chars = grown;
      }
   }
}
