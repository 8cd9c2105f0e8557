package unnamed;

import java.util.Vector;

/**
 * Screen 1: page 101 is shown while InitThread restores the saved data, page 102 is the home menu
 * with the ticker from the login reply. It also handles the session replies (sequences 31415 and
 * 92653) and holds back playing, downloading and the user-info request while the session starts.
 */
public class DeviceEngine extends AbstractDataScreen {

	private static DeviceEngine instance;
	// The last login reply; saved in the "user" store, InitThread reads its ticker at start.
	public static byte[] loginXml = null;
	// Ticker items: the raw <v> fragment (mn, id, pid) and its title.
	private static String[] tickerItems = new String[0];
	private static String[] tickerTitles = new String[0];

	public String udUrl = "";
	public String udVersion = "";
	public boolean needUpdate = false;

	private final String appTitle = "主菜单";
	private final MenuItem openItem = new MenuItem("打开", 10201);
	private final MenuItem exitItem = new MenuItem("退出", 10202);
	// Home entries: title, screen, page.
	private final String[] entryTitles = new String[] {"随便听听", "发现音乐", "排行榜单", "搜索音乐",
			"播放器", "下载管理", "新闻中心", "精品美图", "系统管理"};
	private final int[][] entryPages = new int[][] {{3, 301}, {4, 401}, {6, 601}, {7, 701},
			{5, 501}, {12, 1201}, {2, 201}, {13, 1301}, {8, 801}};
	private ScrollableList homeList;
	private ScrollingMenu ticker;
	// Actions held back while the session starts: 0 play, 1 download, 2 user info.
	private boolean[] deferred = new boolean[3];

	public static DeviceEngine getInstance() {
		if (instance == null) {
			instance = new DeviceEngine(1, 101);
		}
		return instance;
	}

	private DeviceEngine(int screenId, int defaultIndex) {
		super(screenId, defaultIndex);
	}

	/**
	 * Each item is the content of one c.tik.v element; its title is its x element. An empty Vector
	 * empties the ticker.
	 */
	public static void applyResults(Vector items) {
		String[] newItems = new String[items.size()];
		String[] newTitles = new String[items.size()];
		Vector fields = new Vector();
		fields.addElement("x");
		for (int i = 0; i < newItems.length; i++) {
			newItems[i] = (String) items.elementAt(i);
			newTitles[i] = "";
			try {
				Vector[] title = XmlParser.acquire().parseString(newItems[i], fields);
				newTitles[i] = (String) title[0].elementAt(0);
			} catch (Exception e) {
			}
		}
		tickerItems = newItems;
		tickerTitles = newTitles;
	}

	public static String[] getTickerItems() {
		return tickerItems;
	}

	public static String[] getTickerTitles() {
		return tickerTitles;
	}

	static PopupScreen getView(DeviceEngine engine) {
		return engine.view;
	}

	/**
	 * Body of the session request: the device id and the distribution id.
	 */
	public StringBuffer getLoginBody() {
		return new StringBuffer().append("<k>login</k><imei>").append(AppConfig.deviceId)
				.append("</imei><did>").append(AppConfig.defaultUserId).append("</did>");
	}

	public boolean tryPlay(int action) {
		return defer(action);
	}

	public boolean isBusy(int action) {
		return defer(action);
	}

	public boolean checkSession(int action) {
		return defer(action);
	}

	/**
	 * True while the session is starting; the action is then run once the session reply is
	 * handled.
	 */
	private synchronized boolean defer(int action) {
		if (TaskScheduler.phase == 1) {
			deferred[action] = true;
			return true;
		}
		return false;
	}

	private synchronized void resumeDeferred() {
		if (deferred[0]) {
			MusicPlayListScreen.getInstance().refreshPlayer();
		}
		if (deferred[1]) {
			DownloadPage.getInstance().startPendingTask();
		}
		if (deferred[2] && PersonalInfoPage.getInstance().getActiveIndex() == 802) {
			PersonalInfoPage.getInstance().requestUserInfo();
		}
		deferred = new boolean[3];
	}

	/**
	 * A session reply carries c.k1, c.e1, c.u1, c.t1 (each replaces the saved text when present)
	 * and the ticker c.tik.v. Once a reply has arrived, queued requests are sent. When the
	 * gateway probe fails while no mode is known the direct probe still runs; any other failure
	 * lets the next queued request start the session again.
	 */
	public void onResult(ReportEntry entry) {
		if (entry.getSequence() != 31415 && entry.getSequence() != 92653) {
			return;
		}
		if (entry.getData() != null) {
			Vector paths = new Vector();
			paths.addElement("c.k1");
			paths.addElement("c.e1");
			paths.addElement("c.u1");
			paths.addElement("c.t1");
			paths.addElement("c.tik.v");
			try {
				Vector[] values = XmlParser.acquire().parseSource(entry, paths);
				if (values[0].size() > 0) {
					AppConfig.kid = (String) values[0].elementAt(0);
				}
				if (values[1].size() > 0) {
					AppConfig.userPhone = (String) values[1].elementAt(0);
				}
				if (values[2].size() > 0) {
					AppConfig.userId = (String) values[2].elementAt(0);
				}
				if (values[3].size() > 0) {
					AppConfig.token = (String) values[3].elementAt(0);
				}
				applyResults(values[4]);
			} catch (Exception e) {
			}
			ReportEntry.clearCachedXml();
			TaskScheduler.phase = 2;
			loginXml = entry.getData();
			AppController2.getInstance().saveUserData();
			resumeDeferred();
		} else if (entry.getSequence() == 92653 || TaskScheduler.mode != 0) {
			TaskScheduler.phase = 0;
			resumeDeferred();
		}
	}

	protected int getStateWeight() {
		return CellKey.KIND_FIRST;
	}

	protected void prepare() {
		LogoPanel.getInstance().hideInfo();
		LogoPanel.getInstance().setTitle(appTitle);
	}

	/**
	 * Home keeps its selected row as a string, read back by acceptData. The row is counted
	 * without the ticker, which the first login reply adds above the entries.
	 */
	protected Object buildModel() {
		if (getActiveIndex() == 102 && homeList != null) {
			return "" + (homeList.getSelectedIndex() - (ticker == null ? 0 : 1));
		}
		return null;
	}

	protected boolean acceptData(Object data) {
		if (getActiveIndex() == 102) {
			buildHome();
			try {
				homeList.selectItem(Integer.parseInt((String) data) + (ticker == null ? 0 : 1));
			} catch (Exception e) {
			}
			return true;
		}
		return false;
	}

	protected void render() {
		switch (getActiveIndex()) {
		case 101:
			view.setContent(LogoPanel.getInstance(), TitleBar.getInstance(), ScrollableList.createDefault());
			break;
		case 102:
			buildHome();
			break;
		}
	}

	private void buildHome() {
		homeList = ScrollableList.createDefault();
		view.setContent(LogoPanel.getInstance(), TitleBar.getInstance(), homeList);
		ticker = null;
		if (tickerTitles.length > 0) {
			ticker = new ScrollingMenu(tickerTitles);
			homeList.append(ticker);
		}
		for (int i = 0; i < entryTitles.length; i++) {
			MenuPanel entry = new MenuPanel(new TextLabel(entryTitles[i]));
			entry.setPadding(AppController2.defaultItemStyle);
			entry.setTag(entryPages[i]);
			homeList.append(entry);
		}
	}

	protected void commit() {
		switch (getActiveIndex()) {
		case 101:
			view.setMenuItems(null);
			view.setRightCommand(null);
			break;
		case 102:
			view.setMenuItems(new MenuItem[] {openItem, Fonts.menuPlayer, exitItem});
			view.setRightCommand(exitItem);
			break;
		}
	}

	/**
	 * Home is the start of the back history.
	 */
	protected void onLoaded() {
		if (getActiveIndex() == 102) {
			AppController2.getInstance().clearHistory();
		}
	}

	protected void onAction(int code) {
		if (getActiveIndex() != 102) {
			return;
		}
		if (code == exitItem.getId()) {
			AppController2.getInstance().reportFlow();
		} else if (code == openItem.getId()) {
			Component selected = homeList.getSelectedItem();
			if (selected != null && selected == ticker) {
				// The item opens only while this wait dialog is still shown (FetchThread).
				if (ticker.getSelectedIndex() >= 0) {
					int dialogId = view.showDialog("内容获取中，请稍候...", null, Fonts.menuCancel);
					new FetchThread(this, 1, ticker.getSelectedIndex(), dialogId).start();
				}
			} else if (selected != null && selected.getTag() != null) {
				int[] page = (int[]) selected.getTag();
				openPage(page[0], page[1], true);
			}
		}
	}

	protected void handleKey(int code) {
		if (getActiveIndex() == 102 && code == 15) {
			onAction(openItem.getId());
		}
	}

	public void onBack() {
		AppController2.getInstance().navigateTo(1, 102, true);
	}
}
