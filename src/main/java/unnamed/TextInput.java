package unnamed;

/**
 * The text entry: while active, typed chars fill a placeholder such as "___".
 */
final class TextInput {
   public static boolean active;
   private static TextBuilder placeholder = new TextBuilder();
   private static StringBuffer typed = new StringBuffer();

   public static void show(TextBuilder text) {
      // The buffer is shared, not copied. Earlier typing is cleared.
      placeholder = text;
      typed.setLength(0);
   }

   /**
    * Copies what was typed into into. A live copy, for drawing, keeps the rest of the placeholder
    * after it.
    */
   public static void open(TextBuilder into, int unused, boolean live) {
      into.setText(typed.toString());
      // Fills from the typed length on, e.g. "Z" typed over "___" draws "Z__".
      for(int i = typed.length(); live && i < placeholder.length(); ++i) {
         into.append(String.valueOf(placeholder.charAt(i)));
      }
   }

   /**
    * A printable key adds its char while the placeholder has room; backspace or clear removes one.
    */
   public static void key(int keyCode) {
      if ((keyCode == 8 || keyCode == -8) && typed.length() > 0) {
         typed.setLength(typed.length() - 1);
      } else if (keyCode > 32 && keyCode < 127 && typed.length() < placeholder.length()) {
         typed.append(Character.toUpperCase((char)keyCode));
      }
   }
}
