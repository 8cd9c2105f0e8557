/*
 * Stand-in for the phone's audio device: the player that javax.microedition.media.Manager (the
 * stand-in beside it in stubs/src) gives. It makes no sound (this machine has none), but behaves as
 * a device's player: it reads the data when realized and computes the duration from it (MPEG-1/2/2.5
 * Layer III frames, or the WAV header), goes through the player states, advances its media time
 * with the clock while started, posts the listener events in order on one event thread (END_OF_MEDIA
 * when the time reaches the duration), and is its own VolumeControl.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.Connection;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;

public class SilentPlayer implements Player, VolumeControl {

  /** One thread delivers the events of all players, in the order they are posted. */
  private static final ScheduledExecutorService EVENTS = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "audio device");
    t.setDaemon(true);
    return t;
  });

  private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

  private static final int[] KBPS_MPEG1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

  private static final int[] KBPS_MPEG2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

  private final String type;
  private InputStream source;
  private Connection connection;
  private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();

  private int state = UNREALIZED;
  private long duration = TIME_UNKNOWN;
  /** Media time in microseconds; while started, the time at startedAt. */
  private long mediaTime;
  private long startedAt;
  private int loopCount = 1;
  private ScheduledFuture<?> end;

  private int level = 100;
  private boolean muted;

  /**
   * connection, when not null, is closed once the data has been read.
   */
  public SilentPlayer(InputStream source, String type, Connection connection) {
    this.source = source;
    this.type = type;
    this.connection = connection;
  }

  public synchronized void realize() throws MediaException {
    checkNotClosed();
    if (state != UNREALIZED) {
      return;
    }
    byte[] data;
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = source.read(buf)) != -1;) {
        out.write(buf, 0, n);
      }
      data = out.toByteArray();
    } catch (IOException e) {
      throw new MediaException("cannot read the media: " + e);
    } finally {
      closeConnection();
    }
    duration = "audio/x-wav".equals(type) ? wavDuration(data) : mp3Duration(data);
    if (duration <= 0) {
      throw new MediaException("no playable " + type + " data");
    }
    state = REALIZED;
  }

  public synchronized void prefetch() throws MediaException {
    realize();
    if (state == REALIZED) {
      state = PREFETCHED;
    }
  }

  public synchronized void start() throws MediaException {
    prefetch();
    if (state == STARTED) {
      return;
    }
    if (mediaTime >= duration) {
      mediaTime = 0;
    }
    state = STARTED;
    run();
    post(PlayerListener.STARTED, Long.valueOf(mediaTime));
  }

  public synchronized void stop() throws MediaException {
    checkNotClosed();
    if (state == STARTED) {
      halt();
      post(PlayerListener.STOPPED, Long.valueOf(mediaTime));
    }
  }

  public synchronized void deallocate() {
    checkNotClosed();
    if (state == STARTED) {
      halt();
      post(PlayerListener.STOPPED, Long.valueOf(mediaTime));
    }
    if (state == PREFETCHED) {
      state = REALIZED;
    }
  }

  public synchronized void close() {
    if (state == CLOSED) {
      return;
    }
    if (end != null) {
      end.cancel(false);
    }
    state = CLOSED;
    source = null;
    closeConnection();
    MIDletBridge.removeMediaPlayer(this);
    post(PlayerListener.CLOSED, null);
  }

  public synchronized long setMediaTime(long now) throws MediaException {
    checkNotClosed();
    if (state == UNREALIZED) {
      throw new IllegalStateException("unrealized");
    }
    mediaTime = Math.max(0, Math.min(now, duration));
    if (state == STARTED) {
      run();
    }
    return mediaTime;
  }

  public synchronized long getMediaTime() {
    checkNotClosed();
    return state == STARTED ? Math.min(duration, mediaTime + (System.nanoTime() / 1000 - startedAt)) : mediaTime;
  }

  public synchronized int getState() {
    return state;
  }

  public synchronized long getDuration() {
    checkNotClosed();
    return duration;
  }

  public synchronized String getContentType() {
    checkRealized();
    return type;
  }

  public synchronized void setLoopCount(int count) {
    checkNotClosed();
    if (count == 0) {
      throw new IllegalArgumentException("loop count 0");
    }
    if (state == STARTED) {
      throw new IllegalStateException("started");
    }
    loopCount = count;
  }

  public synchronized void addPlayerListener(PlayerListener listener) {
    checkNotClosed();
    if (listener != null && !listeners.contains(listener)) {
      listeners.addElement(listener);
    }
  }

  public synchronized void removePlayerListener(PlayerListener listener) {
    checkNotClosed();
    listeners.removeElement(listener);
  }

  public synchronized Control[] getControls() {
    checkRealized();
    return new Control[] {this};
  }

  public synchronized Control getControl(String name) {
    checkRealized();
    if (name == null) {
      throw new IllegalArgumentException("name is null");
    }
    return name.equals("VolumeControl") || name.equals(VolumeControl.class.getName()) ? this : null;
  }

  public synchronized int setLevel(int newLevel) {
    newLevel = Math.max(0, Math.min(100, newLevel));
    if (newLevel != level) {
      level = newLevel;
      post(PlayerListener.VOLUME_CHANGED, this);
    }
    return level;
  }

  public synchronized int getLevel() {
    return level;
  }

  public synchronized void setMute(boolean mute) {
    if (mute != muted) {
      muted = mute;
      post(PlayerListener.VOLUME_CHANGED, this);
    }
  }

  public synchronized boolean isMuted() {
    return muted;
  }

  /**
   * Runs the clock from mediaTime and schedules the end of the media.
   */
  private void run() {
    if (end != null) {
      end.cancel(false);
    }
    startedAt = System.nanoTime() / 1000;
    end = EVENTS.schedule(this::reachEnd, duration - mediaTime, TimeUnit.MICROSECONDS);
  }

  /** Stops the clock at the current media time; the player is left PREFETCHED. */
  private void halt() {
    mediaTime = getMediaTime();
    end.cancel(false);
    state = PREFETCHED;
  }

  private synchronized void reachEnd() {
    if (state != STARTED || getMediaTime() < duration) {
      return;
    }
    post(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
    if (loopCount > 1 || loopCount == -1) {
      if (loopCount > 1) {
        loopCount--;
      }
      mediaTime = 0;
      run();
    } else {
      mediaTime = duration;
      state = PREFETCHED;
    }
  }

  private void post(final String event, final Object data) {
    final Object[] targets = listeners.toArray();
    EVENTS.execute(() -> {
      for (Object listener : targets) {
        ((PlayerListener) listener).playerUpdate(this, event, data);
      }
    });
  }

  private void checkNotClosed() {
    if (state == CLOSED) {
      throw new IllegalStateException("closed");
    }
  }

  private void checkRealized() {
    checkNotClosed();
    if (state == UNREALIZED) {
      throw new IllegalStateException("unrealized");
    }
  }

  private void closeConnection() {
    try {
      if (connection != null) {
        connection.close();
      }
    } catch (IOException e) {
    }
    connection = null;
  }

  /**
   * Sums the frames of MPEG-1, 2 and 2.5 Layer III data, after an ID3v2 tag if there is one. The
   * first frame counts only when another frame header follows it, so data cut at any byte (a
   * streamed range) finds the frames; a last frame cut short is not counted.
   */
  static long mp3Duration(byte[] b) {
    int i = 0;
    if (b.length >= 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
      i = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f))
          + ((b[5] & 0x10) != 0 ? 10 : 0);
    }
    long micros = 0;
    boolean found = false;
    while (i + 4 <= b.length) {
      int length = frameLength(b, i);
      if (length > 0 && i + length <= b.length
          && (found || i + length + 4 > b.length || frameLength(b, i + length) > 0)) {
        int version = (b[i + 1] >> 3) & 3;
        int rate = SAMPLE_RATES[(b[i + 2] >> 2) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
        micros += (version == 3 ? 1152 : 576) * 1000000L / rate;
        found = true;
        i += length;
      } else {
        i++;
      }
    }
    return micros;
  }

  /**
   * The length in bytes of the Layer III frame whose header is at i, or 0 when there is none.
   */
  private static int frameLength(byte[] b, int i) {
    if (i + 4 > b.length || (b[i] & 0xff) != 0xff || (b[i + 1] & 0xe0) != 0xe0) {
      return 0;
    }
    int version = (b[i + 1] >> 3) & 3; // 0 MPEG-2.5, 1 reserved, 2 MPEG-2, 3 MPEG-1
    int layer = (b[i + 1] >> 1) & 3; // 1 Layer III
    int bitrate = (b[i + 2] >> 4) & 15;
    int rateIndex = (b[i + 2] >> 2) & 3;
    if (version == 1 || layer != 1 || bitrate == 0 || bitrate == 15 || rateIndex == 3) {
      return 0;
    }
    int rate = SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
    int padding = (b[i + 2] >> 1) & 1;
    return version == 3 ? 144000 * KBPS_MPEG1[bitrate] / rate + padding
        : 72000 * KBPS_MPEG2[bitrate] / rate + padding;
  }

  /**
   * The length of the data chunk (as far as the data goes) over the byte rate of the fmt chunk.
   */
  static long wavDuration(byte[] b) {
    if (b.length < 12 || !new String(b, 0, 4).equals("RIFF") || !new String(b, 8, 4).equals("WAVE")) {
      return 0;
    }
    long byteRate = 0;
    for (long i = 12; i + 8 <= b.length;) {
      String id = new String(b, (int) i, 4);
      long size = littleEndian(b, (int) i + 4);
      if (id.equals("fmt ") && i + 20 <= b.length) {
        byteRate = littleEndian(b, (int) i + 16);
      } else if (id.equals("data")) {
        return byteRate == 0 ? 0 : Math.min(size, b.length - i - 8) * 1000000L / byteRate;
      }
      i += 8 + size + (size & 1);
    }
    return 0;
  }

  private static long littleEndian(byte[] b, int i) {
    return (b[i] & 0xffL) | (b[i + 1] & 0xffL) << 8 | (b[i + 2] & 0xffL) << 16 | (b[i + 3] & 0xffL) << 24;
  }
}
