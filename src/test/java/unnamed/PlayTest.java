/*
 * Plays stages through GameState, GameScreen and GameFlow, reading and writing the entity table
 * directly. Records are 26 ints long: record 0 is the ship, field 0 holds the type, fields 1 and 2
 * hold the 16.16 x and y, and field 20 above zero marks an enemy. start enters play the way menu 1
 * does, fade runs GameScreen's fade to its end, and frameAt renders one frame into a 176x220 image
 * to check pixel colours.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/**
 * Play: stages set up and drawn, the ship's keys, shots, hits, fades, stage and game ends, and
 * the tutorial's chain.
 */
public class PlayTest {
   /**
    * This is the same array GameState uses, so writes through E change the live game.
    */
   private static final int[] E = GameState.entityData;

   @Before
   public void mainMenu() throws InterruptedException {
      Harness.mainMenu();
   }

   /** Starts the game in the mode as menu 1 does, behind the purchase gate. */
   private static void start(int mode) {
      // state[5] picks the mode, and slots 6 and 7 are the ones the lock test moves as world and
      // level. Flow 5 then fades into play, flow 6.
      MenuScreen.state[5] = mode;
      MenuScreen.state[6] = 0;
      MenuScreen.state[7] = 0;
      MenuScreen.subMenuId = 0;
      GameState.restartLevel = false;
      GameFlow.goTo(5);
      fade();
      assertEquals(6, GameFlow.flowState);
   }

   /** Runs a fade to its end (updateFade is what GameFlow calls each frame while it runs). */
   private static void fade() {
      // The loop runs at most 40 steps and stops once fadeState leaves 0, so a fade that never
      // ends cannot hang the test.
      for (int i = 0; i < 40 && GameScreen.fadeState == 0; i++) {
         GameScreen.updateFade();
      }
   }

   /** The first enemy's record (field 20 > 0), or -1. */
   private static int enemy() {
      // The scan starts at 26, skipping record 0, the ship; a record whose type is 0 is free.
      for (int b = 26; b < E.length; b += 26) {
         if (E[b] != 0 && E[b + 20] > 0) {
            return b;
         }
      }
      return -1;
   }

   /** Leaves one enemy and puts it dx units right of the ship, level with it. */
   private static int oneEnemyAt(int dx) {
      int b = enemy();
      // Clears the type of every later enemy, so the first one found is the only enemy left.
      for (int c = b + 26; c < E.length; c += 26) {
         if (E[c + 20] > 0) {
            E[c] = 0;
         }
      }
      // Example: dx 80 adds 80 << 16 = 5242880 to the ship's x.
      E[b + 1] = E[1] + (dx << 16);
      E[b + 2] = E[2];
      E[b + 5] = 0;
      return b;
   }

   /** Live effects of the given type, or of any type for -1. */
   private static int effects(int type) throws Exception {
      // effectTable is private. It holds 300 slots of 11 ints, with the type at offset 0 and a
      // count at offset 10 that is above zero while the effect lives.
      java.lang.reflect.Field f = GameScreen.class.getDeclaredField("effectTable");
      f.setAccessible(true);
      int[] table = (int[]) f.get(null);
      int n = 0;
      for (int i = 0; i < 300; i++) {
         n += table[i * 11 + 10] > 0 && (type < 0 || table[i * 11] == type) ? 1 : 0;
      }
      return n;
   }

   /** Steps, updates and renders one frame into an image; returns the pixel at (x, y). */
   private static int frameAt(int x, int y) {
      Image image = Image.createImage(176, 220);
      // A frame runs in this order: game step, then world update, then render.
      GameState.step(0);
      GameScreen.updateWorld();
      GameScreen.render(new Canvas(image.getGraphics()));
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xFFFFFF;
   }

   private static int shipScreenX() {
      // Example: a camera x of 100 << 16 gives 100 * 192 >> 8 = 75 pixels.
      return (GameState.cameraX >> 16) * 192 >> 8;
   }

   private static int screenY(int y) {
      // Example: a y of 40 << 16 gives (40 * 168 >> 8) + 59 = 26 + 59 = 85.
      return ((y >> 16) * 168 >> 8) + 59;
   }

   @Test
   public void classicStageDrawsShipAndEnemy() {
      start(0);
      assertFalse(GameState.enhancedMode);
      assertEquals(1, E[0]);
      assertEquals(5, GameState.getCounter(8));
      int b = oneEnemyAt(80);
      // The enemy's type is set to 7 for this drawing check.
      E[b] = 7;
      // Putting the enemy 40 units above the ship keeps the two shapes apart. Its 80 units to the
      // right become 80 * 192 >> 8 = 60 pixels, so the check reads at +62.
      E[b + 2] = E[2] - (40 << 16);
      assertEquals(0xE6E6FF, frameAt(shipScreenX() + 2, screenY(E[2]) + 2));
      assertEquals(0xE6E6FF, frameAt(shipScreenX() + 62, screenY(E[b + 2]) + 2));
      // errorState stays 0 when nothing failed while stepping or rendering.
      assertEquals(0, GameFlow.errorState);
   }

   @Test
   public void enhancedStageDrawsShipAndEnemy() {
      start(1);
      assertTrue(GameState.enhancedMode);
      int b = oneEnemyAt(80);
      // In enhanced mode the enemy carries 13 in field 18.
      assertEquals(13, E[b + 18]);
      E[b + 2] = E[2] - (40 << 16);
      // Enhanced mode draws the ship and the enemy in different colours from classic mode.
      assertEquals(0x50C8FF, frameAt(shipScreenX() + 2, screenY(E[2]) + 2));
      assertEquals(0xFF5A5A, frameAt(shipScreenX() + 62, screenY(E[b + 2]) + 2));
      assertEquals(0, GameFlow.errorState);
   }

   @Test
   public void keysMoveTheShipAndScrollTheWorld() {
      start(0);
      int x = E[1];
      // Ten frames of key 8 move the ship 8 units each, 80 << 16 in all, and playerX follows in
      // whole units.
      Harness.frames(10, 8);
      assertEquals(x + (80 << 16), E[1]);
      assertEquals(E[1] >> 16, GameScreen.playerX);
      // Thirty frames of key 4 leave field 11 at -1 and the camera past 100 units.
      Harness.frames(30, 4);
      assertEquals(-1, E[11]);
      assertTrue(GameState.cameraX > 100 << 16);
      int y = E[2];
      // Key 1 lifts the ship 6 units a frame; after 100 more frames its y stops at 0.
      Harness.frames(3, 1);
      assertEquals(y - (18 << 16), E[2]);
      Harness.frames(100, 1);
      assertEquals(0, E[2]);
   }

   @Test
   public void aShotDestroysAnEnemy() throws Exception {
      start(0);
      int b = oneEnemyAt(60);
      // Key 16 adds a type-10 entity. Eight frames later the enemy 60 units ahead is gone and the
      // score is 150.
      Harness.frames(1, 16);
      assertEquals(10, E[GameState.findEntity(10)]);
      Harness.frames(8, 0);
      assertEquals(0, E[b]);
      assertEquals(150, GameState.score);
      // Its explosion, and its fragments flying apart.
      assertTrue(effects(2) > 0);
      assertTrue(effects(0) > 0);
   }

   @Test
   public void anEnemyTouchingTheShipCostsALife() throws Exception {
      start(0);
      // dx 0 puts the enemy on the ship, so one frame costs a life, sets gameMode to 3 and starts
      // at least 50 effects.
      int b = oneEnemyAt(0);
      Harness.frames(1, 0);
      assertEquals(2, GameState.lives);
      assertEquals(2, GameState.livesShown);
      assertEquals(3, GameState.gameMode);
      assertEquals(0, E[b]);
      assertTrue(effects(-1) >= 50);
      // Forty frames later gameMode is back to 0 and the ship's field 16 is 0.
      Harness.frames(40, 0);
      assertEquals(0, GameState.gameMode);
      assertEquals(0, E[16]);
   }

   /** Clears the campaign stage and takes its message (menu 3 page 1) with the left soft key. */
   private static void winStage() {
      // Two idle frames, then key 64.
      Harness.frames(2, 0);
      Harness.frames(1, 64);
      // Moving the last enemy 300 units away and clearing it empties the stage; two frames later
      // mode 5 shows the win message with an action pending.
      oneEnemyAt(300);
      E[enemy()] = 0;
      Harness.frames(2, 0);
      assertEquals(5, GameState.mode);
      assertTrue(MenuScreen.pendingAction);
      Harness.frames(1, 64);
   }

   @Test
   public void aFadeRunsToItsEndAndStartsTheNextStage() {
      start(2);
      winStage();
      // The message has been taken, and a restart now waits on a fade that is still at state 0.
      assertTrue(GameScreen.pendingRestart);
      assertEquals(0, GameScreen.fadeState);
      // Once the fade ends, stage index 1 is set up with its own enemies, back in flow 6.
      fade();
      assertFalse(GameScreen.pendingRestart);
      assertEquals(1, GameState.stageIndex);
      assertEquals(1, GameState.screenState);
      assertEquals(6, GameFlow.flowState);
      assertTrue(enemy() > 0);
   }

   @Test
   public void aStageWonGivesItsStarAndOpensTheNextLevel() {
      start(2);
      assertFalse(MenuScreen.isCompleted(0, 0));
      winStage();
      assertEquals(1, MenuScreen.countStars(0, 0));
      assertTrue(MenuScreen.isCompleted(0, 0));
      // Stages 2 and 3, then menu 1 with the level's unlock text.
      for (int stage = 1; stage < 3; stage++) {
         // fade is called twice before each further stage is won.
         fade();
         fade();
         winStage();
      }
      // After the third win, the last fade leads to menu 1 page 7, with three stars on world 0
      // level 0.
      fade();
      assertEquals(3, MenuScreen.countStars(0, 0));
      assertEquals(1, MenuScreen.menuId);
      assertEquals(7, MenuScreen.pageId);
   }

   @Test
   public void gameOverEntersTheHighScore() {
      start(0);
      // With lives at 0, the enemy placed on the ship ends the game. Frames run, at most 200,
      // while the flow stays 6.
      GameState.score = 30000;
      GameState.lives = 0;
      oneEnemyAt(0);
      for (int i = 0; i < 200 && GameFlow.flowState == 6; i++) {
         Harness.frames(1, 0);
      }
      assertEquals(1, MenuScreen.menuId);
      assertEquals(27, MenuScreen.pageId);
      // The top row: 30000 and the 150 of the enemy that hit the ship.
      assertEquals(30150, GameState.playerScore);
      assertEquals("30150", MenuScreen.loadText(new TextBuilder(), 122, 0).toString());
   }

   @Test
   public void theTutorialChainAdvances() {
      // Mode 3 starts at sub-menu 1. After two frames its message is pending, and state[9] holds
      // 194.
      start(3);
      assertEquals(1, MenuScreen.subMenuId);
      Harness.frames(2, 0);
      assertTrue(MenuScreen.pendingAction);
      assertEquals(194, MenuScreen.state[9]);
      // Key 64 takes the message and moves the selection to 1.
      Harness.frames(1, 64);
      assertEquals(1, MenuScreen.selectedItem);
      // The skip key goes to sub-menu 3's practice: its enemies gone, sub-menu 4 opens.
      Harness.frames(1, 0);
      Harness.frames(1, 32);
      assertEquals(3, MenuScreen.subMenuId);
      assertEquals(2, MenuScreen.selectedItem);
      // Counters 3..5 add up to the practice's three enemies, which the three clears below remove.
      assertEquals(3, GameState.getCounter(3) + GameState.getCounter(4) + GameState.getCounter(5));
      E[enemy()] = 0;
      E[enemy()] = 0;
      E[enemy()] = 0;
      Harness.frames(2, 0);
      assertEquals(4, MenuScreen.subMenuId);
      // Sub-menu 4's counters 2..7 add up to 5.
      assertEquals(5, GameState.getCounter(2) + GameState.getCounter(3) + GameState.getCounter(4)
                      + GameState.getCounter(5) + GameState.getCounter(6) + GameState.getCounter(7));
   }

   @Test
   public void aGameQuitFromThePausePageContinuesFromTheMainMenu() {
      start(0);
      // Key 64 pauses play (flow 7). Two key-2 steps and two key-16 activations then quit to menu
      // 1 page 1.
      GameState.score = 300;
      Harness.frames(1, 64);
      assertEquals(7, GameFlow.flowState);
      Harness.frames(1, 2);
      Harness.frames(1, 2);
      Harness.frames(1, 16);
      Harness.frames(1, 16);
      assertEquals(1, MenuScreen.menuId);
      assertEquals(1, MenuScreen.pageId);
      // One frame lays the page out and key 16 continues. After the fade, play resumes with the
      // score of 300 kept.
      Harness.frames(1, 0);
      Harness.frames(1, 16);
      fade();
      assertEquals(6, GameFlow.flowState);
      assertEquals(300, GameState.score);
   }
}
