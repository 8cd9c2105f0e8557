package unnamed;

import java.util.TimerTask;

/**
 * Runs every second on the shared timer. Once the sleep-timer deadline AppController.sleepDeadline
 * has passed, it saves the traffic and the user data and ends the program, as the exit item does.
 */
class MemoryMonitor extends TimerTask {
  private final AppController controller;

  MemoryMonitor(AppController controller, Object unused) {
    this.controller = controller;
  }

  public void run() {
    // -1 means no sleep timer is set.
    if (controller.sleepDeadline != -1L && System.currentTimeMillis() >= controller.sleepDeadline) {
      controller.sleepDeadline = -1L;
      AppController2.getInstance().reportFlow();
    }
  }
}
