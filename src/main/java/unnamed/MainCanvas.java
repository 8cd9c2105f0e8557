/*
 * Full-screen canvas that hosts a root PopupScreen, repainted by a RepaintTask every 50 ms on
 * AppController's timer. keyPressed turns raw key codes into small key numbers that the root
 * screen handles. A directional press also starts a PollTask, first run at 500 ms and then every
 * 300 ms, which keyReleased cancels; lastKey holds the key being pressed so that other classes can
 * read it through lastKeyOf.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas {
  private PopupScreen rootScreen;
  long lastUpdate = 0L;
  private PollTask repeatTask;
  private int lastKey = -1;
  public static boolean hidden = false;

  protected MainCanvas() {
    super.setFullScreenMode(true);
    rootScreen = new PopupScreen();
    rootScreen.init(null, 0, 0, getWidth(), getHeight());
    rootScreen.setFocused(true);
    AppController.timer.schedule(new RepaintTask(this, null), 10L, 50L);
  }

  protected PopupScreen getRootScreen() {
    return rootScreen;
  }

  public void onMessage(String message) {
  }

  public void onError(String error) {
  }

  protected void paint(Graphics graphics) {
    this.rootScreen.paint(graphics, 0);
  }

  public void keyPressed(int keyCode) {
    // Clears lastKey and cancels any repeat task first, so a new press never leaves an old repeat
    // task running.
    this.keyReleased(0);
    byte key = -1;
    // Digits map to their value, so keyCode 53 ('5') gives key 5; '#' (35) gives 24 and '*' (42)
    // gives 23.
    if (keyCode >= 48 && keyCode <= 57) {
      key = (byte) (keyCode - 48);
    } else if (keyCode == 35) {
      key = 24;
    } else if (keyCode == 42) {
      key = 23;
    } else {
      short action;
      try {
        action = (short) this.getGameAction(keyCode);
      } catch (Exception ex) {
        action = -1;
      }

      // The MIDP game actions UP, LEFT, RIGHT, DOWN and FIRE map to 12, 14, 16, 18 and 15.
      switch (action) {
        case 1 -> key = 12;
        case 2 -> key = 14;
        case 5 -> key = 16;
        case 6 -> key = 18;
        case 8 -> key = 15;
        // Codes -6 and -7 become the soft keys 21 and 22, and -8 and -11 become 25 and 26;
        // anything else stays -1 and is still passed to handleKey.
        default -> {
          if (this.isLeftSoftKey(keyCode, action)) {
            key = 21;
          } else if (this.isRightSoftKey(keyCode, action)) {
            key = 22;
          } else if (keyCode == -8) {
            key = 25;
          } else if (keyCode == -11) {
            key = 26;
          }
        }
      }
    }

    this.lastKey = key;
    // Only the four directional keys repeat, and the null check keeps the count of repeat tasks at
    // one or fewer.
    if (this.repeatTask == null && (key == 14 || key == 16 || key == 12 || key == 18)) {
      this.repeatTask = new PollTask(this, null);
      AppController.timer.schedule(this.repeatTask, 500L, 300L);
    }

    this.rootScreen.handleKey(key);
  }

  public void keyReleased(int keyCode) {
    this.lastKey = -1;
    if (this.repeatTask != null) {
      this.repeatTask.cancel();
      this.repeatTask = null;
    }

  }

  public void showNotify() {
    MainCanvas.hidden = false;

    try {
      // Full-screen mode is set again each time the canvas is shown; a failure is logged instead
      // of thrown.
      super.setFullScreenMode(true);
    } catch (Exception ex) {
      DebugLog.log("error", "com.yy.base.ui.UICanvas", 248, "error while calling showNotify", ex.toString());
    }

  }

  public void hideNotify() {
    MainCanvas.hidden = true;
  }

  private final boolean isLeftSoftKey(int keyCode, int gameAction) {
    return keyCode == -6;
  }

  private final boolean isRightSoftKey(int keyCode, int gameAction) {
    return keyCode == -7;
  }

  static int lastKeyOf(MainCanvas canvas) {
    return canvas.lastKey;
  }

  static PopupScreen rootScreenOf(MainCanvas canvas) {
    return canvas.rootScreen;
  }

}
