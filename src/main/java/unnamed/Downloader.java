/*
 * Downloads one song entry over HTTP on its own thread. run prepares a ".temp" file beside the
 * entry's path and connects with a Range header. It reads the body in 512-byte chunks into a large
 * buffer and hands each full buffer, and then the final remainder, to a ChunkWriteTask. When the
 * byte count reaches the total, it renames the temp file to the saved name. Progress and the total
 * are written back to the SongEntry, and every outcome passes through notifyState. The static
 * accessors at the end expose the shared lock, temp store, cached byte count and ready flag to
 * other classes in the package.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Thread that fetches the entry's URL with a byte range into a ".temp" file, then renames
 * the file once every byte has arrived. The entry keeps the bytes reached
 * and the total length, so a later run resumes from there.
 */
public class Downloader extends Thread
{
  private SongEntry source;
  private long rangeStart;
  private long rangeEnd;
  private boolean running = true;
  private long totalLength = 0L;
  private long downloaded = 0L;
  private byte[] buffer = null;
  /**
   * A buffer is handed off once it holds at least this many bytes.
   */
  private final int flushSize = 307200;
  /**
   * Upper range bound, used when no total length is known yet.
   */
  private final int maxRange = 104857600;
  private final int readSize = 512;
  private String method = "GET";
  private String host = "";
  private String path = "";
  /**
   * Mirrored into the entry: 2 while transferring, 3 on failure, 1 after an abort, and 4 once the
   * file is committed.
   */
  private byte state = 2;
  private boolean cacheEnabled = true;
  private ResultListener2 listener;
  private boolean listenerEnabled = true;
  private final int probeSize = 512;
  private FileAccess tempStore;
  private boolean tempReady = false;
  /**
   * Size of a kept temp file when caching is off; addCachedBytes grows it.
   */
  private int cachedBytes = 0;
  private Object lock = new Object();
  /**
   * Set once the final remainder is prepared for writing. From then on, run's finally block does
   * not close the temp store.
   */
  private boolean hasData = false;

  public Downloader(SongEntry entry)
  {
    this.source = entry;
    parseUrl(entry.getUrl());
  }

  public void setListener(ResultListener2 listener)
  {
    this.listener = listener;
  }

  public String getSavedName()
  {
    return this.source.getSavedName();
  }

  public void setCacheEnabled(boolean enabled)
  {
    this.cacheEnabled = enabled;
  }

  private void parseUrl(String url)
  {
    this.path = url;
    this.path = this.path.trim();
    if (this.path.startsWith("http://"))
      this.path = this.path.substring(7);
    int slash = this.path.indexOf("/");
    if (slash != -1)
    {
      this.host = this.path.substring(0, slash);
      this.path = this.path.substring(slash);

      this.downloaded = this.source.getDownloaded();
      this.totalLength = this.source.getTotalLength();
      this.rangeStart = this.downloaded;
      this.rangeEnd = this.totalLength;
      if (this.rangeStart > this.rangeEnd)
      {
        this.rangeStart = 0L;
        this.rangeEnd = 0L;
      }
    }
  }

  /**
   * Prefers the entry's stored total, which run keeps updated, over the local copy.
   */
  public long getTotalLength()
  {
    if (this.source != null)
      return this.source.getTotalLength();
    return this.totalLength;
  }

  public long getDownloaded()
  {
    return this.downloaded;
  }

  public byte getDownloadState()
  {
    return this.state;
  }

  /**
   * Only flags the stop, which run notices between reads. Passing false also silences listener
   * callbacks and skips writing the final remainder.
   */
  public void abort(boolean notifyListener)
  {
    this.listenerEnabled = notifyListener;
    this.running = false;
    this.state = 1;
  }

  // mode 1 goes through the WAP gateway, naming the real host in X-Online-Host
  public static HttpConnection openConnection(String host, String path, String method)
  {
    // Returns null when the connection cannot be opened. The URL is shown through the canvas's
    // onMessage before opening.
    HttpConnection connection = null;
    try
    {
      if (TaskScheduler.mode == 1)
      {
        AppController.getInstance().getCanvas().onMessage(AppConfig.gatewayUrl + path);
        connection = (HttpConnection)Connector.open(AppConfig.gatewayUrl + path);
        connection.setRequestProperty("X-Online-Host", host);
      }
      else
      {
        AppController.getInstance().getCanvas().onMessage("http://" + host + path);
        connection = (HttpConnection)Connector.open("http://" + host + path);
        connection.setRequestProperty("Host", host);
      }
      connection.setRequestMethod(method);
    }
    catch (IOException e)
    {
    }
    return connection;
  }

  public void run()
  {
    // -1 means there is no entry or the temp file could not be opened or created, and -2 means a
    // security refusal. Both end the thread as a failure before any connection is made.
    int prepared = prepareTempFile();
    if ((prepared == -1) || (prepared == -2))
    {
      if (this.tempStore != null)
      {
        this.tempStore.close();
        this.tempStore = null;
      }

      this.state = 3;
      notifyState((byte)1);
      this.running = false;
      return;
    }
    int finished = 0;
    int offset = 0;
    int connected = 0;
    int retries = 0;
    HttpConnection connection = null;
    InputStream stream = null;
    int readCount = 0;
    int failed = 0;
    try
    {
      while (true)
      {
        // An attempt runs only while the transfer is not aborted, not yet connected or finished,
        // and has used fewer than 3 tries. continue restarts the outer loop and retests this
        // condition, while break attempt jumps to the result checks.
        attempt:
        if ((this.running) && (connected == 0) && (finished == 0) && (retries < 3))
        {
          DownloadPage.downloadActive = true;
          this.state = 2;
          // Holds 1024 bytes more than flushSize, so each read of at most 512 bytes still fits:
          // the offset never passes 307711.
          this.buffer = new byte[308224];
          // With no known total, the request is open-ended up to maxRange bytes.
          if (this.rangeEnd == 0L)
            this.rangeEnd = maxRange;
          if (connection != null)
          {
            try
            {
              connection.close();
            }
            catch (IOException e)
            {
            }
            connection = null;
          }
          connection = openConnection(this.host, this.path, this.method);
          // A connection that could not be opened fails like any other I/O error below.
          if (connection == null)
            throw new IOException();
          // For a fresh file with no known total, this sends "bytes=0-104857600".
          connection.setRequestProperty("range", "bytes=" + this.rangeStart + "-" + this.rangeEnd);

          // a WAP gateway page came back instead of the content: wait and retry
          if ("text/vnd.wap.wml".equals(connection.getHeaderField("Content-Type")))
          {
            retries++;
            try
            {
              sleep(1000L);
            }
            catch (InterruptedException e)
            {
            }
            continue;
          }
          int responseCode = connection.getResponseCode();
          if ((responseCode != HttpConnection.HTTP_OK) && (responseCode != HttpConnection.HTTP_PARTIAL))
          {
            // 405 toggles between GET and POST, counting toward the limit of 3 tries as a gateway
            // page does.
            if (responseCode == HttpConnection.HTTP_BAD_METHOD)
            {
              if (connection.getRequestMethod().equals("POST"))
                this.method = "GET";
              else
                this.method = "POST";
              retries++;
              try
              {
                sleep(1000L);
              }
              catch (InterruptedException e)
              {
              }
              continue;
            }
            // A temporary redirect re-parses the Location URL and retries without using up a try,
            // rebuilding the range from the entry's progress.
            if (responseCode == HttpConnection.HTTP_MOVED_TEMP)
            {
              parseUrl(connection.getHeaderField("Location"));
              continue;
            }
            // Any other status is a failure; setting failed keeps the abort report below from
            // firing.
            this.state = 3;
            notifyState((byte)1);
            failed = 1;
          }
          else
          {
            connected = 1;
            if (connected != 0)
            {
              // The total is the part after the slash, so "bytes 0-99/5000" gives 5000. An
              // unparsable total keeps the old value, and a 200 reply without this header uses the
              // content length instead.
              String contentRange = connection.getHeaderField("Content-Range");
              if ((contentRange != null) && (contentRange.length() > 4))
              {
                try
                {
                  this.totalLength = Integer.parseInt(contentRange.substring(contentRange.indexOf("/") + 1));
                  this.source.setTotalLength(this.totalLength);
                }
                catch (NumberFormatException e)
                {
                }
              }
              else if (responseCode == HttpConnection.HTTP_OK)
              {
                this.totalLength = connection.getLength();
                this.source.setTotalLength(this.totalLength);
              }

              // Lack of space ends the thread at once; the finally block still closes the stream,
              // the connection and the temp store.
              if (!StorageManager.getInstance().hasSpaceFor(this.source.getPath(), this.totalLength))
              {
                this.state = 3;
                notifyState((byte)1);
                AppController2.getInstance().showNoSpaceAlert();
                return;
              }

              try
              {
                stream = connection.openInputStream();
              }
              catch (IOException e)
              {
                this.state = 3;
                notifyState((byte)1);
                break attempt;
              }

              try
              {
                // Reads until the stream ends, an abort clears running, or the transfer finishes.
                // Each read is counted into the entry straight away, including bytes not yet
                // written to the file.
                while ((connected != 0) && (this.running) && (readCount != -1) && (finished == 0))
                {
                  DownloadPage.downloadActive = true;
                  byte[] chunk = new byte[readSize];
                  this.state = 2;
                  if (stream != null)
                    readCount = stream.read(chunk, 0, readSize);
                  if (readCount != -1)
                  {
                    System.arraycopy(chunk, 0, this.buffer, offset, readCount);
                    this.downloaded += readCount;
                    this.source.setDownloaded(this.downloaded);
                    offset += readCount;
                    chunk = null;
                    chunk = new byte[readSize];
                    try
                    {
                      // With a 10 ms pause per 512-byte chunk, reading tops out near 51200 bytes a
                      // second. Each hand-off adds a further 2-second pause.
                      Thread.sleep(10L);
                    }
                    catch (InterruptedException e)
                    {
                    }
                    // hand a full buffer over to the file writer
                    if (offset >= flushSize)
                    {
                      // The writer gets a copy, so this buffer can be replaced and refilled while
                      // the block is written.
                      byte[] block = new byte[offset];
                      System.arraycopy(this.buffer, 0, block, 0, offset);
                      new ChunkWriteTask(this, block).start();
                      try
                      {
                        FlowMonitor.getInstance().addBytes(block);
                      }
                      catch (Exception e)
                      {
                      }
                      offset = 0;
                      this.buffer = null;
                      this.buffer = new byte[308224];
                      try
                      {
                        Thread.sleep(2000L);
                      }
                      catch (InterruptedException e)
                      {
                      }
                    }
                  }
                }

                // Completion needs a total above 512 bytes and a byte count that has reached it.
                // Otherwise the transfer stays unfinished even when the stream has ended.
                if ((this.totalLength > 512L) && (this.downloaded >= this.totalLength))
                {
                  finished = 1;
                  if (stream != null)
                  {
                    stream.close();
                    stream = null;
                  }
                  if (connection != null)
                  {
                    connection.close();
                    connection = null;
                  }
                }

                // Whatever is left in buffer, possibly zero bytes, becomes the last block. offset
                // is reset so those bytes are not handed off twice.
                if ((connected != 0) && (this.buffer != null) && (this.buffer.length > 0))
                {
                  byte[] rest = new byte[offset];
                  System.arraycopy(this.buffer, 0, rest, 0, offset);
                  this.hasData = true;
                  if (this.listenerEnabled)
                  {
                    new ChunkWriteTask(this, rest).start();
                  }
                  offset = 0;
                  try
                  {
                    FlowMonitor.getInstance().addBytes(rest);
                  }
                  catch (Exception e)
                  {
                  }
                  this.buffer = null;
                }
                // Back to the loop top: connected is now 1, so the attempt is skipped and the
                // result checks run.
                continue;
              }
              catch (IOException e)
              {
                this.state = 3;
                notifyState((byte)1);
                failed = 1;
                continue;
              }
            }
            this.state = 3;
            notifyState((byte)1);
          }
        }

        // Commits only after a completed transfer. The rename decides between state 4 with result
        // 3 and a failure.
        if ((finished != 0) && (connected != 0))
        {
          if (commitTempFile())
          {
            this.state = 4;
            notifyState((byte)3);
          }
          else
          {
            this.state = 3;
            notifyState((byte)1);
          }
          break;
        }

        // An abort without a failure reports state 1 with result 4. A transfer still marked as
        // transferring (the stream ended short of the total, or the tries ran out) reports failure.
        if ((!this.running) && (failed == 0))
        {
          this.state = 1;
          notifyState((byte)4);
        }
        else if (this.state == 2)
        {
          this.state = 3;
          notifyState((byte)1);
        }
        break;
      }
    }
    catch (IOException e)
    {
      this.state = 3;
      notifyState((byte)1);
    }
    finally
    {
      // Unless a last block was handed to a ChunkWriteTask, which closes the store itself, the
      // temp store is closed here once any write in progress is done.
      synchronized (this.lock)
      {
        if ((this.tempStore != null) && (!this.hasData))
        {
          this.tempStore.close();
          this.tempStore = null;
        }
      }
      try
      {
        if (stream != null)
        {
          stream.close();
          stream = null;
        }
        if (connection != null)
        {
          connection.close();
          connection = null;
        }
      }
      catch (IOException e)
      {
      }
    }
  }

  /**
   * Stores the state in the entry first, so a listener reading the entry sees the new value.
   */
  private void notifyState(byte result)
  {
    this.source.setState(this.state);
    if ((this.listener != null) && (this.listenerEnabled))
      this.listener.onResult(this.source, result);
  }

  /**
   * Returns 1 when a temp file is ready to append to, -1 when the entry is missing or the file
   * cannot be opened or created, and -2 on a security refusal.
   */
  private int prepareTempFile()
  {
    if (this.source == null)
      return -1;

    this.tempStore = new FileAccess();
    StringBuffer tempName = new StringBuffer(this.source.getPath()).append(".temp");
    try
    {
      if (!this.tempStore.open(tempName.toString()))
        return -1;

      // With caching off, an existing temp file is kept and its size recorded. With caching on, it
      // is deleted and recreated. A temp file created here starts the range again at 0.
      if (this.tempStore.checkExists() == 1)
      {
        if (!this.cacheEnabled)
        {
          this.cachedBytes = (int)this.tempStore.getSize();
          // The range resumes where the kept file ends, since chunks are appended at that offset.
          this.downloaded = this.rangeStart = this.cachedBytes;

          return 1;
        }
        this.tempStore.deleteFile();
      }
      this.downloaded = this.rangeStart = 0L;
      return this.tempStore.createFile() ? 1 : -1;
    }
    catch (SecurityException e)
    {
      e.printStackTrace();
      return -2;
    }
    catch (Exception e)
    {
    }
    return -1;
  }

  /**
   * Deletes any existing file at the final path and waits up to five 100 ms intervals for the
   * ready flag. It then renames the temp file to the saved name. Any exception clears running and
   * yields false, and the temp store is closed and dropped either way.
   */
  private boolean commitTempFile()
  {
    if (this.tempStore == null)
      return false;
    try
    {
      FileAccess target = null;
      try
      {
        target = new FileAccess();
        if ((target.open(this.source.getPath())) && (target.checkExists() == 1))
          target.deleteFile();
        target.close();
        target = null;
      }
      catch (Exception e)
      {
      }
      int waited = 0;
      while ((!this.tempReady) && (waited < 5))
      {
        Thread.sleep(100L);
        waited++;
      }
      return this.tempStore.rename(getSavedName());
    }
    catch (Exception e)
    {
      this.running = false;
    }
    finally
    {
      if (this.tempStore != null)
      {
        this.tempStore.close();
        this.tempStore = null;
      }
    }
    return false;
  }

  /**
   * Static accessors for other classes in the package. The lock returned here is the one run's
   * finally block holds while deciding whether to close the store.
   */
  static Object getLock(Downloader downloader)
  {
    return downloader.lock;
  }

  static FileAccess getTempStore(Downloader downloader)
  {
    return downloader.tempStore;
  }

  static int getCachedBytes(Downloader downloader)
  {
    return downloader.cachedBytes;
  }

  static int addCachedBytes(Downloader downloader, int count)
  {
    return downloader.cachedBytes += count;
  }

  static long getLength(Downloader downloader)
  {
    return downloader.totalLength;
  }

  static boolean setTempReady(Downloader downloader, boolean ready)
  {
    downloader.tempReady = ready;
    return ready;
  }

  static boolean setRunning(Downloader downloader, boolean running)
  {
    downloader.running = running;
    return running;
  }

  static boolean isRunning(Downloader downloader)
  {
    return downloader.running;
  }

  static boolean hasData(Downloader downloader)
  {
    return downloader.hasData;
  }

  static FileAccess setTempStore(Downloader downloader, FileAccess store)
  {
    downloader.tempStore = store;
    return store;
  }
}
