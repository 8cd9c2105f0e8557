/*
 * Shows one song's details. setSongInfo stores the song, the list page to return to and a pid, and
 * gives the page a fresh list. render attaches the views, adds the cover row and queues a detail
 * request with sequence 1. onResult parses that reply: it checks for ok, keeps the reply's pid,
 * and requests a cover from the n1 value. It then writes each v1 entry as a "name:value" line into
 * a text panel. A sequence-2 reply carries the cover bytes that replace the loading icon. Going
 * back reopens the stored list page.
 */
package unnamed;

import java.util.Vector;

/** 歌曲详情页 */
public class SongDetailPage extends AbstractDataScreen {

    private final int pageType = 1;
    private final int pageLevel = 2;
    private String songId;
    private String pid;
    private String title;
    private int listId;
    private int listPage;
    private String coverId;
    /**
     * The loading icon stays in the cover row until cover bytes arrive.
     */
    private PaddedImage[] icons = new PaddedImage[]{Fonts.loadingIcon};
    private LabeledRow imageView = new LabeledRow(new TextLabel(""), icons, 500);
    private ScrollableList listModel;
    private static SongDetailPage instance;
    /**
     * Starts as a single space and is replaced by the pid field of an ok detail reply; showCover
     * sends it with the cover request.
     */
    private String detailPid = " ";

    public SongDetailPage(int screenId, int pageId) {
        super(screenId, pageId);
    }

    public static SongDetailPage getInstance() {
        if (instance == null) {
            instance = new SongDetailPage(9, 901);
        }
        return instance;
    }

    public void setSongInfo(int listId, int listPage, String songId, String pid, String title) {
        this.listId = listId;
        this.listPage = listPage;
        this.songId = songId;
        this.title = title;
        listModel = new ScrollableList();
        listModel.setPadding(ScrollableList.defaultStyle);
        // A null or empty pid becomes a single space, e.g. "" gives " " and "abc" stays "abc".
        if (pid != null && (pid == null || !pid.equals(""))) {
            this.pid = pid;
        } else {
            this.pid = " ";
        }
        // Putting the loading icon back means a cover from the previous song does not stay in the
        // row.
        imageView.setBody(instance.icons[0]);
    }

    protected void prepare() {
        LogoPanel.getInstance().hideInfo();
        LogoPanel.getInstance().setTitle(title);
    }

    protected void handleKey(int keyCode) {
        // These are the same two key codes that Fonts.handleSongMenu uses for previous and next
        // page.
        if (keyCode == 14) {
            view.getContent().scrollPage(false);
        } else if (keyCode == 16) {
            view.getContent().scrollPage(true);
        }
    }

    protected void onAction(int actionId) {
        // 1477 is the cancel item given to the wait dialog in sendDetailRequest; both ids close
        // the modal and restore the back-only commands.
        if (actionId == 1885) {
            view.clearModal();
            commit();
        } else if (actionId == 1477) {
            view.clearModal();
            commit();
        }
    }

    protected void commit() {
        view.setMenuItems(null);
        view.setRightCommand(Fonts.menuBack);
    }

    /**
     * Each call appends the cover row to the current list model before the request goes out.
     */
    protected void render() {
        view.setContent(LogoPanel.getInstance(), TitleBar.getInstance(), listModel);
        imageView.setAlignment(1);
        listModel.append(imageView);
        sendDetailRequest(getActiveIndex(), songId, pid, 1);
    }

    private void sendDetailRequest(int pageId, String songId, String pid, int sequence) {
        TaskScheduler scheduler = TaskScheduler.getInstance();
        StringBuffer buffer = new StringBuffer();
        // For song id s and pid p the body reads <k>detail</k><w>s</w><pid>p</pid>; the wait text
        // and the cancel item 1477 go with it.
        buffer.append("<k>").append("detail").append("</k>");
        buffer.append("<w>").append(songId).append("</w>");
        buffer.append("<pid>").append(pid).append("</pid>");
        scheduler.enqueueBuffered(2, pageId, buffer, sequence, "内容获取中，请稍候...", null, new MenuItem("取 消", 1477));
    }

    protected boolean acceptData(Object data) {
        return false;
    }

    public void onBack() {
        openPage(listId, listPage, false);
    }

    protected void onLoaded() {
    }

    /**
     * onResult relies on this order: parsed[1] comes from c.v and parsed[2] from c.pid, details[3]
     * from n1 and details[4] from v1, and entries[0] and entries[1] hold name and value.
     */
    public Vector[] getRequestFields() {
        Vector[] fields = new Vector[3];
        fields[0] = new Vector(3);
        fields[0].addElement("c.srsh.s3");
        fields[0].addElement("c.v");
        fields[0].addElement("c.pid");
        fields[1] = new Vector(5);
        fields[1].addElement("w");
        fields[1].addElement("n3");
        fields[1].addElement("s");
        fields[1].addElement("n1");
        fields[1].addElement("v1");
        fields[2] = new Vector(2);
        fields[2].addElement("name");
        fields[2].addElement("value");
        return fields;
    }

    /**
     * Any exception clears the modal. A reply that is not ok leaves the wait dialog open.
     */
    public void onResult(ReportEntry response) {
        int sequence = response.getSequence();
        byte[] bytes = response.getData();
        try {
            if (sequence == 1) {
                Vector[] fields = getRequestFields();
                Vector[] parsed = XmlParser.acquire().parseSource(response, fields[0]);
                if (Fonts.isOkResponse(parsed[0])) {
                    if (parsed[2] != null && parsed[2].size() > 0) {
                        try {
                            // A pid element that is not a String is replaced by a fixed fallback
                            // value.
                            detailPid = (String) parsed[2].elementAt(0);
                        } catch (Exception e) {
                            detailPid = "7.1.25340";
                        }
                    }
                    Vector[] details = XmlParser.acquire().parseString((String) parsed[1].elementAt(0), fields[1]);
                    StringBuffer buffer = new StringBuffer();
                    if (details != null && details.length > 0) {
                        if (details[3] != null && details[3].size() > 0) {
                            try {
                                coverId = (String) details[3].elementAt(0);
                                // A failure while requesting the cover is swallowed, so the text
                                // details are still built.
                                showCover(coverId, detailPid);
                            } catch (Exception e) {
                            }
                        }
                        if (details[4] != null && details[4].size() > 0) {
                            int size = details[4].size();
                            for (int i1 = 0; i1 < size; i1++) {
                                Vector[] entries = XmlParser.acquire().parseString((String) details[4].elementAt(i1), fields[2]);
                                if (entries != null) {
                                    int length = entries.length;
                                    // Only the first element gets a colon and a null element
                                    // becomes a space. For example, name "a" and value "b" append
                                    // "a:b" followed by a newline, and an element that throws is
                                    // skipped.
                                    for (int i2 = 0; i2 < length; i2++) {
                                        try {
                                            String s = (String) entries[i2].elementAt(0);
                                            buffer.append(s == null ? " " : s);
                                            if (i2 == 0) {
                                                buffer.append(":");
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                    buffer.append("\n");
                                }
                            }
                        }
                    }
                    TextPagePanel panel = new TextPagePanel(buffer.toString());
                    panel.setAlignment(1);
                    listModel.append(panel);
                    view.clearModal();
                }
            } else if (sequence == 2 && bytes != null) {
                this.imageView.setBody(new PaddedImage(bytes, 1));
            }
        } catch (Exception e) {
            view.clearModal();
        }
    }

    /** 请求封面图片 */
    private void showCover(String coverId, String pid) {
        // The cover is requested as a square a third of the canvas width, e.g. 80 by 80 on a
        // 240-wide canvas.
        int size = AppController.getInstance().getCanvas().getWidth() / 3;
        StringBuffer buffer = new StringBuffer()
                .append(AppConfig.requestParams[4][0])
                .append(coverId)
                .append("&w=").append(size)
                .append("&h=").append(size)
                .append("&s=70&c=1&pid=").append(pid);
        // The request id here is 2, and onResult treats sequence 2 as cover bytes.
        Fonts.sendRequest(getActiveIndex(), buffer.toString(), 2, true, false, -1);
    }

    protected Object buildModel() {
        return null;
    }

    protected int getStateWeight() {
        return CellKey.KIND_THIRD;
    }
}
