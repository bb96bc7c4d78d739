/*
 * Checks that MenuScreen's saved record comes back through saveRecord and init, that mode 2 stays
 * behind the purchase page until HorizonTile.paid[4] is set, and that a failed menu load leads
 * GameFlow to flow 10.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/**
 * The saved record and the purchase gate.
 */
public class RecordTest {
   @Test
   public void savedRecordReadsBackThroughInit() throws Exception {
      Harness.mainMenu();
      MenuScreen.state[6] = 2;
      MenuScreen.state[0] = 2;
      MenuScreen.markCompleted(1, 2, 0);
      MenuScreen.saveRecord();
      // The record written is 1148 bytes long. init reads it back, restoring state[6], the star
      // and palette 2 from state[0].
      assertEquals(1148, HorizonTile.readRaw(1).length);
      MenuScreen.state[6] = 0;
      MenuScreen.init(null);
      assertEquals(2, MenuScreen.state[6]);
      assertEquals(1, MenuScreen.countStars(1, 2));
      assertTrue(MenuScreen.isCompleted(1, 2));
      Field palette = HorizonTile.class.getDeclaredField("palette");
      palette.setAccessible(true);
      assertEquals(2, palette.getInt(null));
   }

   @Test
   public void campaignStaysBehindTheGateUntilPaid() throws InterruptedException {
      Harness.mainMenu();
      MenuScreen.showPage(2);
      Harness.frames(1, 0);
      Harness.frames(1, 2);
      Harness.frames(1, 64);
      assertEquals(2, MenuScreen.state[5]);
      assertEquals(5, MenuScreen.pageId);
      // Slot 4 stands for mode 2, so the same keys now reach page 6 instead of page 5, the gate.
      HorizonTile.paid[4] = true;
      MenuScreen.showPage(2);
      Harness.frames(1, 0);
      Harness.frames(1, 2);
      Harness.frames(1, 64);
      assertEquals(6, MenuScreen.pageId);
   }

   @Test
   public void aFailedLoadEndsInTheErrorScreen() throws InterruptedException {
      Harness.mainMenu();
      MenuScreen.setMenu(4, 0, 0);
      Harness.frames(2, 0);
      assertEquals(10, GameFlow.flowState);
      // errorCode is reset to 0 for the tests that follow.
      GameFlow.errorCode = 0;
   }
}
