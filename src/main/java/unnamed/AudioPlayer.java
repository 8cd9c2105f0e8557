/*
 * Plays playlist items through JSR 135 as a single shared instance, in one of two ways. A local
 * file, when file connections are enabled, plays in native mode through one MediaPlayerThread.
 * Other items stream: a StreamDownloader thread queues byte arrays in buffers while two
 * MediaPlayerThread tracks take turns. playItem and playNext stop the old playback, reset buffers
 * and times, pick the item and choose a mode, unless DeviceEngine.tryPlay(0) takes the item. In
 * streaming, each END_OF_MEDIA adds the ended player's media time to baseOffset, and advanceOnEnd
 * switches tracks or, once markFinished has run and everything is played, calls handleCompletion.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Each MediaPlayerThread it creates gets this instance, and playerUpdate receives the JSR 135
 * events.
 */
public class AudioPlayer implements PlayerListener {

  // raw audio stream buffers
  private Vector buffers = new Vector(2);

  // player states
  protected byte state = 2;

  /**
   * Kept in 0..100 by adjustVolume; setVolume stores whatever it is given without clamping.
   */
  private int volume = 80;

  // media tracks
  private MediaPlayerThread[] tracks = new MediaPlayerThread[2];
  /**
   * The only track used in native mode; stop closes it and sets it back to null.
   */
  private MediaPlayerThread nativeTrack;

  // stream downloader
  private StreamDownloader progressTask;

  /**
   * Inverted flag: setAutoSave(true) stores 0. Only 0 lets a finished download be saved in
   * markFinished and resets StorageManager when streaming starts.
   */
  private byte autoSave = 0;

  private ListItem currentItem;

  // synchronizer
  private Object lock = new Object();

  // player engine level
  private CircularList playlist;

  // player engine states
  private final byte STATE_IDLE = 0;
  /**
   * The code uses literal states rather than these constants: 1 from pause, 2 initially and from
   * stop, 4 from play, resume and end of media; isActive also accepts 3.
   */
  private final byte STATE_ACTIVE = 1;
  private final byte STATE_PAUSED = 2;
  /**
   * Static, and set true only by the constructor, when Manager lists the "file" protocol.
   */
  private static boolean fileSupported = false;
  private final String FILE_PROTOCOL = "file";

  /**
   * Synchronized lazy creation, so concurrent first calls still build one instance;
   * startStreamingPlayback also hands this instance to the downloader.
   */
  public static synchronized AudioPlayer getInstance() {
    if (instance == null) {
      instance = new AudioPlayer();
    }
    return instance;
  }

  /**
   * Set by detectPlatform: 0 default, 1 or 2 from the platform string prefix, 4 or 3 from class
   * probes; stays 0 when the file protocol is unsupported.
   */
  private int platformType;

  // automatic lyric search
  private byte lyricSearch = 10;

  /**
   * setPlayMode maps 3, 4 and 5 to cyclic and 1 to random order; handleCompletion advances on 3
   * and 1, replays on 4, and on 5 advances only before the last item.
   */
  private byte playMode = 5;

  /**
   * Microseconds already played by stream tracks that have ended; getPosition adds the live
   * track's position to it.
   */
  private long baseOffset = 0L;

  // duration in microseconds
  private long duration = 0;
  private long lastDuration = -1000000;
  private String durationText = "";
  /**
   * Starts at -1 s, so the first getElapsedText call at position 0 sees second 0 differ from -1
   * and formats the text.
   */
  private long lastElapsed = -1000000;
  private String elapsedText = "";

  /**
   * Later checks override earlier ones, so the class probes win over the platform string, and the
   * last probes (type 3) win over type 4.
   */
  private void detectPlatform() {
    platformType = 0;
    try {

      String platformString = System.getProperty("microedition.platform");
      if (platformString != null) {

        // Lowercased so the prefix tests match whatever case the device reports.
        platformString = platformString.toLowerCase();

        if (platformString.startsWith(("nokia"))) {
          platformType = 1;
        }
        else if (platformString.startsWith(("j2me"))) {
          platformType = 2;
        }
      }

    } catch (Exception e) {
    }

    // Samsung
    try {
      // Class.forName throws when the class is absent; the exception is swallowed and platformType
      // keeps its previous value.
      Class.forName("com.samsung.util.LCDLight");
      platformType = 4;
    } catch (Exception e1) {
    }

    // Siemens
    try {
      Class.forName("com.siemens.mp.io.file.FileConnection");
      platformType = 3;
    } catch (Exception e2) {
    }

    // Siemens
    try {
      Class.forName("com.siemens.mp.media.TunerControl");
      platformType = 3;
    } catch (Exception e3) {
    }

  }

  /**
   * Creates an empty playlist, which setPlaylist can replace; null asks Manager for protocols
   * across all content types.
   */
  private AudioPlayer() {
    playlist = new CircularList();
    String[] protocols = Manager.getSupportedProtocols(null);
    if (protocols != null) {
      for (int i = 0; i < protocols.length; i++) {
        if (FILE_PROTOCOL.equals(protocols[i])) {
          fileSupported = true;
          detectPlatform();
          break;
        }
      }
    }
  }

  /**
   * set playlist
   */
  public void setPlaylist(CircularList playlistRef) {
    playlist = playlistRef;
  }

  public void setAutoSave(boolean autoSaveRef) {
    autoSave = (byte) (autoSaveRef ? 0 : 1);
  }

  public void setLyricSearch(boolean enabled) {
    // 10 means enabled, 11 disabled.
    lyricSearch = (byte) (enabled ? 10 : 11);
  }

  public byte getLyricSearch() {
    return lyricSearch;
  }

  /**
   * Any value is stored, but only 1, 3, 4 and 5 change the playlist's ordering; reapplyPlayMode
   * reruns this on whatever list playlist now references.
   */
  public void setPlayMode(byte playModeValue) {
    if (playModeValue == 4
        || playModeValue == 5
        || playModeValue == 3) {
      playlist.useCyclicMode();
    }
    else if (playModeValue == 1) {
      playlist.useRandomMode();
    }
    this.playMode = playModeValue;
  }

  public void reapplyPlayMode() {
    setPlayMode(playMode);
  }

  public byte getPlayMode() {
    return playMode;
  }

  public byte getState() {
    return state;
  }

  public byte getAutoSave() {
    return autoSave;
  }

  public CircularList getPlaylist() {
    return playlist;
  }

  /**
   * Native mode sets only nativeTrack. Streaming needs both tracks present, so between stop and
   * the next start the value is stored but not applied.
   */
  public void setVolume(int volumeRef) {
    this.volume = volumeRef;
    if (StorageManager.fileConnEnabled && nativeMode && nativeTrack != null) {
      nativeTrack.setVolume(volume);
      return;
    }
    if (tracks != null && tracks[0] != null && tracks[1] != null) {
      tracks[0].setVolume(volume);
      tracks[1].setVolume(volume);
    }
  }

  /**
   * Clamps before applying: volume 95 with step 10 gives 105, stored as 100.
   */
  public void adjustVolume(int step) {
    volume += step;
    if (volume > 100) {
      volume = 100;
    }
    if (volume < 0) {
      volume = 0;
    }
    setVolume(volume);
  }

  public int getVolume() {
    return volume;
  }

  private void setDuration(long timeInMicros) {
    duration = timeInMicros;
  }

  public String getDurationText() {
    long duration = getDuration();
    if (duration != lastDuration) {
      lastDuration = duration;
      durationText = formatTime(duration);
    }
    return durationText;
  }

  public String getElapsedText() {
    long elapsed = getPosition();
    // Compares whole seconds: 5,200,000 and 5,900,000 µs are both second 5, so the cached text is
    // kept.
    if (elapsed == lastElapsed
        || (elapsed / 1000000) == (lastElapsed / 1000000)) {
      // same second, keep the cached text
    } else {
      lastElapsed = elapsed;
      elapsedText = formatTime(elapsed);
    }
    return elapsedText;
  }

  /**
   * 125,000,000 µs is 125 s, which becomes "02:05"; minutes are not capped, so 3725 s gives
   * "62:05".
   */
  private String formatTime(long timeInMicros) {
    long seconds = timeInMicros / 1000000;
    int minutes = (int) (seconds / 60);
    int leftSeconds = (int) (seconds % 60);
    StringBuffer buffer = new StringBuffer();
    if (minutes < 10) {
      buffer.append(0);
    }
    buffer.append(minutes).append(":");
    if (leftSeconds < 10) {
      buffer.append(0);
    }
    buffer.append(leftSeconds);
    return buffer.toString();
  }

  public long getDuration() {
    return duration;
  }

  /**
   * current playback position in microseconds, capped at the duration
   */
  public long getPosition() {
    if (StorageManager.fileConnEnabled && nativeMode && nativeTrack != null) {
      long position = nativeTrack.getPosition();
      return position > duration ? duration : position;
    }
    // Streaming position is baseOffset plus the active track's position: a first track that ended
    // at 30 s and a second track at 4 s give 34 s, never more than duration.
    if (tracks[0] != null && MediaPlayerThread.isActive(tracks[0])) {
      long position = tracks[0].getPosition();
      long returnValue = baseOffset + position;
      return returnValue > duration ? duration : returnValue;
    }
    if (tracks[1] != null && MediaPlayerThread.isActive(tracks[1])) {
      long position = tracks[1].getPosition();
      long returnValue = baseOffset + position;
      return returnValue > duration ? duration : returnValue;
    }
    // With no active track, only the offset of the ended tracks counts.
    return baseOffset > duration ? duration : baseOffset;
  }

  public boolean isActive() {
    return state == 4 || state == 3;
  }

  /**
   * Also clears endReached and finished, so a new item does not inherit the previous download's
   * completion.
   */
  private final void resetTimes() {
    baseOffset = 0;
    duration = 0;
    endReached = false;
    finished = false;
  }

  private void clearBuffers() {
    try {
      if (buffers != null && buffers.size() > 0) {
        buffers.removeAllElements();
      }
    } catch (Exception e4) {
    }
  }

  /**
   * Null arrays are ignored; arrays are queued in arrival order and exposed to other classes
   * through buffersOf.
   */
  protected void addBuffer(byte[] buffer) {
    if (buffer != null) {
      buffers.addElement(buffer);
    }
  }

  /**
   * True when less than 2,000,000 µs (2 s) remains on the active track. If both tracks exist but
   * neither is active, both values stay 0 and the result is true.
   */
  protected boolean isRunningLow() {
    long duration = 0;
    long position = 0;
    if (tracks[0] == null || tracks[1] == null) {
      return false;
    }
    if (MediaPlayerThread.isActive(tracks[0])) {
      try {
        duration = tracks[0].getDuration();
        position = tracks[0].getPosition();
      } catch (Exception e) {
      }
    } else if (MediaPlayerThread.isActive(tracks[1])) {
      try {
        duration = tracks[1].getDuration();
        position = tracks[1].getPosition();
      } catch (Exception e) {
      }
    }
    return (duration - position) < 2000000;
  }

  // the order of these types must match the MIME types below
  private static final String[] EXTENSIONS = {
      ".mp3", ".aac", ".wma", ".wav", ".amr", ".m4a", ".mid", ".midi", ".awb",
      ".au", ".mp4", ".xmf", ".rhz", ".ra", ".rm"};

  /**
   * Index-aligned with EXTENSIONS, 15 entries each; both MIDI extensions map to audio/midi.
   */
  private static final String[] MIME_TYPES = {
      "audio/mpeg", "audio/aac", "audio/ms-wma", "audio/x-wav", "audio/amr",
      "audio/mp4", "audio/midi", "audio/midi", "audio/amr-wb", "audio/basic",
      "audio/mp4", "audio/mobile-xmf", "audio/rhz", "audio/vnd.rn-realaudio",
      "audio/vnd.rn-realaudio"};

  /**
   * get the MIME type for JSR 135 from the file extension, defaults to
   * audio/mpeg
   */
  public static String mimeTypeFor(String pathname) {
    // endsWith is case sensitive and the first match wins, so "a.MP3" and unknown extensions both
    // get the default.
    String mime = "audio/mpeg";
    for (int i = 0; i < EXTENSIONS.length; i++) {
      if (pathname.endsWith(EXTENSIONS[i])) {
        mime = MIME_TYPES[i];
        break;
      }
    }
    return mime;
  }

  public ListItem getCurrentItem() {
    return currentItem;
  }

  /**
   * Always takes the streaming path for currentItem, whether or not the item is local.
   */
  public void refreshCurrent() {
    if (currentItem != null) {
      startStreamingPlayback();
    }
  }

  // play the item at the given index
  public void playItem(int playIndex) {
    // stop runs first, so the old tracks, downloader and stream are shut down before buffers and
    // times are reset for the new item.
    try {

      // stop previous player, only one
      stop();

      // release buffers
      clearBuffers();
      resetTimes();

      // get the item
      Object itemTemp = playlist.take(playIndex);
      // set the current item
      if (itemTemp != null) {

        if (itemTemp instanceof ListItem) {
          currentItem = (ListItem) itemTemp;
        }

      }

      setState((byte) 4);

      // native mode
      if (StorageManager.fileConnEnabled && currentItem.isLocal()) {
        nativeMode = true;
        startNativePlayback();
      } else {
        if (DeviceEngine.getInstance().tryPlay(0)) {
          return;
        }
        startStreamingPlayback();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Returns the playlist index now playing, or -1 when next/previous gave no [Integer index,
   * ListItem] pair or an exception was thrown.
   */
  public int playNext(boolean forwardPlay) {
    try {

      // clean up previous player
      stop();

      // release buffers
      clearBuffers();
      resetTimes();

      // get the item
      Object[] itemTemp = null;
      int index = -1;
      if (forwardPlay) {
        itemTemp = playlist.next();
      } else {
        itemTemp = playlist.previous();
      }
      if (itemTemp == null || itemTemp.length != 2) {
        return -1;
      }

      index = ((Integer) itemTemp[0]).intValue();

      // set the current item
      currentItem = (ListItem) itemTemp[1];

      setState((byte) 4);

      // native mode
      if (StorageManager.fileConnEnabled && currentItem.isLocal()) {
        nativeMode = true;
        startNativePlayback();
      } else {
        if (DeviceEngine.getInstance().tryPlay(0)) {
          return index;
        }
        startStreamingPlayback();
      }
      return index;
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Any exception is swallowed, so nativeTrack may exist without having been started.
   */
  private void startNativePlayback() {
    try {
      nativeTrack = new MediaPlayerThread(this,
          (byte) 2, false, currentItem.getPath());
      nativeTrack.start();
    } catch (Exception e) {
    }
  }

  private void startStreamingPlayback() {
    try {
      // stream player
      sequence = 1;
      nativeMode = false;
      tracks[0] = new MediaPlayerThread(this,
          (byte) 0, true, null);

      tracks[1] = new MediaPlayerThread(this,
          (byte) 1, true, null);

      tracks[0].setPriority(Thread.MIN_PRIORITY);
      tracks[0].start();

      tracks[1].setPriority(Thread.MIN_PRIORITY);
      tracks[1].start();

      // seconds to microseconds
      setDuration(currentItem.rank * 1000000);
      // Needs both tracks to be non-null, so it must follow their creation; it makes track 0
      // active before the downloader starts.
      switchToFirst();

      progressTask = new StreamDownloader(
          AudioPlayer.getInstance(), currentItem);

      Thread downloadThread = new Thread(progressTask);
      // Downloading runs at maximum priority and both playback tracks at minimum priority.
      downloadThread.setPriority(Thread.MAX_PRIORITY);
      downloadThread.start();
      // An autoSave of 0 means saving is on, so storage is reset for the new download.
      if (StorageManager.fileConnEnabled && autoSave == 0) {
        StorageManager.getInstance().reset();
      }
    } catch (Exception e1) {
    }
  }

  // pause current player
  public void pause() {
    // State becomes 1 even when there is nothing to pause. In streaming, markEnded sets endReached
    // and only the active track is paused.
    try {
      synchronized (lock) {
        setState((byte) 1);
        if (StorageManager.fileConnEnabled && nativeMode && nativeTrack != null) {
          nativeTrack.pause();
          return;
        }
        markEnded();
        if (tracks[0] == null || tracks[1] == null) {
          return;
        }
        if (MediaPlayerThread.isActive(tracks[0])) {
          tracks[0].pause();
        } else if (MediaPlayerThread.isActive(tracks[1])) {
          tracks[1].pause();
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * A no-op when the state is unchanged, so the playlist highlight refreshes only on real changes.
   */
  protected void setState(byte stateParam) {
    if (stateParam == state) {
      return;
    }
    this.state = stateParam;
    MusicPlayListScreen.getInstance().updateHighlight();
  }

  /**
   * Mirrors pause: state 4, endReached cleared, and the native track or the active stream track
   * resumes.
   */
  public void resume() {
    try {
      synchronized (lock) {
        setState((byte) 4);
        if (StorageManager.fileConnEnabled && nativeMode && nativeTrack != null) {
          nativeTrack.play();
          return;
        }
        markNotEnded();
        if (tracks[0] != null && MediaPlayerThread.isActive(tracks[0])) {
          tracks[0].play();
        } else if (tracks[1] != null && MediaPlayerThread.isActive(tracks[1])) {
          tracks[1].play();
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * The downloader is cancelled before the tracks are released. Each track is deactivated,
   * terminated, closed and nulled, so later calls find null slots.
   */
  public void stop() {
    baseOffset = 0;
    synchronized (lock) {

      setState((byte) 2);

      if (StorageManager.fileConnEnabled && nativeMode && nativeTrack != null) {
        nativeTrack.terminate();
        nativeTrack.closePlayer();
        nativeTrack = null;
        releaseResources();
        return;
      }

      if (progressTask != null) {
        progressTask.cancel();
        progressTask = null;
      }

      // release track 1
      if (tracks[0] != null) {
        tracks[0].setActive(false);
        tracks[0].terminate();
        tracks[0].closePlayer();
        tracks[0] = null;
      }

      // release track 2
      if (tracks[1] != null) {
        tracks[1].setActive(false);
        tracks[1].terminate();
        tracks[1].closePlayer();
        tracks[1] = null;
      }

      releaseResources();
    }
  }

  private void markNotEnded() {
    endReached = false;
  }

  private void markEnded() {
    endReached = true;
  }

  protected boolean isEndReached() {
    return endReached;
  }

  /**
   * -1 for a missing or empty playlist, otherwise the list's cursor.
   */
  public int getCurrentIndex() {
    if (playlist == null || playlist.size() == 0) {
      return -1;
    }
    return playlist.getCursor();
  }

  /**
   * Called after a stream track ends. Playback completes when the download has finished and either
   * baseOffset has reached duration (e.g. 180.2 s of 180 s) or both tracks are ready with no
   * buffers queued; otherwise it toggles between track 0 and track 1.
   */
  private synchronized void advanceOnEnd() {
    try {

      // download finished and everything has been played
      if (finished && tracks != null && tracks.length == 2) {
        if (baseOffset >= duration
            ||
            // both dry
            (MediaPlayerThread.isReady(tracks[0])
                && MediaPlayerThread.isReady(tracks[1]) && buffers.size() == 0)) {
          handleCompletion();
          return;
        }
      }

      // switch to the other track
      if (activeIndex == 0) {
        switchToSecond();
      } else {
        switchToFirst();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Called when the download ends. If saving is enabled, it stores the item under autosaveDir and
   * marks the item local, so the next play of it uses native mode.
   */
  public void markFinished() {
    try {
      finished = true;
      if (StorageManager.fileConnEnabled && autoSave == 0) {
        // The saved name is title, "-", subtitle and tag; the item's new path is autosaveDir
        // followed by that name.
        StringBuffer name = new StringBuffer();
        if (currentItem != null) {
          name.append(currentItem.title).append("-")
              .append(currentItem.subtitle).append(currentItem.getTag());
          StorageManager.getInstance()
              .renameTemp(name.toString());
          name = new StringBuffer(StorageManager
              .getInstance().autosaveDir).append(
              name.toString());
          currentItem.setPath(name.toString());
          currentItem.setLocal(true);
          MusicPlayListScreen.getInstance()
              .updateSong(currentItem, false);
          name = null;
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Always stops first; it advances only when suppressHighlight is off and the screen reports
   * playing. In mode 5 with 5 items, cursor 3 advances and cursor 4 stops.
   */
  public synchronized void handleCompletion() {
    // stop both players
    stop();
    if (MusicPlayListScreen.suppressHighlight) {
      return;
    }
    try {
      if (MusicPlayListScreen.getInstance()
          .isPlaying()) {
        if (playMode == 3
            || playMode == 1) {
          // play next
          MusicPlayListScreen.switchTrack(true);
        } else if (playMode == 4) {
          // play the current one again
          MusicPlayListScreen.playAt(getCurrentIndex());
        } else if (playMode == 5) {
          // play next if not the end yet
          if (playlist.getCursor() < playlist.size() - 1) {
            MusicPlayListScreen.switchTrack(true);
          }
        }
      }
    } catch (Exception e) {
    }
  }

  // stream player switching
  private final synchronized void switchToFirst() {
    // deactivate the second track and activate the first
    activeIndex = 0;
    tracks[1].setActive(false);
    tracks[1].release();
    tracks[0].setActive(true);
  }

  // stream player switching
  private final synchronized void switchToSecond() {
    // deactivate the first track and activate the second
    activeIndex = 1;
    tracks[0].setActive(false);
    tracks[0].release();
    tracks[1].setActive(true);
  }

  /**
   * localFile.close() runs even when no stream is open.
   */
  private void releaseResources() {
    // On an IOException, stream keeps its reference; System.gc only asks the VM to collect.
    if (stream != null) {
      try {
        stream.close();
        stream = null;
      } catch (IOException e) {
      }
    }
    localFile.close();

    System.gc();
  }

  /**
   * Handles end of media, error, volume change and device loss or return; every exception is
   * swallowed.
   */
  public void playerUpdate(Player player, String updateEventType, Object evt) {
    try {

      if (updateEventType.equals(PlayerListener.END_OF_MEDIA)) {
        setState((byte) 4);

        synchronized (lock) {
          if (StorageManager.fileConnEnabled && nativeMode) {
            handleCompletion();
          } else {
            try {
              // JSR 135 media time is in microseconds: a baseOffset of 30 s plus a player that
              // ended at 28 s gives 58 s.
              baseOffset += player.getMediaTime();
            } catch (Exception ex) {
            }
            if (tracks != null) {
              if (activeIndex == 0) {
                // Flags the track that just ended; advanceOnEnd's both-ready test reads this flag.
                MediaPlayerThread.setReady(tracks[0], true);
                MediaPlayerThread.setAutoStart(tracks[0], true);
              } else {
                MediaPlayerThread.setReady(tracks[1], true);
                MediaPlayerThread.setAutoStart(tracks[1], true);
              }
            }
            player.close();
            advanceOnEnd();
          }
        }
      } else if (updateEventType.equals(PlayerListener.ERROR)) {
        try {
          stop();
        } catch (Exception e) {
        }
      } else if (updateEventType.equals(PlayerListener.VOLUME_CHANGED)) {
        setVolume(volume);
      } else if (updateEventType.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
        try {
          // Native playback is paused only if it is not already paused, and deviceLost records
          // this so DEVICE_AVAILABLE resumes only what this handler paused; streaming is stopped
          // and not resumed.
          if (nativeMode) {
            if (nativeTrack != null && !MediaPlayerThread.isPaused(nativeTrack)) {
              pause();
              deviceLost = true;
            }
          } else {
            stop();
          }
        } catch (Exception e1) {
        }
      } else if (updateEventType.equals(PlayerListener.DEVICE_AVAILABLE)) {
        try {
          if (nativeMode && deviceLost) {
            resume();
            deviceLost = false;
          }
        } catch (Exception e) {
        }
      }
    } catch (Exception e) {
    }
  }

  private static AudioPlayer instance;

  private static boolean loaded = false;

  /**
   * Lowercases only the last three characters, and only when the length is above 4: "A.MP3"
   * becomes "A.mp3" and "A.MIDI" becomes "A.Midi". Null stays null, and the result is printed to
   * standard output.
   */
  private String lowerCaseExtension(String url) {
    String lowerCasedUrl = null;
    if (url != null) {
      int length = url.length();
      if (length > 4) {
        String suffix = url.substring(length - 3);
        String prefix = url.substring(0, (length - 3));
        lowerCasedUrl = new StringBuffer().append(prefix)
            .append(suffix.toLowerCase()).toString();
        System.out.println(lowerCasedUrl);
      } else {
        lowerCasedUrl = url;
      }
    }
    return lowerCasedUrl;
  }

  /**
   * Set true for local playback and false only by startStreamingPlayback; stop leaves it as it is.
   */
  public boolean nativeMode = false;

  private FileAccess localFile = new FileAccess();

  private InputStream stream = null;

  private boolean endReached = false;

  private int sequence = 1;

  private boolean finished = false;

  private boolean deviceLost = false;

  /**
   * -1 until the first track switch, then 0 or 1.
   */
  private int activeIndex = -1;

  /**
   * Package-level static accessors that read or replace private fields for other classes in this
   * package; most take the instance to act on.
   */
  static Object lockOf(AudioPlayer player) {
    return player.lock;
  }

  static FileAccess localFileOf(AudioPlayer player) {
    return player.localFile;
  }

  static FileAccess setLocalFile(AudioPlayer player, FileAccess localFile) {
    player.localFile = localFile;
    return localFile;
  }

  static ListItem currentItemOf(AudioPlayer player) {
    return player.currentItem;
  }

  static boolean isFileSupported() {
    return fileSupported;
  }

  static int platformTypeOf(AudioPlayer player) {
    return player.platformType;
  }

  static String lowerCaseExtensionOf(AudioPlayer player, String url) {
    return player.lowerCaseExtension(url);
  }

  static InputStream setStream(AudioPlayer player, InputStream stream) {
    player.stream = stream;
    return stream;
  }

  static InputStream streamOf(AudioPlayer player) {
    return player.stream;
  }

  static int volumeOf(AudioPlayer player) {
    return player.volume;
  }

  /**
   * Assigns duration directly, with the same effect as updateDuration, and returns the value.
   */
  static long storeDuration(AudioPlayer player, long duration) {
    player.duration = duration;
    return duration;
  }

  static void updateDuration(AudioPlayer player, long timeInMicros) {
    player.setDuration(timeInMicros);
  }

  static Vector buffersOf(AudioPlayer player) {
    return player.buffers;
  }

  /**
   * Post-increment: after the reset to 1, calls return 1, 2, 3 in turn.
   */
  static int nextSequence(AudioPlayer player) {
    return player.sequence++;
  }

}
