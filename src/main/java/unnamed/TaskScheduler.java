/*
 * A high-priority background thread, reached through getInstance, that dispatches queued
 * ReportEntry requests to ConnectionThread workers. The enqueue methods append entries to outbox
 * under queueLock. Once a second, run starts a login session when phase is 0 and, once phase is 2,
 * hands one queued entry per pass to a new worker. The same pass drops a worker older than 30 s
 * after flagging its request as overtime. Responses sit in results under resultsLock, read through
 * isResultsEmpty and takeResult, and other classes reach them through the static accessors.
 */
package unnamed;

import java.util.Vector;

public class TaskScheduler extends Thread
{
  // Session state: 0 = not started, 1 = starting; queued entries are sent once it is 2
  public static int phase = 0;
  /**
   * 1 starts the session with viaGateway true, 2 with false; any other value uses true and also starts
   * an UpdateTimeoutThread.
   */
  public static int mode = 0;
  /**
   * Changed only through setConnected.
   */
  private boolean connected = false;
  private Vector results = new Vector();
  /**
   * Pending requests, guarded by queueLock, in first-in, first-out order.
   */
  private Vector outbox = new Vector();
  private boolean running = true;
  private static TaskScheduler instance = null;
  /**
   * Running workers, including the login one, that the run loop checks for timeout.
   */
  private Vector workers = new Vector();

  private Object queueLock = new Object();
  private final int timeoutMillis = 30 * 1000;
  private final int[] delimiters = {0x3C, 0x2F, 0x63, 0x3E};
  private final int retryLimit = 3;

  private Object resultsLock = new Object();

  /**
   * The field initializers have already created the queues and locks before start, so run never
   * sees them null.
   */
  private TaskScheduler()
  {
    this.setPriority(MAX_PRIORITY);
    this.start();
    NetworkWatcher.getInstance(this);
  }

  public boolean isOnline()
  {
    return this.isConnected() || NetworkWatcher.getInstance(this).isBusy();
  }

  /**
   * 获取TaskScheduler实例，单例模式(线程安全)
   * 
   * @return TaskScheduler instance
   */
  public synchronized static TaskScheduler getInstance()
  {
    // A new scheduler is built when none exists or the current one's running flag is false.
    if (instance == null || !instance.running)
    {
      instance = null;
      instance = new TaskScheduler();
    }
    return instance;
  }

  /**
   * 添加请求到任务队列。
   */
  public void enqueue(int urlIndex, String path, String fullUrl, int screenId, int sequence,
      boolean checkScreen, boolean checkRoot, int rootId)
  {
    enqueue(urlIndex, path, fullUrl, screenId, sequence, checkScreen, checkRoot, rootId, null);
  }

  /**
   * 添加请求到任务队列，可附带一个对象。
   */
  public void enqueue(int urlIndex, String path, String fullUrl, int screenId, int sequence,
      boolean checkScreen, boolean checkRoot, int rootId, Object attachment)
  {
    synchronized (queueLock)
    {
      ReportEntry item = new ReportEntry(urlIndex, screenId, sequence, path, fullUrl, checkScreen, checkRoot, rootId);
      if (attachment != null)
      {
        item.setAttachment(attachment);
      }
      outbox.addElement(item);
    }
  }

  public void enqueueBuffered(int urlIndex, int screenId, StringBuffer body, int sequence,
      String waitText, MenuItem left, MenuItem right)
  {
    enqueueBuffered(urlIndex, screenId, body, sequence, waitText, left, right, null);
  }

  /**
   * The id returned by showDialog is stored in the queued entry together with the body.
   */
  public void enqueueBuffered(int urlIndex, int screenId, StringBuffer body, int sequence,
      String waitText, MenuItem left, MenuItem right, Object attachment)
  {
    // The wait dialog is shown outside queueLock.
    int id = AppController.getInstance().getRootScreen()
        .showDialog(waitText, left, right);
    synchronized (queueLock)
    {
      ReportEntry entry = new ReportEntry(urlIndex, screenId, body, sequence, id);
      if (attachment != null)
      {
        entry.setAttachment(attachment);
      }
      outbox.addElement(entry);
    }
  }

  public void enqueueBuffer(int urlIndex, int screenId, StringBuffer body, int sequence)
  {
    enqueueBuffer(urlIndex, screenId, body, sequence, null);
  }

  public void enqueueBuffer(int urlIndex, int screenId, StringBuffer body, int sequence, Object attachment)
  {
    synchronized (queueLock)
    {
      // The variant without a dialog queues the entry with both checks false and root id -1.
      ReportEntry item = new ReportEntry(urlIndex, screenId, body, sequence, false, false, -1);
      if (attachment != null)
      {
        item.setAttachment(attachment);
      }
      outbox.addElement(item);
    }
  }

  public boolean isConnected()
  {
    return connected;
  }

  /**
   * Workers are only dropped from the list, not stopped, so the timeout pass no longer sees them.
   */
  public void clearQueues()
  {
    synchronized (queueLock)
    {
      if (outbox != null && outbox.size() > 0)
      {
        outbox.removeAllElements();
      }
      if (workers != null && workers.size() > 0)
      {
        workers.removeAllElements();
      }
    }
  }

  /**
   * The login entry bypasses outbox, so it is sent while queued entries still wait, and it is
   * timed out like any worker.
   */
  private void startSession(boolean viaGateway)
  {
    // viaGateway chooses between the two request codes.
    ConnectionThread connect = new ConnectionThread(this, new ReportEntry(5,
        102, DeviceEngine.getInstance().getLoginBody(), viaGateway ? 31415 : 92653, false, false,
        -1));
    connect.start();
    workers.addElement(connect);
  }

  public void run()
  {
    ConnectionThread connect;
    ReportEntry item;
    long curTime;
    int i, count;
    try
    {
      while (this.running)
      {
        sleep(1000); // 1s
        synchronized (queueLock)
        {
          if (!outbox.isEmpty())
          { // 发送队列非空
            item = null;
            // Phase 0 starts the session and moves to 1 without sending anything on that pass;
            // while the phase is 1, entries stay queued.
            if (phase == 0)
            {
              phase = 1;
              if (mode == 1)
              {
                startSession(true);
              }
              else if (mode == 2)
              {
                startSession(false);
              }
              else
              {
                startSession(true);
                new UpdateTimeoutThread(this).start();
              }
            }
            else if (phase == 2)
            {
              item = (ReportEntry) outbox.firstElement();
              outbox.removeElementAt(0);
            }

            // An entry whose sequence is 0xE663 is taken off the queue but no worker is started
            // for it.
            if (item != null && item.getSequence() != 0xE663)
            {
              connect = new ConnectionThread(this, item);
              connect.start(); // 新建连接线程执行请求
              workers.addElement(connect);
            }
          }

          // The loop breaks after one removal, so the index never runs past the shrunken list. At
          // most one timed-out worker is dropped per pass; for example, three expired workers take
          // three passes.
          count = workers.size();

          for (i = 0; i < count; i++)
          { // 遍历超时线程
            connect = (ConnectionThread) workers.elementAt(i);
            curTime = System.currentTimeMillis();

            if (isTimedOut(curTime, ConnectionThread.getTimeoutStart(connect)))
            { // 请求已经超时
              (ConnectionThread.getRequest(connect)).setOverTime(true);
              ConnectionThread.finishConnection(connect); // stop the thread
              workers.removeElementAt(i); // remove the thread from the workers
              break;
            }
          }

        }
      }
    }
    catch (InterruptedException e)
    {
    }
  }

  /**
   * The comparison is strict: exactly 30,000 ms is not yet a timeout, but 30,001 ms is.
   */
  private boolean isTimedOut(long current, long start)
  {
    return (current - start) > timeoutMillis; // 30s
  }

  public boolean isResultsEmpty()
  {
    synchronized (resultsLock)
    {
      return results.isEmpty();
    }
  }

  /**
   * Vector.firstElement throws NoSuchElementException on an empty list, so callers check
   * isResultsEmpty first.
   */
  public ReportEntry takeResult()
  {
    synchronized (resultsLock)
    {
      ReportEntry request = (ReportEntry) results.firstElement();
      results.removeElementAt(0);
      return request;
    }
  }

  /**
   * Package-level accessors that let other classes start a session and reach the connection flag,
   * the delimiter table and the result list with its lock.
   */
  static void startSession(TaskScheduler scheduler, boolean viaGateway)
  {
    scheduler.startSession(viaGateway);
  }

  static boolean setConnected(TaskScheduler scheduler, boolean value)
  {
    scheduler.connected = value;
    return value;
  }

  static int[] delimitersOf(TaskScheduler scheduler)
  {
    return scheduler.delimiters;
  }

  static Object resultsLockOf(TaskScheduler scheduler)
  {
    return scheduler.resultsLock;
  }

  static Vector resultsOf(TaskScheduler scheduler)
  {
    return scheduler.results;
  }
}
