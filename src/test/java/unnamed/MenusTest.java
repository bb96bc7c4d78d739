/*
 * Drives the real menu code through Harness, pressing key bits one frame at a time and checking
 * MenuScreen's page id, its state slots and the saved record. Some cases reach private members by
 * reflection, and one test draws menu 3 pages on their own through direct. savedState reads the
 * 32-bit big-endian values that the record holds from byte 124 on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/**
 * The menu files driven with keys: pages, activations, toggles, high scores, locks and paging.
 */
public class MenusTest {
   /**
    * Harness starts the MIDlet only on its first call; later calls only go back to the main menu,
    * so state that earlier tests set may carry over.
    */
   @Before
   public void mainMenu() throws InterruptedException {
      Harness.mainMenu();
   }

   /** One frame with key pressed; the frame paints, so the next key sees the page's entries. */
   private static void press(int key) {
      Harness.frames(1, key);
   }

   private static void open(int page) {
      MenuScreen.showPage(page);
      press(0);
   }

   /** A frame of a menu 3 page alone, without the game under it. */
   private static void direct(int key) {
      // The 176x220 image is only a scratch target. paint runs before update, the same order a
      // frame in press uses, so the key meets the page's laid-out entries.
      MenuScreen.paint(new Canvas(Image.createImage(176, 220).getGraphics()));
      MenuScreen.update(System.currentTimeMillis(), key, false);
   }

   private static int savedState(int index) {
      byte[] record = HorizonTile.readRaw(1);
      int at = 124 + index * 4;
      // Example: bytes 00 00 00 01 at offset 128 give slot 1 the value 1. The first byte keeps its
      // sign, and the other three are masked to 0..255.
      return record[at] << 24 | (record[at + 1] & 255) << 16 | (record[at + 2] & 255) << 8 | record[at + 3] & 255;
   }

   @Test
   public void exitSoftKeyAsksThenYesEndsTheProgram() {
      // On the main menu, key 32 opens page 16, the exit question, and key 64 on that page answers
      // it.
      press(32);
      assertEquals(16, MenuScreen.pageId);
      // The harness stopped the loop; destroyApp stops it again.
      GameFlow.running = true;
      press(64);
      assertFalse(GameFlow.running);
   }

   @Test
   public void aGridCountsEachChildOnce() throws Exception {
      // A 3x3 grid: a 15-byte rectangle, then eight 4-byte sprite items.
      byte[] grid = new byte[49];
      // The grid's header takes bytes 0..1 and its rectangle bytes 2..16, so the eight 4-byte
      // children begin at 17. The expected size is 2 + 15 + 8 * 4 = 49.
      grid[0] = 4;
      grid[2] = 5;
      for(int at = 17; at < 49; at += 4) {
         grid[at] = 3;
      }

      // pageData and itemSize are private and static, so reflection swaps in the hand-built page
      // and calls itemSize at offset 0.
      Field data = MenuScreen.class.getDeclaredField("pageData");
      data.setAccessible(true);
      data.set(null, grid);
      Method size = MenuScreen.class.getDeclaredMethod("itemSize", int.class);
      size.setAccessible(true);
      assertEquals(49, size.invoke(null, 0));
   }

   @Test
   public void arcadeModeStopsAtTheLockedPage() {
      // On page 2, two key-2 steps and then key 64 open page 3.
      open(2);
      press(2);
      press(2);
      press(64);
      assertEquals(3, MenuScreen.pageId);
      // Key 2 and then key 16 put mode 1 into state[5]. Purchase slot 3, which stands for mode 1,
      // is never set paid, so page 4 holds the game back; key 1 and then key 64 return to page 3.
      press(2);
      press(16);
      assertEquals(1, MenuScreen.state[5]);
      assertEquals(4, MenuScreen.pageId);
      press(1);
      press(64);
      assertEquals(3, MenuScreen.pageId);
   }

   @Test
   public void optionToggleChangesAndIsSaved() {
      // Page 25 holds the toggles for slot 1 and slot 18.
      open(25);
      int music = MenuScreen.state[1];
      int sound = MenuScreen.state[18];
      // Key 2 flips slot 1 at once. Key 8 moves on, key 64 flips slot 18, and key 32 leaves for
      // page 0, which writes the record.
      press(2);
      assertEquals(1 - music, MenuScreen.state[1]);
      press(8);
      press(64);
      press(32);
      assertEquals(1 - sound, MenuScreen.state[18]);
      assertEquals(0, MenuScreen.pageId);
      assertEquals(1 - music, savedState(1));
      // Menu 3's options page saves when it is left.
      MenuScreen.unload();
      // Menu 3 is set through phases 0 to 2 before its page 2, the options page, is shown.
      for(int phase = 0; phase < 3; ++phase) {
         MenuScreen.setMenu(3, phase, 0);
      }
      MenuScreen.showPage(2);
      int detail = MenuScreen.state[23];
      // direct(0) lays the page out. Two key-8 moves and key 16 flip slot 23, and key 32 leaves
      // the page, which saves slots 23 and 18.
      direct(0);
      direct(8);
      direct(8);
      direct(16);
      direct(32);
      assertEquals(0, MenuScreen.pageId);
      assertEquals(1 - detail, savedState(23));
      assertEquals(1 - sound, savedState(18));
      GameFlow.goTo(2);
   }

   @Test
   public void newHighScoreTakesTheTypedInitials() {
      // Text 122 shows the top score, so one more than it is a new best for mode 1.
      MenuScreen.state[5] = 1;
      int score = Integer.parseInt(MenuScreen.loadText(new TextBuilder(), 122, 0).toString()) + 1;
      GameState.playerScore = score;
      // With pendingCommand 3 and flow 3, one frame leads to page 27, where TextInput takes the
      // initials.
      MenuScreen.pendingCommand = 3;
      GameFlow.goTo(3);
      press(0);
      assertEquals(27, MenuScreen.pageId);
      // TextInput.key upper-cases each printable char, so z, a and p become ZAP; key 16 then
      // confirms.
      TextInput.key('z');
      TextInput.key('a');
      TextInput.key('p');
      press(16);
      assertEquals("ZAP", MenuScreen.loadText(new TextBuilder(), 114, 0).toString());
      assertEquals(String.valueOf(score), MenuScreen.loadText(new TextBuilder(), 122, 0).toString());
      // In the record the initials sit as three bytes at offset 56, and the score is packed into
      // three bytes at offset 80.
      byte[] record = HorizonTile.readRaw(1);
      assertEquals("ZAP", new String(record, 56, 3));
      assertEquals(score, MenuScreen.readPacked(record, 80, 3));
   }

   @Test
   public void worldAndLevelLocks() {
      // Mode 2 with slots 6, 8 and 25 at 0; the keys below move slot 6 and then open pages only
      // once slot 25 is 1.
      MenuScreen.state[5] = 2;
      MenuScreen.state[6] = 0;
      MenuScreen.state[8] = 0;
      MenuScreen.state[25] = 0;
      open(10);
      // Key 8 moves slot 6 from 0 to 1. With slot 25 at 0, key 64 stays on page 10; with slot 25
      // at 1, it opens page 11.
      press(8);
      assertEquals(1, MenuScreen.state[6]);
      press(64);
      assertEquals(10, MenuScreen.pageId);
      MenuScreen.state[25] = 1;
      press(64);
      assertEquals(11, MenuScreen.pageId);
      // Level 2 stays shut until level 1 is done: the cursor does not move onto it.
      press(2);
      press(64);
      assertEquals(7, MenuScreen.pageId);
      // Slot 3 holds 140 and slot 7 stays 0: the activation took the first level.
      assertEquals(140, MenuScreen.state[3]);
      assertEquals(0, MenuScreen.state[7]);
      // markCompleted(1, 0, 0) marks the first level of world 1 done, so the same keys now leave
      // slot 7 at 1.
      MenuScreen.markCompleted(1, 0, 0);
      open(11);
      press(2);
      press(64);
      assertEquals(140, MenuScreen.state[3]);
      assertEquals(1, MenuScreen.state[7]);
   }

   /** The arrows under paged text: left of centre when text lies above, right of it when below. */
   private static boolean[] arrows() {
      Image image = Image.createImage(176, 220);
      MenuScreen.paint(new Canvas(image.getGraphics()));
      int[] pixels = new int[2];
      // The pixels at (80, 218) and (94, 218) lie on the two arrows at the screen's foot; white
      // there means that arrow is drawn.
      image.getRGB(pixels, 0, 1, 80, 218, 1, 1);
      image.getRGB(pixels, 1, 1, 94, 218, 1, 1);
      return new boolean[]{(pixels[0] & 0xFFFFFF) == 0xFFFFFF, (pixels[1] & 0xFFFFFF) == 0xFFFFFF};
   }

   @Test
   public void helpTextPages() {
      // There are two text pages. The first shows only the right arrow, key 8 reaches the second
      // and key 4 goes back; key 2 then opens page 22 and key 32 returns to page 0.
      open(21);
      assertFalse(arrows()[0]);
      assertTrue(arrows()[1]);
      press(8);
      assertTrue(arrows()[0]);
      assertFalse(arrows()[1]);
      press(4);
      assertFalse(arrows()[0]);
      press(2);
      assertEquals(22, MenuScreen.pageId);
      press(32);
      assertEquals(0, MenuScreen.pageId);
   }
}
