package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The start in the host, in a JVM of its own.
 */
public class StartTest {
   @Test
   public void startShowsTheStartPageThenTheMainMenu() throws InterruptedException {
      // The checked fields are static, so these values hold only because this test runs in a fresh
      // JVM.
      Harness.start();
      assertEquals(1, GameFlow.flowState);
      assertEquals(2, MenuScreen.menuId);
      assertEquals(2, MenuScreen.pageId);
      Harness.frames(1, 64);
      assertEquals(1, MenuScreen.menuId);
      assertEquals(0, MenuScreen.pageId);
      assertEquals(1, MenuScreen.state[1]);
   }
}
