/*
 * Describes one outgoing request. Its URL is either a full URL or a server URL slot plus a path,
 * and an optional body is wrapped in a shared XML header by toXml. Validity checks compare the
 * stored screen and dialog ids with the current screen and root dialog, and the overTime and
 * lagged flags make canUse fail. The session listener is obtained at construction from the screen
 * id divided by 100.
 */
package unnamed;

public class ReportEntry {
    private int urlIndex;
    private StringBuffer body;
    private boolean urlOnly;
    private Object attachment;
    private byte[] data;
    private boolean overTime;
    private boolean lagged;
    /**
     * While set, setOverTime is ignored; setLagged still applies.
     */
    private boolean locked;
    private final int screenId;
    private final ResultListener session;
    private final boolean checkScreen;
    private final boolean checkRoot;
    private final int rootId;
    private int sequence;
    private String path;
    private String platform;
    private String fullUrl;
    private static StringBuffer cachedHeader;

    public void setLocked(final boolean locked) {
        this.locked = locked;
    }

    public boolean isInvalid() {
        // A root id of -1 marks the entry invalid whatever the other fields hold.
        return this.rootId == -1;
    }

    public boolean isActive() {
        // Unlike canUse, this returns false whenever checkRoot is off; with it on, isVisible(3)
        // must hold with a matching dialog id, and when checkScreen is set the screen index must
        // match too.
        if (this.checkRoot && AppController.getInstance().getRootScreen().isVisible(3) && this.rootId == AppController.getInstance().getRootScreen().getDialogId()) {
            if (this.checkScreen) {
                return AppController2.getInstance().getCurrentScreen().getActiveIndex() == this.screenId;
            }
            return true;
        }
        return false;
    }

    public boolean canUse() {
        // A timed-out or lagged entry is refused, and two notices are posted to the canvas before
        // any screen or dialog check runs.
        if (this.overTime || this.lagged) {
            AppController.getInstance().getCanvas().onMessage("×overTimeOrLag");
            AppController.getInstance().getCanvas().onMessage("**因超时or3次获取不到而结束**+isOverTime");
            return false;
        }
        // Each check is skipped when its flag is off, so an entry with both flags false passes as
        // long as it is neither timed out nor lagged.
        if (this.checkScreen && AppController2.getInstance().getCurrentScreen().getActiveIndex() != this.screenId) {
            return false;
        }
        if (this.checkRoot && (!AppController.getInstance().getRootScreen().isVisible(3) || this.rootId != AppController.getInstance().getRootScreen().getDialogId())) {
            return false;
        }
        return true;
    }

    public ReportEntry(final int urlIndex, final int screenId, final StringBuffer body, final int sequence, final int rootId) {
        this(urlIndex, screenId, body, sequence, true, true, rootId);
    }

    public ReportEntry(final int urlIndex, final int screenId, final StringBuffer body, final int sequence, final boolean checkScreen, final boolean checkRoot, final int rootId) {
        this(urlIndex, screenId, sequence, checkScreen, checkRoot, rootId);
        this.body = body;
        // Resets the true left by the shared constructor, so URL-only is false exactly for entries
        // built with a body.
        this.urlOnly = false;
    }

    public ReportEntry(final int urlIndex, final int screenId, final int sequence, final String path, final String fullUrl, final boolean checkScreen, final boolean checkRoot, final int rootId) {
        this(urlIndex, screenId, sequence, checkScreen, checkRoot, rootId);
        // A null path leaves the empty default, so getText appends nothing.
        if (path != null) {
            this.path = path;
        }
        this.fullUrl = fullUrl;
    }

    private ReportEntry(final int urlIndex, final int screenId, final int sequence, final boolean checkScreen, final boolean checkRoot, final int rootId) {
        this.urlOnly = false;
        this.overTime = false;
        this.lagged = false;
        this.locked = false;
        this.path = "";
        this.checkRoot = checkRoot;
        this.checkScreen = checkScreen;
        this.rootId = rootId;
        this.urlIndex = urlIndex;
        this.screenId = screenId;
        // screenId must already be assigned here; for example, screen id 305 requests screen 3.
        this.session = AppController2.getInstance().createScreen(this.screenId / 100);
        this.sequence = sequence;
        this.urlOnly = true;
    }

    public void setOverTime(final boolean overTime) {
        if (!this.locked) {
            this.overTime = overTime;
        }
    }

    public void setLagged(final boolean lagged) {
        this.lagged = lagged;
    }

    public String getText() {
        if (this.fullUrl != null) {
            return this.fullUrl;
        }
        // Slot 5 is filled from the login URL the first time it is found empty, which changes the
        // shared AppConfig table for all later callers.
        if (AppConfig.serverUrls[this.urlIndex].equals("") && this.urlIndex == 5) {
            AppConfig.serverUrls[this.urlIndex] = AppConfig.loginUrl;
        }
        return AppConfig.serverUrls[this.urlIndex] + this.path;
    }

    public ResultListener getSession() {
        return this.session;
    }

    public boolean isUrlOnly() {
        return this.urlOnly;
    }

    public int getSequence() {
        return this.sequence;
    }

    public void setData(final byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return this.data;
    }

    public void setAttachment(final Object attachment) {
        this.attachment = attachment;
    }

    public Object getAttachment() {
        return this.attachment;
    }

    public static void clearCachedXml() {
        // Forces the next toXml to rebuild the header, which otherwise keeps the kid, phone, user
        // id, token and platform values read when it was first built.
        ReportEntry.cachedHeader = null;
    }

    // The request header is built once and shared by all entries.
    private StringBuffer buildHeader() {
        // Returns the cached header when there is one; otherwise builds it from the current
        // config, and the platform tag of whichever entry builds it is shared by every entry.
        if (ReportEntry.cachedHeader != null) {
            return ReportEntry.cachedHeader;
        }
        (ReportEntry.cachedHeader = new StringBuffer()).append("<c><srqh><c1>");
        ReportEntry.cachedHeader.append("C1.0.2");
        ReportEntry.cachedHeader.append("</c1><r2>");
        ReportEntry.cachedHeader.append("C");
        ReportEntry.cachedHeader.append("</r2><c2>");
        ReportEntry.cachedHeader.append(this.getPlatformTag());
        ReportEntry.cachedHeader.append("</c2><k1>");
        ReportEntry.cachedHeader.append(AppConfig.kid);
        ReportEntry.cachedHeader.append("</k1><e1>");
        ReportEntry.cachedHeader.append(AppConfig.userPhone);
        ReportEntry.cachedHeader.append("</e1><u1>");
        ReportEntry.cachedHeader.append(AppConfig.userId);
        ReportEntry.cachedHeader.append("</u1><t1>");
        ReportEntry.cachedHeader.append(AppConfig.token);
        ReportEntry.cachedHeader.append("</t1></srqh>");
        return ReportEntry.cachedHeader;
    }

    private String getPlatformTag() {
        if (this.platform == null) {
            // Computed once per entry. A null, empty or j2me platform property falls back to a
            // vendor-prefixed model/version string when both device properties are non-empty, and
            // to an empty string otherwise.
            this.platform = System.getProperty("microedition.platform");
            if (this.platform == null || (this.platform != null && (this.platform.equals("") || this.platform.equals("j2me")))) {
                if (System.getProperty("device.model") != null && !System.getProperty("device.model").equals("") && System.getProperty("device.software.version") != null && !System.getProperty("device.software.version").equals("")) {
                    this.platform = "Motorola" + System.getProperty("device.model") + "/" + System.getProperty("device.software.version");
                } else {
                    this.platform = "";
                }
            }
            // The root screen's size and an underscore are prepended, so size S and platform P
            // give S_P.
            this.platform = AppController.getInstance().getRootScreen().getScreenSize() + "_" + this.platform;
        }
        return this.platform;
    }

    public String toXml() {
        if (this.body != null) {
            // The header opens <c> and this appends the closing </c>; entries without a body yield
            // null.
            return new StringBuffer().append((Object) this.buildHeader()).append((Object) this.body).append("</c>").toString();
        }
        return null;
    }
}
