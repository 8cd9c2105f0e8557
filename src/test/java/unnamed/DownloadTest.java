package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.AppHarness.*;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J19 downloads (screen 12) and the download actions of J9, against the content server. The
 * methods run in name order: each later one finds the lists the earlier ones left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest {
  @BeforeClass
  public static void start() throws Exception {
    AppHarness.start();
  }

  @Test
  public void downloadsASongIntoTheChosenFolderWithPauseAndResume() throws Exception {
    openSaveForm(0, 2); // 星河, "下载压缩音乐"
    assertEquals("(压缩)星河-林小舟.mp3", nameField().getInputText());
    // the folder browser: roots, then e/Kxting/, pick music/
    key(18);
    key(15);
    enterFolder("e/");
    enterFolder("Kxting/");
    selectFolder("music/");
    key(21);
    waitFor("folder chosen", () -> !root().isVisible(3));
    assertEquals("e/Kxting/music/", folderRow().getTitle().getText());

    startDownload();
    KeyedItem task = ((DownloadProgressItem) list().getItem(0)).getTask();
    waitFor("progress", () -> task.getTotalLength() > 0 && task.getDownloaded() > 0);
    key(15);
    key(15); // 暂停下载
    waitFor("paused", () -> task.getState() == 1);
    File temp = file("e/Kxting/music/(压缩)星河-林小舟.mp3.temp");
    waitFor("temp file holds what arrived", () -> temp.length() == task.getDownloaded());
    key(15);
    key(15); // 继续下载
    waitFor("finished and listed with the player's downloaded songs", () -> task.getState() == 4 && PlayerTest.stored("downloadSong").length == 1);

    File saved = file("e/Kxting/music/(压缩)星河-林小舟.mp3");
    assertArrayEquals(serverFile("125.mp3"), Files.readAllBytes(saved.toPath()));
    assertTrue("the free space checks closed the folder", openFiles().stream().noneMatch(path -> "e/Kxting/music".equals(path)));
    key(16);
    waitFor("finished list", () -> page() == 1202 && list().getItemCount() == 1);

    // the downloaded songs of the player list it, and it plays from there as a local file
    AppController2.getInstance().navigateTo(5, 502, true);
    waitFor("player lists", () -> page() == 502 && list().getItemCount() == 3);
    list().selectItem(2);
    key(15);
    waitFor("downloaded songs", () -> list().getItemCount() == 2);
    assertEquals("01. 星河 - 林小舟", ((MenuPanel) list().getItem(1)).getTitle().getText());
    list().selectItem(1);
    key(15);
    waitFor("playing the file", () -> AudioPlayer.getInstance().getState() == 0
        && saved.getPath().endsWith(AudioPlayer.getInstance().getCurrentItem().getPath()));
  }

  /** The download lists are read back from RMS and a cut-off transfer goes on from its temp file. */
  @Test
  public void restartDropsFinishedTasksAndResumesAnInterruptedOne() throws Exception {
    restart();
    assertEquals("the finished task stays out of the downloading list", 0, list().getItemCount());

    openSaveForm(4, 2); // 灯塔, into the default folder
    startDownload();
    KeyedItem task = ((DownloadProgressItem) list().getItem(0)).getTask();
    File temp = file("e/Kxting/music/download/(压缩)灯塔-北风乐队.mp3.temp");
    waitFor("first block written", () -> temp.length() >= 307200);
    task.abort(false); // the program is closed: the transfer stops with nothing more written or saved
    long kept = temp.length();
    restart();
    assertEquals(1, list().getItemCount());
    KeyedItem restored = ((DownloadProgressItem) list().getItem(0)).getTask();
    command(100);
    command(101);
    waitFor("resumed from the bytes kept", () -> { // the temp file is measured once the transfer starts
      assertTrue("the temp file is not started again", !temp.exists() || temp.length() >= kept);
      return restored.getTotalLength() > 0 && restored.getDownloaded() >= kept;
    });
    waitFor("finished", () -> restored.getState() == 4);
    assertArrayEquals(serverFile("129.mp3"), Files.readAllBytes(file("e/Kxting/music/download/(压缩)灯塔-北风乐队.mp3").toPath()));
    key(16);
    waitFor("finished list", () -> page() == 1202 && list().getItemCount() == 2);
  }

  @Test
  public void saveFormRefusesBadNamesMissingFolderAndDuplicates() throws Exception {
    openSaveForm(3, 3); // 归途, "下载原版音乐"
    assertEquals("(原版)归途-白川.mp3", nameField().getInputText());
    for (String name : new String[] {"", "mp3", "归途.wav"}) {
      nameField().setText(name);
      refused("文件命名不正确");
    }
    nameField().setText("归途.mp3");
    for (String folder : new String[] {"", "/"}) {
      folderRow().setTitleText(folder);
      refused("请选择正确路径");
    }
    folderRow().setTitleText("e/Kxting/music/download/");
    startDownload();
    SongEntry paused = (SongEntry) list().getItem(0).getTag();
    command(100); // paused, it stays in the downloading list
    waitFor("paused", () -> paused.getState() == 1);

    openSaveForm(3, 3);
    nameField().setText("归途.mp3");
    key(21);
    waitFor("same file in the downloading list", () -> "该文件已经在下载列表中，是否继续下载？".equals(dialogText()));
    key(22);

    openSaveForm(4, 2);
    key(21);
    waitFor("same file finished", () -> "该目录已经存在该文件".equals(dialogText()));
    key(21);
  }

  /** Starts screen 12 afresh from what the program stored, as after closing and starting it again. */
  private static void restart() throws Exception {
    command(3145);
    waitFor("home", () -> page() == 102);
    Field instance = DownloadPage.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    awaitSaves();
    AppController2.getInstance().navigateTo(12, 1201, true);
    waitFor("downloading list", () -> page() == 1201 && screen() == DownloadPage.getInstance());
  }

  private static void refused(String message) throws InterruptedException {
    key(21);
    waitFor(message, () -> message.equals(dialogText()));
    key(21);
    waitFor("message closed", () -> !root().isVisible(3));
    assertEquals(1204, page());
  }

  /** A download ending while another page is shown leaves that page's menu open. */
  @Test
  public void whileElsewhereADownloadEndsWithoutClosingThatPagesMenu() throws Exception {
    AppController2.getInstance().navigateTo(12, 1201, true);
    waitFor("downloading list", () -> page() == 1201 && list().getItemCount() == 1);
    KeyedItem task = ((DownloadProgressItem) list().getItem(0)).getTask();
    command(101);
    waitFor("resumed", () -> task.getState() == 2);
    openChartSongs(3);
    key(15);
    assertEquals("still downloading", 2, task.getState());
    waitFor("downloaded into the play list", () -> {
      CircularList songs = MusicPlayListScreen.getInstance().getPlayList();
      return songs.size() == 3 && ((ListItem) songs.peek(2)).getPath().endsWith("归途.mp3");
    });
    assertTrue("the song menu is still open", root().isVisible(4));
  }

  /** A transfer that cannot connect or whose stream ends short fails; one given a new temp file starts at byte 0. */
  @Test
  public void withNoConnectionOrAShortStreamATransferFailsAndANewTempFileStartsAtByteZero() throws Exception {
    int mode = TaskScheduler.mode;
    TaskScheduler.mode = 2; // direct: each URL's own host is asked
    try {
      assertEquals(3, transfer("http://127.0.0.1:x/a.mp3", 0, 0).getDownloadState());
      int unknownLength = serve(ex -> {
        ex.sendResponseHeaders(200, 0);
        ex.getResponseBody().write(new byte[2000]);
        ex.close();
      });
      assertEquals(3, transfer("http://127.0.0.1:" + unknownLength + "/a.mp3", 0, 0).getDownloadState());
      byte[] song = serverFile("128.mp3");
      // progress was saved, but caching is on, so the temp file is made anew
      assertEquals(4, transfer("http://127.0.0.1:" + port + "/audio/128.mp3", 1000, song.length).getDownloadState());
      assertArrayEquals(song, Files.readAllBytes(file("e/t18/a.mp3").toPath()));
    } finally {
      TaskScheduler.mode = mode;
    }
  }

  private static Downloader transfer(String url, long passed, long total) throws InterruptedException {
    file("e/t18/").mkdirs();
    SongEntry entry = new SongEntry(1, "t18", "", "a", url, "");
    entry.setPath("e/t18/a.mp3");
    entry.setSavedName("a.mp3");
    entry.setDownloaded(passed);
    entry.setTotalLength(total);
    Downloader transfer = new Downloader(entry);
    transfer.start();
    transfer.join(60000);
    return transfer;
  }

  /** Opens the 新歌榜 chart, and on its row the song menu's entry (2 compressed, 3 original). */
  private static void openSaveForm(int row, int entry) throws InterruptedException {
    openChartSongs(row);
    key(15);
    for (int i = 0; i < entry; i++) {
      key(18);
    }
    key(15);
    waitFor("save form", () -> page() == 1204 && list().getItemCount() == 6 && !root().isVisible(3));
  }

  private static void openChartSongs(int row) throws InterruptedException {
    command(3145);
    waitFor("home", () -> page() == 102);
    AppController2.getInstance().navigateTo(6, 601, true);
    waitFor("charts", () -> page() == 601 && list().getItemCount() > 0 && AppController2.getInstance().hasHelp % 2 == 0);
    if (root().isVisible(3)) {
      key(21); // the paging tip
    }
    waitFor("no dialog", () -> !root().isVisible(3));
    key(15);
    waitFor("chart songs", () -> page() == 602 && list().getItemCount() > row && !root().isVisible(3));
    list().selectItem(row);
  }

  /** Presses 下载, confirming the warning that shows while the player plays. */
  private static void startDownload() throws InterruptedException {
    boolean playing = AudioPlayer.getInstance().getState() != 2;
    key(21);
    if (playing) {
      waitFor("player warning", () -> "下载过程中播放器会停止播放".equals(dialogText()));
      key(21);
    }
    waitFor("download running", () -> !root().isVisible(3) && page() == 1201
        && list().getItem(0) instanceof DownloadProgressItem && ((SongEntry) list().getItem(0).getTag()).getState() == 2);
  }

  private static void enterFolder(String name) throws InterruptedException {
    selectFolder(name);
    key(15);
  }

  private static void selectFolder(String name) throws InterruptedException {
    waitFor("folder " + name, () -> indexInBrowser(name) >= 0);
    ((ScrollableList) root().getModalItem()).selectItem(indexInBrowser(name));
  }

  private static int indexInBrowser(String name) {
    Component modal = root().getModalItem();
    if (modal instanceof ScrollableList) {
      ScrollableList rows = (ScrollableList) modal;
      for (int i = 0; i < rows.getItemCount(); i++) {
        if (rows.getItem(i) instanceof MenuPanel && name.equals(((MenuPanel) rows.getItem(i)).getTitle().getText())) {
          return i;
        }
      }
    }
    return -1;
  }

  private static ScrollableList list() {
    return root().getContent();
  }

  private static TextInputField nameField() {
    return (TextInputField) list().getItem(2);
  }

  private static MenuPanel folderRow() {
    return (MenuPanel) list().getItem(4);
  }

  private static File file(String path) {
    return new File(home, ".microemulator/filesystem/" + path);
  }

  private static byte[] serverFile(String name) throws Exception {
    try (InputStream in = new URL("http://127.0.0.1:" + port + "/audio/" + name).openStream()) {
      return in.readAllBytes();
    }
  }
}
