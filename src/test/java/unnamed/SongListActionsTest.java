/*
 * Drives the song lists through the harness and checks the results in lists, fields and stores. On
 * screen 3 it adds the selected song and the whole page to the play list and favourites, and opens
 * the share and compressed-download forms. On the chart page it opens detail and similar songs,
 * then comes back to the same selected song. It also pages through a list, including a go-to-page
 * dialog that refuses pages out of range. Last, it seeds the stored search history and checks that
 * a new keyword goes first and a repeated one changes nothing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.AppHarness.command;
import static unnamed.AppHarness.key;
import static unnamed.AppHarness.page;
import static unnamed.AppHarness.root;
import static unnamed.AppHarness.waitFor;
import static unnamed.ContentScreensTest.keys;
import static unnamed.ContentScreensTest.list;
import static unnamed.ContentScreensTest.readStore;
import static unnamed.ContentScreensTest.settle;
import static unnamed.ContentScreensTest.show;
import static unnamed.ContentScreensTest.text;
import static unnamed.ContentScreensTest.waitForDialog;
import static unnamed.PlayerTest.field;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The song-list actions (menu and FIRE popup), song detail, similar songs, paging and the rules behind them. */
public class SongListActionsTest {
  @BeforeClass
  public static void start() throws Exception {
    AppHarness.start();
  }

  /**
   * Collects each song's key in list order, so lists can be compared by key instead of by object.
   */
  static List<String> keysOf(CircularList songs) {
    List<String> keys = new ArrayList<>();
    for (int i = 0; i < songs.size(); i++) {
      keys.add(((ListItem) songs.peek(i)).key);
    }
    return keys;
  }

  static ListItem selected() {
    // Every row here carries a ListItem tag; any other tag would fail the cast.
    return (ListItem) list().getSelectedItem().getTag();
  }

  static void typePage(String digits) {
    // Command 3157 opens the page-number dialog and 3158 confirms it; each digit is sent as its
    // key code, so '4' becomes key(4).
    command(3157);
    for (char digit : digits.toCharArray()) {
      key(digit - '0');
    }
    command(3158);
  }

  @Test
  public void songActionsAddPlayShareDownload() throws Exception {
    show(3, 301);
    List<String> page = keys();
    key(18);
    ListItem song = selected();
    // FIRE opens the popup whose second entry is chosen next.
    key(15);
    key(2); // FIRE popup: 加入列表
    // The confirmation is read from TitleBar's private tip field.
    assertEquals("已加入播放列表", field(TitleBar.getInstance(), "tip"));
    CircularList playList = MusicPlayListScreen.getInstance().getPlayList();
    assertTrue(keysOf(playList).contains(song.key));

    command(3156); // 整页加入
    waitFor("page added", () -> !root().isVisible(3));
    assertTrue(keysOf(playList).containsAll(page));
    command(3148); // 加入收藏
    assertEquals("已加入收藏夹", field(TitleBar.getInstance(), "tip"));
    assertTrue(keysOf((CircularList) field(MusicPlayListScreen.getInstance(), "favoriteList")).contains(song.key));

    command(3154); // 分享音乐
    waitFor("share form", () -> page() == 1101);
    // The share text starts with the singer, then 的<<title>>.
    assertTrue(text(list().getItem(1)).startsWith(song.subtitle + "的<<" + song.title + ">>这首歌曲很好听"));
    command(3144);
    settle(301);
    // Coming back from the form keeps the same song selected.
    assertEquals(song.key, selected().key);

    command(4010); // 下载歌曲 - 压缩版
    // Any page 12xx counts as the save form, once layer 3 is hidden.
    waitFor("save form", () -> page() / 100 == 12 && !root().isVisible(3));
    boolean named = false;
    for (int i = 0; i < list().getItemCount(); i++) {
      // Uses |= so one matching row, anywhere in the form, is enough.
      named |= text(list().getItem(i)).equals("(压缩)" + song.title + "-" + song.subtitle + ".mp3");
    }
    assertTrue(named);
    command(3144);
    settle(301);

    command(3149); // 立即播放
    waitFor("player", () -> page() == 501);
    waitForDialog("小提示"); // the player's first-visit tip
    // Command 3152 closes the tip; the cursor must then be on the song just played.
    command(3152);
    assertEquals(song.key, ((ListItem) playList.peek(playList.getCursor())).key);
  }

  @Test
  public void detailAndSimilarOpenFromTheSongAndReturn() throws Exception {
    show(6, 601);
    key(15);
    settle(602);
    key(18);
    ListItem song = selected();
    command(3146); // 歌曲详情
    waitFor("detail", () -> page() == 901 && !root().isVisible(3) && list().getItemCount() == 2);
    assertTrue(text(list().getItem(1)).startsWith("歌名:" + song.title + "\n歌手:" + song.subtitle + "\n"));
    // A draw height of 60 or more means the cover has loaded.
    waitFor("cover", () -> list().getItem(0).getDrawHeight() >= 60);
    command(3144);
    settle(602);
    assertEquals(song.key, selected().key);

    key(15);
    key(5); // FIRE popup: 相似音乐
    settle(1001);
    List<String> similar = keys();
    // Between one and ten similar songs, never the song itself.
    assertTrue(similar.size() > 0 && similar.size() <= 10);
    assertFalse(similar.contains(song.key));
    command(3144);
    settle(602);
    assertEquals(song.key, selected().key);
  }

  @Test
  public void pagingCommandsAndGoToPageRefusesPagesOutOfRange() throws Exception {
    show(3, 301);
    List<String> first = keys();
    typePage("9");
    TextInputField input = (TextInputField) ((ScrollableList) root().getModalItem()).getItem(0);
    // Page 9 is refused: the dialog stays open with an empty input and an error placeholder.
    assertEquals("页码错误", input.placeholder);
    assertEquals("", input.getText());
    for (char digit : "0".toCharArray()) {
      key(digit - '0');
    }
    // Clearing the placeholder proves that page 0 sets it again.
    input.placeholder = null;
    command(3158);
    assertEquals("页码错误", input.placeholder);
    assertEquals(first, keys());
    command(3152);

    typePage("4");
    settle(301);
    // Page 4 holds 2 rows and page 3 holds 10, so 4 is the last page.
    assertEquals(2, list().getItemCount());
    command(3142); // 上一页
    settle(301);
    List<String> third = keys();
    assertEquals(10, third.size());
    command(3141); // 首页
    settle(301);
    assertEquals(first, keys());
    command(3143); // 下一页
    settle(301);
    // The next page after the first is neither the first nor the third.
    assertFalse(keys().equals(first) || keys().equals(third));
    // Asking for the page already shown only closes the dialog.
    typePage("2"); // the page shown: the dialog just closes
    assertFalse(root().isVisible(3));
  }

  @Test
  public void searchHistoryNewestFirstAtMostFourteenNoDuplicates() throws Exception {
    RecordList schema = SearchPage.newKeywordParams();
    StringBuffer words = new StringBuffer("k14");
    // Builds 14 keywords, newest first: "k14;k13;…;k1".
    for (int i = 13; i >= 1; i--) {
      words.append(";k").append(i);
    }
    RecordStoreWrapper store = TaskRegistry.getInstance().create("historyKeyWord", schema, true);
    RecordRow row = new RecordRow(schema);
    row.setValue("keyword", words.toString());
    row.setValue("num", Integer.valueOf(14));
    store.saveRecord(new RecordRow[] {row});
    store.close();
    SearchPage.getInstance().loadKeywords("historyKeyWord"); // as at start

    show(7, 701);
    SearchPage.getInstance().searchInput.setText("月光");
    key(15);
    settle(702);
    // The last ";k1" is the final entry, so the oldest keyword drops and "月光" goes first, keeping
    // 14.
    String expected = "月光;" + words.substring(0, words.lastIndexOf(";k1"));
    waitFor("history stored", () -> expected.equals(readStore("historyKeyWord", schema)[0]));
    assertEquals(14, readStore("historyKeyWord", schema)[1]);
    command(3144);
    settle(701);
    SearchPage.getInstance().searchInput.setText("k7");
    key(15);
    waitForDialog("没有找到相关歌曲");
    command(3152);
    // Searching for "k7", already stored, neither moves it to the front nor adds it again.
    assertEquals(expected, String.join(";", SearchPage.getHistoryKeywords(SearchPage.getInstance())));
  }
}
