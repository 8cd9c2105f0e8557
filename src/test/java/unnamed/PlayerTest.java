package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The player (screen 5): local songs found by the scan, the player's keys and lists, the sleep
 * timer, and online playback by ranged streaming with its auto-save.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTest {
  private static final File AUDIO = new File("stubs/data/audio");

  @BeforeClass
  public static void start() throws Exception {
    AppHarness.start();
    AppController2.getInstance().hasHelp = 6; // the one-time tips have been seen
  }

  @Test
  public void scanFindsMp3FilesAndPlaysThem() throws Exception {
    placeSongs("t/夜曲.mp3", "melody3.mp3", "t/deep/Rain.MP3", "melody4.mp3");
    Files.write(fs("e/t/short.mp3").toPath(), Arrays.copyOf(read("melody4.mp3"), 100 * 1024));
    Files.write(fs("e/t/notes.txt").toPath(), read("melody4.mp3"));
    scan();
    assertEquals(new HashSet<>(Arrays.asList("e/t/夜曲.mp3", "e/t/deep/Rain.MP3")), notes(playList()));
    AppHarness.waitFor("list saved", () -> stored("playList").length == 2);

    playRow(rowOf("e/t/deep/Rain.MP3"));
    waitPlaying("e/t/deep/Rain.MP3");
    AudioPlayer player = AudioPlayer.getInstance();
    assertTrue(player.nativeMode);
    assertEquals("Rain", player.getCurrentItem().title);
  }

  @Test
  public void playerKeysPauseSwitchAndChangeVolume() throws Exception {
    placeSongs("t/a.mp3", "melody3.mp3", "t/b.mp3", "melody4.mp3");
    scan();
    playRow(rowOf("e/t/a.mp3"));
    waitPlaying("e/t/a.mp3");
    AudioPlayer player = AudioPlayer.getInstance();
    AppHarness.key(14); // back to the player page 501

    AppHarness.key(5);
    assertEquals(1, player.getState());
    long paused = player.getPosition();
    Thread.sleep(400);
    assertEquals(paused, player.getPosition());
    AppHarness.key(5);
    await("resumed", 10, () -> player.getState() == 0 && player.getPosition() > paused);

    int volume = player.getVolume();
    AppHarness.key(8);
    assertEquals(volume - 10, player.getVolume());
    assertEquals(volume - 10, volumeControl().getLevel());
    for (int i = 0; i < 4; i++) {
      AppHarness.key(2);
    }
    assertEquals(100, player.getVolume());
    assertEquals(100, volumeControl().getLevel());

    int first = player.getCurrentIndex();
    Thread.sleep(1100); // switches within a second of the last are dropped
    AppHarness.key(6);
    await("next song", 10, () -> player.getCurrentIndex() == 1 - first && player.getState() == 0);
    assertEquals(playList().peek(1 - first), player.getCurrentItem());
    Thread.sleep(1100); // switches within a second of the last are dropped
    AppHarness.key(4);
    await("previous song", 10, () -> player.getCurrentIndex() == first && player.getState() == 0);
  }

  /** At the end of a song: 单曲循环 plays it again, 顺序播放 stops after the last, 循环播放 wraps round. */
  @Test
  public void playModesDecideWhatFollowsTheEndOfASong() throws Exception {
    placeSongs();
    Files.write(fs("e/t/q1.mp3").toPath(), shortMp3());
    Files.write(fs("e/t/q2.mp3").toPath(), shortMp3());
    scan();
    AudioPlayer player = AudioPlayer.getInstance();
    AppHarness.command(255);
    assertEquals(4, player.getPlayMode());
    playRow(1);
    waitPlaying(((ListItem) playList().peek(0)).getPath());
    Object track = field(player, "nativeTrack");
    await("the song again", 10, () -> nativeTrack() != track && player.getState() == 0); // it lasts 4.2 s
    assertEquals(0, player.getCurrentIndex());

    AppHarness.command(260);
    assertEquals(5, player.getPlayMode());
    playRow(2);
    waitPlaying(((ListItem) playList().peek(1)).getPath());
    await("stopped after the last song", 10, () -> player.getState() == 2);
    Thread.sleep(1500);
    assertEquals(2, player.getState());
    assertEquals(1, player.getCurrentIndex());

    AppHarness.command(265);
    assertEquals(3, player.getPlayMode());
    AppHarness.key(5); // play the last song again
    await("wrapped to the first song", 15, () -> player.getCurrentIndex() == 0 && player.getState() == 0);
  }

  @Test
  public void listRowsShowInfoAndAreRemovedClearedOrDeleted() throws Exception {
    placeSongs("t/a.mp3", "melody3.mp3", "t/b.mp3", "melody4.mp3", "t/c.mp3", "melody3.mp3");
    scan();
    playRow(rowOf("e/t/a.mp3"));
    waitPlaying("e/t/a.mp3");
    int open = AppHarness.openFiles().size();
    playRow(rowOf("e/t/a.mp3")); // FIRE on the open song pauses it, and again resumes it
    AppHarness.awaitSaves();
    playRow(rowOf("e/t/a.mp3"));
    AppHarness.awaitSaves();
    assertEquals(open, AppHarness.openFiles().size());

    select(rowOf("e/t/b.mp3"));
    AppHarness.command(310);
    AppHarness.waitFor("file info", () -> AppHarness.dialogText() != null);
    String info = AppHarness.dialogText();
    assertTrue(info, info.contains("标题:b") && info.contains("位置:e/t/b.mp3") && !info.contains("文件大小：未知"));
    AppHarness.key(21);

    select(rowOf("e/t/a.mp3"));
    AppHarness.command(305);
    AppHarness.key(21);
    AppHarness.waitFor("refusal", () -> "该歌曲已打开，无法删除。".equals(AppHarness.dialogText()));
    AppHarness.key(21);
    assertTrue(fs("e/t/a.mp3").exists());

    select(rowOf("e/t/b.mp3"));
    AppHarness.command(305);
    AppHarness.key(21);
    AppHarness.waitFor("file deleted", () -> !fs("e/t/b.mp3").exists());
    assertEquals(new HashSet<>(Arrays.asList("e/t/a.mp3", "e/t/c.mp3")), notes(playList()));

    select(rowOf("e/t/c.mp3"));
    AppHarness.command(295);
    assertEquals(new HashSet<>(Arrays.asList("e/t/a.mp3")), notes(playList()));
    assertTrue(fs("e/t/c.mp3").exists());
    AppHarness.waitFor("removal saved", () -> stored("playList").length == 1);

    select(1);
    AppHarness.command(300);
    AppHarness.key(21);
    assertEquals(0, playList().size());
    AppHarness.waitFor("empty list saved", () -> stored("playList").length == 0);
  }

  @Test
  public void sleepTimerSetsTheExitTime() throws Exception {
    showPlayer();
    AppHarness.command(109000);
    AppHarness.waitFor("minutes field", () -> AppHarness.root().isVisible(3));
    TextInputField minutes = (TextInputField) ((ScrollableList) AppHarness.root().getModalItem()).getItem(0);
    minutes.setText("2");
    long now = System.currentTimeMillis();
    AppHarness.key(21);
    long left = AppController.getInstance().sleepDeadline - now;
    assertTrue("exit in " + left + " ms", left >= 120000 && left < 122000);
    assertEquals("开心听将在2分钟后关闭", AppHarness.dialogText());
    AppHarness.key(21);
    AppController.getInstance().sleepDeadline = -1;
  }

  /**
   * A chart song added to the play list streams by ranges, is saved when complete, and after a
   * restart is read back from the store as a local song that plays from the saved file.
   */
  @Test
  public void streamedSongIsSavedAndPlaysLocallyAfterRestart() throws Exception {
    AppHarness.open(6, 601);
    AppHarness.key(15);
    AppHarness.waitFor("chart songs", () -> AppHarness.page() == 602 && AppHarness.root().getContent().getItemCount() > 3);
    ScrollableList rows = AppHarness.root().getContent();
    for (int i = 0; i < rows.getItemCount(); i++) {
      if (rows.getItem(i).getTag() instanceof ListItem && "风铃".equals(((ListItem) rows.getItem(i).getTag()).title)) {
        rows.selectItem(i);
      }
    }
    AppHarness.command(3151);
    AppHarness.command(3148);
    MusicPlayListScreen screen = MusicPlayListScreen.getInstance();
    assertEquals("风铃", ((ListItem) screen.getPlayList().peek(screen.getPlayList().size() - 1)).title);
    AppHarness.waitFor("favourite saved", () -> stored("favoriteVector").length == 1);

    playRow(screen.getPlayList().size());
    AudioPlayer player = AudioPlayer.getInstance();
    await("streamed song playing", 60, () -> "风铃".equals(player.getCurrentItem().title) && player.getState() == 0
        && player.getPosition() > 1000000);
    assertFalse(player.nativeMode);
    File saved = fs("e/Kxting/music/autosave/风铃-陈雨桐.mp3");
    await("song saved", 120, () -> saved.length() == new File(AUDIO, "melody3.mp3").length());
    await("song made local", 10, () -> player.getCurrentItem().isLocal());
    Vector[] rowsStored = stored("playList");
    assertEquals("e/Kxting/music/autosave/风铃-陈雨桐.mp3", rowsStored[rowsStored.length - 1].elementAt(7));

    Constructor<MusicPlayListScreen> restart = MusicPlayListScreen.class.getDeclaredConstructor(int.class, int.class);
    restart.setAccessible(true);
    CircularList restored = restart.newInstance(5, 501).getPlayList();
    ListItem song = (ListItem) restored.peek(restored.size() - 1);
    assertTrue(song.isLocal());
    assertEquals("e/Kxting/music/autosave/风铃-陈雨桐.mp3", song.getPath());
    assertTrue(song.source, song.source.contains("/audio/127.mp3?"));
    player.playItem(restored.size() - 1);
    await("saved song playing", 10, () -> player.getState() == 0 && player.getPosition() > 0);
    assertTrue(player.nativeMode);
    player.stop();
    invoke(screen, "setPlaylist", screen.getPlayList());
  }

  /** A chart song started while the list page last showed the favourites lights none of their rows. */
  @Test
  public void whileFavouritesShowASongStartedElsewhereLightsNoneOfThem() throws Exception {
    placeSongs();
    scan(); // an empty play list
    AppHarness.open(6, 601);
    AppHarness.key(15);
    AppHarness.waitFor("chart songs", () -> AppHarness.page() == 602 && AppHarness.root().getContent().getItemCount() > 3);
    AppHarness.command(3148); // the first song into the favourites
    MusicPlayListScreen screen = MusicPlayListScreen.getInstance();
    CircularList favourites = (CircularList) field(screen, "favoriteList");
    select(0);
    AppHarness.key(15); // back to the three lists
    AppHarness.waitFor("lists", () -> "收藏夹".equals(((MenuPanel) AppHarness.root().getContent().getItem(1)).getTitle().getText()));
    AppHarness.root().getContent().selectItem(1);
    AppHarness.key(15);
    AppHarness.open(6, 601);
    AppHarness.key(15);
    AppHarness.waitFor("chart songs", () -> AppHarness.page() == 602 && AppHarness.root().getContent().getItemCount() > 3);
    AppHarness.root().getContent().selectItem(1);
    AppHarness.command(3149); // 立即播放 the second song: player index 0
    AppHarness.key(16); // to the list page, which shows the favourites again
    await("favourites rows", 10, () -> AppHarness.root().getContent().getItemCount() == favourites.size() + 1
        && "  返回上级".equals(((MenuPanel) AppHarness.root().getContent().getItem(0)).getTitle().getText()));
    AudioPlayer player = AudioPlayer.getInstance();
    await("streamed song playing", 60, () -> player.getState() == 0 && player.getPosition() > 0);
    AppHarness.key(5);
    assertEquals(1, player.getState());
    Object[] normal = {((PaddedImage[]) field(screen, "netIcons"))[0], ((PaddedImage[]) field(screen, "localIcons"))[0]};
    Object icon = ((PaddedImage[]) field(AppHarness.root().getContent().getItem(1), "items"))[0];
    assertTrue(icon == normal[0] || icon == normal[1]);
    player.stop();
  }

  /**
   * A song's stream tells the player it ended when it cannot connect and when requests fail after
   * a first part, and takes a 200 answer without Content-Range as the whole file.
   */
  @Test
  public void streamEndsWithoutAConnectionOrAfterFailedRequestsAndTakesA200AsTheWholeFile() throws Exception {
    int mode = TaskScheduler.mode;
    TaskScheduler.mode = 2; // direct: each URL's own host is asked
    try {
      assertEquals("told it ended", 2, streamTo("http://127.0.0.1:x/a.mp3", 10).getState());
      AtomicInteger asked = new AtomicInteger();
      int partThenNothing = AppHarness.serve(ex -> {
        if (asked.getAndIncrement() == 0) {
          ex.getResponseHeaders().set("Content-Range", "bytes 0-99/100000");
          ex.sendResponseHeaders(206, 100);
          ex.getResponseBody().write(new byte[100]);
        }
        ex.close(); // later requests get no answer
      });
      assertEquals("told it ended", 2, streamTo("http://127.0.0.1:" + partThenNothing + "/a.mp3", 60).getState());
      byte[] song = new byte[3000];
      int whole = AppHarness.serve(ex -> {
        ex.sendResponseHeaders(200, song.length);
        ex.getResponseBody().write(song);
        ex.close();
      });
      AudioPlayer sink = streamTo("http://127.0.0.1:" + whole + "/a.mp3", 60);
      assertEquals(true, field(sink, "finished"));
      assertEquals(song.length, AudioPlayer.buffersOf(sink).stream().mapToInt(b -> ((byte[]) b).length).sum());
    } finally {
      TaskScheduler.mode = mode;
    }
  }

  /** Streams a song into a player of its own that saves nothing, and waits for the download to end. */
  private static AudioPlayer streamTo(String url, int seconds) throws Exception {
    Constructor<AudioPlayer> create = AudioPlayer.class.getDeclaredConstructor();
    create.setAccessible(true);
    AudioPlayer sink = create.newInstance();
    sink.setAutoSave(false);
    sink.setState((byte) 4);
    ListItem song = new ListItem("t18", "t", "s", "", "", "", url, 0, 0, 0, "");
    song.setTag(".mp3");
    StreamDownloader download = new StreamDownloader(sink, song);
    Thread thread = new Thread(download);
    thread.start();
    thread.join(seconds * 1000L);
    boolean ended = !thread.isAlive();
    download.cancel();
    assertTrue("the download ended", ended);
    return sink;
  }

  /** The cursor stays on the list when songs are removed or the list is cleared and refilled. */
  @Test
  public void circularListKeepsItsPlaceAroundRemovals() {
    CircularList list = new CircularList();
    list.add("a");
    list.add("b");
    list.add("c");
    list.take(2);
    list.remove(0);
    assertEquals(1, list.getCursor());
    assertEquals("b", list.next()[1]);
    list.remove(0);
    list.remove(0);
    list.add("d");
    assertEquals("d", list.previous()[1]);
    assertEquals("d", list.take(list.getCursor()));
    list.add("e");
    list.take(1);
    list.clear();
    list.add("f");
    assertEquals("f", list.next()[1]);
    list.useRandomMode();
    assertEquals("f", list.previous()[1]);
  }

  /** Local files are handed to the device by their extension's type, case-sensitively, MP3 by default. */
  @Test
  public void mimeTypeFollowsTheExtension() {
    assertEquals("audio/mpeg", AudioPlayer.mimeTypeFor("e/a.mp3"));
    assertEquals("audio/x-wav", AudioPlayer.mimeTypeFor("e/a.wav"));
    assertEquals("audio/midi", AudioPlayer.mimeTypeFor("e/a.midi"));
    assertEquals("audio/mpeg", AudioPlayer.mimeTypeFor("e/a.MP3"));
  }

  // --- helpers

  static File fs(String path) {
    return new File(AppHarness.home, ".microemulator/filesystem/" + path);
  }

  private static byte[] read(String name) throws Exception {
    return Files.readAllBytes(new File(AUDIO, name).toPath());
  }

  /** 160 MPEG-1 Layer III frames of 320 kbit/s: 167 KB (more than the scan's 150 KB) lasting 4.2 s. */
  static byte[] shortMp3() {
    byte[] data = new byte[160 * 1044];
    for (int i = 0; i < data.length; i += 1044) {
      data[i] = (byte) 0xFF;
      data[i + 1] = (byte) 0xFB;
      data[i + 2] = (byte) 0xE0;
      data[i + 3] = (byte) 0xC4;
    }
    return data;
  }

  /** Deletes every song file of the emulator's file system, then writes e/<path> from stubs/data/audio/<name>. */
  static void placeSongs(String... pathAndName) throws Exception {
    MusicPlayListScreen.getInstance().stopPlayer(); // a song of an earlier test
    delete(fs(""));
    for (int i = 0; i < pathAndName.length; i += 2) {
      File file = fs("e/" + pathAndName[i]);
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), read(pathAndName[i + 1]));
    }
    fs("e/t").mkdirs();
  }

  private static void delete(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    if (file.getName().toLowerCase().endsWith(".mp3") || file.getName().endsWith(".txt") || file.getName().equals("t")) {
      file.delete();
    }
  }

  /** The player page, as the home menu's 播放器 opens it. */
  static void showPlayer() throws Exception {
    AppHarness.root().clearModal(); // a dialog left by a failed test
    AppHarness.command(3145);
    AppHarness.waitFor("home", () -> AppHarness.page() == 102);
    AppController2.getInstance().navigateTo(5, 501, true);
    AppHarness.waitFor("player", () -> AppHarness.page() == 501);
  }

  /** 扫描歌曲 on the player page, waiting for the scan to finish and confirming its dialog. */
  static void scan() throws Exception {
    showPlayer();
    AppHarness.command(311);
    AppHarness.waitFor("scan", () -> !StorageManager.getInstance().isScanning() && "确定".equals(AppHarness.root().getLeftText()));
    AppHarness.key(21);
  }

  static CircularList playList() {
    return MusicPlayListScreen.getInstance().getPlayList();
  }

  static Set<String> notes(CircularList list) {
    Set<String> notes = new HashSet<>();
    for (int i = 0; i < list.size(); i++) {
      notes.add(((ListItem) list.peek(i)).getPath());
    }
    return notes;
  }

  /** The row of the song with that path in the play list page (row 0 goes back). */
  static int rowOf(String path) {
    for (int i = 0; i < playList().size(); i++) {
      if (path.equals(((ListItem) playList().peek(i)).getPath())) {
        return i + 1;
      }
    }
    throw new AssertionError(path + " not in " + notes(playList()));
  }

  /** Opens the play list on page 502 (if not open) and selects a row. */
  static void select(int row) throws Exception {
    if (AppHarness.page() != 502) {
      showPlayer();
      AppHarness.key(16);
      AppHarness.waitFor("lists", () -> AppHarness.page() == 502 && AppHarness.root().getContent().getItemCount() > 0);
      if ("音乐播放列表".equals(((MenuPanel) AppHarness.root().getContent().getItem(0)).getTitle().getText())) {
        AppHarness.root().getContent().selectItem(0);
        AppHarness.key(15);
      }
    }
    await("play list rows " + playList().size(), 10, () -> AppHarness.root().getContent().getItemCount() == playList().size() + 1
        && "  返回上级".equals(((MenuPanel) AppHarness.root().getContent().getItem(0)).getTitle().getText()));
    AppHarness.root().getContent().selectItem(row);
  }

  /** Plays a row of the play list as FIRE on it does. */
  static void playRow(int row) throws Exception {
    select(row);
    AppHarness.key(15);
  }

  static void waitPlaying(String path) throws Exception {
    AudioPlayer player = AudioPlayer.getInstance();
    await("playing " + path, 15, () -> player.getCurrentItem() != null
        && path.equals(player.getCurrentItem().getPath()) && player.getState() == 0 && player.getPosition() > 0);
  }

  static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + seconds * 2000L; // twice the time the job takes here: a loaded machine is slower
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        ScrollableList rows = AppHarness.root().getContent();
        throw new AssertionError("timed out waiting for " + what + " (page " + AppHarness.page() + ", rows " + rows.getItemCount()
            + (rows.getItemCount() > 0 ? " " + rows.getItem(0).getTag() : "") + ")");
      }
      Thread.sleep(50);
    }
  }

  /** The rows of an RMS song list as the program stores them. */
  static Vector[] stored(String name) {
    AppHarness.awaitSaves();
    try {
      RecordList schema = (RecordList) invoke(MusicPlayListScreen.class, "songSchema");
      RecordStoreWrapper store = TaskRegistry.getInstance().create(name, schema, true);
      Vector[] rows = store.readRecords();
      store.close();
      return rows == null ? new Vector[0] : rows;
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** The thread that plays a local song; a new one for each start. */
  private static Object nativeTrack() {
    try {
      return field(AudioPlayer.getInstance(), "nativeTrack");
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** The VolumeControl of the device player that plays now. */
  private static VolumeControl volumeControl() throws Exception {
    Object track = field(AudioPlayer.getInstance(), "nativeTrack");
    return (VolumeControl) ((Player) field(track, "player")).getControl("VolumeControl");
  }

  static Object field(Object owner, String name) throws Exception {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  static Object invoke(Object owner, String name, Object... args) throws Exception {
    Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
    for (Method m : type.getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return m.invoke(owner instanceof Class ? null : owner, args);
      }
    }
    throw new NoSuchMethodException(name);
  }
}
