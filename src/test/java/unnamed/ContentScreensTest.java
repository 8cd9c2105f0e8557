/*
 * Drives the app's content pages end to end through the shared harness: each test opens a page
 * from the home page, presses app keys or sends command ids, and polls until the page index, the
 * dialog layer and the list rows settle before it checks row counts, song keys, stored records or
 * saved files. The helpers build on one another: show sends the home command and navigates, press
 * sends one key, and both finish with settle, which also closes the one-time paging tip. Every
 * test begins with show, so none relies on the page another test left open. readStore waits for
 * background saves before it opens a store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.AppHarness.command;
import static unnamed.AppHarness.key;
import static unnamed.AppHarness.page;
import static unnamed.AppHarness.root;
import static unnamed.AppHarness.waitFor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** The content screens opened from the home page: news, random listening, discover, charts, search, list cache. */
public class ContentScreensTest {
  @BeforeClass
  public static void start() throws Exception {
    // AppHarness.start returns at once after its first call, so every test in this class shares
    // one running emulator and content server.
    AppHarness.start();
  }

  static ScrollableList list() {
    return (ScrollableList) root().getContent();
  }

  /** Waits until the page shows rows with no dialog; the one-time paging tip is closed as a user would. */
  static void settle(int page) throws InterruptedException {
    // The tip is closed inside the polled condition; a later poll then sees no modal and can
    // return true once the page matches and rows exist.
    waitFor("page " + page, () -> {
      String dialog = AppHarness.dialogText();
      if (page() == page && dialog != null && dialog.startsWith("小提示")) {
        command(3152);
      }
      return page() == page && !root().isVisible(3) && list().getItemCount() > 0;
    });
  }

  /** Opens a page from the home page as its menu does. */
  static void show(int screen, int page) throws InterruptedException {
    command(3145);
    waitFor("home", () -> page() == 102);
    AppController2.getInstance().navigateTo(screen, page, true);
    settle(page);
  }

  static void press(int code, int page) throws InterruptedException {
    key(code);
    settle(page);
  }

  /** Song keys of the rows shown. */
  static List<String> keys() {
    List<String> keys = new ArrayList<>();
    for (int i = 0; i < list().getItemCount(); i++) {
      // Each row's tag must be a ListItem; its key is the song key that the stub data lists.
      keys.add(((ListItem) list().getItem(i).getTag()).key);
    }
    return keys;
  }

  static String text(Component item) {
    return item instanceof TextPagePanel ? ((TextPagePanel) item).getText() : "";
  }

  static void waitForDialog(String start) throws InterruptedException {
    // String.valueOf turns a missing dialog into "null", so the check stays false instead of
    // throwing until a dialog with text shows.
    waitFor("dialog " + start, () -> String.valueOf(AppHarness.dialogText()).startsWith(start));
  }

  static Object[] readStore(String name, RecordList schema) {
    // The emulator closes a store for every opener at the first close, so the store is opened only
    // after program threads stop writing, and it is closed in finally.
    AppHarness.awaitSaves();
    RecordStoreWrapper store = TaskRegistry.getInstance().create(name, schema, false);
    try {
      return store.readRecords()[0].toArray();
    } finally {
      store.close();
    }
  }

  @Test
  public void newsCategoriesArticlesTextImageSaveAndShare() throws Exception {
    show(2, 201);
    assertEquals(4, list().getItemCount());
    // Fire opens the selected category (10 rows), right shows its next page (2 rows), left goes
    // back, and fire opens the first article on page 203.
    press(15, 202);
    assertEquals(10, list().getItemCount());
    press(16, 202);
    assertEquals(2, list().getItemCount());
    press(14, 202);
    press(15, 203);
    assertTrue(text(list().getItem(0)).startsWith("本周起"));
    // At most five moves down reach the image row, whose tag is the image file name.
    for (int i = 0; i < 5 && !(list().getSelectedItem() instanceof LabeledRow); i++) {
      key(18);
    }
    assertEquals("nw01.png", list().getSelectedItem().getTag());
    press(15, 204);
    assertTrue(list().getItem(0).getDrawHeight() > 30);

    // Saving runs in a background thread, which shows its result only while the saving dialog is
    // still the current one.
    command(7710);
    waitForDialog("图片成功保存在");
    // The emulator maps file connections to this folder under the temporary home.
    File dir = new File(AppHarness.home, ".microemulator/filesystem/" + StorageManager.getInstance().imageDir);
    assertTrue(dir.listFiles((d, n) -> n.startsWith("n") && n.endsWith(".jpg")).length > 0);
    command(3152);
    command(3144);
    waitFor("article restored", () -> page() == 203 && !root().isVisible(3) && list().getItemCount() > 2);
    command(7709);
    waitFor("share form", () -> page() == 1101);
    assertTrue(text(list().getItem(1)).contains("\"城市公园周末开放夜场\" http://wap.newsportal.example/n/1001"));
    // Each digit char minus '0' is its app key, e.g. '8' gives key 8.
    for (char digit : "13800138000".toCharArray()) {
      key(digit - '0');
    }
    command(1088);
    waitForDialog("短信发送成功");
    assertTrue(new String(Files.readAllBytes(AppHarness.smsLog.toPath()), StandardCharsets.UTF_8).contains("sms://13800138000\t推荐一篇新闻给你看"));
    command(3152);
  }

  @Test
  public void randomListeningPagesThroughTheWholeList() throws Exception {
    show(3, 301);
    Set<String> seen = new HashSet<>();
    List<String> third = null;
    for (int p = 1; p <= 4; p++) {
      // With 32 songs the pages hold 10, 10, 10 and 2 rows; page 3's keys are kept to compare
      // after paging back with key 14.
      assertEquals(p == 4 ? 2 : 10, list().getItemCount());
      seen.addAll(keys());
      if (p == 3) {
        third = keys();
      }
      if (p < 4) {
        press(16, 301);
      }
    }
    // page 4 lies in the second block (f=31): together the pages hold every song once
    Set<String> all = new HashSet<>();
    for (String line : Files.readAllLines(new File("stubs/data/songs.tsv").toPath(), StandardCharsets.UTF_8)) {
      if (!line.startsWith("#")) {
        all.add(line.split("\t")[0]);
      }
    }
    assertEquals(all, seen);
    press(14, 301);
    assertEquals(third, keys());
  }

  @Test
  public void discoverMenuSubMenuSongsAndSongView() throws Exception {
    show(4, 401);
    assertEquals(4, list().getItemCount());
    press(15, 402);
    assertEquals(3, list().getItemCount());
    press(15, 403);
    assertEquals(Arrays.asList("110", "112", "120", "127", "101"), keys());
    command(3144);
    settle(402);
    command(3144);
    settle(401);
    // Two moves down and fire pick the third entry of page 401, which opens a song view of two
    // rows on page 402.
    key(18);
    key(18);
    key(15);
    waitFor("song view", () -> page() == 402 && !root().isVisible(3) && list().getItemCount() == 2);
    String view = text(list().getItem(0));
    String box = ((MenuPanel) list().getItem(1)).getTitle().getText();
    // The box label follows the kind of view text shown.
    assertEquals(view.startsWith("根据你最近搜索") ? "听个性音乐" : "找随机音乐", box);
    List<String> entry = Arrays.asList((String[]) list().getItem(1).getTag());
    press(15, 403);
    assertTrue(keys().size() > 0);
    command(3144); // the song view built again carries the same entry
    waitFor("song view again", () -> page() == 402 && !root().isVisible(3) && list().getItemCount() == 2);
    assertEquals(entry, Arrays.asList((String[]) list().getItem(1).getTag()));
  }

  @Test
  public void chartsListTheChosenChartsSongs() throws Exception {
    show(6, 601);
    assertEquals(4, list().getItemCount());
    key(18);
    press(15, 602);
    assertEquals(Arrays.asList("101", "110", "105", "113", "117", "121", "102", "107", "122", "116"), keys());
    press(16, 602);
    assertEquals(Arrays.asList("104", "119"), keys());
    command(3144);
    settle(601);
    key(18);
    press(15, 602);
    assertEquals(Arrays.asList("104", "105", "106", "122", "123", "124", "126", "132"), keys());
  }

  @Test
  public void searchTypedAndPickedWordsHistoryAndNoMatch() throws Exception {
    show(7, 701);
    SearchPage search = SearchPage.getInstance();
    // The text is set on the input directly rather than typed, then fire starts the search.
    search.searchInput.setText("月光");
    press(15, 702);
    assertEquals(Arrays.asList("101", "105"), keys());
    command(3144);
    settle(701);
    // the reply's hot words are stored and shown; the most searched comes first
    waitFor("hot words stored", () -> ((String) readStore("hotKeyWord", SearchPage.newKeywordParams())[0]).startsWith("月光;林小舟;"));
    // Two moves down reach the hot-words row and right selects its second word.
    key(18);
    key(18);
    key(16);
    assertEquals("林小舟", ((ItemRow) ((ScrollableList) list().getSelectedItem()).getSelectedItem()).getSelectedText());
    press(15, 702);
    assertEquals(Arrays.asList("101", "102", "103", "125"), keys());
    command(3144);
    settle(701);
    search.searchInput.setText("zzzz");
    key(15);
    waitForDialog("没有找到相关歌曲");
    command(3152);
    command(3144);
    settle(701);
    // The history record holds the words newest first, joined by ';', and their count.
    assertEquals(Arrays.asList("zzzz;林小舟;月光", 3), Arrays.asList(readStore("historyKeyWord", SearchPage.newKeywordParams())));
    key(18);
    key(16);
    assertEquals(3, list().getItemCount());
    // Command 281 asks to clear the history and 282 confirms; the list then drops one row.
    command(281);
    waitForDialog("您确定清空历史记录吗");
    command(282);
    assertEquals(2, list().getItemCount());
    waitFor("history stored empty", () -> "".equals(readStore("historyKeyWord", SearchPage.newKeywordParams())[0]));
  }

  @Test
  public void cachedListShowsAtOnceBeforeTheFreshReply() throws Exception {
    show(6, 601);
    RecordList schema = new RecordList(1);
    // One field named "xml" in the schema is enough to read back the saved reply bytes of the
    // charts list.
    schema.addItem("xml", (byte) 4);
    waitFor("list::601 stored", () -> RecordStoreWrapper.exists("list::601")
        && new String((byte[]) readStore("list::601", schema)[0], StandardCharsets.UTF_8).contains("<x>热歌榜</x>"));
    command(3145);
    waitFor("home", () -> page() == 102);
    // the next visit has no saved page state, as after a restart
    AppController2.getInstance().discardStatesOlderThan(0);
    // The private lock is reached by reflection; holding its monitor keeps the scheduler from
    // sending requests while the page opens.
    Field queue = TaskScheduler.class.getDeclaredField("queueLock");
    queue.setAccessible(true);
    synchronized (queue.get(TaskScheduler.getInstance())) {
      // no request can go out: what shows comes from the store
      AppController2.getInstance().navigateTo(6, 601, true);
      waitFor("cached charts", () -> page() == 601 && list().getItemCount() == 4);
    }
    // After the lock is released the fresh reply may arrive; the row count must still be 4.
    settle(601);
    assertEquals(4, list().getItemCount());
  }
}
