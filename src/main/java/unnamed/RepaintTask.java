package unnamed;

import java.util.TimerTask;

/**
 * 画布重绘定时任务：调用当前画面的 update()，
 * 并在该方法返回 {@code true} 时重绘画布。
 */
class RepaintTask extends TimerTask {

    /** 所属画布 */
    private final MainCanvas canvas;

    /**
     * @param canvas 画布实例，用于调用 rootScreenOf(canvas).update() 和 canvas.repaint()
     */
    RepaintTask(MainCanvas canvas, Object unused) {
        this.canvas = canvas;
    }

    /**
     * This runs on the Timer thread. A repaint is requested only when update() reports a change,
     * so idle ticks draw nothing.
     */
    public void run() {
        try {
            // 执行帧更新逻辑
            if (MainCanvas.rootScreenOf(this.canvas).update()) {
                // 仅在 update() 返回 true 时才请求重绘
                this.canvas.repaint();
            }
        } catch (Exception exception) {
            // 防止定时任务内的异常导致定时器线程退出
            DebugLog.log("error", "com.yy.base.ui.UICanvas", 349, "animate(currentTime, repaintRegion) threw an exception", exception.toString());
        }
    }
}
