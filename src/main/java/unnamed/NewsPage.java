/*
 * Runs a news screen in four views chosen by the active index: two channel lists (201, 202), an
 * article (203) and one image (204). Opening an entry in 201 filters the second list and shows
 * 202; opening one in 202, or calling showNews, stores the article key, title and pid and shows
 * 203, whose render sends a request tagged 6601 that onResult passes to parseNewsResponse. Opening
 * an image placeholder stores its path and shows 204, which requests the image with tag 6602.
 * buildModel and acceptData save and restore each view's state.
 */
package unnamed;

import java.util.Vector;

public class NewsPage extends AbstractDataScreen {

    /**
     * Lazily creates the one instance, for screen 2 with 201 as the default index.
     */
    public static NewsPage getInstance() {
        if (instance == null) {
            instance = new NewsPage(2, 201);
        }
        return instance;
    }

    private NewsPage(int screenId, int defaultIndex) {
        super(screenId, defaultIndex);
    }

    /**
     * Maps 201 to the first kind, 202 to the second, and 203, 204 and any other index to the
     * third.
     */
    protected int getStateWeight() {
        switch (getActiveIndex()) {
            case 201:
                return CellKey.KIND_FIRST;
            case 202:
                return CellKey.KIND_SECOND;
            default:
                return CellKey.KIND_THIRD;
        }
    }

    /**
     * The article and image views hide the logo panel's info and show the article title, or a
     * fixed default title when none is set; the list views refresh their headers.
     */
    protected void prepare() {
        switch (getActiveIndex()) {
            default:
                break;
            case 203: {
                LogoPanel.getInstance().hideInfo();
                LogoPanel.getInstance().setTitle(newsTitle == null ? "新闻中心" : newsTitle);
                break;
            }
            case 204: {
                LogoPanel.getInstance().hideInfo();
                LogoPanel.getInstance().setTitle(newsTitle == null ? "新闻中心" : newsTitle);
                break;
            }
            case 201: {
                firstTab.updateHeader();
                break;
            }
            case 202: {
                secondTab.updateHeader();
                break;
            }
        }
    }

    /**
     * Captures the active view's state and clears what it held: for 201 and 202 the tab's saved
     * state, after which the tab is reset; for 203 the raw reply with the selected index and
     * scroll offset as strings; for 204 the image bytes. Other indices give null.
     */
    protected Object buildModel() {
        Object data = null;
        switch (getActiveIndex()) {
            default:
                break;
            case 201: {
                data = firstTab.saveState();
                firstTab.resetState();
                break;
            }
            case 202: {
                data = secondTab.saveState();
                secondTab.resetState();
                break;
            }
            case 203: {
                ScrollableList list = view.getContent();
                data = new Object[]{newsResponse,
                        list.getSelectedIndex() + "",
                        list.getScrollOffset() + ""};
                newsResponse = null;
                break;
            }
            case 204: {
                data = savedImageBytes;
                savedImageBytes = null;
            }
        }
        return data;
    }

    /**
     * Restores a view from buildModel output. 203 and 204 show a waiting dialog and hand the data
     * to a TaskThread (modes 0 and 2); 201 and 202 restore the tab from the Object array and
     * reload its page. Any other index returns false.
     */
    protected boolean acceptData(Object modelData) {
        if (getActiveIndex() == 204) {
            // 204 uses a plain list rather than createDefault, as render does for the same view.
            ScrollableList list = new ScrollableList();
            view.setContent(LogoPanel.getInstance(), TitleBar.getInstance(), list);
            view.showDialog("正在从本地获取，请稍候...", null, Fonts.menuCancel);
            new TaskThread(this, 2, modelData, null);
            return true;
        }
        ScrollableList list = ScrollableList.createDefault();
        view.setContent(LogoPanel.getInstance(), TitleBar.getInstance(), list);
        switch (getActiveIndex()) {
            default:
                return false;
            case 201: {
                firstTab.resetState();
                firstTab.restoreState((Object[]) modelData);
                firstTab.reloadPage();
                return true;
            }
            case 202: {
                secondTab.resetState();
                secondTab.restoreState((Object[]) modelData);
                secondTab.reloadPage();
                return true;
            }
            case 203: {
                list.wrapAround = false;
                view.showDialog("正在从本地获取，请稍候...", null, Fonts.menuCancel);
                new TaskThread(this, 0, modelData, null);
                return true;
            }
        }
    }

    /**
     * A 204 request asks for the image at the list's view width and height and carries the newsPid
     * from the last 203 response. The sequence numbers 6601 and 6602 must match the cases in
     * onResult.
     */
    protected void render() {
        if (getActiveIndex() == 204) {
            ScrollableList list = new ScrollableList();
            view.setContent(LogoPanel.getInstance(), TitleBar.getInstance(), list);
            view.showDialog("内容获取中，请稍候...", null, Fonts.menuCancel);
            // imagePath was stored by handleKey from the selected placeholder's tag.
            String url = AppConfig.requestParams[0][0] + imagePath
                    + "&w=" + list.getDrawWidth()
                    + "&h=" + list.getViewHeight() + "&s=100&c=1&pid=" + newsPid;
            Fonts.sendRequest(getActiveIndex(), url, 6602, true, false, -1);
        } else {
            // Other views get a default list; 201 and 202 load their first page.
            ScrollableList list = ScrollableList.createDefault();
            view.setContent(LogoPanel.getInstance(), TitleBar.getInstance(), list);
            switch (getActiveIndex()) {
                default:
                    break;
                case 201: {
                    firstTab.loadPage(1, false);
                    break;
                }
                case 202: {
                    secondTab.loadPage(1, false);
                    break;
                }
                case 203: {
                    list.wrapAround = false;
                    // A fresh article drops earlier image bytes, so 204's menu offers saving only
                    // after a new image arrives.
                    savedImageBytes = null;
                    // The request body is <k>ctnt</k><w>key</w><pid>pid</pid>; contentKey and
                    // pageId come from onAction 7708 or showNews.
                    TaskScheduler.getInstance().enqueueBuffered(0, getActiveIndex(),
                            new StringBuffer("<k>ctnt</k>")
                                    .append("<w>").append(contentKey).append("</w>")
                                    .append("<pid>").append(pageId).append("</pid>"),
                            6601,
                            "内容获取中，请稍候...", null, Fonts.menuCancel);
                    break;
                }
            }
        }
    }

    /**
     * A reply is routed by the view active when it arrives: lists pass it to their tab, 203
     * accepts only tag 6601 and 204 only tag 6602.
     */
    public void onResult(ReportEntry entry) {
        switch (getActiveIndex()) {
            default:
                break;
            case 201: {
                firstTab.onMessage(entry);
                break;
            }
            case 202: {
                secondTab.onMessage(entry);
                break;
            }
            case 203: {
                switch (entry.getSequence()) {
                    default:
                        break;
                    case 6601: {
                        // A fresh reply has no saved focus or scroll offset, so both are -1.
                        parseNewsResponse(entry.getData(), -1, -1);
                        break;
                    }
                }
                break;
            }
            case 204: {
                switch (entry.getSequence()) {
                    default:
                        break;
                    case 6602: {
                        onImageDownloaded(entry.getData());
                        break;
                    }
                }
            }
        }
    }

    /**
     * A null reply shows a network-busy dialog on the root screen. Otherwise the image is shown
     * only while 204 is active with view state 3 visible; if not, nothing changes, including
     * savedImageBytes.
     */
    private void onImageDownloaded(byte[] data) {
        if (data != null) {
            LabeledRow row = new LabeledRow(new PaddedImage(data, 1));
            if (getActiveIndex() == 204 && view.isVisible(3)) {
                row.setAlignment(1);
                savedImageBytes = data;
                view.getContent().append(row);
                // Centers the image vertically: with a view height of 300 and an image of 200, the
                // row moves down by 50. Taller images stay at the top.
                int spareHeight = view.getContent().getViewHeight() - row.getMaxHeight();
                if (spareHeight > 0) {
                    row.moveBy(spareHeight >> 1);
                }
                // Rebuilds the menu now that savedImageBytes is set, so the save item appears,
                // then removes the waiting dialog.
                commit();
                view.clearModal();
            }
        } else {
            AppController.getInstance().getRootScreen().showDialog("网络忙，请稍候再试", new MenuItem("确定", 3152), null);
        }
    }

    /**
     * Checked again at each step of parsing so that building stops once the screen leaves 203 or
     * view state 3 is hidden.
     */
    private boolean canContinue() {
        return getActiveIndex() == 203 && view.isVisible(3);
    }

    /**
     * Paths in order: the content text, the image entries, and the pid. The parser must
     * return one vector per path. Content of one character or less is treated as empty and nothing
     * is shown.
     */
    private void parseNewsResponse(byte[] data, int focusIndex, int offsetY) {
        Vector path = new Vector();
        path.addElement("c.v.z");
        path.addElement("c.v.p1.v1");
        path.addElement("c.pid");
        try {
            // Any exception in this block, such as a failed cast, lands in the outer catch and is
            // ignored; the modal is still cleared below.
            Vector[] vectors = XmlParser.acquire().parseBytes(data, path);
            if (vectors != null && vectors.length == path.size()) {
                if (vectors[0] != null && vectors[0].size() > 0 && vectors[0].elementAt(0) != null) {
                    String content = (String) vectors[0].elementAt(0);
                    if (content.length() > 1) {
                        // Kept so buildModel can save the reply for 203.
                        newsResponse = data;
                        if (vectors[2].size() > 0) {
                            // The pid is replaced only when the reply carries one; otherwise the
                            // earlier value stays for the 204 request.
                            newsPid = (String) vectors[2].elementAt(0);
                        }
                        if (canContinue()) {
                            // Sets the article title in the logo panel before the list is rebuilt.
                            prepare();
                            ScrollableList list = view.getContent();
                            if (list != null && canContinue()) {
                                list.removeAllItems();
                                // Number of content characters already emitted. content is trimmed
                                // as text is emitted, so offsets are converted to be relative to
                                // what remains. With content "ABCDEFGHIJ", an entry at 4 emits
                                // "ABCD" and sets emitted to 4. A next entry at 7 then emits "EFG".
                                int emitted = 0;
                                try {
                                    // Each image entry carries the text offset where it sits inside the content
                                    for (int j = 0;
                                         j < vectors[1].size() && canContinue();
                                         j++) {
                                        Vector xmlTags = new Vector();
                                        xmlTags.addElement("w");
                                        xmlTags.addElement("n1");
                                        xmlTags.addElement("of");
                                        // n1 holds the image path and of the text offset.
                                        Vector[] parsed = XmlParser.acquire().parseString((String) vectors[1].elementAt(j), xmlTags);
                                        if (parsed != null) {
                                            String w = (String) parsed[0].elementAt(0);
                                            String picPath = (String) parsed[1].elementAt(0);
                                            // A missing tag or non-numeric offset throws here, and
                                            // the inner catch replaces the whole layout with the
                                            // full text in one panel.
                                            int offset = Integer.parseInt((String) parsed[2].elementAt(0));
                                            // If offset is not past emitted, no text is added and
                                            // the placeholder follows the previous item directly.
                                            if (offset > emitted) {
                                                TextPagePanel textPage = new TextPagePanel(content.substring(0, offset - emitted), null, 1, 999, true, false);
                                                textPage.setPadding(new CellLayout(Fonts.getSlotRow(2), Fonts.getSlotRow(2), false));
                                                textPage.focusable = false;
                                                list.append(textPage);
                                                content = content.substring(offset - emitted);
                                            }
                                            if (canContinue()) {
                                                emitted = offset;
                                                // Every image starts as the shared placeholder; the
                                                // real image is fetched only in 204.
                                                LabeledRow listRow = new LabeledRow(placeholderImage);
                                                listRow.setAlignment(1);
                                                listRow.setPadding(textStyle);
                                                // The tag is the image path that handleKey opens in
                                                // 204.
                                                listRow.setTag(picPath);
                                                list.append(listRow);
                                            }
                                        }
                                    }
                                    // Text after the last image, or all of it when there are no
                                    // images.
                                    if (content.length() > 0 && canContinue()) {
                                        TextPagePanel panel = new TextPagePanel(content, null, 1, 999, true, false);
                                        panel.setPadding(new CellLayout(Fonts.getSlotRow(2), Fonts.getSlotRow(2), false));
                                        panel.focusable = false;
                                        list.append(panel);
                                    }
                                } catch (Exception e) {
                                    // Uses vectors[0] rather than content because content may
                                    // already have been trimmed.
                                    if (canContinue()) {
                                        list.removeAllItems();
                                        TextPagePanel panel = new TextPagePanel((String) vectors[0].elementAt(0), null, 1, 999, true, false);
                                        panel.setPadding(new CellLayout(Fonts.getSlotRow(2), Fonts.getSlotRow(2), false));
                                        list.append(panel);
                                    }
                                }
                                if (canContinue()) {
                                    // Restores the selection and scroll passed in from
                                    // acceptData's saved state; a fresh reply passes -1 for both.
                                    list.selectItem(focusIndex);
                                    list.scrollTo(offsetY);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // Clears the waiting dialog even when parsing failed, as long as 203 is still active.
        if (getActiveIndex() == 203) {
            view.clearModal();
        }
    }

    /**
     * For 204 the menu has three items with an image (save, player, main) and two without (player,
     * main).
     */
    protected void commit() {
        switch (getActiveIndex()) {
            case 201:
                Fonts.showPageMenu(view, firstTab, new MenuItem("打开", 7707));
                break;

            case 202:
                Fonts.showPageMenu(view, secondTab, new MenuItem("打开", 7708));
                break;

            case 203:
                view.setMenuItems(new MenuItem[]{
                        new MenuItem("分享新闻", 7709),
                        Fonts.menuPlayer,
                        Fonts.menuMain
                });
                view.setRightCommand(Fonts.menuBack);
                break;

            case 204:
                boolean hasImage = savedImageBytes != null;
                MenuItem[] options = new MenuItem[hasImage ? 3 : 2];
                if (hasImage) {
                    options[0] = new MenuItem("保存图片", 7710);
                }
                options[hasImage ? 1 : 0] = Fonts.menuPlayer;
                options[hasImage ? 2 : 1] = Fonts.menuMain;
                view.setMenuItems(options);
                view.setRightCommand(Fonts.menuBack);
                break;
        }
    }

    protected void onAction(int code) {
        switch (getActiveIndex()) {
            default:
                break;
            case 201: {
                if (code == 7707) {
                    // The item's tag is a String array of id and title; the id must parse as an
                    // int or parseInt throws.
                    Component listItem = view.getContent().getSelectedItem();
                    if (listItem != null && listItem.getTag() != null) {
                        String[] tagData = (String[]) listItem.getTag();
                        secondTab.setFilterId(Integer.parseInt(tagData[0]));
                        secondTab.setCustomTitle(tagData[1]);
                        openCurrent(202, true);
                    }
                    break;
                }
                // Any other code goes to the shared page handling of the first tab.
                Fonts.handlePageAction(code, firstTab);
                break;
            }
            case 202: {
                switch (code) {
                    default:
                        Fonts.handlePageAction(code, secondTab);
                        break;
                    case 7708: {
                        Component item = view.getContent().getSelectedItem();
                        if (item != null && item.getTag() != null) {
                            String[] tagData = (String[]) item.getTag();
                            // The tag carries the article key and title used by the 203 request
                            // and the share text.
                            contentKey = tagData[0];
                            newsTitle = tagData[1];
                            // Remembers the list's pid so the text request sends it as
                            // its pid.
                            pageId = secondTab.getReplyPid();
                            openPageWithFlags(2, 203, true, true);
                        }
                    }
                }
                break;
            }
            case 203: {
                // Builds share text from the quoted title, or the default title, and a link ending
                // in contentKey, sets it on the message form with this view as the return page,
                // then moves to screen 11, index 1101.
                if (code == 7709) {
                    StringBuffer sb = new StringBuffer("推荐一篇新闻给你看:\"");
                    sb.append(newsTitle == null ? "新闻中心" : newsTitle);
                    sb.append('\"');
                    sb.append(" http://wap.newsportal.example/n/").append(contentKey);
                    SendMessageForm messageForm = SendMessageForm.getInstance();
                    messageForm.setMessageText(sb.toString());
                    messageForm.setTitle("分享新闻");
                    messageForm.setReturnPage(getScreenId(), getActiveIndex());
                    AppController2.getInstance().navigateTo(11, 1101, true);
                }
                break;
            }
            case 204: {
                // Saving runs in a TaskThread with mode 1 behind a cancelable dialog, and does
                // nothing until an image has arrived.
                if (code == 7710 && savedImageBytes != null) {
                    view.showDialog("正在保存图片，请稍候...", null, new MenuItem("取消", 3152));
                    new TaskThread(this, 1, null, null);
                }
                break;
            }
        }
    }

    /**
     * Key 15 triggers the open action, while 16 and 14 move to the next and previous page in the
     * lists or scroll the article.
     */
    protected void handleKey(int key) {
        switch (getActiveIndex()) {
            default:
                break;
            case 201: {
                if (key == 15) {
                    onAction(7707);
                    break;
                }
                if (key == 16) {
                    firstTab.nextPage();
                    break;
                }
                if (key == 14) {
                    firstTab.prevPage();
                }
                break;
            }
            case 202: {
                if (key == 15) {
                    onAction(7708);
                    break;
                }
                if (key == 16) {
                    secondTab.nextPage();
                    break;
                }
                if (key == 14) {
                    secondTab.prevPage();
                }
                break;
            }
            case 203: {
                if (key == 14) {
                    view.getContent().scrollPage(false);
                    break;
                }
                if (key == 16) {
                    view.getContent().scrollPage(true);
                    break;
                }
                if (key == 15) {
                    Component listitem = view.getContent().getSelectedItem();
                    // Only rows with a tag, which parseNewsResponse sets on image placeholders,
                    // open 204.
                    if (listitem == null || !(listitem instanceof LabeledRow) || listitem.getTag() == null) {
                        break;
                    }
                    imagePath = (String) listitem.getTag();
                    // The last flag passed is true only when this path differs from the one opened
                    // before.
                    boolean newImage = !lastImagePath.equals(imagePath);
                    lastImagePath = imagePath;
                    openPageWithFlags(2, 204, true, newImage);
                }
                break;
            }
        }
    }

    /**
     * Back returns to screen 1, index 102, whichever view is active.
     */
    public void onBack() {
        AppController2.getInstance().navigateTo(1, 102, true);
    }

    protected void onLoaded() {
    }

    /**
     * Sets the same fields as opening an item in 202, then opens 203.
     */
    public void showNews(String title, String id, String keyId) {
        contentKey = id;
        newsTitle = title;
        pageId = keyId;
        openPageWithFlags(2, 203, true, true);
    }

    /**
     * Path of the image last opened in 204, compared in handleKey.
     */
    private String lastImagePath = "";
    private String contentKey = "";
    /**
     * Pid sent with the article request; comes from the second tab's reply or showNews.
     */
    private String pageId = "";
    /**
     * Pid from the last article reply, sent with the image request.
     */
    private String newsPid = "";
    /**
     * Raw article reply, kept for buildModel and cleared once captured.
     */
    private byte[] newsResponse = null;
    private String imagePath = "";
    private String newsTitle = null;
    private ChannelList firstTab = new ChannelList(201);
    private ChannelList secondTab = new ChannelList(202);
    /**
     * Bytes of the image on show in 204; when non-null, the save item is offered.
     */
    private byte[] savedImageBytes;

    /**
     * Static helpers that let code outside the class reach private members; getContainer, getHost
     * and getHostView all return the same view.
     */
    static void parseOn(NewsPage newsPage, byte[] data, int focusIndex, int offsetY) {
        newsPage.parseNewsResponse(data, focusIndex, offsetY);
    }

    static PopupScreen getContainer(NewsPage newsPage) {
        return newsPage.view;
    }

    static byte[] getSavedImage(NewsPage newsPage) {
        return newsPage.savedImageBytes;
    }

    static PopupScreen getHost(NewsPage newsPage) {
        return newsPage.view;
    }

    static PopupScreen getHostView(NewsPage newsPage) {
        return newsPage.view;
    }

    static void applyImage(NewsPage newsPage, byte[] data) {
        newsPage.onImageDownloaded(data);
    }

    private static NewsPage instance;
    /**
     * Padding and border shared by every image placeholder row.
     */
    private static final CellLayout textStyle = new CellLayout(Fonts.getSlotRow(4), null, false, null, null, null, new BoxBorder(65535), Fonts.getSlotRow(1));
    /**
     * Image shown in place of each article image until it is opened.
     */
    private static final PaddedImage placeholderImage = new PaddedImage("/n_showpic.png", 1);
}
