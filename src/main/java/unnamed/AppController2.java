/*
 * Acts as the single controller of the application: it turns key and command codes into screen
 * actions, switches between singleton screens by numeric code, and keeps a back-history of
 * Placement entries plus a per-screen state cache of CellKey entries. Each navigateTo first saves
 * the outgoing screen's state, may push it onto the history, and then loads the target screen.
 * goBack pops the history and navigates again without pushing. Separately, saveUserData and
 * loadUserData copy settings between AppConfig, DeviceEngine and AudioPlayer and a one-record
 * store, in the column order given by storeKeys. sendRequest sends a registration-style SMS built
 * from the device id.
 */
package unnamed;

import com.yy.app.YYMidlet;

import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Display;

public class AppController2 {
 
	private YYMidlet midlet;
	/**
	 * Lazily created by getInstance; instanceCreated turns true at the same moment and stays true.
	 */
	private static AppController2 instance;
	public static final BoxBorder focusBorder = new BoxBorder(-1 ,0x5C9ACB ,1);
	public static final BoxBorder plainBorder = new BoxBorder(-1 ,0x5C9ACB ,1);
	public static final CellLayout defaultItemStyle = 
			new CellLayout(Fonts.getSlotRow(1), Fonts.getSlotRow(3),false, null,focusBorder);
	public static final TextLayout darkFont = 
		new TextLayout(null,Fonts.getSlotRow(2), 0x373737, 0x373737);
	public static final TextLayout lightFont = 
		new TextLayout(null,Fonts.getSlotRow(2), 0x8BC1E3, 0x8BC1E3);
	public static boolean instanceCreated = false;
	//界面相关
	private AbstractDataScreen currentScreen;
	/**
	 * Stack of Placement entries, each holding a column and row; the top is the most recent entry.
	 */
	private Stack history = new Stack();              
	/**
	 * Vector of CellKey entries with at most one per cell, as storeScreenState keeps it; every
	 * access synchronizes on this vector.
	 */
	private Vector screenStates = new Vector();
	/**
	 * Stays false until enableSoftKeys runs; until then onSoftKey sends every code straight to the
	 * current screen.
	 */
	private boolean softKeysEnabled = false; 
	public boolean dirty = false;
	public int hasHelp = 1;

	
	/**
	 * Synchronized so that two threads calling first at the same time cannot both build a
	 * controller.
	 */
	public synchronized static AppController2 getInstance() {
		if (instance == null) {
			instance = new AppController2();
			instanceCreated = true;
		}
		return instance;
	}

	/**
	 * The first navigateTo passes follow=false, so the start screen never enters the back-history.
	 */
	public void start(YYMidlet midlet) {
	
		this.midlet = midlet;
		AppController.getInstance().setDisplay(Display.getDisplay(this.midlet));
		navigateTo(1, 101, false);
		new InitThread(this);
	}
	
	public void reportFlow() { 
		FlowMonitor.getInstance().saveAsync(AppConfig.todayBytes, AppConfig.monthBytes);

	}
	
	public void onSoftKey ( int code ) {
		
		if(currentScreen==null) return;

		if (softKeysEnabled) {
			switch (code) {
				case 0:	      //进入播放列表
					// When the playlist screen is already current, code 0 breaks out and reaches
					// that screen's handleKey.
					if (!(currentScreen instanceof MusicPlayListScreen)) {
						navigateTo(5, 501, true);
						return;
					}
					break;
	            // Codes 2 and 8 reach the screen only when the playlist screen is current and in
	            // state 502; otherwise they change the volume and stop here.
	            case 2:
	              	if ((currentScreen instanceof MusicPlayListScreen) && MusicPlayListScreen.getInstance().getActiveIndex() == 502 ) {
		                break;
	              	}
	              	else {
		                MusicPlayListScreen.getInstance().adjustVolume(true);
		                return;
	              	}
	            case 8:
	              	if ((currentScreen instanceof MusicPlayListScreen) && MusicPlayListScreen.getInstance().getActiveIndex() == 502 ) {
		                break;
	              	}
	              	else {
		                MusicPlayListScreen.getInstance().adjustVolume(false);
		                return;
	              	}
				// Codes 5, 6 and 4 always act on the playlist singleton, whichever screen is
				// current, and the screen never sees them.
				case 5:
					MusicPlayListScreen.getInstance().togglePlay();
					return;

				case 6: //下一首
					MusicPlayListScreen.switchTrack(true);
					return;

				case 4: //上一首
					MusicPlayListScreen.switchTrack(false);
					return;

				default:
					break;
			}
		}
		
		// Reached when soft keys are disabled, for codes the switch breaks on, and for codes it
		// does not list.
		currentScreen.handleKey(code);
	}
	
	public void onKeyPressed(int code) {
		
		if(currentScreen==null) return;			
		currentScreen.onModalKey(code);
	}
	
	public void onKeyReleased(int code) {
		
		if(currentScreen==null) return;	
		currentScreen.onKeyReleased(code);
	}

	/**
	 * 3140 and 3145 open fixed screens with history, 3152 only closes the modal, 3155 ends a music
	 * scan, and any other code goes to the current screen's onAction.
	 */
	public void handleCommand ( int code ) {
	
		switch ( code ) {
			
			case 3140:
				navigateTo(5, 501, true);
				break;
			case 3145:
				navigateTo(1, 102, true);
				break;
			case 3144:
				// The modal is cleared first; when the history is empty, the screen's own onBack
				// handles the back command instead.
				AppController.getInstance().getRootScreen().clearModal();
				if(!goBack() && currentScreen != null) {
					currentScreen.onBack();
				}
				break;
			case 3152:
				AppController.getInstance().getRootScreen().clearModal();
				break;
			// finishEditing reads currentScreen.view, so it runs only while a screen exists.
			case 3155:
				
				if (currentScreen!=null) {
					finishEditing();
				}
				break;
			default:
				if(currentScreen==null) return;
				currentScreen.onAction(code);
			}
	}

	public void onPause() {
		if(currentScreen!=null) {
			currentScreen.commit();
		}
	}
	
	public AbstractDataScreen getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * The outgoing screen's state is always stored, even when the target code is unknown and the
	 * screen stays the same.
	 */
	public void navigateTo(int screen, int page, boolean follow, boolean fromServer) {
		if(currentScreen!=null) {
			storeState(new CellKey(currentScreen.getScreenId(), currentScreen.getActiveIndex(),
					currentScreen.buildModel(), currentScreen.getStateWeight()));
		}
		
		// Pushes only on a forward move to a different page. Example: with the current active
		// index 102, navigateTo(1, 102, true) pushes nothing.
		if(currentScreen!=null && follow && 
				page!=currentScreen.getActiveIndex())
			pushHistory(currentScreen.getScreenId(), currentScreen.getActiveIndex());
		

		
		AbstractDataScreen next = createScreen(screen);
		// An unknown screen code gives null, which leaves currentScreen unchanged.
		if (next != null) {

			// Screen 3 is told whether this is a forward move.
			if(screen == 3) {
				((ListScreen)next).forwardMove = follow;
			}
				
			next.setCurrentIndex(page);
				
			// currentScreen is replaced before load runs, so any call load makes back into this
			// controller already finds the new screen.
			currentScreen = next;
			
			next.load(fromServer);
		}
	}

	/**
	 * Maps codes 1 to 13 to screen singletons; any other code returns null, and callers must check
	 * for that.
	 */
	public AbstractDataScreen createScreen(int screen)
	{
		AbstractDataScreen next = null;
		switch(screen)
		{
		case 1:
			next = DeviceEngine.getInstance();
			break;
		case 2:
			next = NewsPage.getInstance();
			break;
		case 3:
			next = ListScreen.getInstance();
			break;
		case 4:
			next = MusicDiscoverScreen.getInstance();
			break;
		case 5:
			next = MusicPlayListScreen.getInstance();
			break;
		case 6:
			next = MenuScreen.getInstance();
			break;
		case 7:
			next = SearchPage.getInstance();
			break;
		case 8:
			next = PersonalInfoPage.getInstance();
			break;
		case 9:
			next = SongDetailPage.getInstance();
			break;
		case 10:
			next = SimilarSongTask.getInstance();
			break;
		case 11:
			next = SendMessageForm.getInstance();
			break;
		case 12:
			next = DownloadPage.getInstance();
			break;
		case 13:
			next = PictureAlbumScreen.getInstance();
			break;
		default:
			break;
		}
		return next;
	}
	
	public void navigateTo(int screen, int page, boolean follow) {
		
		navigateTo(screen, page, follow, false);
	}
	
	/**
	 * Matches on column and row only and returns the lowest index, counted from the bottom of the
	 * stack, or -1.
	 */
	private int findHistoryIndex(Placement placement) {
		if (placement != null) {
			int size = history.size();
			for (int i = 0; i < size; i++) {
				Placement current = (Placement) history.elementAt(i);
				if (placement.column == current.column && placement.row == current.row) {
					return i;
				}
			}
		}
		return -1;
	}
	
	public void clearHistory() {
		history.removeAllElements();
	}

	// checks only the last four history entries
	private boolean isInRecentHistory(int column, int row) {
		int steps = 3;
		for (int i = history.size()-1; i >= 0 && steps >= 0; --i, --steps) {
			Placement prev = (Placement) history.elementAt(i);
			if (column == prev.column && row == prev.row) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A new placement is appended. For one already present and not on top, every entry below it is
	 * removed. Example: [A,B,C,D] plus B gives [B,C,D]. Pushing the top entry again changes
	 * nothing.
	 */
	public void pushHistory(int column, int row) {
		Placement placement = new Placement(this, column, row);
		int index = findHistoryIndex(placement);
		if (index == -1) {
			history.addElement(placement);
		} else {
			if (index < history.size() - 1) {
				for (int i = 0; i < index; i++) {
					history.removeElementAt(0);
				}
			}
		}
	}

	/**
	 * Any exception from the pop or from navigation is swallowed, and the method then reports
	 * false.
	 */
	public boolean goBack() {
		
		try {
			if (history.size() > 0) {
				Placement placement = (Placement) history.pop();
				if (placement != null) {
					// follow=false keeps the entry just popped from being pushed straight back.
					navigateTo(placement.column, placement.row, false);
					return true;
				}
			}
		} catch (Exception ignore) {
		}
		return false;
	}
	
	/**
	 * Returns the payload of the first entry whose row and column match; with remove set, that
	 * entry is also taken out. Null slots are skipped.
	 */
	private Object findScreenState (int row, int column, boolean remove) {

		synchronized (screenStates) {
			for (int i = 0, size = screenStates.size(); i < size; i++) {
				if(screenStates.elementAt(i) != null){
			
					CellKey cellKey = (CellKey) screenStates.elementAt(i);
					if (cellKey.getRow() == row && cellKey.getColumn() == column) {
						if (remove) {
							screenStates.removeElementAt(i);
						}
						return cellKey.getPayload();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Overwrites in place an entry that sameCell matches, so each cell keeps one state; otherwise
	 * the state is appended. A null state is ignored.
	 */
	private void storeScreenState (  CellKey state ) {
		
		if (state == null) {
			return;
		}

		synchronized (screenStates) {
			boolean same = false;
			for (int i = 0, size = screenStates.size(); i < size; i++) {
				if(screenStates.elementAt(i) != null){
					
					if (state.sameCell((CellKey) screenStates.elementAt(i))) {
						same = true;
						screenStates.setElementAt(state, i);
						break;
					}
				}
			}

			if (!same) {
				screenStates.addElement(state);
			}
		}
	}

	public void storeState(Object state) {
		if ( state instanceof CellKey ) { 
			storeScreenState((CellKey) state);
			return;
		}
	}
	
	public Object getScreenState (  int row, int column ) {
		return findScreenState(row, column, false);
	}

	/**
	 * Drops every state whose weight is at least minWeight, except cells found among the last four
	 * history entries.
	 */
	public void discardStatesOlderThan ( int minWeight ) {

		synchronized (screenStates) {
			// The index advances only when nothing was removed, because a removal shifts the next
			// entry into slot i.
			for (int i = 0; i < screenStates.size(); ) {
				if(screenStates.elementAt(i) != null){ 		
					CellKey cellKey = (CellKey) screenStates.elementAt(i);
					if (cellKey.getWeight() >= minWeight && !isInRecentHistory(cellKey.getRow(), cellKey.getColumn())) {
						screenStates.removeElementAt(i);
						continue;
					}
				}
				i++;
			}
		}
	}


	/**
	 * The navigation runs before the flag is set, so this page switch is pushed onto the history.
	 */
	public void enableSoftKeys() {
		
		navigateTo(1, 102, true);
		softKeysEnabled = true;
	}
	
	
	//数据保存和恢复
	// Record store anchors
	private final  String userStoreName = "user";

	/**
	 * The array position of each key is its field index in the record; loadUserData reads the
	 * fields back by these same positions.
	 */
	private final  String[] storeKeys = new String[] {
			"imei", "serverKid", "phoneNumber", 
			"userId", "serverToken", "loginNum",
			"loginxml", "playModel", "playVolumn",
			"udURL", "udVer", "firstScan", 
			"userUrl", "haveToUpData", "hasHelp",
			"leftSoftKeyCode", "rightSoftKeyCode"};
	
	/**
	 * System properties tried in this order by generateDeviceId; the first that is present wins.
	 */
	private static final String[] imeiProperties = new String[] {
			"com.nokia.mid.imei", "com.sonyericsson.imei",
			"com.sonyericsson.IMEI", "IMEI", "phone.IMEI"
		};
	/**
	 * Persisted under the key at index 11 as "1" or "0".
	 */
	public boolean upDataPending = true;
	
	/**
	 * Builds the 17-field record layout that both save and load use; any exception yields null.
	 */
	private RecordList buildUserStore () {
		
		final int length = storeKeys.length;
		try {
			final RecordList schema = new RecordList(length);
			schema.addItem( storeKeys[0], (byte) 3 );
			schema.addItem( storeKeys[1], (byte) 3 );
			schema.addItem( storeKeys[2], (byte) 3 );
			schema.addItem( storeKeys[3], (byte) 3 );
			schema.addItem( storeKeys[4], (byte) 3 );
			schema.addItem( storeKeys[5], (byte) 3 );
			// The field at index 6 gets a different type code from all the others; loadUserData
			// reads it as a byte array while the rest are strings.
			schema.addItem( storeKeys[6], (byte) 4 );
			schema.addItem( storeKeys[7], (byte) 3 );
			schema.addItem( storeKeys[8], (byte) 3 );
			schema.addItem( storeKeys[9], (byte) 3 );
			schema.addItem( storeKeys[10], (byte) 3 );
			schema.addItem( storeKeys[11], (byte) 3 );
			schema.addItem( storeKeys[12], (byte) 3 );
			schema.addItem( storeKeys[13], (byte) 3 );	
			schema.addItem( storeKeys[14], (byte) 3 );
			schema.addItem( storeKeys[15], (byte) 3 );	
			schema.addItem( storeKeys[16], (byte) 3 );	
			return schema;
		} 
		catch(Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Save current data in RMS
	 */
	public synchronized boolean saveUserData() {
		
		// Any exception makes the method return false; the finally block closes the store whenever
		// it was opened.
		RecordStoreWrapper anchor = null;
		try {
			final RecordList schema = buildUserStore();
			// The old store is deleted before the single new row is written, so the store holds
			// one user record.
			if ( RecordStoreWrapper.exists(userStoreName) ) {
				RecordStoreWrapper.deleteStore(userStoreName);
			}
			
			final RecordRow row;
			row = new RecordRow(schema);
			
			row.setValue(storeKeys[0], AppConfig.deviceId);
			row.setValue(storeKeys[1], AppConfig.kid);
			row.setValue(storeKeys[2], AppConfig.userPhone);

			row.setValue(storeKeys[3], AppConfig.userId);
			row.setValue(storeKeys[4], AppConfig.token);
			row.setValue(storeKeys[5], AppConfig.loginCount);
			// The login data field is left unset when DeviceEngine.loginXml is null.
			if(DeviceEngine.loginXml!=null)
			{
				row.setValue(storeKeys[6], DeviceEngine.loginXml);
			}
			row.setValue(storeKeys[7], ""+AudioPlayer.getInstance().getPlayMode());
			row.setValue(storeKeys[8], ""+AudioPlayer.getInstance().getVolume());
			row.setValue(storeKeys[9], DeviceEngine.getInstance().udUrl);
			row.setValue(storeKeys[10], DeviceEngine.getInstance().udVersion);
			row.setValue(storeKeys[11], upDataPending? "1" : "0");
			row.setValue(storeKeys[12], AppConfig.serverUrls[5]);
			row.setValue(storeKeys[13], DeviceEngine.getInstance().needUpdate?"1" : "0");
			row.setValue(storeKeys[14], hasHelp+"");
			
			anchor = TaskRegistry.getInstance().create(userStoreName, schema, true);
			anchor.addRecord(new RecordRow[]{row});
			return true;
		}
		catch (Exception ignore) {
			
		} 
		finally {
			if(anchor != null) {
				anchor.close();
			}
		}
		return false;
	}

	/**
	 * Reads the first record field by field in storeKeys order. An exception at any step silently
	 * skips every later assignment, including the play mode and volume applied at the end.
	 */
	private synchronized void loadUserData() {
		RecordStoreWrapper anchor = null;
		try {
			RecordList schema = buildUserStore();
			anchor = TaskRegistry.getInstance().create(userStoreName, schema, true);

			final Vector[] user = anchor.readRecords();
			
			// A store with no records leaves every setting at its current value.
			if(user == null || user.length <= 0)
				return;
			
			// Fallbacks used when the stored play mode or volume fails to parse.
			byte playMode = 6;
			int volumn = 80;
			
         AppConfig.deviceId  = (String) user[0].elementAt(0);
         AppConfig.kid  = (String) user[0].elementAt(1);
         AppConfig.userPhone = (String) user[0].elementAt(2);
         
         AppConfig.userId  = (String) user[0].elementAt(3);
         AppConfig.token = (String) user[0].elementAt(4);
         AppConfig.loginCount  = (String) user[0].elementAt(5);
         
         if(user[0].elementAt(6)!=null)
         {
        	 //loginXml
        	 DeviceEngine.loginXml = (byte[]) user[0].elementAt(6);
         }
         
         // Both values share one try, so if the play mode fails to parse the volume also stays 80.
         try
         {
        	 playMode =  Byte.parseByte( (String) user[0].elementAt(7));
        	 volumn =  Integer.parseInt( (String) user[0].elementAt(8));
         }
         catch(Exception e)
         {}
         
         try
         {
        	 upDataPending =  Integer.parseInt( (String) user[0].elementAt(11)) == 1;
         }
         catch(Exception e)
         {}
         
         DeviceEngine.getInstance().udUrl = (String)user[0].elementAt(9);
         DeviceEngine.getInstance().udVersion = (String)user[0].elementAt(10);
         
         try
         {
        	 DeviceEngine.getInstance().needUpdate = Integer.parseInt( (String) user[0].elementAt(13)) == 1;
         }
         catch(Exception e)
         {}
         
         try
         {
        	 hasHelp = Integer.parseInt( (String) user[0].elementAt(14));
         }
         catch(Exception e)
         {}
         
         // The settings are applied to AudioPlayer only once every earlier field has been read
         // without an exception.
         AppConfig.serverUrls[5] = (String)user[0].elementAt(12);
         AudioPlayer.getInstance().setPlayMode(playMode);
         AudioPlayer.getInstance().setVolume(volumn);

		} catch (Exception ignore) {
			
		} finally {
			if(anchor != null){
				anchor.close();
			}
		}
	}

	/**
	 * Builds a 21-character id only when the current one is not 21 long; deviceId must be
	 * non-null here.
	 */
	private boolean generateDeviceId() {
		
		// Uses at most the first 15 characters of the first IMEI property found, passed through
		// StringUtil.replaceAll for spaces and hyphens. Example: no property found gives "J2ME"
		// followed by 17 random digits.
		if ( AppConfig.deviceId.length() != 21 ) {
			final Random random = new Random();
			final StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < imeiProperties.length; i++) {
				if(System.getProperty(imeiProperties[i])==null) continue;
		        String imei = System.getProperty(imeiProperties[i]);
		        if(imei.length()>15) imei=imei.substring(0, 15);
		        
		        imei = StringUtil.replaceAll(imei, " ", "J");
		        imei = StringUtil.replaceAll(imei, "-", "J");
		        
				buffer.append(imei);
				break;
			}

			if (buffer.length() == 0) {
				buffer.append("J2ME");
			}

			// Math.abs of nextInt() % 10 is always one digit from 0 to 9, so the loop stops at
			// exactly 21 characters.
			while (buffer.length() < 21) {
				buffer.append(Math.abs(random.nextInt() % 10));
			}

			AppConfig.deviceId = buffer.toString();
			return true;
		}

		return false;
	}
	
	/**
	 * Keeps the characters of the MD5 hex digest from position 8 up to position 24; for a
	 * 32-character digest that is the middle 16 characters.
	 */
	public String encodeSignature(String buffer)
	{
		String buf = buffer;
		buf = new Md5().hexDigest(buf);
		buf = buf.substring(8);
		buf = buf.substring(0, 16);
		
		return buf;
	}
	
	/**
	 * Sends five comma-separated fields: a fixed prefix, the device id, a signature computed from
	 * the id, a client version tag and the default user id.
	 */
	public void sendRequest(boolean clearInfo)
	{
		StringBuffer bf = new StringBuffer();
		
		bf.append("KXT").
		append(",");
		
		bf.append(AppConfig.deviceId).
		append(",");
		
		bf.append(encodeSignature(AppConfig.deviceId + "KXT2008version"))
		.append(",");
		
		bf.append("C1.0.2").
		append(",");
		
		bf.append(AppConfig.defaultUserId);
		
		SmsSendThread sms = new SmsSendThread(AppConfig.phoneNumber, bf.toString(), clearInfo);
		// Retries are allowed only when clearInfo is set.
		sms.allowRetry = clearInfo;
		
		sms.start();
	}

	/**
	 * The storage scan starts before the dialog is shown and the panel's own scan starts after it.
	 * Nothing happens when no screen is current.
	 */
	public void showAddDialog () {  //添加音乐

		if (currentScreen != null) {
			final MusicScanPanel panel =
				new MusicScanPanel();
			//显示进度条
			StorageManager.getInstance().startMusicScan();
			currentScreen.view.showDialog(panel,
					panel.getPanelHeight(), null, Fonts.menuCancelDialog);
			panel.startScan();
			MusicPlayListScreen.suppressHighlight = true;
		}
	}

	private void finishEditing () {
		
		StorageManager.getInstance().stopScan();
		// Assumes the modal item is the scan panel shown by showAddDialog; the storage scan is stopped
		// before the panel is cancelled.
		MusicScanPanel panel = (MusicScanPanel)currentScreen.view.getModalItem();
		panel.cancelScan();
	}

	public void addAllToList (PopupScreen popup) {
		
		// The int returned by showDialog is passed on to PlaylistLoader.
		final int wait = popup.showDialog("正在整页加入列表中...", null, Fonts.menuCancel);
		new PlaylistLoader(this, popup, wait);
	}

	public void showNoSpaceAlert () {

		if (currentScreen != null) {
			// 3152 is the code handleCommand treats as clearing the modal.
			final MenuItem item = new MenuItem( "确定", 3152);
			
			currentScreen.view.showDialog("手机剩余空间不足", item, null);
		}
	}
	
   /**
    * These package-level static helpers let other classes in the package reach the private midlet,
    * loadUserData and generateDeviceId.
    */
   static YYMidlet getMidlet(AppController2 controller) {
      return controller.midlet;
   }

   static void callLoadUserData(AppController2 controller) {
      controller.loadUserData();
   }

   static boolean callGenerateDeviceId(AppController2 controller) {
      return controller.generateDeviceId();
   }
}
