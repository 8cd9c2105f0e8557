/*
 * Runs a singleton search screen that takes a query from a text field or a two-column keyword list
 * and shows results through a ChannelList. submitSearch picks the query text from whatever is
 * selected, and recordKeyword sets the result view's query, updates the newest-first history and
 * opens page 702. loadKeywords fills the keyword lists from record stores, each holding one
 * ';'-joined string plus a count, and hot keywords fall back to a built-in list when none load.
 * buildModel saves the result view's state on page 702 and acceptData restores it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.TextField;

/**
 * Search screen with two sub-pages: 701 shows the input box and keyword lists, and 702 shows
 * the results.
 */
public class SearchPage extends AbstractDataScreen {
    private ChannelList resultView;
    private static SearchPage instance;
    public TextInputField searchInput;
    public MenuPanel keywordMenu;
    /**
     * 0 shows hotKeywords and 1 historyKeywords; toggleTab flips between them.
     */
    private int tabIndex;
    /**
     * Chooses query type "s" for a picked keyword row and "u" for typed text.
     */
    private boolean fromSinger;
    private String[] hotKeywords;
    /**
     * recordKeyword adds entries newest first, skips duplicates and grows the array to 14 entries,
     * then drops the oldest; null means no history.
     */
    private String[] historyKeywords;
    private static final String[] paramNames = new String[]{"keyword", "num"};
    /**
     * Fallback for hotKeywords, 14 entries.
     */
    private String[] defaultKeywords;
    /**
     * Only handed out through getLock.
     */
    private Object lock;

    private SearchPage(int screenId, int defaultIndex) {
        super(screenId, defaultIndex);
        resultView = new ChannelList(702);
        tabIndex = 0;
        fromSinger = false;
        hotKeywords = null;
        historyKeywords = null;
        defaultKeywords = new String[]{
                "\u5468\u6770\u4f26", "S.H.E", "\u6797\u4fca\u6770",
                "\u738b\u529b\u5b8f", "\u5434\u514b\u7fa4", "\u5218\u5fb7\u534e",
                "\u5b87\u6850\u975e", "\u5f20\u680b\u6881", "\u90d1\u6e90",
                "\u5f20\u5b66\u53cb", "\u8521\u4f9d\u6797", "\u674e\u5b87\u6625",
                "\u5f90\u8a89\u6ed5", "\u9648\u5955\u8fc5"};
        lock = new Object();
    }

    public static SearchPage getInstance() {
        if (instance == null)
            instance = new SearchPage(7, 701);
        return instance;
    }

    protected void prepare() {
        switch (getActiveIndex()) {
            case 701:
                LogoPanel.getInstance().setTitle("\u641c\u7d22\u97f3\u4e50");
                LogoPanel.getInstance().hideInfo();
                break;
            case 702:
                resultView.updateHeader();
                break;
        }
    }

    protected void render() {
        switch (getActiveIndex()) {
            case 701:
                ScrollableList list = new ScrollableList();
                view.setContent(LogoPanel.getInstance(), TitleBar.getInstance(), list);
                // Page 701 gets a fresh list on each render, but buildPage reuses the same input
                // field and keyword menu.
                buildPage(list);
                break;
            case 702:
                list = ScrollableList.createDefault();
                view.setContent(LogoPanel.getInstance(), TitleBar.getInstance(), list);
                resultView.loadPage(1, true);
                break;
        }
    }

    public void submitSearch() {
        // The selected top-level item decides the source: the keyword container yields its
        // selected row's text, and anything else yields the input field's text.
        Component current = view.getContent().getSelectedItem();
        if (current instanceof ScrollableList) {
            current = ((ScrollableList) current).getSelectedItem();
            // A container with no selected row falls back to the typed text; a selected item that
            // is not an ItemRow leaves defaultText as it was.
            if (current == null) {
                MusicPlayListScreen.defaultText = searchInput.getText();
                fromSinger = false;
            } else if (current instanceof ItemRow) {
                MusicPlayListScreen.defaultText = ((ItemRow) current).getSelectedText();
                fromSinger = true;
            }
        } else if (searchInput != null) {
            MusicPlayListScreen.defaultText = searchInput.getText();
            fromSinger = false;
        }
        // Empty text records nothing and does not leave page 701.
        if (MusicPlayListScreen.defaultText.length() > 0)
            recordKeyword(fromSinger, MusicPlayListScreen.defaultText, " ");
    }

    /**
     * Sets the result query, keeps history newest first and opens page 702 every time, even for a
     * repeated keyword. Example: history [a, b] plus c gives [c, a, b]; with 14 or more entries
     * the last one is dropped instead of growing the array.
     */
    public void recordKeyword(boolean fromSinger, String keyword, String parentId) {
        resultView.setParentId(parentId);
        resultView.setQuery(fromSinger ? "s" : "u", StringUtil.escapeXml(keyword));
        if (historyKeywords != null) {
            boolean exists = false;
            for (int i = 0; i < historyKeywords.length; i++)
                if (historyKeywords[i] != null && historyKeywords[i].equals(keyword)) {
                    exists = true;
                    break;
                }
            if (!exists) {
                if (historyKeywords.length >= 14) {
                    for (int i = historyKeywords.length - 1; i >= 1; i--)
                        historyKeywords[i] = historyKeywords[i - 1];
                    historyKeywords[0] = keyword;
                } else {
                    String[] newList = new String[historyKeywords.length + 1];
                    newList[0] = keyword;
                    for (int j = 1; j < newList.length; j++)
                        newList[j] = historyKeywords[j - 1];
                    historyKeywords = null;
                    historyKeywords = newList;
                }
                // Only a changed history is handed to SearchWordUploader.
                new SearchWordUploader(this, null, "historyKeyWord");
            }
        } else {
            historyKeywords = new String[1];
            historyKeywords[0] = keyword;
            new SearchWordUploader(this, null, "historyKeyWord");
        }
        openPageWithFlags(7, 702, true, true);
    }

    /**
     * Appends in fixed order: input field, keyword menu, then the keyword container if the active
     * list is non-null. A full page therefore holds 3 items, and index 2 is the container that
     * toggleTab and clearHistory replace.
     */
    public void buildPage(ScrollableList dest) {
        if (searchInput == null) {
            searchInput = new TextInputField(
                    MusicPlayListScreen.defaultText,
                    null,
                    1,
                    30,
                    false,
                    TextField.ANY,
                    true,
                    false);
            searchInput.placeholder = "\u66f2\u540d/\u6b4c\u624b\u540d/\u6b4c\u8bcd/\u7b80\u62fc";
            searchInput.setAlignment(1);
            searchInput.addAnchorImage(new PaddedImage("/m_search_icon.png", 2), 2, 1);
            searchInput.setSelected(true);
        }
        dest.append(searchInput);
        if (keywordMenu == null) {
            keywordMenu = new MenuPanel(new TextLabel(
                    "",
                    new TextLayout(
                            null,
                            null,
                            0,
                            6068939)),
                    new PaddedImage[]{
                            Fonts.iconLeft,
                            Fonts.iconRight},
                    1,
                    false);
            keywordMenu.setPadding(new CellLayout(Fonts.getSlotRow(1),
                    Fonts.getSlotRow(2),
                    false,
                    null,
                    null,
                    null,
                    new BoxBorder(15658734,
                            6068939,
                            1),
                    Fonts.getSlotRow(1)));
            keywordMenu.setAlignment(1);
            keywordMenu.focusable = true;
        }
        keywordMenu.setTitleText(tabIndex == 0 ? " \u6700\u70ed\u641c\u7d22 "
                : " \u641c\u7d22\u5386\u53f2 ");
        dest.append(keywordMenu);
        appendKeywords(dest);
    }

    public void toggleTab() {
        tabIndex++;
        if (tabIndex > 1) tabIndex = 0;
        keywordMenu.setTitleText(tabIndex == 0 ? " \u6700\u70ed\u641c\u7d22 "
                : " \u641c\u7d22\u5386\u53f2 ");
        ScrollableList list = view.getContent();
        // Removes the old container only when one was appended; with a null list the page has 2
        // items.
        if (list.getItemCount() == 3)
            list.removeAt(2);
        appendKeywords(list);
    }

    private void appendKeywords(ScrollableList result) {
        // Packs keywords two per row, and an odd count pads the last row with "": 5 keywords give
        // rows (0,1), (2,3), (4,"").
        String[] keyWords = tabIndex == 0 ? hotKeywords : historyKeywords;
        if (keyWords != null) {
            ScrollableList container = new ScrollableList();
            container.setPadding(ScrollableList.defaultStyle);
            container.setFixedHeight(result.getScrollRange());
            result.append(container);
            int length = keyWords.length;
            for (int i = 0; i < length; i++) {
                if (i % 2 == 0) {
                    container.append(new ItemRow(new String[]{
                            keyWords[i],
                            i == length - 1 ? ""
                                    : keyWords[i + 1]}));
                }
            }
        }
    }

    protected void commit() {
        switch (getActiveIndex()) {
            case 701:
                // Action 280 searches and 281 asks before clearing history; the other two entries
                // are shared ones from Fonts.
                MenuItem[] commands = new MenuItem[]{
                        new MenuItem("\u641c\u7d22",
                                280),
                        new MenuItem("\u6e05\u7a7a\u5386\u53f2\u8bb0\u5f55",
                                281),
                        Fonts.menuPlayer,
                        Fonts.menuMain};
                view.setMenuItems(commands);
                view.setRightCommand(Fonts.menuBack);
                break;
            case 702:
                Fonts.showSongMenu(view, resultView, null);
                break;
        }
    }

    protected void handleKey(int keyCode) {
        switch (getActiveIndex()) {
            case 701:
                // 15 submits; 14 and 16 switch the keyword tab only while the keyword menu itself
                // is selected, so on other items they do nothing here.
                if (keyCode == 15) {
                    submitSearch();
                    break;
                } else if (keyCode == 14 || keyCode == 16) {
                    Component component = view.getContent().getSelectedItem();
                    if (keywordMenu != null && component != null && keywordMenu.equals(component)) {
                        toggleTab();
                    }
                    break;
                }
                break;
            case 702:
                Fonts.handleSongMenu(keyCode, resultView, view);
                break;
        }
    }

    protected void onAction(int actionId) {
        switch (getActiveIndex()) {
            case 701:
                switch (actionId) {
                    case 280:
                        submitSearch();
                        break;
                    case 281:
                        // Clearing only happens after confirmation, through action 282.
                        view.showDialog("\u60a8\u786e\u5b9a\u6e05\u7a7a\u5386\u53f2\u8bb0\u5f55\u5417?",
                                new MenuItem("\u662f",
                                        282),
                                new MenuItem("\u5426",
                                        3152));
                        break;
                    case 282:
                        clearHistory();
                        break;
                }
                break;
            case 702:
                Fonts.handleMenuAction(actionId,
                        resultView,
                        getScreenId(),
                        getActiveIndex(),
                        view);
                break;
        }
    }

    public void clearHistory() {
        // Closes the confirmation dialog opened by action 281 before the list is rebuilt.
        view.clearModal();
        historyKeywords = null;
        // The page is only rebuilt when the history tab is showing; the hot tab is unaffected.
        if (tabIndex == 1) {
            ScrollableList list = view.getContent();
            if (list.getItemCount() == 3)
                list.removeAt(2);
            appendKeywords(list);
        }
        // The uploader runs with null words, as recordKeyword does, after the list is emptied.
        new SearchWordUploader(this, null, "historyKeyWord");
    }

    /**
     * Only page 702 accepts data. The list is rebuilt and the result view reset, then restored
     * from the Object[] that buildModel produced when it is non-null, and reloaded; other pages
     * return false.
     */
    protected boolean acceptData(Object data) {
        switch (getActiveIndex()) {
            case 702:
                ScrollableList list = ScrollableList.createDefault();
                view.setContent(LogoPanel.getInstance(), TitleBar.getInstance(), list);
                resultView.resetState();
                if (data != null) {
                    resultView.restoreState((Object[]) data);
                }
                resultView.reloadPage();
                return true;
            default:
                return false;
        }
    }


    public void onBack() {
        AppController2.getInstance().navigateTo(1, 102, true);
    }

    protected void onLoaded() {
    }

    protected Object buildModel() {
        Object result = null;
        switch (getActiveIndex()) {
            case 702:
                // On 702 the result view's state is captured and then reset; other pages yield
                // null.
                result = resultView.saveState();
                resultView.resetState();
                break;
        }
        return result;
    }

    protected int getStateWeight() {
        return CellKey.KIND_THIRD;
    }

    public void onResult(ReportEntry entry) {
        switch (getActiveIndex()) {
            case 702:
                resultView.onMessage(entry);
                break;
        }
    }

    public void storeKeywords(Vector words, String recordStoreName) {
        // Null or empty vectors start no upload.
        if (words != null && words.size() > 0) {
            new SearchWordUploader(this, words, recordStoreName);
        }
    }

    /**
     * Reads the store named by category; only "hotKeyWord" fills hotKeywords, and any other name
     * fills historyKeywords.
     */
    public void loadKeywords(String category) {
        boolean hasData = false;
        if (RecordStoreWrapper.exists(category)) {
            RecordList recordList = buildKeywordParams();
            RecordStoreWrapper store = TaskRegistry.getInstance()
                    .create(category, recordList, false);
            Vector list[] = store.readRecords();
            // Any exception here, such as more pieces than the count allows, is swallowed and
            // leaves hasData false; the store is still closed.
            try {
                if (list != null) {
                    // Element 0 holds the ';'-joined keywords and element 1 their count, which
                    // sizes the array: "a;b;c" with count 3 gives [a, b, c], and a trailing ';'
                    // ends the loop without an empty entry.
                    String tmp = (String) list[0].elementAt(0);
                    String[] data = new String[((Integer) list[0].elementAt(1)).intValue()];
                    int index = 0;
                    // 关键字以";"分隔
                    while (tmp.length() > 0) {
                        int separatorIndex = tmp.indexOf(";");
                        if (separatorIndex != -1) {
                            data[index] = tmp.substring(0, separatorIndex);
                            index++;
                            tmp = tmp.substring(separatorIndex + 1);
                        } else {
                            data[index] = tmp;
                            break;
                        }
                    }
                    if (category.equals("hotKeyWord"))
                        hotKeywords = data != null && data.length > 0 ? data : defaultKeywords;
                    else
                        historyKeywords = data != null && data.length > 0 ? data : null;
                    hasData = true;
                }
            } catch (Exception e) {
            } finally {
                store.close();
            }
        }
        // A missing store, null records or a failed parse all give hot keywords the defaults;
        // history is then left as it was.
        if (!hasData && category.equals("hotKeyWord"))
            hotKeywords = defaultKeywords;
    }

    /**
     * Builds the two-field record layout in paramNames order; newKeywordParams exposes the same
     * layout to other classes.
     */
    private static RecordList buildKeywordParams() {
        RecordList params = new RecordList(paramNames.length);
        params.addItem(paramNames[0], (byte) 3);
        params.addItem(paramNames[1], (byte) 1);
        return params;
    }

    /**
     * These static accessors expose private state to other classes in the package, taking the page
     * as an argument.
     */
    static Object getLock(SearchPage page) {
        return page.lock;
    }

    static void setHotKeywords(SearchPage page, String[] words) {
        page.hotKeywords = words;
    }

    static String[] getHotKeywords(SearchPage page) {
        return page.hotKeywords;
    }

    static String[] getHistoryKeywords(SearchPage page) {
        return page.historyKeywords;
    }

    static RecordList newKeywordParams() {
        return buildKeywordParams();
    }

    static String[] getParamNames() {
        return paramNames;
    }
}
