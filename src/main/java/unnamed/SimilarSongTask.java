package unnamed;

/**
 * Singleton screen with a single page, 1001, the same id passed to the constructor and to its
 * ChannelList. Every hook below does nothing on any other active index.
 */
public class SimilarSongTask extends AbstractDataScreen {
	private ListItem song;
	private static SimilarSongTask instance;

	private ChannelList player = new ChannelList(1001);

	public static SimilarSongTask getInstance() {
		if (instance == null)
			instance = new SimilarSongTask(10, 1001);
		return instance;
	}

	private SimilarSongTask(int screenId, int defaultIndex) {
		super(screenId, defaultIndex);
	}

	/**
	 * Only configures the list; nothing loads until render or acceptData runs. song.key must parse
	 * as an int, or NumberFormatException is thrown after song and the title are already set.
	 */
	public void playSimilar(ListItem song, String id) {
		this.song = song;
		player.setCustomTitle(new StringBuffer().append("\u4e0e\"")
				.append(this.song.title).append("\"\u76f8\u4f3c\u7684\u97f3\u4e50")
				.toString());
		player.setFilterId(Integer.parseInt(this.song.key));
		player.setParentId(id);
	}

	protected int getItemCount() {
		return CellKey.KIND_SECOND;
	}

	protected void prepare() {
		switch (getActiveIndex()) {
		case 1001:
			player.updateHeader();
			break;
		}
	}

	protected Object buildModel() {
		Object params = null;
		switch (getActiveIndex()) {
		case 1001:
			// State is taken before the reset, so the returned model keeps the list's position for
			// acceptData to restore.
			params = player.saveState();
			player.resetState();
			break;
		}
		return params;
	}

	protected boolean acceptData(Object model) {
		switch (getActiveIndex()) {
		case 1001:
			ScrollableList list1 = ScrollableList.createDefault();
			view.setContent(LogoPanel.getInstance(), TitleBar.getInstance(),
					list1);
			// Reset first so that a null model still leaves the list in its reset state.
			player.resetState();
			if (model != null)
				player.restoreState((Object[]) model);
			player.reloadPage();
			return true;
		}
		return false;
	}

	protected void render() {
		switch (getActiveIndex()) {
		case 1001:
			ScrollableList list1 = ScrollableList.createDefault();
			view.setContent(LogoPanel.getInstance(), TitleBar.getInstance(),
					list1);
			player.loadPage(1, false);
			break;
		}
	}

	public void onResult(ReportEntry msg) {
		switch (getActiveIndex()) {
		case 1001:
			player.onMessage(msg);
			break;
		}
	}

	protected void commit() {
		switch (getActiveIndex()) {
		case 1001:
			Fonts.showSongMenu(view, player, null);
			break;
		}
	}

	protected void onAction(int index) {
		switch (getActiveIndex()) {
		case 1001:
			Fonts.handleMenuAction(index, player, getScreenId(),
					getActiveIndex(), view);
			break;
		}
	}

	protected void handleKey(int keyCode) {
		switch (getActiveIndex()) {
		case 1001:
			Fonts.handleSongMenu(keyCode, player, view);
			break;
		}
	}

	protected void onLoaded() {
	}

	public void onActivate() {
		AppController2.getInstance().navigateTo(1, 102, true);
	}
}
