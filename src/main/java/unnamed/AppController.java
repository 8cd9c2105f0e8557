/*
 * Keeps one app-wide controller that owns the main canvas, a calendar fixed to GMT and a Timer
 * that other classes schedule tasks on. The static block builds the two fonts and the timer before
 * any instance exists. getInstance creates the controller lazily, and setDisplay must be called
 * before showScreen, because showScreen uses the stored Display.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

public class AppController {
  public static final Font smallFont;
  public static final Font defaultFont;
  private Display display;
  protected static Timer timer;
  private static AppController instance;
  private MainCanvas canvas;
  private final Calendar calendar;
  public String statusText = "";
  public long sleepDeadline = -1L;

  static {
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    timer = new Timer();
  }

  /**
   * Synchronized, so two threads racing here cannot each build a controller and each schedule its
   * own MemoryMonitor.
   */
  public static synchronized AppController getInstance() {
    if (instance == null) {
      instance = new AppController();
    }

    return instance;
  }

  public void setDisplay(Display display) {
    this.display = display;
    // Storing the Display also puts the canvas on screen at once.
    this.showScreen(this.canvas);
  }

  public void showScreen(Displayable displayable) {
    this.display.setCurrent(displayable);
  }

  public AppController() {
    this.canvas = new MainCanvas();
    this.calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    // The calendar holds the moment of construction, read in GMT.
    this.calendar.setTime(new Date());
    // MemoryMonitor first runs one second after construction and then every second.
    timer.schedule(new MemoryMonitor(this, null), 1000L, 1000L);
  }

  public MainCanvas getCanvas() {
    return this.canvas;
  }

  public PopupScreen getRootScreen() {
    return this.canvas.getRootScreen();
  }

  /**
   * Package-level accessor that lets other classes read the private calendar.
   */
  static Calendar calendarOf(AppController controller) {
    return controller.calendar;
  }
}
