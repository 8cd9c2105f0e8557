/*
 * Drives a three-page picture screen: 1301 lists categories, 1302 lists the albums of a chosen
 * category, and 1303 shows an album's pictures in an ImagePager. Choosing an album, or calling
 * openPicture, stores its id, title and parent id and opens 1303, which requests the picture list
 * with sequence 303; onResult parses that reply into ids and titles and builds the pager. The
 * pager fetches tiles through requestTile, whose replies carry sequences of 1000 times
 * requestSequence plus a tile index and are routed back to it. Leaving 1303 through buildModel
 * bumps requestSequence so replies to older tile requests are ignored.
 */
package unnamed;

import java.util.Vector;

public class PictureAlbumScreen extends AbstractDataScreen {

    /**
     * Tile request block number: tile sequences run from 1000 * requestSequence to 1000 *
     * requestSequence + 999, and starting at 1 keeps them clear of the list sequence 303.
     */
    private int requestSequence = 1;
    private static PictureAlbumScreen instance;
    /**
     * Integer.MIN_VALUE means no picture set has been chosen; requestPictureList and sharing do
     * nothing while it holds.
     */
    private int picId = Integer.MIN_VALUE;
    private String albumTitle = "\u7cbe\u54c1\u56fe\u96c6";
    /**
     * pid sent with the picture list request, set from the album list or by openPicture.
     */
    private String parentId = " ";
    private ImagePager imageViewer;

    private ChannelList categoryMenu = new ChannelList(1301);
    private ChannelList albumMenu = new ChannelList(1302);
    /**
     * True from sending the picture list request until its reply is parsed; onLoaded leaves the
     * pager title alone meanwhile.
     */
    private boolean loadingList = false;
    /**
     * Latest helper created by the 9709 command; its cancelled flag is set before another is
     * created or another album is opened.
     */
    private LocalScanThread returnHandler;

    /**
     * Concatenates prefix, picId, "_", the album title length and "_"; prefix "p", picId 42 and a
     * 4-character title give "p42_4_".
     */
    public StringBuffer buildKey(String prefix) {
        return new StringBuffer(prefix)
                .append(picId).append("_")
                .append(albumTitle.length()).append("_");
    }

    public static PictureAlbumScreen getInstance() {
        if (instance == null) {
            instance = new PictureAlbumScreen(13, 1301);
        }
        return instance;
    }

    private PictureAlbumScreen(int screenId, int defaultIndex) {
        super(screenId, defaultIndex);
    }

    /**
     * 1301 uses the first weight kind, 1302 the second and any other page, including 1303, the
     * third.
     */
    protected int getStateWeight() {
        switch (getActiveIndex()) {
            case 1301:
                return CellKey.KIND_FIRST;
            case 1302:
                return CellKey.KIND_SECOND;
            default:
                return CellKey.KIND_THIRD;
        }
    }

    /**
     * Page 1303 has no list header, so the logo panel hides its info and shows the album title.
     */
    protected void prepare() {
        switch (getActiveIndex()) {
            case 1301:
                categoryMenu.updateHeader();
                break;
            case 1302:
                albumMenu.updateHeader();
                break;
            case 1303:
                LogoPanel.getInstance().hideInfo();
                LogoPanel.getInstance().setTitle(albumTitle);
                break;
        }
    }

    /**
     * Saves list state for 1301 and 1302. For 1303 it returns picId as a decimal string and, if a
     * pager exists, starts a new tile block and clears its tiles: requestSequence 2 becomes 3, so
     * a late reply with sequence 2005 falls below 3000 and onResult drops it.
     */
    protected Object buildModel() {
        Object data = null;
        switch (getActiveIndex()) {
            case 1301:
                data = categoryMenu.saveState();
                categoryMenu.resetState();
                break;
            case 1302:
                data = albumMenu.saveState();
                albumMenu.resetState();
                break;
            case 1303:
                data = new StringBuffer()
                        .append(picId)
                        .append("")
                        .toString();
                if (imageViewer != null) {
                    requestSequence++;
                    imageViewer.clearTiles();
                }
                break;
        }
        return data;
    }

    protected boolean acceptData(Object data) {
        // Page 1303 uses a plain list instead of the default one.
        ScrollableList list = getActiveIndex() == 1303 ? new ScrollableList() : ScrollableList.createDefault();
        view.setContent(LogoPanel.getInstance(), TitleBar.getInstance(), list);
        switch (getActiveIndex()) {
            case 1301:
                categoryMenu.resetState();
                categoryMenu.restoreState((Object[]) data);
                categoryMenu.reloadPage();
                return true;
            case 1302:
                albumMenu.resetState();
                albumMenu.restoreState((Object[]) data);
                albumMenu.reloadPage();
                return true;
            case 1303:
                // The saved string is compared with the current picId: on a match the existing
                // pager is re-attached, reloaded and retitled, otherwise the picture list is
                // requested again.
                if (Integer.parseInt((String) data) == picId && imageViewer != null) {
                    imageViewer.notifyChanged();
                    list.append(imageViewer);
                    imageViewer.reloadPage();
                    imageViewer.updateTitle();
                } else {
                    requestPictureList();
                }
                return true;
        }
        return false;
    }

    /**
     * Fresh load: the first page for 1301 and 1302, and the picture list request for 1303.
     */
    protected void render() {
        ScrollableList list = getActiveIndex() == 1303 ? new ScrollableList() : ScrollableList.createDefault();
        view.setContent(LogoPanel.getInstance(), TitleBar.getInstance(), list);
        switch (getActiveIndex()) {
            case 1301:
                categoryMenu.loadPage(1, false);
                break;
            case 1302:
                albumMenu.loadPage(1, false);
                break;
            case 1303:
                requestPictureList();
                break;
        }
    }

    /**
     * Skipped while no picId is set. The body asks for the list of picId with pid parentId, and
     * the reply comes back to onResult with sequence 303 while a message dialog with a cancel item
     * is shown.
     */
    private void requestPictureList() {
        if (picId != Integer.MIN_VALUE) {
            loadingList = true;
            TaskScheduler.getInstance().enqueueBuffered(1, getActiveIndex(),
                    new StringBuffer("<k>lst</k><a1>")
                    .append(picId)
                    .append("</a1><f>")
                    .append("0</f><g>")
                    .append(999)
                    .append("</g><pid>")
                    .append(parentId)
                    .append("</pid>"), 303,
                    "\u5185\u5bb9\u83b7\u53d6\u4e2d\uff0c\u8bf7\u7a0d\u5019...", null, Fonts.menuCancel);
        }
    }

    public void onResult(ReportEntry entry) {
        switch (getActiveIndex()) {
            case 1301:
                categoryMenu.onMessage(entry);
                break;
            case 1302:
                albumMenu.onMessage(entry);
                break;
            case 1303:
                // For the 303 reply, the first c.i1 value must equal "LST" for the data to count,
                // each c.v entry is itself XML whose w and n1 values fill ids and titles, and the
                // first c.pid becomes the pager's parent.
                if (entry.getSequence() == 303) {
                    Vector fields = new Vector();
                    fields.addElement("c.i1");
                    fields.addElement("c.v");
                    fields.addElement("c.pid");
                    boolean hasData = false;
                    try {
                        Vector[] data = XmlParser.acquire().parseSource(entry, fields);
                        loadingList = false;
                        if (data != null && data.length == fields.size()) {
                            if (data[0] != null && data[0].size() > 0 && data[0].elementAt(0) != null) {
                                hasData = data[0].elementAt(0).equals("LST");
                            }
                            if (hasData && data[1] != null && data[1].size() > 0) {
                                String parent = (String) data[2].elementAt(0);
                                ScrollableList list = view.getContent();
                                String[] ids = new String[data[1].size()];
                                String[] titles = new String[data[1].size()];
                                for (int i = 0; i < data[1].size(); i++) {
                                    Vector parsed = new Vector();
                                    parsed.addElement("w");
                                    parsed.addElement("n1");
                                    Vector[] values = XmlParser.acquire().parseString((String) data[1].elementAt(i), parsed);
                                    ids[i] = (String) values[0].elementAt(0);
                                    titles[i] = (String) values[1].elementAt(0);
                                }
                                // Any previous pager is replaced by one built from the new lists.
                                imageViewer = null;
                                imageViewer = new ImagePager(list, ids, titles, parent);
                                list.append(imageViewer);
                                imageViewer.updateTitle();
                            }
                        }
                    } catch (Exception e) {
                    }
                    // Closes the request dialog whatever the parse outcome, including when an
                    // exception was caught.
                    view.clearModal();
                } else if (entry.getSequence() >= 1000 * requestSequence && imageViewer != null) {
                    // Only sequences at or above the current block base reach the pager;
                    // subtracting the base recovers the tile index, so 3007 in block 3 is tile 7.
                    imageViewer.onImageLoaded(entry.getData(), entry.getSequence() - 1000 * requestSequence);
                }
                break;
        }
    }

    protected void commit() {
        switch (getActiveIndex()) {
            case 1301:
                Fonts.showPageMenu(view, categoryMenu, new MenuItem("\u6253\u5f00", 9707));
                break;
            case 1302:
                Fonts.showPageMenu(view, albumMenu, new MenuItem("\u6253\u5f00", 9708));
                break;
            case 1303:
                // Page 1303 gets four picture commands, codes 99933 to 99936, plus the shared
                // player and main items, with right command 9709.
                MenuItem[] commands = new MenuItem[6];
                commands[0] = new MenuItem("\u4fdd\u5b58\u56fe\u7247", 99935);
                commands[1] = new MenuItem("\u5206\u4eab\u56fe\u7247", 99934);
                commands[2] = new MenuItem("\u5168\u5c4f(\u4e0a)", 99933);
                commands[3] = new MenuItem("\u4e0b\u8f7d\u539f\u56fe", 99936);
                commands[4] = Fonts.menuPlayer;
                commands[5] = Fonts.menuMain;
                view.setMenuItems(commands);
                view.setRightCommand(new MenuItem("\u8fd4\u56de", 9709));
                break;
        }
    }

    /**
     * On 1301 the selected tag's id and title become the album list filter and title before 1302
     * opens.
     */
    protected void onAction(int key) {
        switch (getActiveIndex()) {
            case 1301:
                if (key == 9707) {
                    Component selected = view.getContent().getSelectedItem();
                    if (selected != null && selected.getTag() != null) {
                        String[] info = (String[]) selected.getTag();
                        albumMenu.setFilterId(Integer.parseInt(info[0]));
                        albumMenu.setCustomTitle(info[1]);
                        openCurrent(1302, true);
                    }
                    break;
                }
                Fonts.handlePageAction(key, categoryMenu);
                break;
            case 1302:
                switch (key) {
                    case 9708:
                        Component selected = view.getContent().getSelectedItem();
                        if (selected != null && selected.getTag() != null) {
                            // A pending helper is cancelled before a new album opens; on this page
                            // the tag is an Object[] holding the id string and the title.
                            if (returnHandler != null) {
                                returnHandler.cancelled = true;
                            }
                            Object[] info = (Object[]) selected.getTag();
                            this.picId = Integer.parseInt((String) info[0]);
                            albumTitle = (String) info[1];
                            // The list page's reply pid becomes the pid sent with the picture list
                            // request.
                            parentId = albumMenu.getReplyPid();
                            openCurrent(1303, true);
                        }
                        break;
                    default:
                        Fonts.handlePageAction(key, albumMenu);
                        break;
                }
                break;
            case 1303:
                switch (key) {
                    case 9709:
                        // Sends command 3144 to the controller, cancels the previous helper,
                        // passes the canvas a message ending in the current seconds modulo 1000,
                        // and keeps a new helper bound to this screen in returnHandler.
                        AppController2.getInstance().handleCommand(3144);
                        if (returnHandler != null) {
                            returnHandler.cancelled = true;
                        }
                        AppController.getInstance().getCanvas().onMessage(new StringBuffer().append("back!").append(System.currentTimeMillis() / 1000 % 1000).toString());
                        returnHandler = new LocalScanThread(this);
                        break;
                    case 99933:
                        // Each picture command needs a pager with a ready tile; otherwise a dialog
                        // with item 3152 is shown instead.
                        if (imageViewer != null && imageViewer.isTileReady()) {
                            imageViewer.setFullScreen(true);
                        } else {
                            view.showDialog("\u56fe\u7247\u83b7\u53d6\u4e2d,\u8bf7\u7a0d\u5019\u518d\u8bd5", new MenuItem("\u786e\u8ba4", 3152), null);
                        }
                        break;
                    case 99934:
                        // Sharing also needs picId set. The message text holds the album title and
                        // picId, the form returns to screen 13 on this page, and navigation goes
                        // to screen 11, page 1101.
                        if (imageViewer != null && imageViewer.isTileReady() && this.picId != Integer.MIN_VALUE) {
                            StringBuffer sb = new StringBuffer();
                            sb.append("\u63a8\u8350\u51e0\u5f20\u9753\u56fe\u7ed9\u4f60\u770b: \"");
                            sb.append(albumTitle);
                            sb.append("\" http://share.example/i/");
                            sb.append(this.picId);
                            SendMessageForm form = SendMessageForm.getInstance();
                            form.setTitle("\u5206\u4eab\u56fe\u7247");
                            form.setMessageText(sb.toString());
                            form.setReturnPage(13, getActiveIndex());
                            AppController2.getInstance().navigateTo(11, 1101, true);
                        } else {
                            view.showDialog("\u56fe\u7247\u83b7\u53d6\u4e2d,\u8bf7\u7a0d\u5019\u518d\u8bd5", new MenuItem("\u786e\u8ba4", 3152), null);
                        }
                        break;
                    case 99935:
                        if (imageViewer != null && imageViewer.isTileReady()) {
                            imageViewer.saveCurrent();
                        } else {
                            view.showDialog("\u56fe\u7247\u83b7\u53d6\u4e2d,\u8bf7\u7a0d\u5019\u518d\u8bd5", new MenuItem("\u786e\u8ba4", 3152), null);
                        }
                        break;
                    case 99936:
                        if (imageViewer != null && imageViewer.isTileReady()) {
                            imageViewer.requestOriginal();
                        } else {
                            view.showDialog("\u56fe\u7247\u83b7\u53d6\u4e2d,\u8bf7\u7a0d\u5019\u518d\u8bd5", new MenuItem("\u786e\u8ba4", 3152), null);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Page 1303 has no case here; its keys reach the pager through onKeyReleased instead.
     */
    protected void handleKey(int keyCode) {
        switch (getActiveIndex()) {
            case 1301:
                if (keyCode == 15) {
                    onAction(9707);
                } else if (keyCode == 16) {
                    categoryMenu.nextPage();
                } else if (keyCode == 14) {
                    categoryMenu.prevPage();
                }
                break;
            case 1302:
                if (keyCode == 15) {
                    onAction(9708);
                } else if (keyCode == 16) {
                    albumMenu.nextPage();
                } else if (keyCode == 14) {
                    albumMenu.prevPage();
                }
                break;
        }
    }

    /**
     * Back goes to screen 1, page 102, whatever page is active.
     */
    public void onBack() {
        AppController2.getInstance().navigateTo(1, 102, true);
    }

    /**
     * Refreshes the pager title on 1303 only when no picture list request is pending.
     */
    protected void onLoaded() {
        switch (getActiveIndex()) {
            case 1303:
                if (imageViewer != null && !loadingList) {
                    imageViewer.updateTitle();
                }
                break;
        }
    }

    protected void onKeyReleased(int keyCode) {
        if (getActiveIndex() == 1303) {
            if (imageViewer != null) {
                imageViewer.handleViewerKey(keyCode);
            }
        }
    }

    /**
     * Opens page 1303 directly, without the album list. picId must be a decimal string or parseInt
     * throws NumberFormatException, and the new values are used when render or acceptData requests
     * the list.
     */
    public void openPicture(String title, String picId, String parentId) {
        this.picId = Integer.parseInt(picId);
        this.albumTitle = title;
        this.parentId = parentId;
        openCurrent(1303, true);
    }

    /**
     * Keep index between 0 and 999 so the sequence stays inside the current requestSequence
     * block.
     */
    public void requestTile(int index, String url) {
        // Requests are sent only while page 1303 is active; with requestSequence 3 and index 7 the
        // sequence is 3007.
        if (getActiveIndex() == 1303) {
            Fonts.sendRequest(getActiveIndex(), url, 1000 * requestSequence + index, true, false, -1);
        }
    }
}
