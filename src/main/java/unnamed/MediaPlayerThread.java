/*
 * Keeps one javax.microedition.media Player and shares state with its AudioPlayer owner through
 * that class's static accessors: the lock object, the queue of byte buffers, the open stream and
 * the local file. The owner controls the thread through setActive, play, pause, release and
 * terminate, and reads its flags through the static helpers at the end. The constructor does not
 * start the thread. In streaming mode nothing is loaded until setActive(true), and terminate only
 * stops the loop without closing the player.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays audio for one AudioPlayer owner. When streaming is false, run plays the file at path once
 * through playLocal and ends. When streaming is true, run loops, building players from byte arrays
 * queued on the owner.
 */
class MediaPlayerThread extends Thread {
  /**
   * Cleared whenever a new player is loaded or started; only setReady sets it from outside.
   */
  private boolean ready = false;

  /**
   * Set by pause and cleared by play; while set, the streaming loop does not auto-start a loaded
   * player.
   */
  private boolean paused = false;

  /**
   * Condition of the streaming loop; only terminate clears it.
   */
  private boolean running;

  /**
   * True once a player has been built from a queued buffer. release and terminate clear it, so the
   * loop then polls the next buffer.
   */
  private boolean loaded = false;

  /**
   * While false the streaming loop only sleeps 10 ms per pass; playLocal sets it after a
   * successful start.
   */
  private boolean active = false;

  private byte sourceType;

  private boolean streaming = false;

  private String path = "";

  private Player player = null;

  /**
   * startIfPrepared clears this so each loaded player is started automatically only once;
   * setAutoStart re-arms it.
   */
  private boolean autoStart = true;

  /**
   * 102,400 bytes: the mark limit and the largest sample read to estimate a duration.
   */
  private final int bufferSize = 100 * 1024; 

  /**
   * Counts MediaExceptions in loadStream; the third and every later failure calls
   * handleCompletion.
   */
  private int errorCount = 0;

  private final AudioPlayer owner;
  
  MediaPlayerThread(AudioPlayer owner, byte sourceType, boolean streaming, String path) {
    this.owner = owner;
    running = true;
    this.sourceType = sourceType;
    this.streaming = streaming;
    this.path = path;
  }
  
  public void setActive(boolean active) {
    this.active=active;
  }
  
  /**
   * Closes the player but leaves the loop running, so streaming mode rebuilds a player from the
   * next queued buffer.
   */
  public void release() {
    loaded = false;
    closePlayer();
  }
  
  public void terminate() {
    loaded = false;
    running = false;
  }
  
  /**
   * Does nothing when no open player exists or it has no VolumeControl; any failure is swallowed.
   */
  public synchronized void setVolume(int volume) {
    try {
      if (player != null && player.getState() != Player.CLOSED) {
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        if (vc != null) {
          vc.setLevel(volume);
        }
      }
    } catch (Exception ex) {
    }
  }
  
  /**
   * Resumes only from REALIZED or PREFETCHED; a prefetch failure is ignored so start is still
   * tried. paused is cleared even without a player, which lets the streaming loop auto-start the
   * next one.
   */
  public synchronized void play() {
    paused = false;
    if (player != null) {
      try {
        int currentState = player.getState();
        if (currentState == Player.PREFETCHED || currentState == Player.REALIZED) {
          try {
            player.prefetch();
          } catch (MediaException e) {
          }
          player.start();
          owner.setState((byte) 0);
        }
      } catch (MediaException ex) {
      }
    }
  }

  public synchronized void pause() {
    paused = true;
    if (player != null && player.getState() == Player.STARTED) {
      try {
        player.stop();
      } catch (MediaException ex) {
      }
    }
  }
  
  /**
   * Deallocates before closing and nulls the reference even when the player was already closed.
   * Any exception is swallowed.
   */
  public void closePlayer() {
    try {
      if (player != null && player.getState() != Player.CLOSED) {
        player.deallocate();
        player.close();
      }
      player = null;
    } catch (Exception ex) {
    }
  }

  /**
   * Returns 0 unless the player is STARTED or PREFETCHED; for example, a REALIZED player reports
   * 0.
   */
  public synchronized long getPosition() {
    try {
      return (player == null || (player.getState() != Player.STARTED && player.getState() != Player.PREFETCHED)) ? 0
          : player.getMediaTime();
    } catch (Exception ex) {
      return 0;
    }
  }

  public synchronized long getDuration() {
    try {
      return (player == null || (player.getState() != Player.STARTED && player.getState() != Player.PREFETCHED)) ? 0
          : player.getDuration();
    } catch (Exception ex) {
      return 0;
    }
  }
  
  /**
   * Any exception ends the thread silently. In streaming mode each pass runs while holding the
   * owner's lock and is padded to about 100 ms; for example, a load taking 30 ms is followed by a
   * 70 ms sleep, still inside the lock.
   */
  public void run() {
    try {
      if (!streaming) {
        playLocal();
        return;
      }
      while (running) {
        if (!active) {
          sleep(10);
          continue; 
        }
        synchronized (AudioPlayer.lockOf(owner)) {
          long startTime = System.currentTimeMillis();
          // An empty queue makes loadStream fail, so the pass retries after 10 ms; continue leaves
          // the synchronized block and releases the lock.
          if (!loaded && active && !loadStream()) {
            sleep(10);
            continue; 
          }
          if (active && !paused && loaded && autoStart) {
            startIfPrepared();
          }
          long consume = System.currentTimeMillis() - startTime;
          if (consume < 100) {
            sleep(100 - consume);
          } 
        }
      } 
    } catch (Exception ex) {
    }
  }

  /**
   * Plays the file at path once. It first tries a file URL player whose prefix depends on the
   * platform type, then falls back to a player over an input stream from the file. It fixes a
   * duration, starts playback and marks the thread active. A missing file or any exception ends in
   * handleCompletion.
   */
  private void playLocal() {
    if (AudioPlayer.localFileOf(owner) == null) {
      AudioPlayer.setLocalFile(owner, new FileAccess());
    }
    try {
      if (!AudioPlayer.localFileOf(owner).open(this.path)) {
        return;
      }
      if (AudioPlayer.localFileOf(owner).checkExists() != 0) {
        if (player != null) {
          closePlayer();
        }
        boolean usable = false;
        
        if (AudioPlayer.isFileSupported()) {
          try {
            if (AudioPlayer.platformTypeOf(owner) == 0) {
              player = Manager.createPlayer("file:///"
                  + AudioPlayer.lowerCaseExtensionOf(owner,this.path));
            } else if (AudioPlayer.platformTypeOf(owner) == 2) {
              player = Manager.createPlayer("file:/" + this.path);
            } else {
              player = Manager.createPlayer("file:///" + this.path);
            }
            usable = true;
          } catch (Exception e) {
          } 
        }
        
        // Reached when file URLs are unsupported or createPlayer threw; the stream player uses the
        // MIME type derived from the path.
        if (!usable) {
          try {
            AudioPlayer.setStream(owner, AudioPlayer.localFileOf(owner).openInput());
            if (AudioPlayer.streamOf(owner) != null) {
              this.player = Manager.createPlayer(AudioPlayer.streamOf(owner),AudioPlayer.mimeTypeFor(this.path));
            }
          } catch (MediaException e) {
          } catch (IOException e) {
          }
        }
        
        if (player != null) {
          
          // The listener is AudioPlayer's shared instance, which need not be this thread's owner.
          player.addPlayerListener(AudioPlayer.getInstance());
          player.realize();
          setVolume(AudioPlayer.volumeOf(owner));
          
          try {
            player.prefetch();
          } catch (MediaException e) {
          } 

          // A known, nonzero duration is passed straight to updateDuration; otherwise it is
          // estimated from a sample.
          long duration = this.player.getDuration();
          boolean isMark = false;
          
          // Duration 0 or TIME_UNKNOWN: mark the stream, for as many bytes as the sample reads, so
          // they can be rewound afterwards. A player made from a file URL has no stream yet, so one
          // is opened for the sample.
          if (duration == 0 || duration == Player.TIME_UNKNOWN) {
            if (AudioPlayer.streamOf(owner) == null) {
              AudioPlayer.setStream(owner, AudioPlayer.localFileOf(owner).openInput());
            }
            if (AudioPlayer.streamOf(owner).markSupported()) {
              AudioPlayer.streamOf(owner).mark(bufferSize);
              isMark = true;
            }
            
            // Estimate the whole duration from a sample of at most bufferSize bytes
            try {
              long length = AudioPlayer.localFileOf(owner).getSize();
              int len = bufferSize;
              
              // Files shorter than the buffer are sampled whole; for example, a 40,000-byte file
              // reads 40,000 bytes.
              if (length < bufferSize) {
                len = (int) length;
              }
              byte[] bits = new byte[len];
              // len becomes the number of bytes the read gave.
              if ((len = AudioPlayer.streamOf(owner).read(bits, 0, len))
                  != -1) {
                Player p = Manager.createPlayer(
                    new ByteArrayInputStream(bits, 0, len),
                    AudioPlayer.mimeTypeFor(this.path));
                if (p != null) {
                  p.realize();
                  duration = p.getDuration();
                  if (duration == Player.TIME_UNKNOWN || duration == 0) {
                    p.prefetch();
                    duration = p.getDuration();
                  }
                  p.close();
                  p = null;
                  // Scales the sample's duration by file size over bytes read, rounded up. For
                  // example, 102400 bytes lasting 6,400,000 µs in a 3,072,000-byte file gives
                  // 192,000,000 µs.
                  AudioPlayer.storeDuration(owner, (length * duration + len - 1) / len);
                  // A collection and a 100 ms pause come after the sample player is closed and
                  // before the real player starts.
                  System.gc();
                  Thread.sleep(100);
                }
              }
            } catch (MediaException e) {
            } catch (IOException e) {
            }
          } else {
            AudioPlayer.updateDuration(owner, duration);
          }
          // Rewinds to the mark so the bytes read for the sample are read again from the start of
          // the stream.
          if (isMark) {
            AudioPlayer.streamOf(owner).reset();
          }
          try {
            this.player.start();
            owner.setState((byte) 0);
            System.out.println("Play LocalSong!!!!!");
            active = true;
          } catch (MediaException e) {
          } 
        }
      } else {
        // A file that does not exist marks its list item and ends playback through
        // handleCompletion.
        MusicPlayListScreen.getInstance().updateListItem(AudioPlayer.currentItemOf(owner),true);
        owner.handleCompletion();
        return;
      }
    } catch (Exception ex) {
      // After a 1 s pause, closes the stream and the local file, but the file only when a stream
      // was open, and then reports completion.
      try {
        sleep(1000);
      } catch (InterruptedException e) {
      }
      if (AudioPlayer.streamOf(owner) != null) {
        try {
          AudioPlayer.streamOf(owner).close();
          AudioPlayer.setStream(owner,null);
        } catch (IOException e1) {
        }
        AudioPlayer.localFileOf(owner).close();
      }
      owner.handleCompletion();
    }
  }
  
  /**
   * Locks this object and then the owner's lock. Only a byte[] at the head is taken; any other
   * head element stays, so later polls return null until something else removes it.
   */
  private synchronized byte[] pollBuffer() {
    synchronized (AudioPlayer.lockOf(owner)) {
      byte[] data = null;
      try {
        if (AudioPlayer.buffersOf(owner)!= null) {
          if (AudioPlayer.buffersOf(owner).size() > 0) {
            Object item = AudioPlayer.buffersOf(owner).firstElement();
            if (item != null) {
              if (item instanceof byte[]) {
                data = (byte[]) item;
                AudioPlayer.buffersOf(owner).removeElementAt(0);
              }
            }
          }
        }
      } catch (Exception ex) {
        data = null;
      }
      return data;
    }
  }

  /**
   * Builds a player from the next queued buffer, using the MIME type of the current item's tag. It
   * is realized and prefetched here so that it is PREFETCHED when startIfPrepared checks it. An
   * empty or missing buffer returns false.
   */
  private boolean loadStream() {
    try {
      if (loaded) {
        return true;
      }
      if (player != null) {
        closePlayer();
      }
      byte[] stream = pollBuffer();
      if (stream == null || stream.length == 0) {
        return loaded = false;
      }
      ByteArrayInputStream byteStream = new ByteArrayInputStream(stream);
      player = Manager.createPlayer(byteStream,AudioPlayer.mimeTypeFor(AudioPlayer.currentItemOf(owner).getTag()));
      if (player != null) {
        player.addPlayerListener(AudioPlayer.getInstance());
        player.realize();
        player.prefetch();
        setVolume(AudioPlayer.volumeOf(owner));
        loaded = true;
        stream = null;
        ready = false;
      }
      return loaded;
    } catch (MediaException ex) {
      errorCount++;
      if(errorCount > 2) {
        owner.handleCompletion();
      }
      return loaded = false;
    } catch (IOException ex) {
      return loaded = false;
    } catch (Exception ex) {
      return loaded = false;
    }
  }

  /**
   * Starts only a PREFETCHED player and advances the owner's sequence before starting. On a
   * MediaException it sets owner state 2 and reports completion.
   */
  private void startIfPrepared() {
    synchronized (AudioPlayer.lockOf(owner)) {
      try {
        if (player != null && player.getState() == Player.PREFETCHED) {
          ready = false;
          autoStart = false;
          AudioPlayer.nextSequence(owner);
          player.start();
          owner.setState((byte) 0);
        }
      } catch (MediaException ex) {
        owner.setState((byte) 2);
        owner.handleCompletion();
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Package-level accessors for the flags above, used instead of direct field access.
   */
  static boolean isActive(MediaPlayerThread thread) {
    return thread.active;
  }

  static boolean isReady(MediaPlayerThread thread) {
    return thread.ready;
  }

  static boolean setReady(MediaPlayerThread thread, boolean value) {
    thread.ready = value;
    return value;
  }

  static boolean setAutoStart(MediaPlayerThread thread, boolean value) {
    thread.autoStart = value;
    return value;
  }

  static boolean isPaused(MediaPlayerThread thread) {
    return thread.paused;
  }

  
}
