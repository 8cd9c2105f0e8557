package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Starts the content server stand-in and the MIDlet in headless MicroEmulator, once per test
 * JVM (surefire forks one JVM per test class), with the emulator's home, RMS and file system
 * in a fresh folder. Keys go to the root screen as MainCanvas hands them on.
 */
class AppHarness {
  static File home;
  static File smsLog;
  static int port;
  private static boolean started;

  static synchronized void start() throws Exception {
    if (started) {
      return;
    }
    started = true;
    home = Files.createTempDirectory("midlet").toFile();
    System.setProperty("user.home", home.getPath());
    smsLog = new File(home, "sms.txt");
    System.setProperty("sms.center.file", smsLog.getPath());
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    stubs.ContentServer.main(new String[] {"" + port, "stubs/data", smsLog.getPath()});
    String jad = new String(Files.readAllBytes(new File("src/main/resources/app.jad").toPath()), StandardCharsets.UTF_8);
    File jadFile = new File(home, "app.jad");
    Files.write(jadFile.toPath(), jad.replace(":8765", ":" + port).getBytes(StandardCharsets.UTF_8));
    Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jadFile.getPath(),
        "--impl", "org.microemu.cldc.file.FileSystem", "--impl", "stubs.SmsCenter", "com.yy.app.YYMidlet"});
    waitFor("home page", () -> page() == 102 && root().getContent().getItemCount() >= 9);
  }

  static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 60000; // a loaded machine runs the emulator slowly
    while (!holds(condition)) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what + " (page " + page() + ", dialog " + dialogText() + ")");
      }
      Thread.sleep(50);
    }
  }

  /** A condition on state that another thread is still writing (a store not saved yet) is false until it holds. */
  private static boolean holds(BooleanSupplier condition) {
    try {
      return condition.getAsBoolean();
    } catch (RuntimeException notYet) {
      return false;
    }
  }

  /**
   * Waits until no program thread is writing a record store: the emulator closes a store for all
   * who opened it at the first close, so a test opens none meanwhile.
   */
  static void awaitSaves() {
    while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof CallbackThread || t instanceof ListActionThread
        || t instanceof SearchWordUploader || t instanceof FlowReportThread || t instanceof ResourceLoadThread || t instanceof ActionThread)) {
      LockSupport.parkNanos(50000000L);
    }
  }

  static PopupScreen root() {
    return AppController.getInstance().getRootScreen();
  }

  /** Presses one app key (MainCanvas's numbers: 0-9, 12 up, 14 left, 15 fire, 16 right, 18 down, 21/22 soft keys). */
  static void key(int code) {
    root().handleKey(code);
  }

  /** Sends a menu command as a menu item does. */
  static void command(int id) {
    AppController2.getInstance().handleCommand(id);
  }

  static AbstractDataScreen screen() {
    return AppController2.getInstance().getCurrentScreen();
  }

  static int page() {
    AbstractDataScreen screen = screen();
    return screen == null ? -1 : screen.getActiveIndex();
  }

  /** Text of the dialog shown now, or null. */
  static String dialogText() {
    Component modal = root().getModalItem();
    Component item = modal instanceof ScrollableList ? ((ScrollableList) modal).getSelectedItem() : null;
    return item instanceof TextPagePanel ? ((TextPagePanel) item).getText() : null;
  }

  /** Paths ("e/Kxting/lyric/a.lrc") of the file connections that the program holds open now, as the emulator counts them. */
  static List<String> openFiles() {
    List<String> paths = new ArrayList<>();
    try {
      FileConnection probe = (FileConnection) Connector.open("file:///e/");
      for (Object open : ((List<?>) PlayerTest.field(PlayerTest.field(probe, "notifyClosed"), "openConnection")).toArray()) {
        paths.add(open == probe ? null : (String) PlayerTest.field(open, "fullPath"));
      }
      probe.close();
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    return paths;
  }

  /** Starts a server on loopback that answers every path with that handler, for replies the content server does not give; returns its port. */
  static int serve(HttpHandler handler) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", handler);
    server.start();
    return server.getAddress().getPort();
  }

  /** Opens a page as the home menu does and waits until its list has rows. */
  static void open(int screen, int page) throws InterruptedException {
    command(3145);
    waitFor("home", () -> page() == 102);
    AppController2.getInstance().navigateTo(screen, page, true);
    waitFor("page " + page, () -> page() == page && !root().isVisible(3) && root().getContent().getItemCount() > 0);
  }
}
