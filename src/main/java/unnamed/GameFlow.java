package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The program's flow and main loop: a full-screen host canvas and its thread, the key bits, the
 * loading screens and the moves between the menus and the game.
 */
final class GameFlow extends javax.microedition.lcdui.Canvas implements Runnable {
   /**
    * Set to 1 by a failed stage or menu load; either ends in the error screen.
    */
   public static int errorState;
   public static int errorCode;
   /**
    * 0 loading, 1 menu, 6 playing, 7 a menu 3 page over the game, 10 error.
    */
   public static int flowState;
   public static boolean running;
   private static GameFlow screen;
   private static Image buffer;
   private static Canvas canvas;
   private static int keysHeld;
   private static int keysPressed;
   private static boolean paused;
   private static boolean savedGame;
   private static boolean musicOn;
   private static boolean soundOn;

   /**
    * Loads menu 2 and starts the loop the first time; later calls show the screen again.
    */
   public static void start(Host midlet) {
      if (screen == null) {
         screen = new GameFlow();
         screen.setFullScreenMode(true);
         Display.getDisplay(midlet).setCurrent(screen);
         // Every frame is drawn into this 176x220 image and paint only copies it, so the screen
         // never shows a half-drawn frame.
         buffer = Image.createImage(176, 220);
         canvas = new Canvas(buffer.getGraphics());
         MenuScreen.init(midlet);
         // Menu 2 comes first; its load takes three steps of the loading bar before the thread
         // starts.
         loadMenu(2, 0, 3);
         // Both run's loop and flush test running, and the load above runs while it is still
         // false.
         running = true;
         new Thread(screen).start();
      }

      Display.getDisplay(midlet).setCurrent(screen);
   }

   public void run() {
      while(running) {
         long start = System.currentTimeMillis();
         // Read and cleared before the tick, so a key pressed during a frame counts in the next
         // one.
         int pressed = keysPressed;
         keysPressed = 0;
         tick(pressed, keysHeld);
         // Frames start every 50 ms. A 30 ms frame sleeps 20 ms, and a late frame still sleeps 1
         // ms so other threads run.
         long wait = 50L - (System.currentTimeMillis() - start);

         try {
            Thread.sleep(wait > 0L ? wait : 1L);
         } catch (InterruptedException e) {
         }
      }
   }

   /**
    * One frame: pressed holds the keys pressed since the last frame, held the keys down now.
    */
   static synchronized void tick(int pressed, int held) {
      long now = System.currentTimeMillis();
      // A nonzero errorCode or errorState forces the error screen on every frame while it stays
      // set.
      if (errorCode != 0 || errorState != 0) {
         flowState = 10;
      }

      switch(flowState) {
      case 1:
         MenuScreen.update(now, pressed, false);
         // The update may have loaded another menu or started the game, so it paints only if the
         // menu is still current.
         if (flowState == 1) {
            MenuScreen.paint(canvas);
         }
         break;
      case 6:
      case 7:
         // The game stays on 7 while paused or while a menu action is pending, and otherwise plays
         // on 6.
         flowState = paused || MenuScreen.pendingAction ? 7 : 6;
         // Any soft key or the clear key pauses the game on menu 3's page 0.
         if (flowState == 6 && (pressed & 608) != 0) {
            MenuScreen.showPage(0);
            paused = true;
            flowState = 7;
            // 608 is 512 + 64 + 32. The key that paused is not passed on to the pause menu this
            // frame.
            pressed = 0;
         }

         if (flowState == 6) {
            GameState.step(held);
            // The step may have left the game.
            if (flowState != 6) {
               break;
            }

            GameScreen.updateWorld();
         }

         GameScreen.render(canvas);
         // The fade advances only in fade state 0, but it is drawn on every frame.
         if (GameScreen.fadeState == 0) {
            GameScreen.updateFade();
         }

         GameScreen.drawFade(canvas);
         // The pause menu is drawn over the game frame rendered above.
         if (flowState == 7) {
            MenuScreen.update(now, pressed, false);
            if (flowState == 7) {
               MenuScreen.paint(canvas);
            }
         }
         break;
      case 10:
         canvas.setClip(0, 0, 176, 220);
         canvas.setColor(0x800000);
         canvas.fillRect(0, 0, 176, 220);
         // The two numbers are joined with no separator: errorCode 2 with errorState 1 shows
         // "Error 21".
         MenuScreen.showLabel(0, "Error " + errorCode + errorState);
         break;
      default:
         break;
      }

      flush();
   }

   private static void flush() {
      // Once the MIDlet is destroyed its screen is gone, and serviceRepaints would wait for ever.
      if (running) {
         screen.repaint();
         screen.serviceRepaints();
      }
   }

   protected void paint(Graphics g) {
      // Only copies the back buffer, because all drawing happens in tick.
      g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   private static void showLoading(int step, int steps) {
      // In state 0 tick draws nothing, so the loading screen stays until the load ends.
      flowState = 0;
      MenuScreen.drawHeader(canvas, step, steps);
      flush();
   }

   /**
    * Unloads the old menu and loads the new one in its three phases, the first three of steps on
    * the loading bar.
    */
   private static void loadMenu(int menu, int page, int steps) {
      MenuScreen.unload();

      // Each phase draws one bar before its part loads.
      for(int phase = 0; phase < 3; ++phase) {
         showLoading(phase, steps);
         MenuScreen.setMenu(menu, phase, page);
      }

      flowState = 1;
   }

   /**
    * Loads the stage in steps (classic 0 and 1, enhanced 0, 1 and 3) and goes on to play.
    */
   private static void loadStage(int step, int steps) {
      // Step 2 never loads. From goTo(5) the bar takes 0 to 2 for the menu, then 3 and 4 of 6 for
      // the stage, and 5 as well in enhanced mode.
      for(int i = 0; i < 4; ++i) {
         if (i < 2 || i == 3 && GameState.enhancedMode) {
            showLoading(step++, steps);
            GameScreen.loadStage(i);
         }
      }

      goTo(6);
   }

   public static synchronized void goTo(int target) {
      switch(target) {
      case 2:
         loadMenu(1, 0, 3);
         break;
      case 3:
         // A game left from the pause page, not ended, can be continued from the main menu.
         savedGame = MenuScreen.pendingCommand == 0 && MenuScreen.state[5] != 3;
         GameScreen.releaseResources();
         loadMenu(1, 0, 3);
         break;
      case 5:
         savedGame = false;
         GameState.startGame();
         loadMenu(3, 0, 6);
         // Menu 3 loads before the stage because its pages are drawn over the game while paused.
         loadStage(3, 6);
         break;
      case 6:
         paused = false;
         MenuScreen.pendingAction = false;
         flowState = 6;
         break;
      case 8:
         MenuScreen.showPage(0);
         break;
      case 9:
         // The stage reloads from scratch on a bar of 3.
         GameScreen.releaseResources();
         loadStage(0, 3);
         break;
      default:
         break;
      }
   }

   /**
    * Drops the keys pressed meanwhile, so a queued key is not taken twice.
    */
   public static void flushState() {
      keysPressed = 0;
   }

   public static boolean hasSavedGame() {
      return savedGame;
   }

   public static void setMusicOn(boolean on) {
      musicOn = on;
   }

   public static void setSoundOn(boolean on) {
      soundOn = on;
   }

   public static void applyMusic() {
      // One switch serves both options: sound stays on while either option is on.
      Audio.getInstance().setEnabled(musicOn || soundOn);
   }

   public static void applySound() {
      applyMusic();
   }

   /**
    * Shows the changed option at once.
    */
   public static void showScreen(int id) {
      flush();
   }

   /**
    * Direction and fire keys by their game action; the soft keys and clear by their codes. While
    * text input is active, the other keys type.
    */
   private int keyBit(int keyCode) {
      switch(keyCode) {
      // The soft keys give their bits even while text input is active.
      case -6:
         return 64;
      case -7:
         return 32;
      case -8:
      case 8:
         // Clear answers to either code. During text input it gives no bit, so it goes to
         // TextInput as a key.
         return TextInput.active ? 0 : 512;
      case 48:
         // Key 0 fires a smart bomb.
         return TextInput.active ? 0 : 128;
      default:
         break;
      }

      // Negative codes still map to game actions during text input.
      if (TextInput.active && keyCode > 0) {
         return 0;
      }

      switch(getGameAction(keyCode)) {
      case UP:
         return 1;
      case DOWN:
         return 2;
      case LEFT:
         return 4;
      case RIGHT:
         return 8;
      case FIRE:
         return 16;
      default:
         return 0;
      }
   }

   protected void keyPressed(int keyCode) {
      int bit = keyBit(keyCode);
      // Only a key without a bit is typed, so a soft key never reaches TextInput.
      if (bit == 0 && TextInput.active) {
         TextInput.key(keyCode);
      }

      // keysPressed keeps a tap that is released before the next frame.
      keysPressed |= bit;
      keysHeld |= bit;
   }

   protected void keyReleased(int keyCode) {
      // A key that maps to 0 clears nothing.
      keysHeld &= ~keyBit(keyCode);
   }
}
