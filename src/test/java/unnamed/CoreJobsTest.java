package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.yy.app.YYMidlet;

/** Jobs J1, J2, J3, J21 and J23, run as a user runs them; the exit (J21) ends the program, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CoreJobsTest {
  @BeforeClass
  public static void start() throws Exception {
    AppHarness.start();
    AppController2.getInstance().hasHelp = 6; // the one-time paging tips would hold the dialog layer
  }

  private static ScrollableList body() {
    return AppHarness.root().getContent();
  }

  private static void home() throws InterruptedException {
    AppHarness.command(3152);
    AppHarness.command(3145);
    AppHarness.waitFor("home", () -> AppHarness.page() == 102 && !AppHarness.root().isVisible(3));
  }

  /** Moves the selection with the arrow keys. */
  private static void selectRow(int row) {
    for (int i = 0; i < 30 && body().getSelectedIndex() != row; i++) {
      AppHarness.key(body().getSelectedIndex() < row ? 18 : 12);
    }
    assertEquals(row, body().getSelectedIndex());
  }

  private static void waitForRows(int page) throws InterruptedException {
    AppHarness.waitFor("rows of " + page, () -> AppHarness.page() == page && !AppHarness.root().isVisible(3) && body().getItemCount() > 0);
  }

  private static void search(String keyword) throws InterruptedException {
    SearchPage.getInstance().recordKeyword(false, keyword, " ");
    waitForRows(702);
  }

  private static void signIn() throws InterruptedException {
    if (TaskScheduler.phase != 2) {
      search("星河");
    }
    AppHarness.waitFor("session", () -> TaskScheduler.phase == 2);
  }

  @Test
  public void job01StartRestoresTheSavedDataThenShowsHomeWithItsShortcuts() throws Exception {
    assertEquals(21, AppConfig.deviceId.length()); // the first start made a device id and saved it
    assertEquals("1", AppConfig.loginCount);
    signIn(); // the reply (texts, ticker) and the search's hot keywords are saved
    AppHarness.waitFor("hot keywords saved", () -> RecordStoreWrapper.exists("hotKeyWord"));
    SearchPage search = SearchPage.getInstance();
    PersonalInfoPage info = PersonalInfoPage.getInstance();
    info.settingValues[1] = 1985;
    info.nickName = "小林";
    PersonalInfoPage.storePreferences(info);
    String[] saved = {AppConfig.deviceId, AppConfig.kid, AppConfig.userId};
    String[] ticker = DeviceEngine.getTickerTitles();
    String[] hot = SearchPage.getHotKeywords(search).clone();
    assertTrue(ticker.length > 0);

    // forget what the start restores, then start as the MIDlet does
    AppConfig.deviceId = "";
    AppConfig.kid = AppConfig.userId = " ";
    DeviceEngine.applyResults(new Vector());
    SearchPage.setHotKeywords(search, null);
    info.settingValues[1] = 1980;
    info.nickName = "";
    AppController2.getInstance().navigateTo(1, 101, false);
    assertEquals(0, body().getItemCount());
    new InitThread(AppController2.getInstance());
    AppHarness.waitFor("home: the ticker and nine entries", () -> AppHarness.page() == 102 && body().getItemCount() == 1 + 9);

    assertArrayEquals(saved, new String[] {AppConfig.deviceId, AppConfig.kid, AppConfig.userId});
    assertArrayEquals(ticker, DeviceEngine.getTickerTitles());
    assertTrue(body().getItem(0) instanceof ScrollingMenu);
    assertArrayEquals(hot, SearchPage.getHotKeywords(search));
    assertEquals(1985, info.settingValues[1]);
    assertEquals("小林", info.nickName);
    assertEquals("选项", AppHarness.root().getLeftText());
    assertEquals("退出", AppHarness.root().getRightText());
    AppHarness.key(0); // shortcut: the player
    assertEquals(501, AppHarness.page());
  }

  @Test
  public void job02HomeEntriesAndTickerItemsOpenTheirScreens() throws Exception {
    signIn();
    int[] pages = {301, 401, 601, 701, 501, 1201, 201, 1301, 801};
    for (int i = 0; i < pages.length; i++) {
      home();
      selectRow(i + 1); // row 0 is the ticker
      if (i % 2 == 0) {
        AppHarness.key(15);
      } else {
        AppHarness.key(21); // the menu's first item: 打开
        AppHarness.key(1);
      }
      int page = pages[i];
      if (page == 1201) { // no downloads yet: an empty list
        AppHarness.waitFor("page " + page, () -> AppHarness.page() == page);
      } else {
        waitForRows(page);
      }
    }
    String[] items = DeviceEngine.getTickerItems();
    for (int i = 0; i < items.length; i++) {
      home();
      selectRow(0);
      ScrollingMenu ticker = (ScrollingMenu) body().getItem(0);
      for (int k = 0; k < 10 && ticker.getSelectedIndex() != i; k++) {
        AppHarness.key(16);
      }
      AppHarness.key(15);
      int page = items[i].contains("<mn>KXTNEWS</mn>") ? 203 : items[i].contains("<mn>KXTPICTURE</mn>") ? 1303 : 702;
      waitForRows(page);
    }
  }

  @Test
  public void job03SessionGoesThroughTheGatewaySettingOrElseDirect() throws Exception {
    String gateway = AppConfig.gatewayUrl;
    try {
      TaskScheduler.phase = 0; // as at the start of a run
      TaskScheduler.mode = 0;
      AppConfig.kid = " ";
      search("月光"); // the list request waits for the session, then goes out
      assertEquals(1, TaskScheduler.mode);
      assertEquals(2, TaskScheduler.phase);
      assertTrue(AppConfig.kid, AppConfig.kid.startsWith("K"));

      // a gateway that does not answer: the direct probe follows after a few seconds
      AppConfig.gatewayUrl = AppConfig.loginUrl.substring(0, AppConfig.loginUrl.lastIndexOf('/')) + "/no-gateway";
      TaskScheduler.phase = 0;
      TaskScheduler.mode = 0;
      AppConfig.kid = " ";
      search("夜航");
      assertEquals(2, TaskScheduler.mode);
      assertTrue(AppConfig.kid, AppConfig.kid.startsWith("K"));
    } finally {
      AppConfig.gatewayUrl = gateway;
    }
  }

  @Test
  public void job23BackWalksTheHistoryRestoringEachPage() throws Exception {
    signIn();
    DeviceEngine.applyResults(new Vector()); // as before the run's first session: no ticker on home yet
    TaskScheduler.phase = 0;
    home();
    selectRow(2); // 排行榜单
    AppHarness.key(15);
    waitForRows(601);
    selectRow(2);
    AppHarness.key(15);
    waitForRows(602);
    selectRow(1);
    AppHarness.waitFor("session", () -> TaskScheduler.phase == 2 && DeviceEngine.getTickerTitles().length > 0);
    AppHarness.key(0); // the player
    assertEquals(501, AppHarness.page());
    AppHarness.command(3144);
    waitForRows(602);
    AppHarness.waitFor("row 1", () -> body().getSelectedIndex() == 1);
    AppHarness.command(3144);
    waitForRows(601);
    AppHarness.waitFor("row 2", () -> body().getSelectedIndex() == 2);
    AppHarness.command(3144);
    AppHarness.waitFor("home", () -> AppHarness.page() == 102);
    assertTrue(body().getItem(0) instanceof ScrollingMenu); // the ticker came with the session
    assertArrayEquals(new int[] {6, 601}, (int[]) body().getSelectedItem().getTag()); // still 排行榜单
    AppHarness.command(3144); // the history ends at home
    assertEquals(102, AppHarness.page());
  }

  @Test
  public void lastJob21TrafficIsCountedAndTheSleepTimerExitSavesIt() throws Exception {
    signIn();
    long today = AppConfig.todayBytes;
    long month = AppConfig.monthBytes;
    search("晚风");
    assertTrue(AppConfig.todayBytes > today + 100);
    assertEquals(AppConfig.todayBytes - today, AppConfig.monthBytes - month);

    AppController.getInstance().sleepDeadline = System.currentTimeMillis(); // the sleep timer runs out
    AppHarness.waitFor("the program ends", () -> !(MIDletBridge.getCurrentMIDlet() instanceof YYMidlet));
    AppHarness.awaitSaves();
    RecordStoreWrapper flow = TaskRegistry.getInstance().create("dataFlow", FlowMonitor.schemaOf(FlowMonitor.getInstance()), false);
    Vector[] rows = flow.readRecords();
    flow.close();
    assertEquals(AppConfig.todayBytes + " " + AppConfig.monthBytes, rows[0].elementAt(0) + " " + rows[0].elementAt(1));
  }
}
