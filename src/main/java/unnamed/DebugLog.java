/*
 * Keeps an in-memory trace log. Every log overload ends in the Throwable version, which prints a
 * TraceRecord, stores it in a bounded static buffer and rewrites the log TextBox while one is set.
 * commandAction clears the static fields and shows the saved screen again.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class DebugLog implements CommandListener
{
  public static final Command returnCommand = new Command( "Return", Command.SCREEN, 1);

  // when set, log calls are ignored
  public static boolean disabled;
  private static final ObjectList logBuffer = new ObjectList(100);
  private static TextBox logBox;
  private static Display display;
  private static Displayable previousScreen;

  /**
   * A Throwable detail goes to the error overload. Any other detail is appended to the message
   * text.
   */
  public static final void log(String category, String source, int level, Object message, Object detail)
  {
    if ((detail instanceof Throwable))
    {
      log(category, source, level, message, (Throwable)detail);
      return;
    }

    log(category, source, level, message.toString() + detail);
  }

  public static final void log(String category, String source, int level, Object message)
  {
    // The null literal picks the more specific Throwable overload, so this records the message
    // with no error text.
    log(category, source, level, message, null);
  }

  public static final void log(String category, String source, int level, Object message, Throwable error)
  {
    if (disabled)
      return;

    String errorText = null;
    if (error != null)
      errorText = error.toString();

    TraceRecord record = new TraceRecord(source, level, System.currentTimeMillis(), category, message.toString(), errorText);

    System.out.println(record.toString());
    if (error != null)
      error.printStackTrace();
    logBuffer.add(record);
    // Drops the oldest record once the buffer passes 98 entries, so it holds at most 98 after each
    // call.
    if (logBuffer.size() > 98)
      logBuffer.removeAt(0);
    if (logBox != null)
      refreshLogBox();
  }

  // newest records first, cut to the text box capacity
  private static final void refreshLogBox()
  {
    StringBuffer text = new StringBuffer();
    int maxSize = logBox.getMaxSize();
    if (maxSize <= 0)
      maxSize = 10000;

    TraceRecord[] records = new TraceRecord[logBuffer.size()];

    records = (TraceRecord[])logBuffer.toArray(records);
    // Stops adding records once the text reaches the capacity, and the delete below trims it to
    // maxSize - 1 characters; for example, 10050 characters with capacity 10000 become 9999.
    for (int j = records.length - 1; (text.length() < maxSize) && (j >= 0); j--)
      text.append(records[j].toString()).append('\n');

    if (text.length() >= maxSize)
      text.delete(maxSize - 1, text.length());

    logBox.setString(text.toString());
  }

  public void commandAction(Command command, Displayable displayable)
  {
    // The statics are cleared before switching screens, so later log calls stop refreshing the
    // dismissed box.
    logBox = null;
    Display targetDisplay = display;
    display = null;
    Displayable screen = previousScreen;
    previousScreen = null;
    targetDisplay.setCurrent(screen);
  }
}
