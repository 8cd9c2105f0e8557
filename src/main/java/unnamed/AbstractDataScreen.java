package unnamed;

/**
 * 内容页面抽象基类：定义页面的加载流程模板、状态查询和导航接口。
 */
public abstract class AbstractDataScreen implements ResultListener {

    // ============================================================
    // 字段
    // ============================================================

    /** 此页面的页面 ID */
    private final int screenId;

    /** 默认选中的 Tab 索引 */
    protected final int defaultIndex;

    /** 根画面引用 */
    protected PopupScreen view;

    /** 当前选中的 Tab 索引 */
    private int currentIndex = -1;

    // ============================================================
    // 构造
    // ============================================================

    /**
     * 构造函数
     * @param screenId     页面 ID
     * @param defaultIndex 默认 Tab 索引
     */
    public AbstractDataScreen(int screenId, int defaultIndex) {
        this.screenId = screenId;
        // The root screen is captured once here. A root screen installed later is not seen by this
        // page.
        this.view = AppController.getInstance().getRootScreen();
        this.defaultIndex = defaultIndex;
        // This overwrites the -1 initializer, so the index starts at defaultIndex.
        this.currentIndex = defaultIndex;
    }

    // ============================================================
    // 导航
    // ============================================================

    /**
     * 打开指定页面，交给 AppController2 执行页面切换。
     * @param screenId       目标页面 ID
     * @param selectedIndex 目标 Tab 索引
     * @param showAnimation  是否显示切换动画
     */
    public void openPage(int screenId, int selectedIndex, boolean showAnimation) {
        AppController2.getInstance().navigateTo(screenId, selectedIndex, showAnimation);
    }

    /**
     * 打开页面（带扩展标志）
     * @param screenId       目标页面 ID
     * @param selectedIndex 目标 Tab 索引
     * @param showAnimation  是否显示切换动画
     * @param extraFlag      扩展标志
     */
    public void openPageWithFlags(int screenId, int selectedIndex, boolean showAnimation, boolean extraFlag) {
        AppController2.getInstance().navigateTo(screenId, selectedIndex, showAnimation, extraFlag);
    }

    /**
     * 打开本页面的指定 Tab 索引。
     * @param selectedIndex 目标 Tab 索引
     * @param showAnimation  是否显示切换动画
     */
    public void openCurrent(int selectedIndex, boolean showAnimation) {
        openPage(this.screenId, selectedIndex, showAnimation);
    }

    /**
     * 不带动画地打开本页面的指定 Tab 索引。
     * @param selectedIndex 目标 Tab 索引
     */
    protected void navigateTo(int selectedIndex) {
        openPage(this.screenId, selectedIndex, false);
    }

    /**
     * 设置当前选中的 Tab 索引。
     * 若输入值≥0 则更新 currentIndex；之后若 currentIndex 仍小于 0，则设为默认索引。
     * @param selectedIndex 目标 Tab 索引
     */
    public final void setCurrentIndex(int selectedIndex) {
        // Negative input is ignored, so setCurrentIndex(-1) keeps the present index. A negative
        // currentIndex falls back to defaultIndex, which may itself be negative.
        if (selectedIndex >= 0) {
            this.currentIndex = selectedIndex;
        }
        if (this.currentIndex < 0) {
            this.currentIndex = this.defaultIndex;
        }
    }

    // ============================================================
    // 加载流程
    // ============================================================

    /**
     * 加载内容：先尝试使用已保存的资料，无法使用时调用 render()。
     * 每个阶段对应一个钩子，由子类实现。
     * @param takeCached 为 false 时先尝试 fetchData() 的资料，为 true 时直接调用 render()
     */
    public void load(boolean takeCached) {
        // 准备面板、清除状态
        prepare();
        // The fixed order is prepare, clearStatus, optional saved data, render if needed, commit,
        // onLoaded. Subclasses can rely on prepare having run before acceptData or render.
        clearStatus();

        boolean handled = false;

        // 尝试使用已保存的资料
        if (!takeCached) {
            // fetchData goes through getActiveIndex, so while this page is not current the lookup
            // uses Integer.MIN_VALUE as the index.
            Object data = fetchData();
            // Both a null result and a refusal from acceptData lead to render().
            if (data != null && acceptData(data)) {
                handled = true;
            }
        }

        // 资料未被接受时重新生成内容
        if (!handled) {
            // commit() and onLoaded() below run on both paths.
            render();
        }

        // 提交内容到面板
        commit();
        // 通知子类加载结束
        onLoaded();
    }

    // ============================================================
    // 状态查询
    // ============================================================

    /**
     * 关联的页面 ID。
     * @return 页面 ID
     */
    public final int getScreenId() {
        return this.screenId;
    }

    /**
     * 当前页面选中的 Tab 索引。
     * @return 当前 Tab 索引，本页面不是当前页面时返回 Integer.MIN_VALUE
     */
    public final int getActiveIndex() {
        // A null current screen makes this throw NullPointerException.
        if (AppController2.getInstance().getCurrentScreen().equals(this)) {
            return this.currentIndex;
        }
        // MIN_VALUE cannot clash with a real tab index or with the -1 "unset" value.
        return Integer.MIN_VALUE;
    }

    // ============================================================
    // 钩子与工具方法
    // ============================================================

    /**
     * 构建内容模型，由子类定义含义。
     * @return 内容对象
     */
    protected abstract Object buildModel();

    protected abstract int getStateWeight();

    /**
     * 从 AppController2 取出本页面当前 Tab 已保存的资料。
     * @return 已保存的资料，或 null
     */
    public Object fetchData() {
        return AppController2.getInstance().getScreenState(this.screenId, getActiveIndex());
    }

    /**
     * 请求重绘，通知界面反映数据变化。
     */
    protected final void invalidateView() {
        this.view.requestRefresh();
    }

    /**
     * 返回时没有历史记录可回退时调用。
     */
    public abstract void onBack();

    /**
     * 尝试接受已保存的资料。
     * @param data 已保存的资料
     * @return true 表示资料已处理，无需调用 render()
     */
    protected abstract boolean acceptData(Object data);

    /**
     * 处理画面未使用的按键。
     * @param keyCode 按键码
     */
    protected abstract void handleKey(int keyCode);

    /**
     * 处理弹出框显示时未使用的按键，默认空实现。
     * @param keyCode 按键码
     */
    protected void onModalKey(int keyCode) {
    }

    /**
     * 处理按键松开，默认空实现。
     * @param keyCode 按键码
     */
    protected void onKeyReleased(int keyCode) {
    }

    /**
     * 执行指定的操作，由子类实现。
     * @param actionIndex 操作索引
     */
    protected abstract void onAction(int actionIndex);

    /**
     * 加载前准备面板。
     */
    protected abstract void prepare();

    /**
     * 清除页面状态：将标题栏标题设为 null。
     */
    protected void clearStatus() {
        TitleBar.getInstance().setTitle(null);
    }

    /**
     * 没有可用的已保存资料时生成内容。
     */
    protected abstract void render();

    /**
     * 将内容提交到面板。
     */
    protected abstract void commit();

    /**
     * 加载完成后的后续处理。
     */
    protected abstract void onLoaded();
}
