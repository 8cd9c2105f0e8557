/*
 * Two-level chart browser with one set of page hooks: page 601 lists the charts and page 602 lists
 * the songs of the chosen chart, each in its own ChannelList. Opening a chart copies its id, its
 * title and the chart list's reply pid into the song list before switching to 602. buildModel
 * snapshots and resets the active list, acceptData restores the snapshot and reloads, and render
 * loads page 1 afresh; both of the last two install a new ScrollableList first. Chart pages use
 * the page helpers in Fonts and song pages use the song helpers.
 */
package unnamed;

/**
 * Singleton screen with pages 601 (chart list) and 602 (songs of the chosen chart).
 */
public class MenuScreen extends AbstractDataScreen {

    private static MenuScreen instance;

    private ChannelList chartMenu = new ChannelList(601);
    private ChannelList songMenu = new ChannelList(602);

    /**
     * Created on first call with screen 6 and start page 601.
     */
    public static MenuScreen getInstance() {
        if (instance == null) {
            instance = new MenuScreen(6, 601);
        }
        return instance;
    }

    private MenuScreen(int screenId, int defaultIndex) {
        super(screenId, defaultIndex);
    }

    protected int getStateWeight() {
        switch (getActiveIndex()) {
            case 601:
                return CellKey.KIND_FIRST;
            case 602:
                return CellKey.KIND_SECOND;
            default:
                return CellKey.KIND_THIRD;
        }
    }

    protected void prepare() {
        switch (getActiveIndex()) {
            case 601:
                chartMenu.updateHeader();
                break;
            case 602:
                songMenu.updateHeader();
                break;
        }
    }

    protected Object buildModel() {
        Object data = null;
        switch (getActiveIndex()) {
            case 601:
                data = chartMenu.saveState();
                chartMenu.resetState();
                break;
            case 602:
                data = songMenu.saveState();
                songMenu.resetState();
                break;
        }
        return data;
    }

    protected boolean acceptData(Object data) {
        // The new list is installed before the switch, so even an unknown index replaces the
        // content, although false is returned.
        ScrollableList list = ScrollableList.createDefault();
        view.setContent(LogoPanel.getInstance(), TitleBar.getInstance(), list);
        switch (getActiveIndex()) {
            case 601:
                chartMenu.resetState();
                chartMenu.restoreState((Object[]) data);
                chartMenu.reloadPage();
                return true;
            case 602:
                songMenu.resetState();
                songMenu.restoreState((Object[]) data);
                songMenu.reloadPage();
                return true;
        }
        return false;
    }

    protected void render() {
        ScrollableList list = ScrollableList.createDefault();
        view.setContent(LogoPanel.getInstance(), TitleBar.getInstance(), list);
        switch (getActiveIndex()) {
            case 601:
                chartMenu.loadPage(1, false);
                break;
            case 602:
                songMenu.loadPage(1, false);
                break;
        }
    }

    public void onResult(ReportEntry entry) {
        switch (getActiveIndex()) {
            case 601:
                chartMenu.onMessage(entry);
                break;
            case 602:
                songMenu.onMessage(entry);
                break;
        }
    }

    protected void commit() {
        switch (getActiveIndex()) {
            case 601:
                // The extra Open item carries code 6707, which onAction catches before the generic
                // page actions.
                Fonts.showPageMenu(view, chartMenu, new MenuItem("\u6253\u5f00", 6707));
                break;
            case 602:
                Fonts.showSongMenu(view, songMenu, null);
                break;
        }
    }

    protected void onAction(int key) {
        switch (getActiveIndex()) {
            case 601:
                if (key == 6707) {
                    Component selected = view.getContent().getSelectedItem();
                    if (selected != null && selected.getTag() != null) {
                        // Chart tags are String[]{id, title}; the id must be decimal.
                        String[] info = (String[]) selected.getTag();
                        // The song list gets the chart's filter id, its title and the pid from the
                        // chart reply before openCurrent switches to 602, so its render asks for
                        // that chart's first page.
                        songMenu.setFilterId(Integer.parseInt(info[0]));
                        songMenu.setCustomTitle(info[1]);
                        songMenu.setParentId(chartMenu.getReplyPid());
                        openCurrent(602, true);
                    }
                    break;
                }
                // Any other code on the chart page goes to the shared page handler.
                Fonts.handlePageAction(key, chartMenu);
                break;
            case 602:
                Fonts.handleMenuAction(key, songMenu, getScreenId(), getActiveIndex(), view);
                break;
        }
    }

    /**
     * Key codes: 15 opens the selection, 16 goes to the next page and 14 to the previous page.
     */
    protected void handleKey(int keyCode) {
        switch (getActiveIndex()) {
            case 601:
                // The select key runs the same path as the Open item, so both set up the song list
                // alike; codes other than 14, 15 and 16 are ignored.
                if (keyCode == 15) {
                    onAction(6707);
                } else if (keyCode == 16) {
                    chartMenu.nextPage();
                } else if (keyCode == 14) {
                    chartMenu.prevPage();
                }
                break;
            case 602:
                // Song pages hand every key to the shared song handler, which also gets the view.
                Fonts.handleSongMenu(keyCode, songMenu, view);
                break;
        }
    }

    /**
     * Back from either page goes straight to home 102, not from 602 back to 601.
     */
    public void onBack() {
        AppController2.getInstance().navigateTo(1, 102, true);
    }

    protected void onLoaded() {
    }
}
