/*
 * Lists songs similar to a chosen song through AbstractDataScreen's callbacks; each callback acts
 * only when the active index is 1001 and works on the one ChannelList. setSong must come first: it
 * sets the list title from the song title, the filter id parsed from song.key, and the parent id.
 * buildModel saves and clears the list state, acceptData puts that state into a fresh view and
 * reloads, and render loads page 1. Key, menu and result events go to the Fonts helpers or to the
 * list.
 */
package unnamed;

public class SimilarSongTask extends AbstractDataScreen {
	private ListItem song;
	private static SimilarSongTask instance;

	private ChannelList songList = new ChannelList(1001);

	public static SimilarSongTask getInstance() {
		if (instance == null)
			instance = new SimilarSongTask(10, 1001);
		return instance;
	}

	private SimilarSongTask(int screenId, int defaultIndex) {
		super(screenId, defaultIndex);
	}

	public void setSong(ListItem song, String parentId) {
		this.song = song;
		songList.setCustomTitle(new StringBuffer().append("\u4e0e\"")
				.append(this.song.title).append("\"\u76f8\u4f3c\u7684\u97f3\u4e50")
				.toString());
		// parseInt throws NumberFormatException if key is not a decimal integer.
		songList.setFilterId(Integer.parseInt(this.song.key));
		songList.setParentId(parentId);
	}

	protected int getStateWeight() {
		return CellKey.KIND_SECOND;
	}

	protected void prepare() {
		switch (getActiveIndex()) {
		case 1001:
			songList.updateHeader();
			break;
		}
	}

	protected Object buildModel() {
		Object params = null;
		switch (getActiveIndex()) {
		case 1001:
			// The saved state becomes the model, which acceptData later casts to Object[] and
			// restores.
			params = songList.saveState();
			songList.resetState();
			break;
		}
		return params;
	}

	protected boolean acceptData(Object model) {
		switch (getActiveIndex()) {
		case 1001:
			ScrollableList list = ScrollableList.createDefault();
			view.setContent(LogoPanel.getInstance(), TitleBar.getInstance(),
					list);
			songList.resetState();
			if (model != null)
				songList.restoreState((Object[]) model);
			songList.reloadPage();
			return true;
		}
		return false;
	}

	protected void render() {
		switch (getActiveIndex()) {
		case 1001:
			ScrollableList list = ScrollableList.createDefault();
			view.setContent(LogoPanel.getInstance(), TitleBar.getInstance(),
					list);
			songList.loadPage(1, false);
			break;
		}
	}

	public void onResult(ReportEntry msg) {
		switch (getActiveIndex()) {
		case 1001:
			songList.onMessage(msg);
			break;
		}
	}

	protected void commit() {
		switch (getActiveIndex()) {
		case 1001:
			Fonts.showSongMenu(view, songList, null);
			break;
		}
	}

	protected void onAction(int index) {
		switch (getActiveIndex()) {
		case 1001:
			Fonts.handleMenuAction(index, songList, getScreenId(),
					getActiveIndex(), view);
			break;
		}
	}

	protected void handleKey(int keyCode) {
		switch (getActiveIndex()) {
		case 1001:
			Fonts.handleSongMenu(keyCode, songList, view);
			break;
		}
	}

	protected void onLoaded() {
	}

	/**
	 * Back always navigates with the fixed arguments 1, 102 and true.
	 */
	public void onBack() {
		AppController2.getInstance().navigateTo(1, 102, true);
	}
}
