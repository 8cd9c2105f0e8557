package unnamed;

/**
 * 全局网路事件监听子线程。
 * 从网路执行器 TaskScheduler 的结果队列中取出完成的 ReportEntry，
 * 根据任务所属的 ResultListener 回调通知调用者结果或提示网络忙。
 * 单例模式：整个应用只有一个运行中的监听线程。
 */
public class NetworkWatcher extends Thread {

    private boolean running = true; // 运行标志

    private static NetworkWatcher instance; // 单例引用

    /** 网路执行器引用，用于取结果 */
    private TaskScheduler scheduler;

    /** 是否有结果正在处理。 */
    private volatile boolean busy = false;

    /**
     * 私有构造：启动子线程。
     * @param scheduler TaskScheduler 实例，用于读取结果队列
     */
    private NetworkWatcher(TaskScheduler scheduler) {
        this.scheduler = scheduler;
        // The constructor starts the thread, so getInstance always returns a polling watcher.
        start();
    }

    /**
     * 获取单例实例。仅在实例未初始化或被标记为非运行时才创建新实例。
     * @param scheduler TaskScheduler 实例
     * @return NetworkWatcher 单例对象
     */
    public static NetworkWatcher getInstance(TaskScheduler scheduler) {
        // A stopped watcher is replaced by a new thread. While one is running, the scheduler
        // argument is ignored.
        if (instance == null || !instance.running) {
            instance = null;
            instance = new NetworkWatcher(scheduler);
        }
        return instance;
    }

    public void run() {
        while (this.running) {
            try {
                // 每次轮询间隔 200ms
                Thread.sleep(200);
            } catch (Exception e) {}

            // One result is handled per 200 ms cycle, so a queue of 5 results takes about one
            // second to drain.
            if (this.scheduler.isResultsEmpty()) {
                // 结果队列为空，标记为非 busy 状态
                this.busy = false;
            } else {
                this.busy = true;
                // 取出结果
                ReportEntry result = this.scheduler.takeResult();
                if (result != null) {
                    try {
                        if (result.getData() != null && !result.isUrlOnly()) {
                        }
                        ResultListener session = result.getSession();
                        if (session != null) {
                            // Usable or invalid results go to the listener, and active ones only
                            // raise the busy dialog. A result in any other state is dropped
                            // silently.
                            if (result.canUse() || result.isInvalid()) {
                                session.onResult(result);
                            } else if (result.isActive()) {
                                // 提示使用者网络忙
                                AppController.getInstance().getRootScreen().showDialog(
                                        "网络忙，请稍候再试",
                                        new MenuItem("确定", 3152),
                                        null);
                            }
                        }
                    } catch (Exception resultException) {
                        // 忽略回调内的异常，防止监听线程崩溃
                    }
                    // busy was set above, so the display refreshes after every non-null result,
                    // even when the callback threw.
                    if (this.busy) {
                        // 处理完回调后刷新界面
                        this.busy = false;
                        AppController.getInstance().getRootScreen().requestRefresh();
                    }
                }
            }
        }
    }

    /**
     * 当前是否还有正在处理的网路结果。
     * @return boolean 是否有结果正在处理
     */
    public boolean isBusy() {
        return this.busy;
    }
}
