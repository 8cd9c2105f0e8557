/*
 * Singleton screen that keeps the random song list of page 301 in one ChannelList, which holds its
 * state across visits. A first load (render) asks for page 1. A return to the page (acceptData)
 * restores the state that buildModel saved and reloads that page instead. Menus, actions and keys
 * go to the shared song handlers in Fonts, and back leads to home page 102 of screen 1.
 */
package unnamed;

/**
 * Singleton screen with a single page, 301, the random song list. Every hook below does nothing
 * on any other active index.
 */
public class ListScreen extends AbstractDataScreen {
	private static ListScreen instance;

	/**
	 * Set by AppController2.navigateTo before each load of this screen: true on a forward move.
	 */
	public boolean forwardMove;

	private ChannelList songList = new ChannelList(301);

	public static ListScreen getInstance() {
		if (instance == null)
			instance = new ListScreen(3, 301);
		return instance;
	}

	private ListScreen(int screenId, int defaultIndex) {
		super(screenId, defaultIndex);
	}

	protected int getStateWeight() {
		return CellKey.KIND_SECOND;
	}

	protected void prepare() {
		switch (getActiveIndex()) {
		case 301:
			songList.updateHeader();
			break;
		}
	}

	/**
	 * Takes a snapshot of the list's state, then resets the list so it is clean for the next load;
	 * acceptData later gets the snapshot back.
	 */
	protected Object buildModel() {
		Object params = null;
		switch (getActiveIndex()) {
		case 301:
			params = songList.saveState();
			songList.resetState();
			break;
		}
		return params;
	}

	protected boolean acceptData(Object model) {
		switch (getActiveIndex()) {
		case 301:
			ScrollableList list = ScrollableList.createDefault();
			view.setContent(LogoPanel.getInstance(), TitleBar.getInstance(),
					list);
			songList.resetState();
			// A null model, meaning nothing was saved, leaves the list in its reset state before
			// the reload.
			if (model != null)
				songList.restoreState((Object[]) model);
			songList.reloadPage();
			return true;
		}
		return false;
	}

	protected void render() {
		switch (getActiveIndex()) {
		case 301:
			ScrollableList list = ScrollableList.createDefault();
			view.setContent(LogoPanel.getInstance(), TitleBar.getInstance(),
					list);
			songList.loadPage(1, false);
			break;
		}
	}

	public void onResult(ReportEntry msg) {
		switch (getActiveIndex()) {
		case 301:
			songList.onMessage(msg);
			break;
		}
	}

	protected void commit() {
		switch (getActiveIndex()) {
		case 301:
			Fonts.showSongMenu(view, songList, null);
			break;
		}
	}

	protected void onAction(int index) {
		switch (getActiveIndex()) {
		case 301:
			Fonts.handleMenuAction(index, songList, getScreenId(),
					getActiveIndex(), view);
			break;
		}
	}

	protected void handleKey(int keyCode) {
		switch (getActiveIndex()) {
		case 301:
			Fonts.handleSongMenu(keyCode, songList, view);
			break;
		}
	}

	protected void onLoaded() {
	}

	public void onBack() {
		AppController2.getInstance().navigateTo(1, 102, true);
	}
}
