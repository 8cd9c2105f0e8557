package unnamed;

/**
 * Started with the gateway probe (sequence 31415) while the connection mode is still 0. If no
 * probe has fixed the mode after a few seconds, it starts the direct probe (sequence 92653).
 */
public class UpdateTimeoutThread extends Thread
{
  private final TaskScheduler owner;
  private final int waitMillis = 5 * 1000;

  public UpdateTimeoutThread(TaskScheduler owner)
  {
    this.owner = owner;
  }

  public void run()
  {
    try
    {
      sleep(waitMillis);
    }
    catch (InterruptedException e)
    {
    }
    // A probe answered with HTTP 200 has set the mode to 1 or 2 by now.
    if (TaskScheduler.mode == 0)
    {
      TaskScheduler.startSession(owner, false);
    }
  }
}
