package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Lyrics and cover of the playing song: the lookup on the server with its cover, the saved lyric
 * and cover read back, the candidate picker of a search by name, the timing shift, and the LRC
 * rules the lyric display rests on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LyricsTest {
  private static LyricView LYRIC;

  @BeforeClass
  public static void start() throws Exception {
    AppHarness.start();
    AppController2.getInstance().hasHelp = 6; // the one-time tips have been seen
    LYRIC = LyricView.getView(0); // the lyric page's view
  }

  /** A local song without a lyric file: the server finds it by name, and its lines follow the song. */
  @Test
  public void lyricFromTheServerFollowsTheSongAndBringsTheCover() throws Exception {
    PlayerTest.fs("e/Kxting/lyric/月光.lrc").delete();
    PlayerTest.fs("e/Kxting/album/月光.jpg").delete();
    playLocal("t/月光.mp3", "melody1.mp3");
    showLyricPage();
    PlayerTest.await("lyric", 15, () -> "月光落在窗台上".equals(line(1)));
    long position = AudioPlayer.getInstance().getPosition();
    assertTrue("line at " + position, currentLine() == 0 && position < 6000000);
    PlayerTest.await("second line at 6 s", 15, () -> currentLine() == 1);
    position = AudioPlayer.getInstance().getPosition();
    assertTrue("line 1 at " + position, position >= 6000000 && position < 18000000);

    PlayerTest.await("cover", 15, () -> cover() != null);
    assertTrue(PlayerTest.fs("e/Kxting/lyric/月光.lrc").isFile());
    assertTrue(PlayerTest.fs("e/Kxting/album/月光.jpg").isFile());
    // the lookups of the missing files and the saves have closed every lyric and cover file
    PlayerTest.await("lyric and cover files closed", 5, () -> AppHarness.openFiles().stream()
        .noneMatch(path -> path != null && (path.contains("Kxting/lyric/") || path.contains("Kxting/album/"))));
  }

  @Test
  public void savedLyricAndCoverAreReadFromTheFiles() throws Exception {
    writeLyric("小路", "[00:00.50]本地的第一行\n[00:03.00]本地的第二行");
    File cover = PlayerTest.fs("e/Kxting/album/小路.jpg");
    cover.getParentFile().mkdirs();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
    java.nio.file.Files.write(cover.toPath(), png.toByteArray());

    playLocal("t/小路.mp3", "melody2.mp3");
    showLyricPage();
    PlayerTest.await("local lyric", 15, () -> "本地的第一行".equals(line(0)));
    PlayerTest.await("local cover", 15, () -> cover() != null && cover().getWidth() == 40);
  }

  /** 搜索歌词 by a name that several songs have shows them in a picker; the one picked is shown. */
  @Test
  public void lyricSearchByNameOffersACandidatePicker() throws Exception {
    playLocal("t/夜曲.mp3", "melody3.mp3");
    showLyricPage();
    AppHarness.command(330);
    AppHarness.waitFor("search form", () -> AppHarness.root().isVisible(3));
    ScrollableList form = (ScrollableList) AppHarness.root().getModalItem();
    ((TextInputField) form.getItem(0)).setText("月光");
    ((TextInputField) form.getItem(1)).setText("");
    AppHarness.key(21);
    AppHarness.waitFor("picker of two", () -> "findLyr".equals(AppHarness.root().getModalItem().getTag()) // filled after it is shown
        && ((ScrollableList) AppHarness.root().getModalItem()).getItemCount() == 2);
    ScrollableList picker = (ScrollableList) AppHarness.root().getModalItem();
    assertEquals("月光:林小舟", ((MenuPanel) picker.getItem(0)).getTitle().getText());
    assertEquals("月光:夏木", ((MenuPanel) picker.getItem(1)).getTitle().getText());
    picker.selectItem(1);
    AppHarness.key(21);
    PlayerTest.await("picked lyric", 15, () -> "月光 - 夏木".equals(line(0)));
  }

  /**
   * On the lyric page, first shown after the lyric arrived: DOWN and 调整歌词 > 提前0.5秒 move the
   * lyric earlier by 0.5 s a press, 延后0.5秒 later, 取消调整歌词 resets.
   */
  @Test
  public void adjustingTheTimingMovesTheLyricLine() throws Exception {
    playLocal("t/月光.mp3", "melody1.mp3");
    PlayerTest.await("lyric", 15, LyricView.getView(1)::hasLines);
    AppHarness.key(5); // pause at the first line (1 s to 6 s)
    PlayerTest.await("paused", 5, () -> AudioPlayer.getInstance().getState() == 1);
    showLyricPage();
    PlayerTest.await("first line", 5, () -> line(0) != null && currentLine() == 0);
    long position = AudioPlayer.getInstance().getPosition();
    int presses = (int) ((6000000 - position) / 500000) + 1;
    for (int i = 0; i < presses - 1; i++) {
      AppHarness.key(18);
    }
    Thread.sleep(300);
    assertEquals(0, currentLine());
    adjust(1); // 提前0.5秒
    PlayerTest.await("line 1 after the shift", 5, () -> currentLine() == 1);
    adjust(2); // 延后0.5秒
    PlayerTest.await("line 0 after 延后", 5, () -> currentLine() == 0);
    AppHarness.key(18);
    PlayerTest.await("line 1 again", 5, () -> currentLine() == 1);
    adjust(3); // 取消调整歌词
    PlayerTest.await("line 0 after the reset", 5, () -> currentLine() == 0);
    AppHarness.key(5);
  }

  /** Past the last line, UP moves the lyric 10 s later; shown again, the page takes the line of the time and follows on. */
  @Test
  public void lyricFollowsAgainWhenShownAfterItsLastLine() throws Exception {
    writeLyric("晚风", "[00:00.50]晚风一\n[00:02.00]晚风二\n[00:04.00]晚风三");
    playLocal("t/晚风.mp3", "melody2.mp3");
    showLyricPage();
    PlayerTest.await("last line", 15, () -> "晚风一".equals(line(0)) && currentLine() == 2);
    for (int i = 0; i < 20; i++) {
      AppHarness.key(12);
    }
    AppHarness.key(14);
    AppHarness.waitFor("play list page", () -> AppHarness.page() == 502);
    showLyricPage();
    PlayerTest.await("first line again", 5, () -> currentLine() == 0);
    PlayerTest.await("second line at 12 s", 15, () -> currentLine() == 1);
  }

  /**
   * Tags are not lines, several time tags share a text, lines are sorted, a tag without a colon and
   * a bracket never closed are skipped and the other lines kept.
   */
  @Test
  public void lrcParserReadsTimesTagsAndOrder() {
    LrcParser lrc = new LrcParser("[ti:Song]\r\n[ar:Singer]\r\n[00:20.50]b\r\n[00:05.00][01:02]a\r\n[00:10.99]c\r\n[offset:500]");
    assertArrayEquals(new int[] {5, 10, 20, 62}, lrc.getLyricTimes());
    assertArrayEquals(new String[] {"a", "c", "b", "a"}, lrc.getLyricTexts());
    LrcParser broken = new LrcParser("[00:01.00]a\n[bad]b\n[00:02.00]c\n[d");
    assertArrayEquals(new int[] {1, 2}, broken.getLyricTimes());
    assertArrayEquals(new String[] {"a", "c"}, broken.getLyricTexts());
  }

  // --- helpers

  /** Scans a single song placed in the file system and plays it from the play list page. */
  private static void playLocal(String path, String audio) throws Exception {
    PlayerTest.placeSongs(path, audio);
    PlayerTest.scan();
    PlayerTest.playRow(1);
    PlayerTest.waitPlaying("e/" + path);
  }

  /** Saves a song's lyric file as the program writes it (UTF text). */
  private static void writeLyric(String song, String text) throws Exception {
    File lyric = PlayerTest.fs("e/Kxting/lyric/" + song + ".lrc");
    lyric.getParentFile().mkdirs();
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(lyric))) {
      out.writeUTF(text);
    }
  }

  /** RIGHT from the play list page 502. */
  private static void showLyricPage() throws Exception {
    AppHarness.key(16);
    AppHarness.waitFor("lyric page", () -> AppHarness.page() == 503);
  }

  /** 调整歌词 in the lyric page's menu, then its row. */
  private static void adjust(int row) {
    AppHarness.key(21);
    AppHarness.key(2);
    AppHarness.key(row);
  }

  /** A line of the lyric as the page has laid it out, or null. */
  private static String line(int index) {
    try {
      String[] lines = (String[]) PlayerTest.field(LYRIC, "lines");
      return LYRIC.hasLines() && lines != null && lines.length > index ? lines[index] : null;
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  private static int currentLine() {
    try {
      return (Integer) PlayerTest.field(LYRIC, "currentIndex");
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  private static Image cover() {
    try {
      PlayerView view = MusicPlayListScreen.getPlayerView();
      return view == null ? null : (Image) PlayerTest.field(view, "cover");
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }
}
