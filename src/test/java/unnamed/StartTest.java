package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
  @BeforeClass
  public static void start() throws Exception {
    AppHarness.start();
  }

  @Test
  public void startsOnTheHomePageWithTheScreensListed() {
    assertEquals(1, AppHarness.screen().getScreenId());
    assertTrue(AppHarness.root().getContent().getItemCount() >= 9);
  }
}
