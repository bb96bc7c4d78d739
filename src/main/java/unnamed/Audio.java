package unnamed;

/**
 * The game's sound switch. The game ships no sound data, so enabling only records the choice.
 */
final class Audio {
   private static Audio instance;
   public boolean enabled;

   /**
    * Created on first use; every later call returns the same instance.
    */
   public static Audio getInstance() {
      if (instance == null) {
         instance = new Audio();
      }

      return instance;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }
}
