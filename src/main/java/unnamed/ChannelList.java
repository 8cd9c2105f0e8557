/*
 * Pages through a server-supplied list for one channel type and shows the current page in the root
 * screen's scrollable list. The constructor fixes the per-type settings, and navigation calls go
 * through loadPage, which either serves a page from the cached block or hands off to
 * ResourceLoadThread in mode 0 or 1. Replies arrive through onMessage, which accepts only the
 * sequence number of the page last requested. parseResponse then recomputes paging, caches the
 * bytes and builds list items with the add*Items helpers. requestedPage becomes -1 once a reply is
 * applied, so any later parse is ignored until another page is requested.
 */
package unnamed;

import java.util.Vector;

public class ChannelList {
	public static final PaddedImage photoIcon = new PaddedImage("/p_pic.png", 2);
	public static final PaddedImage newsPicIcon = new PaddedImage("/n_news_pic.png", 2);
	private static final PaddedImage newsIcon = new PaddedImage("/n_news.png", 2);
	public static final PaddedImage musicListIcon = new PaddedImage("/m_music_list.png", 2);
	/**
	 * Compared with the active index of the current screen in isActive, selects the request format
	 * in requestPageFromServer and selects the item builder in parseResponse.
	 */
	private final int channelType;
	private final String defaultTitle;
	/**
	 * Sequence numbers are idBase plus the page, so onMessage can tell this list's replies apart;
	 * for example, type 601 asking for page 2 uses 70601 + 2 = 70603.
	 */
	private final int idBase;
	private final int pageSize;
	/**
	 * How many pages one request fetches and one cached block holds; 99999 makes the first block
	 * cover the whole list.
	 */
	private final int pagesPerBlock;
	/**
	 * Only persistent types save their first page through ResourceLoadThread mode 2 in cacheData.
	 */
	private final boolean persistent;
	private final PopupScreen uiHost;
	/**
	 * Zero means nothing has been loaded yet, and loadPage then accepts only page 1.
	 */
	private int totalPages = 0;
	/**
	 * Reply bytes for the block blockStart..blockEnd; a page in that range is served from here
	 * instead of the server.
	 */
	private byte[] cachedData;
	private int blockStart = 0;
	private int blockEnd = 0;
	private int currentPage = 1;
	/**
	 * The page a pending load is for, or -1 once its reply has been applied; parseResponse ignores
	 * data while it is -1.
	 */
	private int requestedPage = 1;
	private String parentId = " ";
	private String replyPid = " ";
	/**
	 * A selection index and scroll offset restored by restoreState; applyPending uses them once
	 * after the list is filled and then clears them.
	 */
	private int pendingSelection = 0;
	private int pendingScroll = 0;
	private String queryType = "";
	private String queryValue = "";
	private String customTitle;
	/**
	 * Integer.MIN_VALUE means no filter chosen; types 202 and 1302 send no request while it holds.
	 */
	private int filterId = Integer.MIN_VALUE;
	private int subFilterId = Integer.MIN_VALUE;
	private String localSource;
	/**
	 * Only handed out through getLock; nothing in this class synchronizes on it.
	 */
	private Object lock = new Object();
	private String[] formats = { "xml" };
	private byte[] formatCodes = { 4 };

	public int getChannelType() {
		return channelType;
	}

	public ChannelList(int type) {
		channelType = type;
		uiHost = AppController.getInstance().getRootScreen();
		// Each case fixes the idBase, title, page size, persistence and block size for one type;
		// any unlisted type gets the default settings and sends no request.
		switch (channelType) {
		case 201:
			idBase = 20000 + channelType;
			defaultTitle = "新闻中心";
			pageSize = 10;
			persistent = true;
			pagesPerBlock = 99999;
			break;
		case 202:
			idBase = 30000 + channelType;
			defaultTitle = "新闻中心";
			pageSize = 10;
			persistent = false;
			pagesPerBlock = 3;
			break;
		case 301:
			idBase = 10000 + channelType;
			defaultTitle = "随便听听";
			pageSize = 10;
			persistent = false;
			pagesPerBlock = 3;
			break;
		case 401:
			idBase = 90000 + channelType;
			defaultTitle = "发现音乐";
			pageSize = 10;
			persistent = true;
			pagesPerBlock = 99999;
			break;
		case 402:
			idBase = 140000 + channelType;
			defaultTitle = "发现音乐";
			pageSize = 10;
			persistent = false;
			pagesPerBlock = 99999;
			break;
		case 403:
			idBase = 110000 + channelType;
			defaultTitle = "发现音乐";
			pageSize = 10;
			persistent = false;
			pagesPerBlock = 3;
			break;
		case 601:
			idBase = 70000 + channelType;
			defaultTitle = "排行榜单";
			pageSize = 10;
			persistent = true;
			pagesPerBlock = 3;
			break;
		case 602:
			idBase = 80000 + channelType;
			defaultTitle = "排行榜单";
			pageSize = 10;
			persistent = false;
			pagesPerBlock = 3;
			break;
		case 702:
			idBase = 130000 + channelType;
			defaultTitle = "搜索结果";
			pageSize = 10;
			persistent = false;
			pagesPerBlock = 3;
			break;
		case 1001:
			idBase = 120000 + channelType;
			defaultTitle = "相似音乐";
			pageSize = 10;
			persistent = false;
			pagesPerBlock = 1;
			break;
		case 1301:
			idBase = 40000 + channelType;
			defaultTitle = "精品美图";
			pageSize = 10;
			persistent = true;
			pagesPerBlock = 99999;
			break;
		case 1302:
			idBase = 50000 + channelType;
			defaultTitle = "精品美图";
			pageSize = 10;
			persistent = false;
			pagesPerBlock = 3;
			break;
		default:
			idBase = 7777777;
			defaultTitle = "开心听";
			pageSize = 10;
			persistent = false;
			pagesPerBlock = 3;
			break;
		}
	}

	/**
	 * Drops cached data and paging so the next load starts at page 1. Filters, query, parent id,
	 * title and localSource are kept.
	 */
	public void resetState() {
		pendingScroll = 0;
		totalPages = 0;
		cachedData = null;
		blockStart = 0;
		blockEnd = 0;
		currentPage = 1;
		requestedPage = 1;
		pendingSelection = 0;
		AppController2.getInstance().onPause();
	}

	public void prevPage() {
		// Both navigation methods stay inside 1..totalPages; loadPage checks the same range again.
		if (currentPage > 1)
			loadPage(currentPage - 1, false);
	}

	public void nextPage() {
		if (currentPage < totalPages)
			loadPage(currentPage + 1, false);
	}

	/**
	 * The query is read by type 702 only, and resetting first means the next load fetches fresh
	 * results.
	 */
	public void setQuery(String type, String value) {
		resetState();
		queryType = type;
		queryValue = value;
	}

	public void setFilterId(int id) {
		// Setting the same id again keeps the cache, so returning to a filter does not refetch it.
		if (filterId != id) {
			resetState();
			filterId = id;
		}
	}

	public void setFilters(int subId, int id) {
		// A reset happens when either id changes; the order of the parameters is (sub, main).
		if (filterId != id || subFilterId != subId) {
			resetState();
			subFilterId = subId;
			filterId = id;
		}
	}

	public void setCustomTitle(String title) {
		// Only these types take a custom title, and a null title leaves the previous one in place;
		// every other type always shows defaultTitle.
		switch (channelType) {
		case 202:
		case 402:
		case 403:
		case 602:
		case 1001:
		case 1302:
			if (title != null)
				customTitle = title;
			break;
		default:
			break;
		}
	}

	public String getTitle() {
		return customTitle == null ? defaultTitle : customTitle;
	}

	public void reloadPage() {
		loadPage(currentPage, false);
	}

	public int getTotalPages() {
		return totalPages;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public String getReplyPid() {
		return replyPid;
	}

	public void setParentId(String id) {
		// A null or empty id is ignored, so parentId keeps its last value, starting at a single
		// space.
		if (id != null && !id.equals(""))
			parentId = id;
	}

	/**
	 * The result is {cachedData, int[]{currentPage, totalPages, blockStart, blockEnd, selected
	 * index, scroll offset}, filterId as a decimal string}. It is null when nothing is cached or
	 * this channel is not the active screen.
	 */
	public Object saveState() {
		if (cachedData != null) {
			ScrollableList list = getActiveList();
			if (list != null)
				return new Object[] { cachedData,
						new int[] { currentPage, totalPages, blockStart,
								blockEnd, list.getSelectedIndex(),
								list.getScrollOffset() },
						new StringBuffer().append(filterId).append("")
								.toString() };
		}
		return null;
	}

	public void restoreState(Object[] data) {
		// The state is restored only when the saved filterId string matches the current filter, so
		// a snapshot taken under another filter is dropped; a non-numeric key makes parseInt
		// throw.
		Object key = data[2];
		if (filterId == Integer.parseInt((String) key)) {
			cachedData = (byte[]) data[0];
			int[] ints = (int[]) data[1];
			currentPage = ints[0];
			totalPages = ints[1];
			blockStart = ints[2];
			blockEnd = ints[3];
			pendingSelection = ints[4];
			pendingScroll = ints[5];
		}
	}

	/**
	 * Marks page 1 as cached with a one-byte placeholder so that loadPage(1) takes the local
	 * branch. The entries are later read from localSource rather than from cachedData.
	 */
	public void beginLocalSource(String source) {
		blockStart = 1;
		blockEnd = 1;
		localSource = source;
		cachedData = new byte[1];
	}

	/**
	 * Before any load totalPages is 0 and currentPage is 1, so the header reads "0/0" rather than
	 * "1/0".
	 */
	public void updateHeader() {
		LogoPanel.getInstance()
				.showInfo(new StringBuffer()
						.append(totalPages < currentPage ? 0 : currentPage)
						.append("/")
						.append(totalPages < currentPage ? 0 : totalPages)
						.toString());
		LogoPanel.getInstance().setTitle(getTitle());
	}

	// Pages inside the cached block are served locally, others are fetched anew.
	public void loadPage(int page, boolean force) {
		try {
			// Unless forced, nothing loads while popup 3 is visible; any exception is swallowed,
			// so a failed load leaves the state as it was.
			if (force || !uiHost.isVisible(3))
				if (totalPages == 0 && page == 1 || page >= 1
						&& page <= totalPages) {
					requestedPage = page;
					// For a cached page, mode 0 runs only when this channel is the active screen,
					// and otherwise the call does nothing; an uncached page always starts mode 1
					// with a loading dialog.
					if (cachedData != null && page >= blockStart
							&& page <= blockEnd)
						if (isActive()) {
							int dialogId = uiHost.showDialog("正在从本地获取，请稍候...",
									null, Fonts.menuCancel);
							new ResourceLoadThread(this, 0, dialogId, null);
						} else
							;
					else {
						uiHost.showDialog("正在从本地获取，请稍候...", null, Fonts.menuCancel);
						new ResourceLoadThread(this, 1, 0, null);
					}
				}
		} catch (Exception e) {
		}
	}

	// Requests the whole block of pages that contains requestedPage.
	private void requestPageFromServer() {
		// startNum is the first item of the block holding requestedPage; with pageSize 10 and
		// pagesPerBlock 3, page 5 gives 10 * (4 / 3 * 3) + 1 = 31, and g asks for 30 items, which
		// covers pages 4 to 6.
		int startNum = pageSize
				* ((requestedPage - 1) / pagesPerBlock * pagesPerBlock)
				+ 1;
		switch (channelType) {
		case 201:
			// This request and the one for 1301 carry no range, and both types use the 99999-page
			// block, so one reply holds the whole list.
			TaskScheduler
					.getInstance()
					.enqueueBuffered(
							0,
							channelType,
							new StringBuffer("<k>clst</k>"),
							idBase + requestedPage, "内容获取中，请稍候...", null, Fonts.menuCancel);
			break;
		case 202:
			if (filterId != Integer.MIN_VALUE)
				TaskScheduler
						.getInstance()
						.enqueueBuffered(
								0,
								channelType,
								new StringBuffer("<k>lst</k><a1>")
										.append(filterId)
										.append("</a1><f>")
										.append(startNum == 0 ? 1 : startNum)
										.append("</f><g>")
										.append(pageSize * pagesPerBlock)
										.append("</g>"), idBase + requestedPage,
								"内容获取中，请稍候...", null, Fonts.menuCancel);
			break;
		case 301:
			TaskScheduler.getInstance().enqueueBuffered(2, channelType,
					new StringBuffer("<k>lst</k><t>d</t><f>").append(startNum)
							.append("</f><g>").append(pageSize * pagesPerBlock)
							.append("</g><pid>").append(parentId)
							.append("</pid>"), idBase + requestedPage,
					"内容获取中，请稍候...", null, Fonts.menuCancel);
			break;
		case 401:
			TaskScheduler.getInstance().enqueueBuffered(2, channelType,
					new StringBuffer("<k>clst</k><t>f</t><f>").append(startNum)
							.append("</f><g>").append(pageSize * pagesPerBlock)
							.append("</g>"), idBase + requestedPage,
					"内容获取中，请稍候...", null, Fonts.menuCancel);
			break;
		case 403: {
			// Integer.MAX_VALUE as subFilterId picks the t=r request. Any other value sends t=c
			// with that id, plus the current song id when a song is loaded or the main filter id
			// when none is.
			if (subFilterId == Integer.MAX_VALUE)
				TaskScheduler
						.getInstance()
						.enqueueBuffered(
								2,
								channelType,
								new StringBuffer("<k>lst</k><t>r</t><f>")
										.append(startNum).append("</f><g>")
										.append(pageSize * pagesPerBlock)
										.append("</g><pid>").append(parentId)
										.append("</pid>"), idBase
										+ requestedPage, "内容获取中，请稍候...",
								null, Fonts.menuCancel);
			else {
				StringBuffer buffer = new StringBuffer(
						"<k>lst</k><t>c</t><v1>").append(subFilterId).append(
						"</v1>");
				if (MusicDiscoverScreen.songLoaded)
					buffer.append("<s>").append(
							MusicDiscoverScreen.currentSongId).append("</s>");
				else
					buffer.append("<o1>").append(filterId).append("</o1>");
				buffer.append("<f>").append(startNum).append("</f><g>").append(
						pageSize * pagesPerBlock).append("</g><pid>").append(
						parentId).append("</pid>");
				TaskScheduler.getInstance().enqueueBuffered(2, channelType,
						buffer, idBase + requestedPage, "内容获取中，请稍候...",
						null, Fonts.menuCancel);
				break;
			}
			break;
		}
		case 601:
			TaskScheduler.getInstance().enqueueBuffered(2, channelType,
					new StringBuffer("<k>clst</k><t>b</t><f>").append(startNum)
							.append("</f><g>").append(pageSize * pagesPerBlock)
							.append("</g>"), idBase + requestedPage,
					"内容获取中，请稍候...", null, Fonts.menuCancel);
			break;
		case 602:
			TaskScheduler.getInstance().enqueueBuffered(2, channelType,
					new StringBuffer("<k>lst</k><t>b</t><v1>").append(filterId)
							.append("</v1><f>").append(startNum).append(
									"</f><g>").append(pageSize * pagesPerBlock)
							.append("</g><pid>").append(parentId).append(
									"</pid>"), idBase + requestedPage,
					"内容获取中，请稍候...", null, Fonts.menuCancel);
			break;
		case 702:
			TaskScheduler
					.getInstance()
					.enqueueBuffered(
							2,
							channelType,
							new StringBuffer().append("<k>lst</k><t>")
									.append(queryType).append("</t><v1>")
									.append(queryValue).append(
											"</v1><kk>1</kk><f>").append(
											startNum).append("</f><g>").append(
											pageSize * pagesPerBlock).append(
											"</g><pid>").append(parentId)
									.append("</pid>"), idBase + requestedPage,
							"内容获取中，请稍候...", null, Fonts.menuCancel);
			break;
		case 1001:
			TaskScheduler
					.getInstance()
					.enqueueBuffered(
							2,
							channelType,
							new StringBuffer("<k>lst</k><t>x</t><v1>").append(
									filterId).append("</v1><f>")
									.append(startNum).append("</f><g>").append(
											pageSize * pagesPerBlock).append(
											"</g><pid>").append(parentId)
									.append("</pid>"), idBase + requestedPage,
							"内容获取中，请稍候...", null, Fonts.menuCancel);
			break;
		case 1301:
			TaskScheduler.getInstance().enqueueBuffered(1, channelType,
					new StringBuffer("<k>clst</k>"), idBase + requestedPage,
					"内容获取中，请稍候...", null, Fonts.menuCancel);
			break;
		case 1302:
			if (filterId != Integer.MIN_VALUE)
				TaskScheduler
						.getInstance()
						.enqueueBuffered(
								1,
								channelType,
								new StringBuffer("<k>zlst</k><a1>").append(
										filterId).append("</a1><f>").append(
										startNum == 0 ? 1 : startNum).append(
										"</f><g>").append(
										pageSize * pagesPerBlock).append(
										"</g><pid>").append(parentId).append(
										"</pid>"), idBase + requestedPage,
								"内容获取中，请稍候...", null, Fonts.menuCancel);
			break;
		// Type 402 falls here and sends nothing; its entries come from localSource.
		default:
			break;
		}
	}

	/**
	 * Built from the channel type alone, so filters and queries share one cache key.
	 */
	private String buildCacheKey() {
		StringBuffer buffer = new StringBuffer("list::");
		buffer.append(channelType);
		return buffer.toString();
	}

	private RecordList createCacheSchema() {
		RecordList schema = new RecordList(1);
		schema.addItem(formats[0], formatCodes[0]);
		return schema;
	}

	public void onMessage(ReportEntry msg) {
		// A reply whose sequence is for another page or another channel is ignored; replies from
		// here are always eligible for saving.
		if (msg.getSequence() == idBase + requestedPage)
			parseResponse(msg.getData(), true);
	}

	private ScrollableList getActiveList() {
		if (isActive())
			return uiHost.getContent();
		return null;
	}

	private boolean isActive() {
		// The channel counts as active only while the current screen's active index equals
		// channelType; the builders below recheck this so they stop if the user leaves.
		return AppController2.getInstance().getCurrentScreen().getActiveIndex() == channelType;
	}

	private void applyPending(ScrollableList list) {
		if (isActive()) {
			// Only positive values are applied; each is reset to 0 so it acts once.
			if (pendingSelection > 0) {
				list.selectItem(pendingSelection);
				pendingSelection = 0;
			}
			if (pendingScroll > 0) {
				list.scrollTo(pendingScroll);
				pendingScroll = 0;
			}
			AppController2.getInstance().onPause();
		}
	}

	private void cacheData(byte[] data, boolean save) {
		cachedData = data;
		// Only the first page of a persistent type is saved, and only when the caller allows it
		// and this channel is on screen.
		if (save && persistent && isActive() && currentPage == 1)
			new ResourceLoadThread(this, 2, 0, null);
	}

	// Parses a list response, updates paging and fills the visible list.
	private void parseResponse(byte[] data, boolean save) {
		// A null payload, or a reply after the page was already applied (requestedPage -1),
		// changes nothing and shows no dialog.
		if (requestedPage != -1 && data != null) {
			switch (channelType) {
			case 201:
			case 202:
			case 301:
			case 401:
			case 403:
			case 601:
			case 602:
			case 702:
			case 1001:
			case 1301:
			case 1302: {
				Vector fields = new Vector();
				fields.addElement("c.i1");
				fields.addElement("c.l1");
				fields.addElement("c.v");
				fields.addElement("c.pid");
				fields.addElement("c.v1");
				boolean valid = false;
				try {
					Vector[] parts = XmlParser.acquire()
							.parseBytes(data, fields);
					// The reply counts only when the first c.i1 value is "LST"; otherwise paging
					// and the list stay untouched.
					if (parts != null && parts.length == fields.size()) {
						if (parts[0] != null && parts[0].size() > 0
								&& parts[0].elementAt(0) != null
								&& parts[0].elementAt(0).equals("LST"))
							valid = true;
						if (valid) {
							int listOffset = 0;
							int total;
							// The total comes from c.l1 when it is non-empty, otherwise from the
							// number of c.v entries received, otherwise 0.
							if (parts[1] != null && parts[1].size() > 0
									&& parts[1].elementAt(0) != null
									&& ((String) parts[1].elementAt(0)).length() > 0)
								total = Integer.parseInt((String) parts[1]
										.elementAt(0));
							else if (parts[2] != null)
								total = parts[2].size();
							else
								total = 0;
							switch (channelType) {
							case 1001:
								// Type 1001 is capped at 10 entries, so it never has more than one
								// page.
								if (total > 10)
									total = 10;
							default:
								break;
							}
							// totalPages rounds up; for example 25 entries at 10 per page give 2 +
							// 1 = 3 pages.
							totalPages = total / pageSize
									+ (total % pageSize == 0 ? 0 : 1);
							currentPage = requestedPage;
							// With currentPage 5 and pagesPerBlock 3, blockStart is 4 / 3 * 3 + 1
							// = 4 and blockEnd is min(totalPages, 6).
							blockStart = (currentPage - 1) / pagesPerBlock
									* pagesPerBlock + 1;
							blockEnd = Math.min(totalPages, blockStart
									+ pagesPerBlock - 1);
							requestedPage = -1;
							// An empty or absent c.pid keeps the previous replyPid.
							if (parts[3] != null && parts[3].size() > 0
									&& parts[3].elementAt(0) != null
									&& ((String) parts[3].elementAt(0)).length() > 0)
								replyPid = (String) parts[3].elementAt(0);
							cacheData(data, save);
							switch (channelType) {
							// Type 702 stores the extra keywords and then falls through to build
							// the list like the other types.
							case 702:
								SearchPage.getInstance().storeKeywords(parts[4],
										"hotKeyWord");
							default:
								if (isActive() && parts[2] != null) {
									updateHeader();
									// The reply holds only the current block, so the page offset
									// is taken within it; page 5 with blocks of 3 reads c.v
									// entries 10 to 19.
									int startIndex = (currentPage - 1)
											% pagesPerBlock * pageSize;
									int min = Math.min(startIndex + pageSize,
											parts[2].size());
									ScrollableList list = getActiveList();
									if (list != null) {
										list.removeAllItems();
										switch (channelType) {
										case 201:
											addPicItems(list, startIndex, min,
													parts[2], newsIcon);
											break;
										case 202:
											addArticleItems(list, startIndex,
													min, parts[2]);
											break;
										case 301:
										case 403:
										case 602:
										case 702:
										case 1001:
											addSongItems(list, startIndex, min,
													parts[2], replyPid);
											break;
										case 401:
											addAlbumItems(list, startIndex,
													min, parts[2]);
											break;
										case 601:
											addPicItems(list, startIndex, min,
													parts[2], musicListIcon);
											break;
										case 1301:
											addPicItems(list, startIndex, min,
													parts[2], photoIcon);
											break;
										case 1302:
											addBrowseItems(list, startIndex,
													min, parts[2]);
											break;
										default:
											break;
										}
										applyPending(list);
									}
								}
								break;
							}
						}
					}
					break;
				} catch (Exception e) {
					break;
				}
			}
			// This type reads its entries from localSource, not from the reply bytes. Items come
			// from o1 and are listed only when s is absent. Any parse failure ends the case with
			// an empty or partial list.
			case 402: {
				Vector fields = new Vector();
				fields.addElement("w");
				fields.addElement("x");
				fields.addElement("s");
				fields.addElement("o1");
				try {
					Vector[] parts = XmlParser.acquire().parseString(
							localSource, fields);
					ScrollableList list = getActiveList();
					if (list != null) {
						list.removeAllItems();
						if (parts[2] == null || parts[2].size() <= 0
								|| parts[2].elementAt(0) == null) {
							Vector itemFields = new Vector();
							itemFields.addElement("w");
							itemFields.addElement("x");
							itemFields.addElement("o");
							int size = parts[3].size();
							totalPages = size / pageSize
									+ (size % pageSize == 0 ? 0 : 1);
							currentPage = requestedPage;
							blockStart = (currentPage - 1) / pagesPerBlock
									* pagesPerBlock + 1;
							blockEnd = Math.min(totalPages, blockStart
									+ pagesPerBlock - 1);
							requestedPage = -1;
							updateHeader();
							int startIndex = (currentPage - 1) % pagesPerBlock
									* pageSize;
							int min = Math.min(startIndex + pageSize, size);
							// Each entry's o value becomes a hint line; an entry that fails to
							// parse is skipped and the rest still appear.
							TextLayout style = new TextLayout(
									null,
									new int[] { musicListIcon.getWidth(), 2, 2,
											2 }, 3618615, 222906);
							for (int j = startIndex; j < min; j++)
								try {
									Vector[] itemParts = XmlParser.acquire()
											.parseString(
													(String) parts[3]
															.elementAt(j),
													itemFields);
									TextLabel titleLabel = new TextLabel(
											(String) itemParts[1].elementAt(0),
											AppController2.darkFont);
									MenuPanel menuItem = new MenuPanel(
											titleLabel, musicListIcon, 1);
									if (itemParts[2] != null
											&& itemParts[2].size() > 0
											&& itemParts[2].elementAt(0) != null
											&& ((String) itemParts[2]
													.elementAt(0)).length() > 0) {
										TextLabel hintLabel = new TextLabel(
												(String) itemParts[2]
														.elementAt(0), style);
										hintLabel.setMode(3);
										menuItem.setHint(hintLabel);
									}
									menuItem.setTitleMode(3);
									menuItem.setPadding(AppController2.defaultItemStyle);
									menuItem.setTag(new String[] {
											(String) itemParts[0].elementAt(0),
											(String) itemParts[1].elementAt(0) });
									list.append(menuItem);
								} catch (Exception e) {
								}
							applyPending(list);
						}
					}
					break;
				} catch (Exception e) {
					break;
				}
			}
			default:
				break;
			}
			// Items already in the list count here, so a reply that failed to parse can leave
			// earlier entries in place and show no error.
			ScrollableList list = getActiveList();
			if (list != null)
				if (list.getItemCount() > 0) {
					uiHost.clearModal();
					// The tip shows only while hasHelp is odd and the pages hold more than one
					// item; doubling turns it even, so the next check here skips the tip, and the
					// change is saved.
					if (AppController2.getInstance().hasHelp % 2 != 0
							&& pageSize > 1) {
						uiHost.showDialog("小提示:\n所有列表界面的右上角有页面信息，点击左右键即可翻页哦。\n更多快捷键请查阅主菜单中的\"帮助\"。",
								new MenuItem("确定", 3152), null);
						AppController2.getInstance().hasHelp *= 2;
						AppController2.getInstance().saveUserData();
					}
				} else
					switch (channelType) {
					// An empty search result gets its own message; every other empty list reports
					// a failed fetch.
					case 702:
						uiHost.showDialog("没有找到相关歌曲", new MenuItem("确定", 3152), null);
						break;
					default:
						uiHost.showDialog("获取内容失败", new MenuItem("确定", 3152), null);
						break;
					}
		}
	}

	private void addArticleItems(ScrollableList list, int from, int to,
			Vector items) {
		Vector keys = new Vector();
		keys.addElement("w");
		keys.addElement("x");
		keys.addElement("l");
		keys.addElement("n");
		keys.addElement("y");
		// Each item is a separate XML fragment. A fragment that throws is skipped, and the loop
		// stops early if the channel leaves the screen.
		for (int idx = from; idx < to; idx++) {
			if (!isActive())
				break;
			try {
				Vector[] parts = XmlParser.acquire().parseString(
						(String) items.elementAt(idx), keys);
				TextPagePanel panel = new TextPagePanel(
						(String) parts[1].elementAt(0), AppController2.darkFont);
				panel.wrapped = true;
				TextLabel info = new TextLabel(new StringBuffer("[").append(
						(String) parts[2].elementAt(0)).append(" 阅读:").append(
						(String) parts[3].elementAt(0)).append("]").toString(),
						AppController2.lightFont);
				info.setMode(3);
				panel.setHint(info);
				String flagBits = "";
				try {
					// The icon depends on the bit worth 2 in y; for example 6 gives "110", which
					// ends in "10", so newsPicIcon is used, while 1 gives "1" and newsIcon is
					// used. An unparsable y leaves the string empty and also selects newsIcon.
					flagBits = Integer.toBinaryString(Integer
							.parseInt((String) parts[4].elementAt(0)));
					if (flagBits == null)
						flagBits = "";
				} catch (Exception e) {
				}
				panel.addAnchorImage(flagBits.endsWith("10") || flagBits.endsWith("11") ? newsPicIcon
						: newsIcon, 0, 1);
				panel.setTag(new String[] { (String) parts[0].elementAt(0),
						(String) parts[1].elementAt(0) });
				panel.setPadding(AppController2.defaultItemStyle);
				panel.setSelected(true);
				list.append(panel);
			} catch (Exception e) {
			}
		}
	}

	private void addBrowseItems(ScrollableList list, int from, int to,
			Vector items) {
		Vector keys = new Vector();
		keys.addElement("w");
		keys.addElement("o");
		keys.addElement("l");
		keys.addElement("n");
		for (int idx = from; idx < to; idx++) {
			if (!isActive())
				break;
			try {
				Vector[] parts = XmlParser.acquire().parseString(
						(String) items.elementAt(idx), keys);
				// Title from o and hint "[l 浏览:n]". Every entry gets photoIcon and is tagged {w,
				// o}.
				TextPagePanel panel = new TextPagePanel(
						(String) parts[1].elementAt(0), AppController2.darkFont);
				panel.wrapped = true;
				TextLabel info = new TextLabel(new StringBuffer("[").append(
						(String) parts[2].elementAt(0)).append(" 浏览:").append(
						(String) parts[3].elementAt(0)).append("]").toString(),
						AppController2.lightFont);
				info.setMode(3);
				panel.setHint(info);
				panel.addAnchorImage(photoIcon, 0, 1);
				panel.setTag(new String[] { (String) parts[0].elementAt(0),
						(String) parts[1].elementAt(0) });
				panel.setPadding(AppController2.defaultItemStyle);
				panel.setSelected(true);
				list.append(panel);
			} catch (Exception e) {
			}
		}
	}

	public void addSongItems(ScrollableList list, int from, int to,
			Vector items, String pid) {
		Vector keys = new Vector();
		keys.addElement("w");
		keys.addElement("x");
		keys.addElement("o");
		keys.addElement("ns");
		keys.addElement("n0");
		keys.addElement("n1");
		keys.addElement("n2");
		keys.addElement("s");
		keys.addElement("l");
		keys.addElement("lo");
		for (int idx = from; idx < to; idx++) {
			if (!isActive())
				break;
			try {
				Vector[] parts = XmlParser.acquire().parseString(
						(String) items.elementAt(idx), keys);
				String[] values = new String[10];
				// Each of the ten values is read from the first element of its result vector, so a
				// null or empty result for any key throws and skips the item.
				for (int j = 0; j < 10; j++)
					values[j] = (String) parts[j].elementAt(0);
				int duration = 0;
				int sizeK = 0;
				int rank = 0;
				// Only a size ending in K or k is parsed, without that letter; "350K" gives 350.
				// An unparsable size, l or lo leaves its value at 0.
				if (values[7] != null
						&& (values[7].endsWith("K") || values[7]
								.endsWith("k")))
					try {
						sizeK = Integer.parseInt(values[7].substring(0, values[7]
								.length() - 1));
					} catch (Exception e) {
					}
				try {
					duration = Integer.parseInt(values[9]);
				} catch (Exception e) {
				}
				try {
					rank = Integer.parseInt(values[8]);
				} catch (Exception e) {
				}
				// n0, n1 and n2 become URLs of type 2, 1 and 0, and all three take the reply's
				// pid.
				ListItem item = new ListItem(values[0], values[1], values[2],
						values[3], buildUrl(2, values[4], pid), buildUrl(1,
								values[5], pid), buildUrl(0, values[6], pid),
						duration, sizeK, rank, pid);
				// The tag is the last four characters of n2; a shorter n2 throws and skips the
				// item.
				item.setTag(values[6].substring(values[6].length() - 4));
				MenuPanel menuItem = new MenuPanel(new TextLabel(item.title,
						AppController2.darkFont));
				menuItem.setSubtitle(new TextLabel(item.subtitle,
						AppController2.darkFont));
				menuItem.addAnchorImage(musicListIcon, 0, 1);
				menuItem.setPadding(AppController2.defaultItemStyle);
				menuItem.setSelected(true);
				menuItem.setTitleMode(3);
				menuItem.setTag(item);
				// Rechecked after the item is built, so a list the user has left gets no appended
				// entry.
				if (isActive())
					list.append(menuItem);
			} catch (Exception e) {
			}
		}
	}

	private void addAlbumItems(ScrollableList list, int from, int to,
			Vector items) {
		Vector keys = new Vector();
		keys.addElement("w");
		keys.addElement("x");
		keys.addElement("o");
		TextLayout style = new TextLayout(null, new int[] {
				musicListIcon.getWidth(), 2, 2, 2 }, 3618615, 222906);
		for (int idx = from; idx < to; idx++) {
			if (!isActive())
				break;
			try {
				Vector[] parts = XmlParser.acquire().parseString(
						(String) items.elementAt(idx), keys);
				MenuPanel menuItem = new MenuPanel(new TextLabel(
						(String) parts[1].elementAt(0), AppController2.darkFont),
						musicListIcon, 1);
				Object hint = parts[2].elementAt(0);
				if (hint != null && ((String) hint).length() > 0) {
					TextLabel hintLabel = new TextLabel((String) hint, style);
					hintLabel.setMode(3);
					menuItem.setHint(hintLabel);
				}
				menuItem.setTitleMode(3);
				menuItem.setPadding(AppController2.defaultItemStyle);
				// Unlike addPicItems, the tag keeps the raw item fragment as its third element.
				menuItem.setTag(new String[] { (String) parts[0].elementAt(0),
						(String) parts[1].elementAt(0), (String) items.elementAt(idx) });
				list.append(menuItem);
			} catch (Exception e) {
			}
		}
	}

	private void addPicItems(ScrollableList list, int from, int to,
			Vector items, PaddedImage icon) {
		Vector keys = new Vector();
		keys.addElement("w");
		keys.addElement("x");
		keys.addElement("o");
		// The hint layout uses the width of the passed icon, so hints line up with that icon.
		TextLayout style = new TextLayout(null, new int[] { icon.getWidth(), 2,
				2, 2 }, 3618615, 222906);
		for (int idx = from; idx < to; idx++) {
			if (!isActive())
				break;
			try {
				Vector[] parts = XmlParser.acquire().parseString(
						(String) items.elementAt(idx), keys);
				MenuPanel menuItem = new MenuPanel(new TextLabel(
						(String) parts[1].elementAt(0), AppController2.darkFont),
						icon, 1);
				Object hint = parts[2].elementAt(0);
				if (hint != null && ((String) hint).length() > 0) {
					TextLabel hintLabel = new TextLabel((String) hint, style);
					hintLabel.setMode(3);
					menuItem.setHint(hintLabel);
				}
				menuItem.setTitleMode(3);
				menuItem.setPadding(AppController2.defaultItemStyle);
				menuItem.setTag(new String[] { (String) parts[0].elementAt(0),
						(String) parts[1].elementAt(0) });
				list.append(menuItem);
			} catch (Exception e) {
			}
		}
	}

	private String buildUrl(int type, String path, String pid) {
		StringBuffer buffer = new StringBuffer();
		String kid = AppConfig.kid.trim();
		String primaryUrl = AppConfig.requestParams[2][2].trim();
		String secondaryUrl = AppConfig.requestParams[2][1].trim();
		// Types 0 and 1 use requestParams[2][2] and put their own number in type. Type 2 uses
		// requestParams[2][1] with type=1, and any other type yields only "&pid=". For example,
		// type 0 with path "/a" gives primary + "/a?KID=" + kid + "&type=0&pid=" + pid.
		if (type == 0) {
			buffer.append(primaryUrl);
			buffer.append(path);
			buffer.append("?KID=").append(kid);
			buffer.append("&type=0");
		} else if (type == 1) {
			buffer.append(primaryUrl);
			buffer.append(path);
			buffer.append("?KID=").append(kid);
			buffer.append("&type=1");
		} else if (type == 2) {
			buffer.append(secondaryUrl);
			buffer.append(path);
			buffer.append("?KID=").append(kid);
			buffer.append("&type=1");
		}
		buffer.append("&pid=");
		// A null pid leaves the value after "&pid=" empty.
		if (pid != null)
			buffer.append(pid);
		return buffer.toString();
	}

	/**
	 * These static methods expose private state and operations to other classes in the package,
	 * taking the instance as a parameter.
	 */
	static Object getLock(ChannelList channel) {
		return channel.lock;
	}

	static boolean isActiveOf(ChannelList channel) {
		return channel.isActive();
	}

	static PopupScreen getUiHost(ChannelList channel) {
		return channel.uiHost;
	}

	/**
	 * The save flag passes through to cacheData, so callers here can re-parse cached bytes without
	 * saving them again.
	 */
	static void parseBody(ChannelList channel, byte[] data, boolean save) {
		channel.parseResponse(data, save);
	}

	static byte[] getCachedDataOf(ChannelList channel) {
		return channel.cachedData;
	}

	static void setCachedData(ChannelList channel, byte[] data) {
		channel.cachedData = data;
	}

	static void setPendingSelection(ChannelList channel, int index) {
		channel.pendingSelection = index;
	}

	static void setPendingScroll(ChannelList channel, int offset) {
		channel.pendingScroll = offset;
	}

	static boolean isPersistent(ChannelList channel) {
		return channel.persistent;
	}

	static int getRequestedPage(ChannelList channel) {
		return channel.requestedPage;
	}

	static void setRequestedPage(ChannelList channel, int page) {
		channel.requestedPage = page;
	}

	static String getCacheKey(ChannelList channel) {
		return channel.buildCacheKey();
	}

	static RecordList newCacheSchema(ChannelList channel) {
		return channel.createCacheSchema();
	}

	static void requestPage(ChannelList channel) {
		channel.requestPageFromServer();
	}
}
