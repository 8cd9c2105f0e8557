/*
 * Runs a download manager screen with three views: a form that names and places a new file (1204),
 * a list of tasks still downloading (1201) and a list of finished tasks (1202). Each task is a
 * DownloadProgressItem whose tag is a SongEntry and whose KeyedItem carries the Downloader and the
 * progress. onDownloadReady or createTask fills currentFile and opens the form; the download
 * button makes a worker run saveNewFile, which checks the input, puts a new item at the top of the
 * downloading list and starts it through startDownloadChecked and doStartDownload. Downloaders
 * report back through onResult, which sets the entry state, moves finished items and saves the
 * lists. Both Vectors are written to record stores by writeRecords and read back in the
 * constructor, and disk and store work runs on ActionThread workers through the static accessors
 * at the end.
 */
package unnamed;

import java.util.Vector;

public class DownloadPage extends AbstractDataScreen implements ResultListener2 {
	private static final PaddedImage downloadingIcon = new PaddedImage("/d_going.png", 2);
	private static final PaddedImage okIcon = new PaddedImage("/d_ok.png", 2);
	/**
	 * Two tabs: prepare selects index 0 for view 1201 and index 1 for view 1202.
	 */
	private TabBar taskTabs = new TabBar(new String[] { "下载中", "已下载" }, new PaddedImage[] { downloadingIcon,
			okIcon }, okIcon.getHeight());
	/**
	 * Entry being set up on the 1204 form. createTask sets it, action 4000 updates its folder, and
	 * saveNewFile turns its path into the full file path before it is queued.
	 */
	private SongEntry currentFile;
	/**
	 * Name typed on the form. saveNewFile only accepts it when its last four characters equal
	 * fileExtension.
	 */
	private TextInputField fileNameInput = new TextInputField("", null, 99, 50, false, 0, true, true);
	/**
	 * Its title text is the chosen folder, which saveNewFile reads back as the target directory.
	 */
	private MenuPanel savePathInput = new MenuPanel(new TextLabel(""));
	/**
	 * Built once on the first render of the form and then reused, so handleKey can find it with
	 * equals.
	 */
	private LabeledRow downloadPlayButton;
	/**
	 * Items still downloading, newest at index 0. The order is saved by writeRecords and restored
	 * by loadRecords.
	 */
	private Vector downloadingTasks = new Vector();
	/**
	 * Finished items, with each new one inserted at index 0 by onResult.
	 */
	private Vector finishedTasks = new Vector();
	/**
	 * The one page, built by getInstance.
	 */
	private static DownloadPage instance;
	/**
	 * Padding style that render applies to the save path panel.
	 */
	public CellLayout menuHolder = new CellLayout(Fonts.getSlotRow(3), Fonts.getSlotRow(3), false, null, AppController2.focusBorder);
	private final int statusIdle = 0;
	private final int statusRunning = 1;
	private final int statusPaused = 2;
	private final int statusDone = 3;
	private final int statusFailed = 4;
	/**
	 * Folder used for type 1 entries. createTask falls back to StorageManager's download folder
	 * when it is null, empty or "/", and action 4000 stores the user's choice here.
	 */
	private String downloadDir = "";
	/**
	 * Folder used for type 2 entries, with StorageManager's image folder as the fallback in
	 * createTask.
	 */
	private String downloadDirBackup = "";
	/**
	 * Extension of the entry last prepared by createTask. saveNewFile compares the typed name's
	 * last four characters against it.
	 */
	private String fileExtension = ".aac";
	/**
	 * Index in downloadingTasks of a file that saveNewFile found already queued. Action 101 or 113
	 * resumes it and sets this back to -1.
	 */
	private int pendingResumeIndex = -1;
	/**
	 * Item held back while DeviceEngine reports busy. startPendingTask starts it and clears this
	 * field.
	 */
	private DownloadProgressItem pendingTask = null;
	/**
	 * Restart flag of the last startDownloadChecked call, so action 113 can repeat the start after
	 * the player warning.
	 */
	private boolean lastRestart;
	/**
	 * Set true when doStartDownload picks an item; pauseAllTasks sets it false. saveNewFile and
	 * action 101/113 call pauseAllTasks only while it is true.
	 */
	public static boolean downloadActive = false;
	/**
	 * Action ids handed to ActionThread, which runs them off the calling thread.
	 */
	private final int saveDownloadingAction = 2;
	private final int saveResultAction = 3;
	private final int deleteFileAction = 4;
	private final int playAction = 5;
	private final int createTaskAction = 6;
	private final int checkPathAction = 7;
	/**
	 * Record store names for the downloading list and the finished list.
	 */
	private final String downloadingKey = "downloading";
	private final String downloadResultKey = "downloadResult";
	/**
	 * Column order of a stored record. loadRecords reads columns by position 0 to 10, so
	 * reordering this array breaks records already stored. Columns map to SongEntry as type,
	 * songId, artist, title, url, pid, savedName, path, downloaded, totalLength, state.
	 */
	private final String[] recordKeys = new String[] { "type", "id", "singer", "originalName", "originalUrl", "pid",
			"savedName", "path", "passLength", "totalLength", "state" };

	/**
	 * Loads the downloading list and then the finished list from their stores, so tasks kept from
	 * an earlier run show up at once.
	 */
	private DownloadPage(int pageId, int activeIndex) {
		super(pageId, activeIndex);
		loadRecords(downloadingKey, downloadingTasks);
		loadRecords(downloadResultKey, finishedTasks);
	}

	/**
	 * Builds the page on the first call with page id 12 and view 1201; later calls return the same
	 * object.
	 */
	public static DownloadPage getInstance() {
		if (instance == null)
			instance = new DownloadPage(12, 1201);
		return instance;
	}

	/**
	 * Rebuilds the content list for the active view. The form view stays empty while currentFile
	 * is null, and the two list views show the stored item objects directly.
	 */
	protected void render() {
		ScrollableList localList = ScrollableList.createDefault();
		localList.notifyChanges = true;
		switch (getActiveIndex()) {
		case 1204:
			view.setContent(LogoPanel.getInstance(), TitleBar.getInstance(), localList);
			// The items go in as hint, name label, name field, path label, path panel and button,
			// so selectItem(2) further down puts focus on the name field.
			if (currentFile != null) {
				TextPagePanel tempPanel = new TextPagePanel("请先确定文件名和保存路径，然后点击下载。");
				localList.append(tempPanel);
				tempPanel.focusable = false;
				tempPanel = new TextPagePanel(" 文件名");
				tempPanel.focusable = false;
				localList.append(tempPanel);
				// At this point the entry's saved name holds the file name and its path holds the
				// folder.
				fileNameInput.setText(currentFile.getSavedName());
				localList.append(fileNameInput);
				tempPanel = new TextPagePanel(" 保存路径");
				tempPanel.focusable = false;
				localList.append(tempPanel);
				savePathInput.setTitleText(currentFile.getPath());
				savePathInput.setPadding(menuHolder);
				savePathInput.setTitleMode(3);
				localList.append(savePathInput);
				if (downloadPlayButton == null) {
					CellLayout localCellLayout = new CellLayout(Fonts.getSlotRow(6), null, false);
					localCellLayout.padding = Fonts.getSlotRow(1);
					localCellLayout.focusBackground = new BoxBorder(20660);
					downloadPlayButton = new LabeledRow(new PaddedImage("/d_download.png"));
					downloadPlayButton.setPadding(localCellLayout);
					// Sized to the list's drawing width so the button spans the row.
					downloadPlayButton.setFixedWidth(localList.getDrawWidth());
				}
				localList.append(downloadPlayButton);
				localList.selectItem(2);
			}
			break;
		case 1201:
			view.setContent(taskTabs, TitleBar.getInstance(), localList);
			showTasks(localList, downloadingTasks);
			break;
		case 1202:
			view.setContent(taskTabs, TitleBar.getInstance(), localList);
			showTasks(localList, finishedTasks);
			break;
		}
	}

	/**
	 * Appends the stored items themselves, not copies, so progress changes made by a Downloader
	 * appear in the list. Null elements and other types are skipped.
	 */
	private void showTasks(ScrollableList list, Vector tasks) {
		if (tasks == null || list == null)
			return;
		int i = tasks.size();
		for (int j = 0; j < i; j++) {
			Object element = tasks.elementAt(j);
			if (element == null || !(element instanceof DownloadProgressItem))
				continue;
			DownloadProgressItem localDownloadProgressItem = (DownloadProgressItem) element;
			if (localDownloadProgressItem == null)
				continue;
			list.append(localDownloadProgressItem);
		}
	}

	/**
	 * Sets the soft keys and the options menu for the active view. The menu ids are handled in
	 * onAction: 112 toggles, 102 restarts, 103 removes one task, 104 clears all, 105 asks to
	 * delete a file and 106 shows file details.
	 */
	protected void commit() {
		switch (getActiveIndex()) {
		case 1204:
			view.setLeftCommand(new MenuItem("下 载", 107));
			view.setRightCommand(new MenuItem("返回", 3144));
			break;
		case 1201:
			Component body = view.getContent();
			MenuItem[] menuItems = null;
			// If the content is not a ScrollableList, menuItems stays null and that null is passed
			// to setMenuItems.
			if ((body != null) && ((body instanceof ScrollableList))) {
				int i = ((ScrollableList) view.getContent()).getItemCount();
				if (i > 0) {
					KeyedItem selectedTask = getSelectedInfo();
					MenuItem[] subItems = null;
					// The pause/resume entry is left out when the selected task is in state 3, so
					// after onResult sets state 3 only the restart entry remains.
					if ((selectedTask != null) && (selectedTask.getState() != 3)) {
						subItems = new MenuItem[2];
						subItems[0] = new MenuItem("继续/暂停下载", 112);
						subItems[1] = new MenuItem("重新下载", 102);
					} else {
						subItems = new MenuItem[1];
						subItems[0] = new MenuItem("重新下载", 102);
					}
					menuItems = new MenuItem[6];
					menuItems[0] = new MenuItem("下载操作", -1, subItems);
					menuItems[1] = new MenuItem("清除任务", 103);
					menuItems[2] = new MenuItem("清除所有任务", 104);
					menuItems[3] = new MenuItem("文件信息", 106);
					menuItems[4] = Fonts.menuPlayer;
					menuItems[5] = Fonts.menuMain;
				} else {
					menuItems = new MenuItem[2];
					menuItems[0] = Fonts.menuPlayer;
					menuItems[1] = Fonts.menuMain;
				}
			}
			view.setMenuItems(menuItems);
			view.setRightCommand(new MenuItem("返回", 3144));
			break;
		case 1202:
			body = view.getContent();
			menuItems = null;
			if ((body != null) && ((body instanceof ScrollableList))) {
				int i = ((ScrollableList) view.getContent()).getItemCount();
				if (i > 0) {
					menuItems = new MenuItem[7];
					menuItems[0] = new MenuItem("重新下载", 102);
					menuItems[1] = new MenuItem("清除任务", 103);
					menuItems[2] = new MenuItem("清除所有任务", 104);
					menuItems[3] = new MenuItem("删除文件", 105);
					menuItems[4] = new MenuItem("文件信息", 106);
					menuItems[5] = Fonts.menuPlayer;
					menuItems[6] = Fonts.menuMain;
				} else {
					menuItems = new MenuItem[2];
					menuItems[0] = Fonts.menuPlayer;
					menuItems[1] = Fonts.menuMain;
				}
			}
			view.setMenuItems(menuItems);
			view.setRightCommand(new MenuItem("返回", 3144));
			break;
		}
	}

	/**
	 * Reacts to raw key codes per view: 15 opens a popup for the selected item, 14 or 16 switches
	 * to the other tab, and 25 removes the selected task and rebuilds the view.
	 */
	protected void handleKey(int keyCode) {
		Component selected;
		switch (getActiveIndex()) {
		case 1201:
			if (keyCode == 15) {
				ScrollableList list = (ScrollableList) view.getContent();
				if (list.getItemCount() > 0) {
					KeyedItem selectedTask = getSelectedInfo();
					MenuItem[] menuItems = null;
					// The first popup entry depends on state: state 2 offers pause (100), any
					// other state except 3 offers resume (101), and state 3 offers only restart
					// and remove.
					if ((selectedTask != null) && (selectedTask.getState() != 3)) {
						menuItems = new MenuItem[3];
						menuItems[1] = new MenuItem("重新下载", 102);
						if (selectedTask.getState() == 2) {
							menuItems[0] = new MenuItem("暂停下载", 100);
							menuItems[2] = new MenuItem("清除任务", 103);
						} else {
							menuItems[0] = new MenuItem("继续下载", 101);
							menuItems[2] = new MenuItem("清除任务", 103);
						}
					} else {
						menuItems = new MenuItem[2];
						menuItems[0] = new MenuItem("重新下载", 102);
						menuItems[1] = new MenuItem("清除任务", 103);
					}
					view.showPopupMenu(menuItems, list.getSelectedItem().getVisibleY());
				}
			} else if ((keyCode == 14) || (keyCode == 16)) {
				navigateTo(1202);
			} else if (keyCode == 25) {
				removeTask(1201);
				openCurrent(1201, false);
			}
			break;
		case 1202:
			if (keyCode == 15) {
				selected = getSelectedFile();
				if ((selected != null) && ((selected instanceof DownloadProgressItem))) {
					int i = 0;
					MenuItem[] menuItems;
					// Only type 1 entries get the play entry (114); the counter i keeps the
					// remaining entries packed after it, so the array has 3 slots with play and 2
					// without.
					if (((SongEntry) ((DownloadProgressItem) selected).getTag()).getType() == 1) {
						menuItems = new MenuItem[3];
						menuItems[(i++)] = new MenuItem("立即播放", 114);
					} else
						menuItems = new MenuItem[2];
					menuItems[(i++)] = new MenuItem("重新下载", 102);
					menuItems[(i++)] = new MenuItem("清除任务", 103);
					view.showPopupMenu(menuItems, selected.getVisibleY());
				}
			} else if ((keyCode == 14) || (keyCode == 16)) {
				navigateTo(1201);
			} else if (keyCode == 25) {
				removeTask(1202);
				openCurrent(1202, false);
			}
			break;
		case 1204:
			// Key 15 on the path panel opens the folder browser at the root, and on the download
			// button it runs the same action as the left soft key (107).
			if (keyCode == 15) {
				selected = getSelectedFile();
				if (selected != null)
					if (savePathInput.equals(selected))
						StorageManager.getInstance().startBrowse(view, "/");
					else if (selected.equals(downloadPlayButton))
						onAction(107);
			}
			break;
		}
	}

	/**
	 * Shows one message for the error code; a code outside 0 to 4 shows an empty message. Code 3
	 * also resets currentFile's path to the folder currently being browsed.
	 */
	private void showFileError(int errorCode) {
		String str = "";
		if (errorCode == 0) {
			str = "文件操作失败";
		} else if (errorCode == 1) {
			str = "请选择正确路径";
		} else if (errorCode == 2) {
			str = "文件命名不正确";
		} else if (errorCode == 3) {
			currentFile.setPath(StorageManager.currentPath);
			str = "你所选择的目录是系统保护目录，不让写入数据,请选择其它目录";
		} else if (errorCode == 4) {
			str = "文件操作失败，请尝试修改读取编辑数据权限设置。";
		}
		view.showDialog(str, new MenuItem("确定", 3152), null);
	}

	protected void onModalKey(int keyCode) {
		switch (getActiveIndex()) {
		case 1204:
			if (keyCode == 15) {
				// opens the folder selected in the browse dialog
				Component dialogBody = view.getModalItem();
				// The selected folder name is appended directly to StorageManager.currentPath to
				// form the next folder to list.
				if (dialogBody != null && (dialogBody instanceof ScrollableList)) {
					Component selected = ((ScrollableList) dialogBody).getSelectedItem();
					if (selected != null && (selected instanceof MenuPanel)) {
						String folderName = ((MenuPanel) selected).getTitle().getText();
						StorageManager.getInstance().startBrowse(view,
								new StringBuffer().append(StorageManager.currentPath).append(folderName).toString());
					}
				}
			}
			break;
		}
	}

	/**
	 * Returns the KeyedItem behind the selected list entry, or null when the content is not a list
	 * or the selection is not a DownloadProgressItem.
	 */
	private KeyedItem getSelectedInfo() {
		Component body = view.getContent();
		if ((body != null) && ((body instanceof ScrollableList))) {
			ScrollableList localList = (ScrollableList) body;
			Component selected = localList.getSelectedItem();
			if ((selected != null) && ((selected instanceof DownloadProgressItem))) {
				DownloadProgressItem localDownloadProgressItem = (DownloadProgressItem) selected;
				if (localDownloadProgressItem != null) {
					return localDownloadProgressItem.getTask();
				}
			}
		}
		return null;
	}

	/**
	 * Dispatches menu and dialog actions by view first and action id second, so one id can behave
	 * differently per view: 101 and 113 do different things in the task list and in the default
	 * branch.
	 */
	protected void onAction(int actionId) {
		KeyedItem selectedTask;
		Component selected;
		int index;
		switch (getActiveIndex()) {
		case 1201:
			switch (actionId) {
			case 100:
				selectedTask = getSelectedInfo();
				if (selectedTask != null) {
					// Action 100 is the popup's pause entry; it aborts with true, the same call
					// that pauseAllTasks uses.
					selectedTask.abort(true);
				}
				break;
			case 101:
				startDownload(false);
				break;
			case 102:
				startDownload(true);
				break;
			case 103:
				// openCurrent rebuilds the view so the removed item leaves the list right away.
				index = getActiveIndex();
				removeTask(index);
				openCurrent(index, false);
				break;
			case 104:
				index = getActiveIndex();
				clearTasks(index);
				openCurrent(index, false);
				break;
			case 105:
				confirmDelete();
				break;
			case 106:
				showFileDetail((SongEntry) getSelectedFile().getTag());
				break;
			case 110:
				view.clearModal();
				deleteTask(1201);
				break;
			case 112:
				toggleTaskPause();
				break;
			// Action 113 is the OK button of the player warning from startDownloadChecked; it
			// repeats the start with the remembered restart flag.
			case 113:
				initAndStart(lastRestart);
				break;
			}

			break;
		case 1202:
			switch (actionId) {
			case 102:
				// moves the finished task back to the downloading list and starts it again
				selected = ((ScrollableList) view.getContent()).getSelectedItem();
				if ((selected != null) && ((selected instanceof DownloadProgressItem))) {
					DownloadProgressItem finishedItem = (DownloadProgressItem) selected;
					finishedTasks.removeElement(finishedItem);
					// The finished list is saved straight away, and the old file at the entry's
					// full path is deleted in a second worker before the download runs again.
					new ActionThread(this, saveResultAction).start();
					Object tag = finishedItem.getTag();
					if (tag != null) {
						SongEntry localSongEntry = (SongEntry) tag;
						ActionThread localActionThread = new ActionThread(this, deleteFileAction);
						localActionThread.setArgument(localSongEntry.getPath());
						localActionThread.start();
						// A new KeyedItem is used so the item shows no old progress, and the item
						// goes to index 0, the top of the downloading list.
						KeyedItem task = new KeyedItem();
						task.setKey(localSongEntry.getTitle());
						DownloadProgressItem localDownloadProgressItem = new DownloadProgressItem(task);
						localDownloadProgressItem.setTag(localSongEntry);
						localDownloadProgressItem.setPadding(AppController2.defaultItemStyle);
						downloadingTasks.insertElementAt(localDownloadProgressItem, 0);
					}
				}
				navigateTo(1201);
				// Starts with restart set and the running check skipped, so the entry's lengths
				// are zeroed and a fresh Downloader is attached.
				startDownloadChecked(true, -1, true);
				break;
			case 103:
				index = getActiveIndex();
				removeTask(index);
				openCurrent(index, false);
				break;
			case 104:
				index = getActiveIndex();
				clearTasks(index);
				openCurrent(index, false);
				break;
			case 105:
				confirmDelete();
				break;
			case 106:
				showFileDetail((SongEntry) getSelectedFile().getTag());
				break;
			case 110:
				view.clearModal();
				deleteTask(1202);
				break;
			case 113:
				initAndStart(lastRestart);
				break;
			case 114:
				new ActionThread(this, playAction).start();
				break;
			}

			break;
		default:
			switch (actionId) {
			case 107:
				// Action 107 comes from the form's download button or left soft key and runs the
				// file check and queueing on a worker.
				new ActionThread(this, createTaskAction).start();
				break;
			case 4000:
				// a folder was chosen in the browse dialog
				Component folderItem = ((ScrollableList) view.getModalItem()).getSelectedItem();
				String folderName = "";
				if ((folderItem != null) && ((folderItem instanceof MenuPanel))) {
					folderName = ((MenuPanel) folderItem).getTitle().getText();
					if ((folderName != null) && (folderName.equals("..")))
						folderName = "";
				}
				StringBuffer localStringBuffer = new StringBuffer();
				// The current folder is used as a prefix only when it is not the root and ends in
				// "/". With currentPath "/e/Music/" and folder "a" the result is "/e/Music/a";
				// choosing ".." gives "/e/Music/"; at the root, folder "a" gives just "a".
				if ((!StorageManager.currentPath.equals("/")) && (StorageManager.currentPath.endsWith("/")))
					localStringBuffer.append(StorageManager.currentPath);
				localStringBuffer.append(folderName);
				// The choice is kept per entry type, so the next createTask of that type starts in
				// the same folder.
				if (currentFile.getType() == 1)
					downloadDir = localStringBuffer.toString();
				else
					downloadDirBackup = localStringBuffer.toString();
				savePathInput.setTitleText(localStringBuffer.toString());
				currentFile.setPath(localStringBuffer.toString());
				// Keeps the typed name, because render refills fileNameInput from the saved name.
				currentFile.setSavedName(fileNameInput.getInputText());
				view.clearModal();
				break;
			case 101:
			// Reached from saveNewFile's "already queued, continue?" dialog (101) and from the
			// player warning (113). The steps are: optionally start with lastRestart, open the
			// downloading list, pause running tasks, then resume the queued index without a
			// restart.
			case 113:
				if (actionId == 113)
					initAndStart(lastRestart);
				openCurrent(1201, false);
				if (downloadActive)
					pauseAllTasks();
				if (pendingResumeIndex != -1) {
					startDownloadChecked(false, pendingResumeIndex, false);
					pendingResumeIndex = -1;
				}
				break;
			}

			break;
		}
	}

	/**
	 * Starts the item that doStartDownload held back while the device engine was busy. Unlike the
	 * direct path, it does not pause other tasks or set cache mode. The field is cleared even when
	 * the tag is not a SongEntry.
	 */
	public void startPendingTask() {
		if (pendingTask != null) {
			Object tag = pendingTask.getTag();
			if ((tag != null) && ((tag instanceof SongEntry))) {
				SongEntry localSongEntry = (SongEntry) tag;
				Downloader localDownloader = new Downloader(localSongEntry);
				pendingTask.getTask().setDownloader(localDownloader);
				localDownloader.setListener(this);
				localDownloader.start();
			}
			pendingTask = null;
		}
	}

	/**
	 * The selected item is cast without a type check. A task in state 2 is aborted with true, and
	 * any other state is resumed through startDownload(false).
	 */
	private void toggleTaskPause() {
		Component localComponent = ((ScrollableList) view.getContent()).getSelectedItem();
		if (localComponent != null) {
			DownloadProgressItem localDownloadProgressItem = (DownloadProgressItem) localComponent;
			if (localDownloadProgressItem != null) {
				KeyedItem task = localDownloadProgressItem.getTask();
				if (task != null)
					if (task.getState() == 2) {
						task.abort(true);
					} else {
						startDownload(false);
					}
			}
		}
	}

	/**
	 * Starts the selected item with the running check in force.
	 */
	private void startDownload(boolean restart) {
		startDownloadChecked(restart, -1, false);
	}

	/**
	 * Stores restart before the player check so that action 113 can replay it. When the player
	 * state is 2, the download starts and the menus are refreshed; otherwise a warning appears and
	 * nothing starts yet. The replay through initAndStart uses index -1 and sets skipRunningCheck
	 * equal to restart, so the index and skip flag given here are not carried over.
	 */
	private void startDownloadChecked(boolean restart, int index, boolean skipRunningCheck) {
		this.lastRestart = restart;
		if (AudioPlayer.getInstance().getState() == 2) {
			initDownloadEngine(restart, index, skipRunningCheck);
		} else {
			view.showDialog("下载过程中播放器会停止播放", new MenuItem("确定", 113), null);
			return;
		}
		commit();
	}

	private void initAndStart(boolean restart) {
		initDownloadEngine(restart, -1, restart);
	}

	/**
	 * When StorageManager is not yet initialized, this shows a progress dialog and passes the
	 * flags and the dialog's id to startTaskWithFlags instead of starting now.
	 */
	private void initDownloadEngine(boolean restart, int index, boolean skipRunningCheck) {
		if (!StorageManager.getInstance().initialized) {
			int i = view.showDialog("正在初始化下载模块...", null, new MenuItem("取消", 3152));
			StorageManager.getInstance().startTaskWithFlags(restart, index, skipRunningCheck, i);
		} else {
			doStartDownload(restart, index, skipRunningCheck);
		}
	}

	/**
	 * Saves the downloading list first, closes any dialog, and stops the playlist player unless
	 * the audio player is in state 2. It then takes the item at index, or the selected item when
	 * index is -1, and either holds it as pendingTask or attaches a new Downloader and starts it.
	 */
	public void doStartDownload(boolean restart, int index, boolean skipRunningCheck) {
		new ActionThread(this, saveDownloadingAction).start();
		view.clearModal();
		if (AudioPlayer.getInstance().getState() != 2) {
			MusicPlayListScreen.getInstance().stopPlayer();
		}
		ScrollableList localList = (ScrollableList) view.getContent();
		Component selected = null;
		if (index != -1)
			selected = localList.getItem(index);
		else
			selected = localList.getSelectedItem();
		if (selected != null) {
			DownloadProgressItem localDownloadProgressItem = (DownloadProgressItem) selected;
			if (localDownloadProgressItem != null) {
				// Set before the running check, so it is already true when the start is refused
				// further down.
				downloadActive = true;
				if (!skipRunningCheck) {
					KeyedItem task = localDownloadProgressItem.getTask();
					// Without skipRunningCheck, a task in state 2 must be stopped before it can be
					// started again.
					if ((task != null) && (task.getState() == 2)) {
						view.showDialog("请先停止下载文件，再重新开始下载。", new MenuItem("确定", 3152), null);
						return;
					}
				}
				Object tag = localDownloadProgressItem.getTag();
				if (tag != null) {
					SongEntry localSongEntry = (SongEntry) tag;
					// A restart zeroes both the passed and the total length.
					if (restart) {
						localSongEntry.setDownloaded(0L);
						localSongEntry.setTotalLength(0L);
					}
					if (DeviceEngine.getInstance().isBusy(1)) {
						// started later by startPendingTask
						pendingTask = localDownloadProgressItem;
						pendingTask.setTag(localSongEntry);
						return;
					}
					// pauseAllTasks runs before the new Downloader is attached. Any task it
					// aborts, including a running one chosen with skipRunningCheck, is aborted
					// before its replacement starts. It also clears downloadActive, which is why
					// the flag is set true again right before start.
					pauseAllTasks();
					localSongEntry.setState((byte) 2);
					Downloader localDownloader = new Downloader(localSongEntry);
					// The cache is enabled only on a restart, which also matches the lengths
					// having been zeroed above.
					localDownloader.setCacheEnabled(restart);
					localDownloadProgressItem.getTask().setDownloader(localDownloader);
					localDownloader.setListener(this);
					downloadActive = true;
					localDownloader.start();
				}
			}
		}
	}

	/**
	 * Aborts, with true, every downloading task whose KeyedItem is in state 2, then clears
	 * downloadActive. Finished tasks are not touched.
	 */
	public void pauseAllTasks() {
		int i = downloadingTasks.size();
		for (int j = 0; j < i; j++) {
			Object element = downloadingTasks.elementAt(j);
			if ((element != null) && ((element instanceof DownloadProgressItem))) {
				DownloadProgressItem localDownloadProgressItem = (DownloadProgressItem) element;
				if (localDownloadProgressItem != null) {
					KeyedItem task = localDownloadProgressItem.getTask();
					if ((task != null) && (task.getState() == 2))
						task.abort(true);
				}
			}
		}
		downloadActive = false;
	}

	/**
	 * Returns true only when the path is non-empty, opens, exists according to checkExists() == 1
	 * and is deleted. An exception shows the generic file error (code 0) and gives false, and the
	 * file handle is closed in every case.
	 */
	private boolean deleteFile(String path) {
		if ((path != null) && (path.length() > 0)) {
			FileAccess localFileAccess = new FileAccess();
			try {
				if (localFileAccess.open(path))
					if (localFileAccess.checkExists() == 1) {
						if (localFileAccess.deleteFile()) {
							return true;
						}
						return false;
					}
				return false;
			} catch (Exception localException) {
				showFileError(0);
			} finally {
				if (localFileAccess != null)
					localFileAccess.close();
			}
		}
		return false;
	}

	/**
	 * The selected item of the content list, or null when the content is not a list.
	 */
	private Component getSelectedFile() {
		Component body = view.getContent();
		if ((body != null) && ((body instanceof ScrollableList)))
			return ((ScrollableList) body).getSelectedItem();
		return null;
	}

	/**
	 * Builds the text for name, full path, total size and downloaded amount; a null entry shows
	 * the no-content text. The dialog is given the same text.
	 */
	private void showFileDetail(SongEntry songEntry) {
		StringBuffer localStringBuffer = new StringBuffer();
		localStringBuffer.append("文件详细信息");
		if (songEntry != null) {
			localStringBuffer.append("\n名称：").append(songEntry.getSavedName()).append("\n");
			localStringBuffer.append("保存路径：").append(songEntry.getPath()).append("\n");
			localStringBuffer.append("---------------------\n");
			// The total size and the downloaded amount, as in the record columns.
			localStringBuffer.append("文件总大小：").append("\n").append(StringUtil.formatSize(songEntry.getTotalLength(), 2));
			localStringBuffer.append("\n已下载：").append("\n").append(StringUtil.formatSize(songEntry.getDownloaded(), 2));
		} else {
			localStringBuffer.append("\n\n").append("无内容");
		}
		new TextPagePanel(localStringBuffer.toString()).setAlignment(1);
		view.showDialog(localStringBuffer.toString(), new MenuItem("确定", 3152), null);
	}

	/**
	 * Runs after the "delete file from phone?" dialog returns 110. In the downloading list it
	 * deletes the partial file path + ".temp". In the finished list it deletes the file itself,
	 * unless the audio player's current item equals this entry's media item. The list is changed
	 * and saved before the delete worker starts.
	 */
	private void deleteTask(int listIndex) {
		Component localComponent = getSelectedFile();
		if ((localComponent != null) && ((localComponent instanceof DownloadProgressItem))) {
			DownloadProgressItem localDownloadProgressItem = (DownloadProgressItem) localComponent;
			if (localDownloadProgressItem != null) {
				Object tag = localDownloadProgressItem.getTag();
				if ((tag != null) && ((tag instanceof SongEntry))) {
					SongEntry localSongEntry = (SongEntry) tag;
					ActionThread localActionThread = new ActionThread(this, deleteFileAction);
					StringBuffer localStringBuffer = new StringBuffer(localSongEntry.getPath());
					if (listIndex == 1201) {
						localStringBuffer.append(".temp");
						downloadingTasks.removeElement(getSelectedFile());
						new ActionThread(this, saveDownloadingAction).start();
					} else if (listIndex == 1202) {
						ListItem localMediaItem = AudioPlayer.getInstance().getCurrentItem();
						if ((localMediaItem != null) && (localMediaItem.equals(localSongEntry.toMediaItem()))) {
							view.showDialog("该文件已打开，无法删除。", new MenuItem("确定", 3152), null);
							return;
						}
						finishedTasks.removeElement(getSelectedFile());
						new ActionThread(this, saveResultAction).start();
					}
					localActionThread.setArgument(localStringBuffer.toString());
					localActionThread.start();
					// Only rebuilds the view when this page is still on screen.
					if (AppController2.getInstance().getCurrentScreen().equals(this)) {
						openCurrent(listIndex, false);
					}
				}
			}
		}
	}

	/**
	 * Removes the selected item from the named list and saves that list. For the downloading list
	 * it first aborts the task with false and then deletes the partial ".temp" file. For the
	 * finished list the file on disk is kept. Any exception returns false.
	 */
	public boolean removeTask(int listIndex) {
		try {
			Component localComponent = getSelectedFile();
			if ((localComponent == null) || (!(localComponent instanceof DownloadProgressItem)))
				return false;
			DownloadProgressItem localDownloadProgressItem = (DownloadProgressItem) localComponent;
			if (localDownloadProgressItem == null)
				return false;
			if (listIndex == 1201) {
				setTaskPaused(localDownloadProgressItem, false);
				downloadingTasks.removeElement(localDownloadProgressItem);
				new ActionThread(this, saveDownloadingAction).start();
				Object tag = localDownloadProgressItem.getTag();
				if (tag != null) {
					SongEntry localSongEntry = (SongEntry) tag;
					ActionThread localActionThread = new ActionThread(this, deleteFileAction);
					localActionThread.setArgument(new StringBuffer().append(localSongEntry.getPath()).append(".temp").toString());
					localActionThread.start();
				}
			} else if (listIndex == 1202) {
				finishedTasks.removeElement(localDownloadProgressItem);
				new ActionThread(this, saveResultAction).start();
			}
			view.clearModal();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Forwards flag to abort. Removal paths pass false, while the pause paths elsewhere call abort
	 * with true.
	 */
	private void setTaskPaused(DownloadProgressItem item, boolean flag) {
		if (item != null) {
			KeyedItem task = item.getTask();
			if (task != null)
				task.abort(flag);
		}
	}

	/**
	 * Yes sends 110, which runs deleteTask for the current list.
	 */
	private void confirmDelete() {
		view.showDialog("是否从手机中彻底删除该文件?", new MenuItem("是", 110), new MenuItem("否", 3152));
	}

	/**
	 * For the downloading list, each task is aborted with false and its ".temp" file is deleted
	 * before the list is emptied and saved. For the finished list only the list is emptied and
	 * saved, and the files stay. Returns false only if an exception is thrown.
	 */
	private boolean clearTasks(int listIndex) {
		try {
			switch (listIndex) {
			case 1201:
				int i = downloadingTasks.size();
				for (int j = 0; j < i; j++) {
					Object element = downloadingTasks.elementAt(j);
					if ((element != null) && ((element instanceof DownloadProgressItem))) {
						setTaskPaused((DownloadProgressItem) element, false);
						Object tag = ((DownloadProgressItem) element).getTag();
						if (tag != null) {
							SongEntry localSongEntry = (SongEntry) tag;
							ActionThread localActionThread = new ActionThread(this, deleteFileAction);
							localActionThread.setArgument(new StringBuffer().append(localSongEntry.getPath()).append(".temp").toString());
							localActionThread.start();
						}
					}
				}
				downloadingTasks.removeAllElements();
				new ActionThread(this, saveDownloadingAction).start();
				break;
			case 1202:
				finishedTasks.removeAllElements();
				new ActionThread(this, saveResultAction).start();
				break;
			}

			return true;
		} catch (Exception localException) {
		}
		return false;
	}

	/**
	 * Matches by full path and also removes the match from the vector, so the caller must
	 * place the returned item elsewhere. Empty or null paths never match.
	 */
	private DownloadProgressItem findTask(Vector tasks, SongEntry songEntry) {
		if ((tasks != null) && (songEntry != null)) {
			int i = tasks.size();
			for (int j = 0; j < i; j++) {
				Object element = tasks.elementAt(j);
				if (element == null || !(element instanceof DownloadProgressItem))
					continue;
				DownloadProgressItem localDownloadProgressItem = (DownloadProgressItem) element;
				Object tag = localDownloadProgressItem.getTag();
				if ((tag != null) && ((tag instanceof SongEntry))) {
					String str = ((SongEntry) tag).getPath();
					if ((str != null) && (str.length() > 0) && (str.equals(songEntry.getPath()))) {
						// Returning right after removeElementAt means the shifted indexes are
						// never read.
						tasks.removeElementAt(j);
						return localDownloadProgressItem;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Matches by path without changing the vector. tasks and songEntry.getPath() must be
	 * non-null.
	 */
	private int indexOfTask(Vector tasks, SongEntry songEntry) {
		if (songEntry != null) {
			int i = tasks.size();
			for (int j = 0; j < i; j++) {
				Object element = tasks.elementAt(j);
				if ((element != null) && ((element instanceof DownloadProgressItem))) {
					DownloadProgressItem localDownloadProgressItem = (DownloadProgressItem) element;
					Object tag = localDownloadProgressItem.getTag();
					if ((tag != null) && ((tag instanceof SongEntry))) {
						// Returns the first match only. saveNewFile uses this to spot a duplicate
						// full path in either list.
						if (songEntry.getPath().equals(((SongEntry) tag).getPath()))
							return j;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Entry point for a new download request. Null data is ignored, and when storage is not ready
	 * the request and a progress dialog id are handed to StorageManager.startTaskWithData instead.
	 */
	public void onDownloadReady(int type, int quality, Object data) {
		if (data == null)
			return;
		if (!StorageManager.getInstance().initialized) {
			int i = view.showDialog("正在初始化下载模块...", null, new MenuItem("取消", 3152));
			StorageManager.getInstance().startTaskWithData(type, quality, data, i);
		} else {
			createTask(type, quality, data);
		}
	}

	/**
	 * Prepares currentFile from the request and opens the form. Type 1 needs a ListItem and type 2
	 * a SongEntry; any other combination leaves currentFile as it was but still opens the form.
	 */
	public void createTask(int type, int quality, Object data) {
		if ((type == 1) && ((data instanceof ListItem))) {
			ListItem localListItem = (ListItem) data;
			// Quality 4 takes the address from the item's date field, and every other quality
			// takes detailUrl.
			String url = "";
			if (quality == 4)
				url = localListItem.date;
			else
				url = localListItem.detailUrl;
			String name;
			if (quality == 3)
				name = new StringBuffer().append("(原版)").append(localListItem.title).toString();
			else
				name = new StringBuffer().append("(压缩)").append(localListItem.title).toString();
			SongEntry localSongEntry = new SongEntry(1, localListItem.key, localListItem.subtitle, localListItem.title, url, localListItem.link);
			// The saved name is prefix, title, "-", subtitle and the item's tag. For quality 3,
			// title "A", subtitle "B" and tag ".aac" it becomes "(原版)A-B.aac". The path at this
			// point is only the folder.
			StringBuffer localStringBuffer = new StringBuffer(name);
			fileExtension = localListItem.getTag();
			localStringBuffer.append("-").append(localListItem.subtitle).append(localListItem.getTag());
			localSongEntry.setSavedName(localStringBuffer.toString());
			if ((downloadDir == null) || ("/".equals(downloadDir)) || (downloadDir.length() == 0))
				downloadDir = StorageManager.getInstance().downloadDir;
			localSongEntry.setPath(downloadDir);
			currentFile = localSongEntry;
		} else if ((type == 2) && ((data instanceof SongEntry))) {
			if ((downloadDirBackup == null) || ("/".equals(downloadDirBackup)) || (downloadDirBackup.length() == 0))
				downloadDirBackup = StorageManager.getInstance().imageDir;
			currentFile = (SongEntry) data;
			String fileName = currentFile.getTitle();
			// The title must end in a 4-character extension. "cover.jpg" becomes title "cover" and
			// extension ".jpg", and the full name is kept as the saved name. Titles shorter than 4
			// characters throw.
			currentFile.setTitle(fileName.substring(0, fileName.length() - 4));
			currentFile.setPath(downloadDirBackup);
			currentFile.setSavedName(fileName);
			fileExtension = fileName.substring(fileName.length() - 4);
		}
		// Opens page 12 on the form view; render fills the form from currentFile.
		AppController2.getInstance().navigateTo(12, 1204, true);
		invalidateView();
	}

	/**
	 * Back leaves for page 1, view 102.
	 */
	public void onBack() {
		AppController2.getInstance().navigateTo(1, 102, true);
	}

	protected boolean acceptData(Object data) {
		return false;
	}

	protected Object buildModel() {
		return null;
	}

	protected int getStateWeight() {
		return CellKey.KIND_THIRD;
	}

	/**
	 * Sets the header before drawing: the logo panel title for the form, and the tab bar title and
	 * tab for the two lists.
	 */
	protected void prepare() {
		switch (getActiveIndex()) {
		case 1204:
			LogoPanel.getInstance().hideInfo();
			LogoPanel.getInstance().setTitle("下载管理");
			break;
		case 1201:
		case 1202:
			taskTabs.setTitle("下载管理");
			taskTabs.setSelectedIndex(getActiveIndex() == 1201 ? 0 : 1);
		}
	}

	protected void onLoaded() {
	}

	/**
	 * While this page is current, the popup, loading view and dialog are closed for every result,
	 * even when songEntry is null or the result is unknown; another page's dialog is left alone.
	 */
	public void onResult(SongEntry songEntry, byte result) {
		if (equals(AppController2.getInstance().getCurrentScreen())) {
			view.hidePopupMenu();
			view.clearModal();
			view.clearModal();
		}
		// A null entry only closes the dialogs.
		if (songEntry == null)
			return;
		switch (result) {
		case 1:
		case 2:
		case 5:
			// Results 1, 2 and 5 leave the task in the downloading list with state 3.
			songEntry.setState((byte) 3);
			// commit is needed because the pause/resume menu entry depends on state 3.
			commit();
			invalidateView();
			new ActionThread(this, saveDownloadingAction).start();
			break;
		case 3:
			songEntry.setState((byte) 4);
			// findTask takes the item out of the downloading list, and it is added only once, at
			// the top of the finished list.
			DownloadProgressItem localDownloadProgressItem = findTask(downloadingTasks, songEntry);
			if (localDownloadProgressItem != null)
				finishedTasks.insertElementAt(localDownloadProgressItem, 0);
			// Only type 1 entries are added to the playlist and to the downloaded songs.
			if (songEntry.getType() == 1) {
				MusicPlayListScreen.getInstance().addToPlayList(songEntry.toMediaItem());
				MusicPlayListScreen.getInstance().addDownloaded(songEntry.toMediaItem());
			}
			if (equals(AppController2.getInstance().getCurrentScreen())) {
				render();
				commit();
				invalidateView();
			}
			new ActionThread(this, saveDownloadingAction).start();
			new ActionThread(this, saveResultAction).start();
			break;
		case 4:
			// Result 4 sets state 1 and saves the downloading list.
			songEntry.setState((byte) 1);
			new ActionThread(this, saveDownloadingAction).start();
		}
	}

	/**
	 * Runs on a worker through saveNewFileOf. The typed name must be at least four characters long
	 * and end in fileExtension: with ".aac", "song.aac" passes and "song.mp3" shows error 2. The
	 * folder must not be "" or "/". A probe file test.temp is then opened in the folder and
	 * deleted, and if the open fails the user gets error 3.
	 */
	private void saveNewFile() {
		if (currentFile != null) {
			String fileName = fileNameInput.getInputText();
			if ((fileName.length() < 4) || (!fileExtension.equals(fileName.substring(fileName.length() - 4)))) {
				showFileError(2);
				return;
			}
			String dir = savePathInput.getTitle().getText();
			if ((dir.equals("")) || (dir.equals("/"))) {
				showFileError(1);
				return;
			}
			// probes whether the folder is writable
			FileAccess localFileAccess = new FileAccess();
			boolean bool = localFileAccess.open(new StringBuffer().append(dir).append("test.temp").toString());
			localFileAccess.deleteFile();
			localFileAccess.close();
			if (!bool) {
				showFileError(3);
			} else {
				currentFile.setSavedName(fileName);
				// From here on, the entry's path holds the full file path, the key used by
				// indexOfTask, findTask and the ".temp" deletions.
				currentFile.setPath(new StringBuffer().append(dir).append(fileName).toString());
				view.clearModal();
				// A full path already in the downloading list leads to a continue question that
				// stores the index for action 101. One in the finished list is refused.
				int i = indexOfTask(downloadingTasks, currentFile);
				if (i != -1) {
					view.showDialog("该文件已经在下载列表中，是否继续下载？", new MenuItem("是", 101), new MenuItem("否", 3152));
					pendingResumeIndex = i;
					return;
				}
				if ((i = indexOfTask(finishedTasks, currentFile)) != -1) {
					view.showDialog("该目录已经存在该文件", new MenuItem("确定", 3152), null);
					return;
				}
				if (downloadActive)
					pauseAllTasks();
				KeyedItem task = new KeyedItem();
				task.setKey(currentFile.getTitle());
				DownloadProgressItem newItem = new DownloadProgressItem(task);
				newItem.setPadding(AppController2.defaultItemStyle);
				newItem.setTag(currentFile);
				// Inserted at index 0, then the list is rebuilt, and the selected item is tagged
				// with currentFile and started with restart and the running check skipped.
				downloadingTasks.insertElementAt(newItem, 0);
				openCurrent(1201, false);
				Component selected = getSelectedFile();
				if ((selected != null) && ((selected instanceof DownloadProgressItem))) {
					((DownloadProgressItem) selected).setTag(currentFile);
					startDownloadChecked(true, -1, true);
				}
			}
		}
	}

	/**
	 * Writes the list matching key as one row per item in a store opened with the shared schema.
	 * An unknown key saves nothing and still returns true; an exception returns false, and the
	 * store is closed in either case.
	 */
	private boolean writeRecords(String key) {
		RecordList localRecordList = createRecordSchema();
		if (localRecordList != null) {
			RecordStoreWrapper localRecordStoreWrapper = null;
			try {
				localRecordStoreWrapper = TaskRegistry.getInstance().create(key, localRecordList, true);
				if (downloadResultKey.equals(key)) {
					localRecordStoreWrapper.saveRecord(buildRecords(finishedTasks, localRecordList));
				} else if (downloadingKey.equals(key)) {
					localRecordStoreWrapper.saveRecord(buildRecords(downloadingTasks, localRecordList));
				}
				return true;
			} catch (Exception localException) {
			} finally {
				if (localRecordStoreWrapper != null)
					localRecordStoreWrapper.close();
			}
		}
		return false;
	}

	/**
	 * Builds one row per Vector element. The row is created before the type check, so an element
	 * that is not an item still adds an empty row. Numbers are written as decimal text, so a
	 * downloaded length of 1024 is stored as "1024", the form loadRecords parses back. Returns
	 * null on an exception.
	 */
	private RecordRow[] buildRecords(Vector tasks, RecordList recordList) {
		if ((tasks != null) && (recordList != null)) {
			int i = tasks.size();
			RecordRow[] arrayOfRecordRow = new RecordRow[i];
			try {
				for (int j = 0; j < i; j++) {
					arrayOfRecordRow[j] = new RecordRow(recordList);
					Object element = tasks.elementAt(j);
					if ((element == null || !(element instanceof DownloadProgressItem))) {
						continue;
					}
					DownloadProgressItem localDownloadProgressItem = (DownloadProgressItem) tasks
							.elementAt(j);
					Object tag = localDownloadProgressItem.getTag();
					if ((tag != null) && ((tag instanceof SongEntry))) {
						SongEntry localSongEntry = (SongEntry) localDownloadProgressItem.getTag();
						arrayOfRecordRow[j].setValue(recordKeys[0], new StringBuffer().append(localSongEntry.getType())
								.append("").toString());
						arrayOfRecordRow[j].setValue(recordKeys[1], localSongEntry.getSongId());
						arrayOfRecordRow[j].setValue(recordKeys[2], localSongEntry.getArtist());
						arrayOfRecordRow[j].setValue(recordKeys[3], localSongEntry.getTitle());
						arrayOfRecordRow[j].setValue(recordKeys[4], localSongEntry.getUrl());
						arrayOfRecordRow[j].setValue(recordKeys[5], localSongEntry.getPid());
						arrayOfRecordRow[j].setValue(recordKeys[6], localSongEntry.getSavedName());
						arrayOfRecordRow[j].setValue(recordKeys[7], localSongEntry.getPath());
						arrayOfRecordRow[j].setValue(recordKeys[8], new StringBuffer().append(localSongEntry.getDownloaded())
								.append("").toString());
						arrayOfRecordRow[j].setValue(recordKeys[9], new StringBuffer().append(localSongEntry.getTotalLength())
								.append("").toString());
						arrayOfRecordRow[j]
								.setValue(recordKeys[10], new StringBuffer().append(localSongEntry.getState()).append("")
										.toString());
					}
				}
				return arrayOfRecordRow;
			} catch (Exception localException) {
				localException.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Runs on a worker through playFileOf. If the selected entry's file exists and the list is not
	 * empty, this opens view 501 of page 5 and plays the entry. A missing file leads to a question
	 * whose Yes sends 103 to remove the task. Exceptions are ignored and the file handle is always
	 * closed.
	 */
	private void playFile() {
		Component localComponent = getSelectedFile();
		if ((localComponent != null) && ((localComponent instanceof DownloadProgressItem))) {
			Object tag = localComponent.getTag();
			if ((tag != null) && ((tag instanceof SongEntry))) {
				String str = ((SongEntry) tag).getPath();
				FileAccess localFileAccess = new FileAccess();
				try {
					if (localFileAccess.open(str))
						if (localFileAccess.checkExists() == 1) {
							localComponent = view.getContent();
							if ((localComponent != null) && ((localComponent instanceof ScrollableList))
									&& (((ScrollableList) localComponent).getItemCount() > 0)) {
								AppController2.getInstance().navigateTo(5, 501, true);
								MusicPlayListScreen.getInstance().playDownloadedSong(((SongEntry) tag).toMediaItem());
							}
						} else {
							view.showDialog("打开文件失败，是否从列表中删除？", new MenuItem("是", 103),
									new MenuItem("否", 3152));
						}
				} catch (Exception localException) {
				} finally {
					localFileAccess.close();
				}
			}
		}
	}

	/**
	 * Declares one column per recordKeys entry, eleven in all, each with type code 3 and in array
	 * order. Returns null if building fails.
	 */
	private RecordList createRecordSchema() {
		try {
			RecordList localRecordList = new RecordList(recordKeys.length);
			localRecordList.addItem(recordKeys[0], (byte) 3);
			localRecordList.addItem(recordKeys[1], (byte) 3);
			localRecordList.addItem(recordKeys[2], (byte) 3);
			localRecordList.addItem(recordKeys[3], (byte) 3);
			localRecordList.addItem(recordKeys[4], (byte) 3);
			localRecordList.addItem(recordKeys[5], (byte) 3);
			localRecordList.addItem(recordKeys[6], (byte) 3);
			localRecordList.addItem(recordKeys[7], (byte) 3);
			localRecordList.addItem(recordKeys[8], (byte) 3);
			localRecordList.addItem(recordKeys[9], (byte) 3);
			localRecordList.addItem(recordKeys[10], (byte) 3);
			return localRecordList;
		} catch (Exception localException) {
		}
		return null;
	}

	/**
	 * Does nothing if the store does not exist. Rows are appended in stored order, so the
	 * newest-first order is kept. A row whose numbers fail to parse is skipped on its own, while
	 * any other exception ends the load and keeps the rows read so far.
	 */
	private void loadRecords(String key, Vector tasks) {
		if (RecordStoreWrapper.exists(key)) {
			RecordList localRecordList = createRecordSchema();
			if (localRecordList != null) {
				RecordStoreWrapper localRecordStoreWrapper = null;
				try {
					localRecordStoreWrapper = TaskRegistry.getInstance().create(key, localRecordList, true);
					Vector[] arrayOfVector = localRecordStoreWrapper.readRecords();
					if (arrayOfVector != null)
						for (int i = 0; i < arrayOfVector.length; i++) {
							try {
								int type = Integer.parseInt((String) arrayOfVector[i].elementAt(0));
								String songId = (String) arrayOfVector[i].elementAt(1);
								String singer = (String) arrayOfVector[i].elementAt(2);
								String title = (String) arrayOfVector[i].elementAt(3);
								String url = (String) arrayOfVector[i].elementAt(4);
								String pid = (String) arrayOfVector[i].elementAt(5);
								SongEntry localSongEntry = new SongEntry(type, songId, singer, title, url, pid);
								localSongEntry.setSavedName((String) arrayOfVector[i].elementAt(6));
								localSongEntry.setPath((String) arrayOfVector[i].elementAt(7));
								long passed = Long.parseLong((String) arrayOfVector[i].elementAt(8));
								long total = Long.parseLong((String) arrayOfVector[i].elementAt(9));
								byte state = Byte.parseByte((String) arrayOfVector[i].elementAt(10));
								localSongEntry.setDownloaded(passed);
								localSongEntry.setTotalLength(total);
								// A passed length above the total length forces state 3, whatever
								// state was stored.
								if (passed > total)
									localSongEntry.setState((byte) 3);
								else {
									localSongEntry.setState(state);
								}
								KeyedItem task = new KeyedItem();
								task.setKey(localSongEntry.getTitle());
								// The task gets the passed and the total length.
								task.setDownloaded(passed);
								task.setTotalLength(total);
								task.setState(localSongEntry.getState());
								DownloadProgressItem localDownloadProgressItem = new DownloadProgressItem(task);
								localDownloadProgressItem.setPadding(AppController2.defaultItemStyle);
								localDownloadProgressItem.setTag(localSongEntry);
								tasks.addElement(localDownloadProgressItem);
							} catch (NumberFormatException localNumberFormatException) {
							}
						}
				} catch (Exception localException) {
					return;
				} finally {
					if ((localRecordStoreWrapper != null) && (localRecordStoreWrapper.isOpen()))
						localRecordStoreWrapper.close();
				}
			}
		}
	}

	/**
	 * Reports of this kind are ignored by this page.
	 */
	public void onResult(ReportEntry report) {
	}

	/**
	 * Accessors for ActionThread, which runs these private tasks off the calling thread.
	 */
	static boolean writeRecordsOf(DownloadPage page, String key) {
		return page.writeRecords(key);
	}

	static boolean deleteFileOf(DownloadPage page, String path) {
		return page.deleteFile(path);
	}

	static void playFileOf(DownloadPage page) {
		page.playFile();
	}

	static void saveNewFileOf(DownloadPage page) {
		page.saveNewFile();
	}
}
