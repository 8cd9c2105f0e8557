/*
 * Drives a three-page music screen: page 401 lists entries, page 402 shows either a playlist or a
 * single song built from the chosen entry's XML, and page 403 lists songs. Each page has its own
 * ChannelList, and every lifecycle method switches on the active page to save, restore, load or
 * render it. Choosing an entry on 401 stores its id, title and XML and opens 402; render then
 * parses that XML and, when it names a song, fetches lyrics with request sequence 11711, which
 * onResult turns into a lyrics panel and a menu through buildSongView. Choosing on 402 sets
 * filters on the song list and opens 403.
 */
package unnamed;

import java.util.Vector;

public class MusicDiscoverScreen extends AbstractDataScreen {

    private static MusicDiscoverScreen instance;
    /**
     * Static, so both fields outlive page changes. Page 402 sets them when parsing entryXml yields
     * an "s" value.
     */
    public static String currentSongId = "";
    public static boolean songLoaded = false;
    private String entryTitle = "\u53d1\u73b0\u97f3\u4e50";
    private String entryId = "";
    /**
     * XML of the entry chosen on page 401; render on page 402 does nothing while it is null.
     */
    private String entryXml = null;
    /**
     * Lyrics text with its tags stripped; it lives on the singleton, so a later song entry finds
     * it non-null and builds the view without sending the 11711 request.
     */
    private String lyrics = null;
    /**
     * Set from the c.ss field of the 11711 reply, true only for "1"; it picks the header text in
     * buildSongView and the filter id used on page 402.
     */
    private boolean personalized = false;

    /**
     * One list per page, each created with the number of the page it serves.
     */
    private ChannelList mainMenu = new ChannelList(401);
    private ChannelList playlistMenu = new ChannelList(402);
    private ChannelList songMenu = new ChannelList(403);

    /**
     * Created on first call with screen 4 and start page 401.
     */
    public static MusicDiscoverScreen getInstance() {
        if (instance == null) {
            instance = new MusicDiscoverScreen(4, 401);
        }
        return instance;
    }

    private MusicDiscoverScreen(int screenId, int defaultIndex) {
        super(screenId, defaultIndex);
    }

    /**
     * Pages 401 and 402 share the first weight kind, 403 uses the second and any other page the
     * third.
     */
    protected int getStateWeight() {
        switch (getActiveIndex()) {
            case 401:
            case 402:
                return CellKey.KIND_FIRST;
            case 403:
                return CellKey.KIND_SECOND;
            default:
                return CellKey.KIND_THIRD;
        }
    }

    protected void prepare() {
        switch (getActiveIndex()) {
            case 401:
                mainMenu.updateHeader();
                break;
            case 402:
                // In song mode there is no playlist header, so the logo panel hides its info and
                // shows the entry title instead.
                if (songLoaded) {
                    LogoPanel.getInstance().hideInfo();
                    LogoPanel.getInstance().setTitle(entryTitle);
                } else {
                    playlistMenu.updateHeader();
                }
                break;
            case 403:
                songMenu.updateHeader();
                break;
        }
    }

    /**
     * Saves the active page's list state, resets the list and returns the saved state; in song
     * mode page 402 saves nothing and returns null.
     */
    protected Object buildModel() {
        Object data = null;
        switch (getActiveIndex()) {
            case 401:
                data = mainMenu.saveState();
                mainMenu.resetState();
                break;
            case 402:
                if (!songLoaded) {
                    data = playlistMenu.saveState();
                    playlistMenu.resetState();
                }
                break;
            case 403:
                data = songMenu.saveState();
                songMenu.resetState();
                break;
        }
        return data;
    }

    /**
     * Rebuilds the view around a fresh list and restores data, cast to Object[], into the active
     * page's list; it returns false in song mode on 402 or on any other page, leaving nothing
     * restored.
     */
    protected boolean acceptData(Object data) {
        ScrollableList list = ScrollableList.createDefault();
        view.setContent(LogoPanel.getInstance(), TitleBar.getInstance(), list);
        switch (getActiveIndex()) {
            case 401:
                mainMenu.resetState();
                mainMenu.restoreState((Object[]) data);
                mainMenu.reloadPage();
                return true;
            case 402:
                if (!songLoaded) {
                    playlistMenu.resetState();
                    playlistMenu.restoreState((Object[]) data);
                    playlistMenu.reloadPage();
                    return true;
                }
                break;
            case 403:
                songMenu.resetState();
                songMenu.restoreState((Object[]) data);
                songMenu.reloadPage();
                return true;
        }
        return false;
    }

    /**
     * Loads the active page from scratch: pages 401 and 403 load their first page, and page 402
     * chooses song or playlist mode from entryXml.
     */
    protected void render() {
        ScrollableList list = ScrollableList.createDefault();
        view.setContent(LogoPanel.getInstance(), TitleBar.getInstance(), list);
        switch (getActiveIndex()) {
            case 401:
                mainMenu.loadPage(1, false);
                break;
            case 402:
                // entryXml is parsed as an XML string for fields w, x, s and o1, so data[2] holds
                // the "s" values.
                if (entryXml != null) {
                    Vector fields = new Vector();
                    fields.addElement("w");
                    fields.addElement("x");
                    fields.addElement("s");
                    fields.addElement("o1");
                    try {
                        Vector[] data = XmlParser.acquire().parseString(entryXml, fields);
                        // The parse result is used only while page 402 is still the active page.
                        if (getActiveIndex() == 402) {
                            view.getContent().removeAllItems();
                            // A non-empty "s" value means a single song. Otherwise entryXml is
                            // loaded as the playlist's local source.
                            if (data[2] != null && data[2].size() > 0 && data[2].elementAt(0) != null) {
                                currentSongId = (String) data[2].elementAt(0);
                                songLoaded = true;
                                // prepare runs again now that songLoaded is true, so the header
                                // switches to the entry title.
                                prepare();
                                if (lyrics != null) {
                                    buildSongView();
                                } else {
                                    // The lyrics request uses sequence 11711 and shows a message
                                    // dialog with a cancel item; onResult matches that sequence to
                                    // handle the reply.
                                    TaskScheduler.getInstance().enqueueBuffered(2, getActiveIndex(),
                                            new StringBuffer("<k>usdlst</k>"), 11711,
                                            "\u5185\u5bb9\u83b7\u53d6\u4e2d\uff0c\u8bf7\u7a0d\u5019...", null, Fonts.menuCancel);
                                }
                            } else {
                                songLoaded = false;
                                playlistMenu.setCustomTitle(entryTitle);
                                // The playlist list gets the entry title and entryXml as its local
                                // source before page 1 is loaded.
                                playlistMenu.beginLocalSource(entryXml);
                                playlistMenu.loadPage(1, false);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                break;
            case 403:
                songMenu.loadPage(1, false);
                break;
        }
    }

    /**
     * Builds the song view as a non-focusable lyrics panel followed by a menu whose tag holds
     * entryId and entryTitle for onAction 5708 to read. It changes nothing unless the app's
     * current screen is on page 402, so a reply arriving after leaving the page leaves the view
     * alone.
     */
    private void buildSongView() {
        if (AppController2.getInstance().getCurrentScreen().getActiveIndex() == 402) {
            ScrollableList list = view.getContent();
            int drawHeight = list.getDrawHeight();
            int drawWidth = list.getDrawWidth();

            // Layout values are fractions of the list's draw size; a 240 by 280 area gives the
            // lyrics layout 20, 20, 23 and 30.
            CellLayout lyricsLayout = new CellLayout(new int[]{drawWidth / 12, drawHeight / 14, drawHeight / 12, drawWidth / 8}, Fonts.getSlotRow(0), false);
            TextPagePanel lyricsPanel = new TextPagePanel(lyrics);
            lyricsPanel.focusable = false;
            lyricsPanel.setPadding(lyricsLayout);
            list.append(lyricsPanel);

            int totalHeight = list.getMaxHeight();
            // remaining is the list height left after the lyrics panel, and a third of it becomes
            // the menu layout's second value.
            int remaining = totalHeight - lyricsPanel.getMaxHeight();

            // The header text is one of two fixed strings, chosen by personalized.
            TextLabel headerLabel = new TextLabel(personalized ? "\u542c\u4e2a\u6027\u97f3\u4e50" : "\u627e\u968f\u673a\u97f3\u4e50",
                    AppController2.darkFont);
            MenuPanel menu = new MenuPanel(headerLabel);
            BoxBorder border = new BoxBorder(0xe6c828, 0xc86464, Fonts.getSlotRow(1));
            CellLayout menuLayout = new CellLayout(new int[]{drawWidth / 12, remaining / 3, totalHeight / 12, drawWidth / 8}, Fonts.getSlotRow(0), false, border, border);
            menu.setAlignment(1);
            menu.setTag(new String[]{entryId, entryTitle});
            menu.setPadding(menuLayout);
            list.append(menu);
            // commit sets up the page 402 menu once the items are in the list.
            commit();
        }
    }

    /**
     * Routes each reply to the active page's list, except on page 402 in song mode, where only the
     * 11711 reply is used and any other is dropped.
     */
    public void onResult(ReportEntry entry) {
        switch (getActiveIndex()) {
            case 401:
                mainMenu.onMessage(entry);
                break;
            case 402:
                if (songLoaded) {
                    if (11711 == entry.getSequence()) {
                        Vector fields = new Vector();
                        fields.addElement("c.sd");
                        fields.addElement("c.ss");
                        try {
                            Vector[] data = XmlParser.acquire().parseSource(entry, fields);
                            // c.ss decides personalized; all c.sd chunks are joined in order, then
                            // the s, x and s1 tags are removed from the result.
                            personalized = data[1].elementAt(0).equals("1");
                            StringBuffer sb = new StringBuffer();
                            for (int i = 0; i < data[0].size(); i++) {
                                sb.append((String) data[0].elementAt(i));
                            }
                            lyrics = sb.toString();
                            lyrics = StringUtil.replaceAll(lyrics, "<s>", "");
                            lyrics = StringUtil.replaceAll(lyrics, "</s>", "");
                            lyrics = StringUtil.replaceAll(lyrics, "<x>", "");
                            lyrics = StringUtil.replaceAll(lyrics, "</x>", "");
                            lyrics = StringUtil.replaceAll(lyrics, "<s1>", "");
                            lyrics = StringUtil.replaceAll(lyrics, "</s1>", "");
                        } catch (Exception e) {
                        }
                        // Runs even when parsing threw, and clearModal closes the dialog opened
                        // with the request.
                        buildSongView();
                        view.clearModal();
                    }
                    break;
                }
                playlistMenu.onMessage(entry);
                break;
            case 403:
                songMenu.onMessage(entry);
                break;
        }
    }

    /**
     * Pages 401 and 402 get a page menu with an open item whose code, 5707 or 5708, onAction
     * handles; page 403 gets the song menu.
     */
    protected void commit() {
        switch (getActiveIndex()) {
            case 401:
                Fonts.showPageMenu(view, mainMenu, new MenuItem("\u6253\u5f00", 5707));
                break;
            case 402:
                Fonts.showPageMenu(view, playlistMenu, new MenuItem("\u6253\u5f00", 5708));
                break;
            case 403:
                Fonts.showSongMenu(view, songMenu, null);
                break;
        }
    }

    /**
     * Codes not matched on 401 go to the shared page action handler, and on 402 they do so only
     * outside song mode.
     */
    protected void onAction(int key) {
        switch (getActiveIndex()) {
            case 401:
                if (key == 5707) {
                    Component selected = view.getContent().getSelectedItem();
                    if (selected != null && selected.getTag() != null) {
                        // The tag holds id, title and XML in that order; the playlist list is
                        // reset so 402 opens without the previous entry's state.
                        playlistMenu.resetState();
                        String[] info = (String[]) selected.getTag();
                        entryXml = info[2];
                        entryTitle = info[1];
                        entryId = info[0];
                        songLoaded = false;
                        // songLoaded is cleared so page 402 parses the new entryXml again.
                        openPageWithFlags(4, 402, true, true);
                    }
                    break;
                }
                Fonts.handlePageAction(key, mainMenu);
                break;
            case 402:
                if (key == 5708) {
                    Component selected = view.getContent().getSelectedItem();
                    if (selected != null && selected.getTag() != null) {
                        // In a non-personalized song view, the filter uses "2147483647"
                        // (Integer.MAX_VALUE). Otherwise entryId and info[0] must be decimal
                        // strings, or parseInt throws NumberFormatException.
                        String subId = entryId;
                        if (!personalized && songLoaded) {
                            subId = "2147483647";
                        }
                        String[] info = (String[]) selected.getTag();
                        songMenu.setFilters(Integer.parseInt(subId), Integer.parseInt(info[0]));
                        songMenu.setCustomTitle(info[1]);
                        // The song list takes the main list's reply pid as its parent id.
                        songMenu.setParentId(mainMenu.getReplyPid());
                        openCurrent(403, true);
                    }
                    break;
                }
                if (!songLoaded) {
                    Fonts.handlePageAction(key, playlistMenu);
                }
                break;
            case 403:
                Fonts.handleMenuAction(key, songMenu, getScreenId(), getActiveIndex(), view);
                break;
        }
    }

    /**
     * Key codes: 15 opens the selection, 16 goes to the next page and 14 to the previous page.
     */
    protected void handleKey(int keyCode) {
        switch (getActiveIndex()) {
            case 401:
                if (keyCode == 15) {
                    onAction(5707);
                } else if (keyCode == 16) {
                    mainMenu.nextPage();
                } else if (keyCode == 14) {
                    mainMenu.prevPage();
                }
                break;
            case 402:
                if (keyCode == 15) {
                    onAction(5708);
                } else if (!songLoaded) {
                    if (keyCode == 16) {
                        playlistMenu.nextPage();
                    } else if (keyCode == 14) {
                        playlistMenu.prevPage();
                    }
                }
                break;
            case 403:
                Fonts.handleSongMenu(keyCode, songMenu, view);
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
     * Nothing to do after loading on any page.
     */
    protected void onLoaded() {
    }
}
