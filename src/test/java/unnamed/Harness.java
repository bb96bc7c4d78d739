package unnamed;

/**
 * Starts the MIDlet once in MicroEmulator's headless host, in this JVM, then stops its loop so
 * that tests drive the frames themselves.
 */
final class Harness {
   static synchronized void start() throws InterruptedException {
      // Synchronized and guarded, so test classes in one JVM start the host only once.
      if (!GameFlow.running && MenuScreen.state == null) {
         System.setProperty("java.awt.headless", "true");
         org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "unnamed.Host"});
         // Wait until the game loop has begun.
         while(!GameFlow.running) {
            Thread.sleep(10L);
         }

         GameFlow.running = false;
         // Gives the loop thread time to see the cleared flag before tests tick frames themselves.
         Thread.sleep(200L);
         frames(1, 0);
      }
   }

   /**
    * Runs frames with the given keys pressed in the first and held in all.
    */
   static void frames(int count, int keys) {
      for(int i = 0; i < count; ++i) {
         GameFlow.tick(i == 0 ? keys : 0, keys);
      }
   }

   /**
    * Shows the main menu, as accepting the start page does.
    */
   static void mainMenu() throws InterruptedException {
      start();
      GameFlow.goTo(2);
      frames(1, 0);
   }
}
