/*
 * Drives the music section through one screen object with four pages: 501 is the player, 502 the
 * list browser, 503 the lyrics and 504 the search. It owns the play list, favorites and downloaded
 * lists, hands one of them to the shared AudioPlayer, and stores each list in a record store
 * through saveList and loadList. Key presses in handleKey move between pages and pick rows, commit
 * rebuilds the page's option menu, and onAction carries out the chosen menu codes. Background work
 * runs on ListActionThread and StorageTask objects started with numeric codes, while lyric and
 * cover lookups go out through requestLyric and requestCover and come back through onResult. On a
 * list page row 0 is the back row, so row i+1 shows song i, and mode, tabIndex, pendingIndex and
 * rootSelection carry the browser's state between rebuilds.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The constructor is private, so only getInstance creates the object. Static entry points such as
 * playAt and switchTrack reach it through the instance field and skip their player work while it
 * is still null.
 */
public class MusicPlayListScreen extends AbstractDataScreen {

   /**
    * Created each time the sleep-timer dialog opens (action 109000), read by applyOffTime, and set
    * back to null once a positive value is accepted.
    */
   private TextInputField offTimeInput;
   /**
    * Last accepted sleep-timer length in minutes, prefilled into the dialog; starts at 30.
    */
   private int offMinutes = 30;

   /**
    * These titles serve as row labels and also as identifiers: onAction 280 and handleKey 15
    * compare the selected row's text with them, so a label change must keep both uses equal,
    * including the leading spaces of backTitle.
    */
   private final String playListTitle = "音乐播放列表";
   private final String favoriteTitle = "收藏夹";
   private final String downloadedTitle = "已下载的音乐";
   private final String backTitle = "  返回上级";
   /**
    * The three song lists start empty and are replaced by loadList with the stored rows when the
    * record store returns data.
    */
   private CircularList playList = new CircularList();
   private CircularList favoriteList = new CircularList();
   private CircularList downloadList = new CircularList();
   private final int[] iconInsets = Fonts.getSlotRow(1);
   /**
    * Indexed by updateTabIcons as 0 stopped, 1 paused and 2 playing; index 3 is the back-row icon.
    */
   private final PaddedImage[] icons = {
      new PaddedImage("/m_playList_stop.png", iconInsets),
      new PaddedImage("/m_playList_pause.png", iconInsets),
      new PaddedImage("/m_playList_play.png", iconInsets),
      new PaddedImage("/m_playList_return.png", iconInsets)};
   /**
    * Row 0 of every song list, so the song at list index i sits at row i+1 and code converting
    * rows to songs subtracts one.
    */
   private final MenuPanel backPanel = new MenuPanel(new TextLabel(backTitle), icons[3], 1, AppController2.defaultItemStyle);
   /**
    * The three root-page rows, created lazily in buildItems; position i corresponds to the TAB_
    * constant with value i.
    */
   private MenuPanel[] tabPanels = new MenuPanel[3];
   private static MusicPlayListScreen instance;
   private AudioPlayer player;
   private ScrollableList currentList;
   /**
    * Shared lyric view 0 shown on page 503; onLoaded refreshes view 1 instead when page 501 is
    * shown.
    */
   private static LyricView lyricView = LyricView.getView(0);
   /**
    * Lyric status: -1 none found, 1 searching (set by requestLyric), 0 loaded (set by
    * applyLyricResult); getLyricStatus maps -1 and 1 to messages.
    */
   private int lyricState = -1;
   /**
    * Which list the player currently holds, as a MODE_ value; updateHighlight only paints status
    * icons when this equals the browsed mode.
    */
   private int loadedMode;
   /**
    * togglePlay uses playing to choose pause or resume and playStarted to decide whether the first
    * press must start playback through playAt.
    */
   private boolean playing = true;

   private boolean playStarted = false;
   public static boolean lyricEnabled = true;
   /**
    * Time of the last accepted next/previous request; requestSwitch drops requests within 1000 ms
    * of it.
    */
   private long lastRefreshTime = 0;

   /**
    * Row that updateHighlight last gave a status icon, reset to the normal icon when another row
    * takes over.
    */
   private MenuPanel lastFocusedItem;

   private SubtitleBanner subtitleBanner = SubtitleBanner.getInstance();
   /**
    * While true, updateHighlight does nothing and appendSongs draws no status icon; playAt and
    * requestSwitch clear it.
    */
   public static boolean suppressHighlight = false;
   /**
    * Cleared by ListActionThread while it changes track, so overlapping next/previous requests are
    * dropped.
    */
   static boolean isActive = true;
   private final int TAB_PLAY_LIST = 0;
   private final int TAB_FAVORITE = 1;
   private final int TAB_DOWNLOAD = 2;
   /**
    * The list playback last came from, as a TAB_ value; it selects the root row that shows the
    * player state and the list that updateSong edits, independently of the browsed mode.
    */
   private int tabIndex = TAB_PLAY_LIST;

   /**
    * Both fields are reused by every lyric search dialog (action 330) and read back when it is
    * confirmed (action 365).
    */
   private TextInputField songNameInput = new TextInputField("", null, 2, 20, false, 0, true, false);
   private TextInputField singerNameInput = new TextInputField("", null, 2, 20, false, 0, true, false);
   /**
    * Each list mode equals its root row index plus one, which is why rootSelection is set to mode
    * - 1.
    */
   private final int MODE_ROOT = 0;
   private final int MODE_PLAY_LIST = 1;
   private final int MODE_FAVORITE = 2;
   private final int MODE_DOWNLOADED = 3;
   private int mode = MODE_ROOT;
   /**
    * Row to select after buildItems refills a song list; removals and page changes set it first.
    */
   private int pendingIndex = 0;
   private int rootSelection = 0;
   private TextLabel playListLabel = null;
   private TextLabel favoriteLabel = null;
   private TextLabel downloadLabel = null;

   /**
    * Static so it outlives page rebuilds; created on demand by ensurePlayerView and shared by
    * addSongInfo, refreshSongInfo and the cover code.
    */
   private static PlayerView playerView;
   /**
    * Set by refreshSongInfo from the player's list, or to a placeholder by action 365; the lyric
    * and cover requests attach it to find their target.
    */
   private ListItem currentSong;
   private MenuPanel songInfoPanel;
   /**
    * Index 0 marks a local song and index 1 an online one on the song information row.
    */
   private final PaddedImage[] sourceIcons = {
      new PaddedImage("/m_songFromLocal.png", new int[] {9, 2, 4, 2}),
      new PaddedImage("/m_songFromOnline.png", new int[] {9, 2, 2, 3})};
   private static final int[] statusIconFlags = Fonts.getSlotRow(1);
   /**
    * For both icon sets, index 0 is the idle row, 1 is used for player state 1 and 2 for states 0,
    * 3 and 4, as chosen in updateHighlight and appendSongs.
    */
   private static final PaddedImage[] localIcons = {
      new PaddedImage("/m_playList_localNormal.png", statusIconFlags),
      new PaddedImage("/m_playList_localPause.png", statusIconFlags),
      new PaddedImage("/m_playList_localPlay.png", statusIconFlags)};
   private static final PaddedImage[] netIcons = {
      new PaddedImage("/m_playList_netNormal.png", statusIconFlags),
      new PaddedImage("/m_playList_netPause.png", statusIconFlags),
      new PaddedImage("/m_playList_netPlay.png", statusIconFlags)};
   protected static String defaultText = "";
   private final int ALT_1 = 1;
   private final int ALT_2 = 2;
   private final int ALT_3 = 3;

   /**
    * Replaced by requestCover with the last four characters of the cover id, and shared by
    * loadCover, onResult and action 340, so cover file names follow the last requested cover.
    */
   private String coverExt = ".jpg";
   private String lyricExt = ".lrc";
   /**
    * Column order of the stored song records; saveList writes them by name and loadList reads them
    * by position, so both depend on this order.
    */
   private static final String[] RECORD_FIELDS = {
      "id", "name", "singer", "auditionUrl", "downloadUrl",
      "pid", "duration", "path", "localsong", "type"};
   private final int OPT_1 = 1;
   private final int OPT_2 = 2;
   private final int OPT_3 = 3;
   private final int OPT_4 = 4;
   private final int OPT_5 = 5;
   private final int OPT_6 = 6;
   private final int OPT_7 = 7;
   private final int OPT_8 = 8;
   private final int OPT_10 = 10;
   private final int OPT_11 = 11;
   private final int OPT_12 = 12;
   private final int OPT_13 = 13;

   /**
    * Lists are loaded before setPlaylist so the player starts with the stored play list, and
    * refreshSongInfo(0) then takes its first entry as currentSong.
    */
   private MusicPlayListScreen(int s, int p) {
      super(s, p);
      songNameInput.addAnchorText("歌曲名: ", 0, 1);
      singerNameInput.addAnchorText("歌手名: ", 0, 1);
      player = AudioPlayer.getInstance();
      loadLists();
      setPlaylist(playList);
      refreshSongInfo(0);
   }

   public static MusicPlayListScreen getInstance() {
      // Created on the first call with page arguments 5 and 501, then reused.
      if (instance == null) {
         instance = new MusicPlayListScreen(5, 501);
      }
      return instance;
   }

   public String getLyricStatus() {
      // Returns null for the loaded state 0 and for any value other than -1 and 1.
      if (lyricState == -1) {
         return "未发现歌词";
      }
      if (lyricState == 1) {
         return "正在搜索歌词";
      }
      return null;
   }

   private void setPlaylist(CircularList list) {
      if (player != null) {
         player.setPlaylist(list);
         // Compares list identity, so any list other than the favorites or downloads object counts
         // as the play list.
         loadedMode = list == favoriteList ? MODE_FAVORITE
               : list == downloadList ? MODE_DOWNLOADED : MODE_PLAY_LIST;
         // Called after each list swap, so the player's play mode is applied again to the new
         // list.
         player.reapplyPlayMode();
      }
   }

   public CircularList getPlayList() {
      return playList;
   }

   public void playSong(ListItem item) {
      tabIndex = TAB_PLAY_LIST;
      setPlaylist(playList);
      // An existing equal entry is replaced by item and its index reused; otherwise item is
      // appended. For example, with three songs and no match, item goes to index 3, plays, and
      // pendingIndex becomes row 4 because of the back row.
      int index = findAndReplace(playList, item, false);
      if (index == -1) {
         playList.add(item);
         index = playList.size() - 1;
      }
      playAt(index);
      pendingIndex = index + 1;
      // Code 1 is started after each change to the play list, as codes 2 and 3 are for favorites
      // and downloads.
      new ListActionThread(this, 1).start();
   }

   public void playDownloadedSong(ListItem item) {
      if (player == null || item == null) {
         return;
      }
      // The player is switched to the download list even when item is not found in it, in which
      // case nothing starts playing.
      tabIndex = TAB_DOWNLOAD;
      setPlaylist(downloadList);
      int index = indexOfSong(downloadList, item);
      if (index >= 0) {
         playAt(index);
         pendingIndex = index + 1;
      }
   }

   private int indexOfSong(CircularList list, ListItem item) {
      if (list == null || item == null) {
         return -1;
      }
      int len = list.size();
      for (int i = 0; i < len; ++i) {
         Object obj = list.peek(i);
         // Entries that are null or not ListItem are skipped; matching uses ListItem.equals.
         if (obj == null || (obj instanceof ListItem == false)) {
            continue;
         }
         if (item.equals(obj)) {
            return i;
         }
      }
      return  -1;
   }

   public void refreshPlayer() {
      if (player != null) {
         player.refreshCurrent();
      }
   }

   public void addToPlayList(ListItem item) {
      if (item != null) {
         // A matching entry is overwritten with item rather than duplicated, and code 1 is started
         // in both cases.
         if (findAndReplace(playList, item, false) == -1) {
            playList.add(item);
         }
         new ListActionThread(this, 1).start();
      }
   }

   public void addSongs(ListItem[] items) {
      // Code 1 starts only when at least one song was appended; replaced entries do not count.
      if (addSongsTo(playList, items)) {
         new ListActionThread(this, 1).start();
      }
   }

   public void addToFavorites(ListItem item) {
      if (item != null) {
         if (findAndReplace(favoriteList, item, false) == -1) {
            favoriteList.add(item);
         }
         new ListActionThread(this, 2).start();
      }
   }

   private boolean addSongsTo(CircularList list, ListItem[] items) {
      boolean added = false;
      if (items != null) {
         for (int i = 0, n = items.length; i < n; ++i) {
            // Null entries are skipped, and songs already present are replaced in place by
            // findAndReplace without setting added.
            if (items[i] != null && findAndReplace(list, items[i], false) == -1) {
               list.add(items[i]);
               added = true;
            }
         }
      }
      return added;
   }

   /**
    * Static so background threads and other screens can start playback. Downloads are paused even
    * when the instance or player is missing.
    */
   public static void playAt(int index) {
      // Cleared so the next updateHighlight marks the newly playing row.
      suppressHighlight = false;
      // 当播放开始时，下载任务暂停
      if (DownloadPage.downloadActive) {
         DownloadPage.getInstance().pauseAllTasks();
      }
      if (instance == null || instance.player == null) {
         return;
      }
      instance.player.playItem(index);
      instance.playStarted = true;
      instance.playing = true;
      // The old lyrics are cleared before refreshSongInfo changes currentSong. loadLyricFile then
      // acts on the newly selected song.
      LyricView.setLyrics(null);
      instance.refreshSongInfo(index);
      instance.loadLyricFile(instance.currentSong);
   }

   private void clearLyric() {
      if (lyricView != null) {
         LyricView.updateLyrics(null);
         // The status only resets when a lyric view exists.
         lyricState = -1;
      }
   }

   public boolean isPlaying() {
      return playing;
   }

   public void togglePlay() {
      if (DownloadPage.downloadActive) {
         DownloadPage.getInstance().pauseAllTasks();
      }
      if (player == null) {
         return;
      }
      // Player state 2 is handled as stopped: when nothing has played yet or the player is in
      // state 2, the current index is started from scratch instead of being paused or resumed.
      if (!playStarted || player.getState() == 2) {
         playAt(player.getCurrentIndex());
         playStarted = true;
         playing = true;
         return;
      }
      if (playing) {
         playing = false;
         player.pause();
      } else {
         playing = true;
         player.resume();
      }
      playStarted = true;
   }

   public void stopPlayer() {
      if (player != null) {
         player.stop();
      }
   }

   public void adjustVolume(boolean increase) {
      if (player != null) {
         // Each call moves the volume by 10 in the chosen direction.
         int direction = -10;
         if (increase) {
            direction = 10;
         }
         player.adjustVolume(direction);
      }
   }

   public static void switchTrack(boolean next) {
      if (instance != null) {
         instance.requestSwitch(next);
      }
   }

   /**
    * Returns the index of the first entry equal to item, or -1. With delete it removes that entry;
    * otherwise it stores the passed item there. Example: list [A, B], item equal to B, delete
    * false gives index 1 and B replaced by item.
    */
   private int findAndReplace(CircularList list, ListItem item, boolean delete) {
      if (list == null || item == null) {
         return -1;
      }
      // The counter only advances when no match is found, and a match returns at once, so at most
      // one entry changes.
      for (int i = 0, n = list.size(); i < n;) {
         if (item.equals((ListItem)list.peek(i))) {
            if (delete) {
               list.remove(i);
            } else {
               list.set(item, i);
            }
            return i;
         }
         i++;
      }
      return -1;
   }

   /**
    * Reads the entry at index from the player's current list, updates currentSong and the
    * information row, then clears the cover and lyrics. Any exception inside is swallowed, and
    * currentSong keeps its old value when no ListItem is found.
    */
   private void refreshSongInfo(int index) {
      try {
         if (player != null) {
            Object object = null;
            CircularList playlist = player.getPlaylist();
            if (playlist != null && playlist.size() > 0) {
               object = player.getPlaylist().peek(index);
            }
            if (object != null && (object instanceof ListItem)) {
               currentSong = (ListItem)object;
               if (currentSong != null) {
                  if (songInfoPanel == null) {
                     songInfoPanel = new MenuPanel(new TextLabel("", new TextLayout(null, Fonts.getSlotRow(2), 20106, 20106)), sourceIcons[0], 1);
                     songInfoPanel.setTitleMode(3);
                  }
                  songInfoPanel.setTitleText(currentSong.title);
                  // Here the source icon follows the player's nativeMode flag, while addSongInfo
                  // chooses it from the song's isLocal value.
                  if (player.nativeMode) {
                     songInfoPanel.setItem(sourceIcons[0], 0);
                  } else {
                     songInfoPanel.setItem(sourceIcons[1], 0);
                  }
               }
            }
         }
      } catch (Exception e) {}
      if (playerView != null) {
         playerView.clearCover();
         if (currentSong != null) {
            playerView.setTitle(currentSong.subtitle);
         }
      }
      clearLyric();
   }

   private void requestSwitch(boolean next) {
      // Example: a request at 5000 ms after one accepted at 4500 ms gives a gap of 500, so it is
      // dropped and lastRefreshTime is unchanged.
      if (System.currentTimeMillis() - lastRefreshTime > 1000) {
         suppressHighlight = false;
         // Code 8 carries the direction as a Boolean argument.
         ListActionThread actor = new ListActionThread(this, 8);
         actor.setArgument(new Boolean(next));
         actor.start();
         lastRefreshTime = System.currentTimeMillis();
      }
   }

   private void reloadLyric() {
      if (currentSong == null) {
         return;
      }
      // Local songs are searched by title and singer only when automatic lyric search is on (value
      // 10); online songs are looked up by their key. The local call passes a blank id, so
      // requestLyric falls through to a name search.
      if (currentSong.isLocal()) {
         if (player.getLyricSearch() == 10) {
            requestLyric(" ", currentSong.title, currentSong.subtitle, currentSong.link, 1, false);
         }
      } else {
         requestLyric(currentSong.key, " ", " ", currentSong.link, 1, false);
      }
   }

   private void confirmDeleteSong() {
      // Answer code 312 deletes the file; 3152 closes the dialog.
      view.showDialog("是否从手机中彻底删除该歌曲?", new MenuItem("是", 312),
                         new MenuItem("否", 3152));
   }

   private void confirmClearList() {
      view.showDialog("您是否确认清空列表?", new MenuItem("是", 314),
                         new MenuItem("否", 3152));
   }

   private void removeSelected() {
      int index = selectedIndex();
      // Row 0 is the back row and cannot be removed.
      if (index > 0 && getSelectedSong() != null) {
         // Keeps the same row selected unless it was the last one. Example: back row plus 4 songs
         // gives 5 rows; removing row 4 gives 4 < 4 false, so pendingIndex becomes 3.
         pendingIndex = index < ((ScrollableList)view.getContent())
                        .getItemCount() - 1 ? index : index - 1;
         removeFromList(index - 1); // 第 0 项为返回上级
         // render rebuilds the page and commit rebuilds its menu, which may shrink once the list
         // is empty.
         render();
         commit();
      }
   }

   public void updateHighlight() {
      if (suppressHighlight) {
         return;
      }

      if (player == null) {
         return;
      }

      // Acts only on page 502 while browsing the same list the player holds, so status icons never
      // land on rows of another list.
      if (getActiveIndex() == 502 && mode != MODE_ROOT && loadedMode == mode) {
         int index = player.getCurrentIndex();
         MenuPanel panel = null;
         if (index != -1 && index < player.getPlaylist().size()) {
            Component item = view.getContent();
            if (item != null && (item instanceof ScrollableList)) {
               try {
                  // Song rows are offset by one for the back row; any failure to fetch the row
                  // leaves panel null and skips the update.
                  panel = (MenuPanel)((ScrollableList)item).getItem(index + 1);
               } catch (Exception e) {
               }
            }
         }
         if (panel != null) {
            // The previously highlighted row is reset to its normal icon: local if isLocal(),
            // otherwise net.
            if (lastFocusedItem != null && !panel.equals(lastFocusedItem)) {
               Object o = lastFocusedItem.getTag();
               if (o != null && o instanceof ListItem) {
                  if(((ListItem)o).isLocal()) {
                     lastFocusedItem.setItem(localIcons[0], 0);
                  } else {
                     lastFocusedItem.setItem(netIcons[0], 0);
                  }
               }
            }
            // Player state 2 shows the idle icon, state 1 the second icon and any other state the
            // third.
            byte state = AudioPlayer.getInstance().getState();
            Object o = panel.getTag();
            if (o != null && (o instanceof ListItem)) {
               if (((ListItem)o).isLocal()) {
                  if (state == 2) {
                     panel.setItem(localIcons[0], 0);
                  } else if (state == 1) {
                     panel.setItem(localIcons[1], 0);
                  } else {
                     panel.setItem(localIcons[2], 0);
                  }
               } else {
                  if (state == 2) {
                     panel.setItem(netIcons[0], 0);
                  } else if (state == 1) {
                     panel.setItem(netIcons[1], 0);
                  } else {
                     panel.setItem(netIcons[2], 0);
                  }
               }
            }
            invalidateView();
            // Remembered so the next call can reset this row when a different one becomes current.
            lastFocusedItem = panel;
         }
      }
      return;
   }

   private ListItem getSelectedSong() {
      Component item = view.getContent();
      // Returns the ListItem tagged on the selected row, or null for rows without one, such as the
      // back row and root rows.
      if (item == null || (item instanceof ScrollableList == false)) {
         return null;
      }
      item = ((ScrollableList)item).getSelectedItem();
      if (item != null && (item instanceof MenuPanel)) {
         Object obj = ((MenuPanel)item).getTag();
         if (obj != null && (obj instanceof ListItem)) {
            return (ListItem)obj;
         }
      }
      return null;
   }

   private boolean isCurrentSong(ListItem listItem) {
      boolean result = false;
      if (player != null && listItem != null) {
         ListItem item = player.getCurrentItem();
         if (item != null && item.equals(listItem)) {
            result = true;
         }
      }
      return result;
   }

   public void selectOption(MenuItem[] items, int index) {
      // Enables only the entry at index. An index outside the array disables all of them, which is
      // what playModeItem produces for an unknown play mode.
      if (items != null && items.length > 0) {
         for (int i = 0, len = items.length; i < len; ++i) {
            if (i == index) {
               items[i].enabled = true;
            } else {
               items[i].enabled = false;
            }
         }
      }
   }

   protected void commit() {
      int count = 0;
      MenuItem[] optionMenu = null;
      MenuItem[] settings;

      // Rebuilds the option menu and right command for the active page; each array length must
      // match the number of entries added below for the same flags, or the menu gets a null slot
      // or the write overflows.
      switch (getActiveIndex()) {
      case 501:
         MenuItem playSetting[];
         // With file access the menu holds 7 entries (controls, scan, play mode, auto save,
         // downloads, options, main); without it the scan and auto-save entries drop out, leaving
         // 5.
         settings = new MenuItem[StorageManager.fileConnEnabled ? 7 : 5];
         playSetting = new MenuItem[5];
         playSetting[0] = new MenuItem("播放/暂停(5)", 230);
         playSetting[1]= new MenuItem("上一首(4)", 235);
         playSetting[2] = new MenuItem("下一首(6)", 240);
         playSetting[3] = new MenuItem("增音量(2)", 245);
         playSetting[4] = new MenuItem("减音量(8)", 250);
         settings[count++] = new MenuItem("播放控制", 200, playSetting);
         if (StorageManager.fileConnEnabled) {
            settings[count++] = new MenuItem("扫描歌曲", 311);
         }
         settings[count++] = playModeItem();
         if (StorageManager.fileConnEnabled) {
            settings[count++] = autoSaveItem();
         }

         settings[count++] = new MenuItem("下载管理", 215);
         MenuItem[] sub = new MenuItem[3];
         sub[0] = new MenuItem("定时退出", 109000);
         sub[1] = new MenuItem("个人信息", 109001);
         sub[2] = new MenuItem("系统设置", 109002);
         settings[count++] = new MenuItem("选项", -97, sub);
         settings[count++] = Fonts.menuMain;
         view.setMenuItems(settings);
         view.setRightCommand(Fonts.menuBack);
         return;

      case 502:
         // The root page gets the open-list entry and keeps the normal back command; only song
         // lists use 315, which returns to the root.
         if (mode == MODE_ROOT) {
            settings = new MenuItem[StorageManager.fileConnEnabled ? 4 : 3];
            settings[count++] = new MenuItem("打开列表", 280);
            if (StorageManager.fileConnEnabled) {
               settings[count++] = new MenuItem("扫描歌曲", 311);
            }
            settings[count++] = playModeItem();
            settings[count++] = Fonts.menuMain;
            view.setMenuItems(settings);
            view.setRightCommand(Fonts.menuBack);
            return;
         }
         CircularList songs = currentSongs();
         // The full menu is shown only when the list has songs and a song row (not the back row)
         // is selected: 9 entries with file access, 7 without the file-operations and scan
         // entries.
         if (songs != null && songs.size() > 0 && ((ScrollableList)view.getContent()).getSelectedIndex() > 0) {
            if (StorageManager.fileConnEnabled) {
               settings = new MenuItem[9];
            } else {
               settings = new MenuItem[7];
            }
            optionMenu = new MenuItem[3];
            optionMenu[0] = new MenuItem("播放/暂停(5)", 285);
            optionMenu[1] = new MenuItem("上一首(4)", 235);
            optionMenu[2] = new MenuItem("下一首(6)", 240);
            settings[count++] = new MenuItem("播放控制", 200, optionMenu);
            settings[count++] = new MenuItem("清除歌曲", 295);
            settings[count++] = new MenuItem("清空列表", 300);
            settings[count++] = new MenuItem("上一屏(2)", 291);
            settings[count++] = new MenuItem("下一屏(8)", 292);
            optionMenu = new MenuItem[2];
            optionMenu[0] = new MenuItem("文件属性", 310);
            optionMenu[1] = new MenuItem("删除文件", 305);
            if (StorageManager.fileConnEnabled) {
               settings[count++] = new MenuItem("文件操作", 293, optionMenu);
               settings[count++] = new MenuItem("扫描歌曲", 311);
            }
            settings[count++] = playModeItem();
            settings[count++] = Fonts.menuMain;
         } else {
            if (StorageManager.fileConnEnabled) {
               settings = new MenuItem[4];
            } else {
               settings = new MenuItem[3];
            }
            optionMenu = new MenuItem[3];
            optionMenu[0] = new MenuItem("播放/暂停(5)", 285);
            optionMenu[1] = new MenuItem("上一首(4)", 235);
            optionMenu[2] = new MenuItem("下一首(6)", 240);
            settings[count++] = new MenuItem("播放控制", 200, optionMenu);
            if (StorageManager.fileConnEnabled) {
               settings[count++] = new MenuItem("扫描歌曲", 311);
            }
            settings[count++] = playModeItem();
            settings[count++] = Fonts.menuMain;
         }
         view.setMenuItems(settings);
         view.setRightCommand(new MenuItem("返回上级", 315));
         return;

      case 503:
         if (lyricView.hasLines()) {
            // With lyrics loaded and file access there are 5 entries; without file access the
            // auto-search and delete entries drop out, leaving 3.
            settings = new MenuItem[StorageManager.fileConnEnabled ? 5 : 3];
            MenuItem[] adjustment = new MenuItem[3];
            adjustment[0] = new MenuItem("提前0.5秒", 345);
            adjustment[1] = new MenuItem("延后0.5秒", 350);
            adjustment[2] = new MenuItem("取消调整歌词", 355);
            settings[count++] = new MenuItem("搜索歌词", 330);
            settings[count++] = new MenuItem("调整歌词", 335, adjustment);
            if (StorageManager.fileConnEnabled) {
               settings[count++] = autoLyricItem();
               settings[count++] = new MenuItem("删除歌词", 340);
            }
            settings[count++] = Fonts.menuMain;
         } else {
            // Without lyrics the auto-search entry is offered even when file access is off.
            settings = new MenuItem[3];
            settings[count++] = new MenuItem("搜索歌词", 330);
            settings[count++] = autoLyricItem();
            settings[count++] = Fonts.menuMain;
         }
         view.setMenuItems(settings);
         view.setRightCommand(Fonts.menuBack);
         return;

      case 504:
         settings = new MenuItem[3];
         settings[count++] = new MenuItem("搜索", 280);
         settings[count++] = new MenuItem("清空历史记录", 281);
         settings[count++] = Fonts.menuMain;
         view.setMenuItems(settings);
         view.setRightCommand(Fonts.menuBack);
         return;

      default:
         return;
      }
   }

   private MenuItem playModeItem() {
      MenuItem[] modes = new MenuItem[4];
      // Play mode values map as 4 single loop, 5 in order, 3 repeat all and 1 shuffle; onAction
      // codes 255, 260, 265 and 270 set the same values.
      modes[0] = new MenuItem("单曲循环", 255, ALT_1);
      modes[1] = new MenuItem("顺序播放", 260, ALT_1);
      modes[2] = new MenuItem("循环播放", 265, ALT_1);
      modes[3] = new MenuItem("随机播放", 270, ALT_1);
      if (player != null) {
         if (player.getPlayMode() == 4) {
            selectOption(modes, 0);
         } else if (player.getPlayMode() == 5) {
            selectOption(modes, 1);
         } else if (player.getPlayMode() == 3) {
            selectOption(modes, 2);
         } else if (player.getPlayMode() == 1) {
            selectOption(modes, 3);
         }
      } else {
         // With no player the single-loop entry is shown as selected.
         modes[0].enabled = true;
         selectOption(modes, 0);
      }
      return new MenuItem("播放模式", 205, modes);
   }

   private MenuItem autoSaveItem() {
      // ALT_1 is passed to the toggle entries built here and in autoLyricItem and playModeItem.
      MenuItem member = new MenuItem("自动保存", 210, ALT_1);
      if (player != null) {
         // getAutoSave() == 0 is the state in which covers and lyrics are written to storage
         // (see onResult and applyLyricResult).
         if (player.getAutoSave() == 0) {
            member.enabled = true;
         } else {
            member.enabled = false;
         }
      } else {
         member.enabled = false;
      }
      return member;
   }

   private MenuItem autoLyricItem() {
      // Action 341 passes getLyricSearch() != 10 to setLyricSearch, mirroring the check below.
      MenuItem lyr = new MenuItem("自动搜索歌词", 341, ALT_1);
      if (player != null) {
         // getLyricSearch() == 10 is shown as the automatic lyric search being on. Action 341 flips
         // it.
         if (player.getLyricSearch() == 10) {
            lyr.enabled = true;
         } else {
            lyr.enabled = false;
         }
      } else {
         lyr.enabled = false;
      }
      return lyr;
   }

   private CircularList currentSongs() {
      // The root mode returns the player's current list, while activeList returns null for it.
      if (mode == MODE_ROOT && player != null) {
         return player.getPlaylist();
      }
      if (mode == MODE_PLAY_LIST) {
         return playList;
      }
      if (mode == MODE_FAVORITE) {
         return favoriteList;
      }
      if (mode == MODE_DOWNLOADED) {
         return downloadList;
      }
      return null;
   }

   protected void render() {
      switch (getActiveIndex()) {
      case 501:
         // The player page shows the song information row and player view built by addSongInfo
         // beneath the banner and PlayerBar.
         currentList = new ScrollableList();
         subtitleBanner.setIndex(0);
         PlayerBar bar = PlayerBar.getInstance();
         view.setContent(subtitleBanner, bar, currentList);
         addSongInfo(currentList);
         // The tip appears while hasHelp is not a multiple of 3 and is stored multiplied by 3, so
         // it shows once. Example: 1 shows the tip and becomes 3; a value of 0 is already a
         // multiple and never shows it.
         if (AppController2.getInstance().hasHelp % 3 != 0) {
            view.showDialog("小提示:\n当您的手机没有安装存储卡时，歌曲和歌词的\"自动保存\"功能默"
                           + "认关闭，以节省有限的手机存储；当手机安装存储卡的话这些选项默认将是打开"
                           + "的。\n您可以到\"系统设置\"或相关页面的菜单中去更改这些选项。",
                           new MenuItem("确定", 3152), null);
            AppController2.getInstance().hasHelp *= 3;
            AppController2.getInstance().saveUserData();
         }
         break;

      //当前列表
      case 502:
         // notifyChanges is set only on the list page.
         currentList = ScrollableList.createDefault();
         currentList.notifyChanges = true;
         subtitleBanner.setIndex(1);
         view.setContent(subtitleBanner, TitleBar.getInstance(), currentList);
         // This method adds no rows for page 502; it starts code 5 with the current mode, and
         // buildItems is the method here that fills the list for a mode.
         ListActionThread actor = new ListActionThread(this, 5);
         actor.setIntArgument(mode);
         actor.start();
         break;

      case 503:
         currentList = ScrollableList.createDefault();
         subtitleBanner.setIndex(2);
         view.setContent(subtitleBanner, TitleBar.getInstance(), currentList);
         // The lyric view is sized to the list's scroll range before being added as the list's
         // only item.
         lyricView.setFixedHeight(currentList.getScrollRange());
         currentList.append(lyricView);
         break;

      case 504:
         currentList = ScrollableList.createDefault();
         // The search page turns wrap-around off before SearchPage fills the list.
         currentList.wrapAround = false;
         subtitleBanner.setIndex(3);
         view.setContent(subtitleBanner, TitleBar.getInstance(), currentList);
         SearchPage.getInstance().buildPage(currentList);
         break;

      default:
         break;
      }

      invalidateView();
   }

   /**
    * Runs a menu action code for the active page; the same code can mean different things on
    * different pages, such as 280 opening a list on 502 and starting a search on 504.
    */
   protected void onAction(int actionType) {
      switch (getActiveIndex()) {
      case 501: // 这里为选项操作
         switch (actionType) {
         case 210:
            if (player != null) {
               // The argument is true exactly when the entry currently shows as off (getAutoSave()
               // not 0), so each press flips it; the personal-info page is then synced and the
               // menu rebuilt to show the new state.
               player.setAutoSave(player.getAutoSave() != 0);
               PersonalInfoPage.getInstance().syncOnlineSwitch();
               commitView();
            }
            break;

         case 215:
            openPage(12, 1201, true);
            break;

         case 230:
            togglePlay();
            break;

         case 235:
            switchTrack(false);
            break;

         case 240:
            switchTrack(true);
            break;

         case 245:
            adjustVolume(true);
            break;

         case 250:
            adjustVolume(false);
            break;

         case 255:
            if (player != null) {
               player.setPlayMode((byte) 4);
               commitView();
            }
            break;

         case 260:
            if (player != null) {
               player.setPlayMode((byte) 5);
               commitView();
            }
            break;

         case 265:
            if (player != null) {
               player.setPlayMode((byte) 3);
               commitView();
            }
            break;

         case 270:
            if (player != null) {
               player.setPlayMode((byte) 1);
               commitView();
            }
            break;

         case 311:
            AppController2.getInstance().showAddDialog();
            break;

         case 109000: {
            // The tag "setOffTime" lets onModalKey recognise this dialog and run applyOffTime on
            // the select key.
            ScrollableList list = new ScrollableList();
            list.setTag("setOffTime");
            view.showDialog(list, TextInputField.heightForLines(1)
                       + PopupScreen.defaultPanelStyle.verticalMargin(),
                       new MenuItem("确认", 109003), Fonts.menuCancel);
            offTimeInput = new TextInputField("", null, 1, 3, false, 2, true, false);
            offTimeInput.addAnchorText("退出时间倒计时(分钟)", 0, 1);
            offTimeInput.setText(offMinutes + "");
            list.append(offTimeInput);
            // The field is moved down by half the list's scroll range after being added.
            offTimeInput.moveBy(list.getScrollRange() >> 1);
            break;
         }

         case 109001:
            openPage(8, 802, true);
            break;

         case 109002:
            openPage(8, 803, true);
            break;

         case 109003:
            applyOffTime();
            break;

         default:
            break;
         }
         break;

      case 502:
         switch (actionType) {
         case 235:
            switchTrack(false);
            break;

         case 240:
            switchTrack(true);
            break;

         case 255:
            if (player != null) {
               player.setPlayMode((byte) 4);
               commitView();
            }
            break;

         case 260:
            if (player != null) {
               player.setPlayMode((byte) 5);
               commitView();
            }
            break;

         case 265:
            if (player != null) {
               player.setPlayMode((byte) 3);
               commitView();
            }
            break;

         case 270:
            if (player != null) {
               player.setPlayMode((byte) 1);
               commitView();
            }
            break;

         case 280: {
            Component item = view.getContent();
            if (item != null && (item instanceof ScrollableList)) {
               item = ((ScrollableList)item).getSelectedItem();
               if (item != null && (item instanceof MenuPanel)) {
                  String label = ((MenuPanel)item).getTitle().getText();
                  // A label matching none of the titles leaves mode unchanged while still opening
                  // the page again.
                  if (playListTitle.equals(label)) {
                     mode = MODE_PLAY_LIST;
                  } else if (favoriteTitle.equals(label)) {
                     mode = MODE_FAVORITE;
                  } else if (downloadedTitle.equals(label)) {
                     mode = MODE_DOWNLOADED;
                  }
                  rootSelection = mode - 1;
                  openCurrent(502, false);
               }
            }
            break;
         }

         case 285:
            // Code 7 is also started when the select key hits a song row in handleKey.
            new ListActionThread(this, 7).start();
            break;

         case 291:
            ((ScrollableList)view.getContent()).scrollPage(false);
            break;

         case 292:
            ((ScrollableList)view.getContent()).scrollPage(true);
            break;

         case 295:
            // Code 295 is also the yes answer of the missing-file dialogs in showFileInfo and
            // openSong.
            removeSelected();
            view.clearModal();
            break;

         case 300: {
            Component item = view.getContent();
            // More than one row means the back row plus at least one song.
            if (item != null && (item instanceof ScrollableList) && ((ScrollableList)item).getItemCount() > 1) {
               confirmClearList();
            }
            break;
         }

         case 305:
            if (selectedIndex() > 0 && getSelectedSong() != null) {
               confirmDeleteSong();
            }
            break;

         case 310: {
            ListItem song = getSelectedSong();
            if (song != null) {
               ListActionThread actor = new ListActionThread(this, 6);
               actor.setArgument(song);
               actor.start();
            }
            break;
         }

         case 311:
            AppController2.getInstance().showAddDialog();
            break;

         case 312: {
            int index = selectedIndex();
            // pendingIndex is computed before any check, using the same last-row rule as
            // removeSelected.
            pendingIndex = index < ((ScrollableList)view.getContent())
                               .getItemCount() - 1 ? index : index - 1;
            if (index > 0) {
               ListItem item2 = getSelectedSong();
               if (item2 != null) {
                  // The song the player has open cannot be deleted; a dialog explains and the
                  // method returns.
                  if (item2.equals(player.getCurrentItem())) {
                     view.showDialog("该歌曲已打开，无法删除。",
                                         new MenuItem("确定", 3152), null);
                     return;
                  }
                  removeFromList(index - 1);
                  // Code 4 is given a file path; action 340 uses the same code for lyric and cover
                  // files.
                  ListActionThread actor = new ListActionThread(this, 4);
                  actor.setArgument(item2.getPath());
                  actor.start();
                  // Also removes the song from the list named by tabIndex, which can differ from
                  // the list being browsed.
                  updateSong(item2, true);
                  view.clearModal();
                  render();
                  commit();
               }
            }
            break;
         }

         case 313:
            view.clearModal();
            break;

         case 314: {
            Component item = view.getContent();
            if (item != null && (item instanceof ScrollableList) && ((ScrollableList)item).getItemCount() > 1) {
               clearActiveList();
               pendingIndex = 0;
               view.clearModal();
               render();
               commit();
            }
            break;
         }

         case 315:
            mode = MODE_ROOT;
            render();
            commit();
            break;

         default:
            break;
         }
         break;

      case 503:
         switch (actionType) {
         case 330: {
            // Both fields are prefilled from the current song, with empty text for missing values.
            songNameInput.setText((currentSong != null && currentSong.title != null) ?
                                  currentSong.title : "");
            singerNameInput.
               setText((currentSong != null && currentSong.subtitle != null) ?
                       currentSong.subtitle : "");
            ScrollableList list = new ScrollableList();
            // The dialog is sized for two fields, each two lines high, and confirms with code 365.
            view.showDialog(list, (TextInputField.heightForLines(2) << 1) +
                           PopupScreen.defaultPanelStyle.verticalMargin(), new MenuItem("确定", 365), Fonts.menuCancel);
            list.append(songNameInput);
            list.append(singerNameInput);
            break;
         }

         case 340:
            if (lyricView != null && lyricView.hasLines()) {
               clearLyric();
               playerView.clearCover();
               ListItem song = player.getCurrentItem();
               if (song != null) {
                  ListActionThread actor = new ListActionThread(this, 4);
                  // Builds the lyric and cover paths as directory + "title" or "title-subtitle" +
                  // extension. Example: title "A", subtitle "B" gives lyric path lyricDir +
                  // "A-B.lrc".
                  StringBuffer sb = new StringBuffer(StorageManager.getInstance().lyricDir);
                  StringBuffer cf = new StringBuffer(StorageManager.getInstance().albumDir);
                  sb.append(song.title);
                  cf.append(song.title);
                  if (song.subtitle != null && song.subtitle.length() > 0) {
                     sb.append("-").append(song.subtitle);
                     cf.append("-").append(song.subtitle);
                  }
                  sb.append(lyricExt);
                  cf.append(coverExt);
                  actor.setArgument(sb.toString());
                  actor.start();

                  ListActionThread coverActor = new ListActionThread(this, 4);
                  coverActor.setArgument(cf.toString());
                  coverActor.start();
               }
            }
            break;

         case 341:
            if (player != null) {
               player.setLyricSearch(player.getLyricSearch() != 10);
               PersonalInfoPage.getInstance().syncSearchSwitch();
               commitView();
            }
            break;

         case 345:
            if (lyricView != null && lyricView.hasLines()) {
               lyricView.adjustTiming(false);
            }
            break;

         case 350:
            if (lyricView != null && lyricView.hasLines()) {
               lyricView.adjustTiming(true);
            }
            break;

         case 355:
            if (lyricView != null && lyricView.hasLines()) {
               lyricView.resetOffset();
            }
            break;

         case 365: {
            String name = songNameInput.getText();
            // An empty song name leaves the dialog open and sends nothing.
            if (!name.equals("")) {
               String singer = singerNameInput.getText();
               // An online current song whose name and singer are unchanged is looked up by its
               // key (method 1); any other input is searched by name and singer (method 2).
               if (currentSong != null && currentSong.isLocal() == false &&
                   (currentSong.title != null ? currentSong.title : "").equals(name) &&
                   (currentSong.subtitle != null ? currentSong.subtitle : "").equals(singer)) {
                  requestLyric(currentSong.key, " ", " ", currentSong.link, 1, true);
               } else {
                  // With no current song and the player in state 2, a placeholder song is built
                  // from the input so the result has something to attach to.
                  if (currentSong == null && player.getState() == 2) {
                     currentSong = new ListItem(name, singer, null, "", "", "", " ", -1, -1, -1, "");
                  }
                  requestLyric(" ", name, singer, " ", 2, true);
               }
               view.clearModal();
            }
            break;
         }

         case 370:
            // Confirming the lyric picker goes through the same path as the select key.
            onModalKey(15);
            invalidateView();
            break;

         case 380:
            view.clearModal();
            // Cancelling the picker marks the lyrics as not found.
            lyricState = -1;
            break;

         default:
            break;
         }
         break;

      case 504:
         switch (actionType) {
         case 280:
            SearchPage.getInstance().submitSearch();
            break;

         case 281:
            view.showDialog("您确定清空历史记录吗?", new MenuItem("是", 282),
                               new MenuItem("否", 3152));
            break;

         case 282:
            SearchPage.getInstance().clearHistory();
            break;

         default:
            break;
         }
         break;

      default:
         break;
      }
   }

   protected void onModalKey(int id) {
      // Acts only on the select key while modal layer 3 is showing, and dispatches by the modal
      // list's tag.
      if (id == 15 && view.isVisible(3)) {
         Component item = view.getModalItem();
         if (item != null && (item instanceof ScrollableList) && item.getTag() != null) {
            if (item.getTag().equals("findLyr")) {
               MenuPanel panel = (MenuPanel)((ScrollableList)item).getSelectedItem();
               if (panel == null || panel.getTag() == null) {
                  return;
               }
               // Slot 0 of the candidate array is the lyric id, requested by method 1.
               String[] song = (String[])panel.getTag();
               requestLyric(song[0], " ", " ", " ", 1, true);
            } else if (item.getTag().equals("setOffTime") && getActiveIndex() == 501) {
               applyOffTime();
            }
         }
      }
   }

   private void applyOffTime() {
      // An empty field does nothing; non-numeric text parses as 0 and is ignored too, leaving the
      // dialog and field as they are.
      if (offTimeInput == null || offTimeInput.getInputText().equals(""))
         return;
      int minute = 0;
      try{
         minute = Integer.parseInt(offTimeInput.getInputText());
      } catch (Exception e) {
      }
      if (minute > 0) {
         offMinutes = minute;
         // The minutes are multiplied as an int before being added to the current time. Example:
         // 45 gives a deadline 2,700,000 ms from now.
         AppController.getInstance().sleepDeadline =
            System.currentTimeMillis() + offMinutes * 60000;
         view.showDialog(new StringBuffer().append("开心听将在").append(offMinutes)
                     .append("分钟后关闭").toString(), new MenuItem("确 认", 3152), null);
         // Clearing the field makes later select keys in a stale dialog do nothing.
         offTimeInput = null;
      }
   }

   // 文件存在时将其删除，删除成功返回 true
   private boolean deleteIfExists(String fileName) {
      boolean deleted = false;

      if (fileName == null) {
         return false;
      }
      // An empty name reports success without touching storage.
      if (fileName.equals("")) {
         return true;
      }
      FileAccess fc = new FileAccess();
      try {
         // Reports true only when the file opened, exists (checkExists returns 1) and deleteFile
         // did not throw; the handle is closed on every path.
         if (fc.open(fileName) && fc.checkExists() == 1) {
            fc.deleteFile();
            deleted = true;
         }
      } catch (Exception ex) {
      } finally {
         if (fc != null) {
            fc.close();
            fc = null;
         }
      }
      return deleted;
   }

   private void showFileInfo(ListItem song) {
      int tlen = 0;
      long size = 0;
      // isLocal() marks a local song throughout this class. Only local songs have their file
      // checked and sized.
      if (song.isLocal()) { // 本地歌曲
         FileAccess fc = new FileAccess();
         try {
            // When the file cannot be opened, the duration and size stay 0 and are shown as
            // unknown.
            if (fc.open(song.getPath())) {
               if (fc.checkExists() != 1) { // 文件不存在
                  // A missing local file offers removal from the list (code 295) instead of
                  // showing properties.
                  view.showDialog("歌曲已经不存，是否将其清除列表？",
                                      new MenuItem("是", 295),
                                      new MenuItem("否", 3152));
                  return;
               }
               // rank holds the duration in seconds; saveList stores it in the "duration" column.
               tlen = song.rank;
               size = fc.getSize();
            }
         } catch (Exception ex) {
         } finally {
            fc.close();
         }
      } else {
         tlen = song.rank;
      }

      StringBuffer infoBuf = new StringBuffer("文件属性\n");
      if (song != null) {
         infoBuf.append("标题:").append(song.title);
         String subTitle = song.subtitle;
         if (subTitle == null || "".equals(subTitle)) {
            subTitle = "未知";
         }
         infoBuf.append("\n歌手:").append(subTitle);

         String position = song.getPath();
         if (position == null || position.equals("")) {
            position = "未知";
         }
         infoBuf.append("\n位置:").append(position);

         String dur;
         // Formats as mm:ss with zero padding. Example: 245 gives 4 minutes and 5 seconds,
         // "04:05"; 0 or less gives the unknown text.
         if (tlen > 0) {
            int second = tlen % 60;
            int minute = tlen / 60;
            StringBuffer sb = new StringBuffer();
            if (minute < 10) {
               sb.append(0);
            }
            sb.append(minute).append(":");
            if (second < 10) {
               sb.append(0);
            }
            sb.append(second);
            dur = sb.toString();
         } else {
            dur = "未知";
         }
         infoBuf.append("\n时长：").append(dur);

         String fsize;
         // Only local songs get a size, so online songs always show the unknown text.
         if (size > 0) {
            fsize = StringUtil.formatSize(size, 2);
         } else {
            fsize = "未知";
         }
         infoBuf.append(new StringBuffer().append("\n文件大小：").append(fsize).toString());
      }

      ScrollableList list = new ScrollableList();
      view.showDialog(list, view.getMaxWidth() * 2 / 3, new MenuItem("确定", 3152), null);
      list.append(new TextPagePanel(infoBuf.toString()));
   }

   private void openSong() {
      // Selected rows map to song index - 1 because of the back row; pendingIndex keeps this row
      // selected when the list is rebuilt.
      int index = selectedIndex();
      ListItem item = null;
      if (index > 0) {
         pendingIndex = index;
         item = getSelectedSong();
         if (item.isLocal()) {
            FileAccess fc = new FileAccess();
            try {
               // A local file that opens but does not exist offers removal instead of playing.
               if (fc.open(item.getPath()) && fc.checkExists() != 1) {
                  view.showDialog("打开文件失败，是否从列表中删除？",
                                   new MenuItem("是", 295),
                                   new MenuItem("否", 3152));
                  return;
               }
            } catch (Exception ex) {
            } finally {
               fc.close();
            }
         }
         // Choosing the song already open pauses or resumes it instead of restarting.
         if (item != null && item.equals(player.getCurrentItem())) {
            togglePlay();
            return;
         }
         // The player switches to the browsed list and tabIndex follows, so the root page later
         // marks this list as playing.
         if (mode == MODE_PLAY_LIST) {
            setPlaylist(playList);
            tabIndex = TAB_PLAY_LIST;
            playAt(index - 1);
         } else if (mode == MODE_FAVORITE) {
            setPlaylist(favoriteList);
            tabIndex = TAB_FAVORITE;
            playAt(index - 1);
         } else if (mode == MODE_DOWNLOADED) {
            setPlaylist(downloadList);
            tabIndex = TAB_DOWNLOAD;
            playAt(index - 1);
         }
      }
   }

   private void removeFromList(int index) {
      CircularList list = activeList();
      // Out-of-range indexes and the root mode are ignored.
      if (list == null || index < 0 || index >= list.size()) {
         return;
      }
      try {
         list.remove(index);
         // The started code matches the edited list: 1 play list, 2 favorites, 3 downloads.
         if (mode == MODE_PLAY_LIST) {
            new ListActionThread(this, 1).start();
         } else if (mode == MODE_FAVORITE) {
            new ListActionThread(this, 2).start();
         } else if (mode == MODE_DOWNLOADED) {
            new ListActionThread(this, 3).start();
         }
      } catch (Exception ex) {
      }
   }

   private CircularList activeList() {
      if (mode == MODE_PLAY_LIST) {
         return playList;
      }
      if (mode == MODE_FAVORITE) {
         return favoriteList;
      }
      if (mode == MODE_DOWNLOADED) {
         return downloadList;
      }
      return null;
   }

   private boolean clearActiveList() {
      try {
         CircularList target = activeList();
         // In the root mode nothing is cleared and no thread starts, yet true is still returned;
         // false comes only from an exception.
         if (target != null) {
            target.clear();
         }
         if (mode == MODE_PLAY_LIST) {
            new ListActionThread(this, 1).start();
         } else if (mode == MODE_FAVORITE) {
            new ListActionThread(this, 2).start();
         } else if (mode == MODE_DOWNLOADED) {
            new ListActionThread(this, 3).start();
         }
         return true;
      } catch (Exception ex) {
         return false;
      }
   }

   private void buildItems(int mode) {
      Component item = view.getContent();
      if (item == null || (item instanceof ScrollableList == false)) {
         return;
      }
      ScrollableList list = (ScrollableList)item;
      // Root rows and their labels are created once and reused, so each rebuild only refreshes
      // icons and padding before adding them again.
      if (mode == MODE_ROOT) {
         if (playListLabel == null) {
            playListLabel = new TextLabel(playListTitle, AppController2.darkFont);
         }
         if (favoriteLabel == null) {
            favoriteLabel = new TextLabel(favoriteTitle, AppController2.darkFont);
         }
         if (downloadLabel == null) {
            downloadLabel = new TextLabel(downloadedTitle, AppController2.darkFont);
         }
         if (tabPanels[0] == null) {
            tabPanels[0] = new MenuPanel(playListLabel, icons[0], 1);
         }
         if (tabPanels[1] == null) {
            tabPanels[1] = new MenuPanel(favoriteLabel, icons[0], 1);
         }
         if (tabPanels[2] == null) {
            tabPanels[2] = new MenuPanel(downloadLabel, icons[0], 1);
         }

         updateTabIcons(tabIndex, player.getState());
         if (tabPanels[0] != null) {
            tabPanels[0].setPadding(AppController2.defaultItemStyle);
            list.append(tabPanels[0]);
         }
         if (tabPanels[1] != null) {
            tabPanels[1].setPadding(AppController2.defaultItemStyle);
            list.append(tabPanels[1]);
         }
         if (tabPanels[2] != null) {
            tabPanels[2].setPadding(AppController2.defaultItemStyle);
            list.append(tabPanels[2]);
         }
         // Restores the root row remembered by handleKey or onAction.
         list.selectItem(rootSelection);
         invalidateView();
         return;
      }
      if (mode == MODE_PLAY_LIST) {
         // Every song list starts with the back row; the last argument tells appendSongs which
         // TAB_ value the list has.
         list.append(backPanel);
         appendSongs(list, playList, 0);
      } else if (mode == MODE_FAVORITE) {
         list.append(backPanel);
         appendSongs(list, favoriteList, 1);
      } else if (mode == MODE_DOWNLOADED) {
         list.append(backPanel);
         appendSongs(list, downloadList, 2);
      }
      list.selectItem(pendingIndex);
      // The menu depends on whether a song row is selected, so it is rebuilt after the selection
      // is restored.
      commit();
      invalidateView();
   }

   private void updateTabIcons(int tabIndex, int state) {
      if (tabPanels == null) {
         return;
      }
      for (int i = 0; i < tabPanels.length; ++i) {
         if (tabIndex == i) {
            // Only the row whose index equals tabIndex shows the player state: states 0, 3 and 4
            // show playing, 1 paused, others stopped. Example: tabIndex 1 and state 1 give row 1
            // the paused icon and the rest the stopped icon.
            if (state == 0 || state == 4 || state == 3) {
               tabPanels[i].setItem(icons[2], 0);
            } else if (state == 1) {
               tabPanels[i].setItem(icons[1], 0);
            } else {
               tabPanels[i].setItem(icons[0], 0);
            }
         } else {
            tabPanels[i].setItem(icons[0], 0);
         }
      }
   }

   private void addSongInfo(ScrollableList list) {
      if (list == null) {
         return;
      }

      // The information row is created once, either here or in refreshSongInfo.
      if (songInfoPanel == null) {
         songInfoPanel = new MenuPanel(new TextLabel("",
            new TextLayout(null, Fonts.getSlotRow(2), 20106, 20106)), sourceIcons[0], 1);
         songInfoPanel.setTitleMode(3);
      }
      if (currentSong != null) {
         songInfoPanel.setTitleText(currentSong.title);
         if (currentSong.isLocal()) {
            songInfoPanel.setItem(sourceIcons[0], 0);
         } else {
            songInfoPanel.setItem(sourceIcons[1], 0);
         }
      }
      // The row is narrowed by 134 pixels and made unfocusable so selection never stops on it.
      songInfoPanel.setFixedWidth(list.getDrawWidth() - 134);
      songInfoPanel.focusable = false;
      list.append(songInfoPanel);

      // The shared player view is created on first use and placed below the information row.
      ensurePlayerView();
      list.append(playerView);
   }

   private void appendSongs(ScrollableList list, CircularList songs, int index) {
      if (list == null) {
         return;
      }
      if (songs != null) {
         MenuPanel add = null;
         int len = songs.size();
         ListItem currentSong = null;
         if (player != null) {
            currentSong = player.getCurrentItem();
         }
         for (int i = 0; i < len; ++i) {
            Object obj = songs.peek(i);
            if (obj == null || (obj instanceof ListItem == false)) {
               continue;
            }

            ListItem lst = (ListItem)obj;
            StringBuffer sb = new StringBuffer();
            // Numbers are 1-based with two digits for the first nine. Example: i = 0 gives "01. ",
            // i = 9 gives "10. ".
            if (i < 9) {
               sb.append("0").append(i + 1);
            } else {
               sb.append(i + 1);
            }
            sb.append(". ");
            sb.append(lst.title);
            // subtitle must be non-null here; an empty one leaves out the " - " part.
            if (lst.subtitle.length() > 0) {
               sb.append(" - ").append(lst.subtitle);
            }

            byte state = player.getState();
            if (lst.isLocal()) {
               add = new MenuPanel(new TextLabel(sb.toString(), AppController2.darkFont), localIcons[0], 1);
               // The status icon is drawn only for the player's current song, and only when this
               // list is the one playback came from (index equals tabIndex).
               if (!suppressHighlight && currentSong != null && currentSong.equals(lst) && index == tabIndex) {
                  if (state == 1) {
                     add.setItem(localIcons[1], 0);
                  }
                  if (state == 0 || state == 4 || state == 3) {
                     add.setItem(localIcons[2], 0);
                  }
               }
            } else {
               add = new MenuPanel(new TextLabel(sb.toString(), AppController2.darkFont), netIcons[0], 1);
               if (!suppressHighlight && currentSong != null && currentSong.equals(lst) && index == tabIndex) {
                  if (state == 1) {
                     add.setItem(netIcons[1], 0);
                  } else if (state == 0 || state == 4 || state == 3) {
                     add.setItem(netIcons[2], 0);
                  }
               }
            }
            // The tag carries the song so getSelectedSong and updateHighlight can read it back
            // from the row.
            add.setTag(lst);
            add.setSelected(true);
            add.setPadding(AppController2.defaultItemStyle);
            add.setTitleMode(3);
            list.append(add);
         }
      }
      invalidateView();
   }

   private void commitView() {
      commit();
   }

   private int selectedIndex() {
      Component item = view.getContent();
      if (item != null && (item instanceof ScrollableList)) {
         return ((ScrollableList)item).getSelectedIndex();
      }
      // Returns -1 when the page content is not a list.
      return -1;
   }

   protected void handleKey(int key) {
      // Keys 16 and 14 cycle forward and backward through pages 501, 502, 503 and 504; key 15
      // selects, and on page 502 keys 2 and 8 scroll by a page and 25 removes the selected song.
      switch (getActiveIndex()) {
      case 501:
         if (key == 16) {
            subtitleBanner.onKey(key);
            navigateTo(502);
            return;
         }
         if (key == 14) {
            subtitleBanner.onKey(key);
            navigateTo(504);
            return;
         }
         if (key == 15) {
            togglePlay();
            return;
         }
         break;

      case 502:
         if (key == 25) {
            removeSelected();
            return;
         }
         if (key == 14) {
            subtitleBanner.onKey(key);
            // Saves the selection in the root field or the list field, so buildItems can restore
            // it when the page is shown again.
            if (mode == MODE_ROOT) {
               rootSelection = selectedIndex();
            } else {
               pendingIndex = selectedIndex();
            }
            navigateTo(501);
            return;
         }
         if (key == 16) {
            subtitleBanner.onKey(key);
            if (mode == MODE_ROOT) {
               rootSelection = selectedIndex();
            } else {
               pendingIndex = selectedIndex();
            }
            navigateTo(503);
            return;
         }
         if (key == 2) {
            ((ScrollableList)view.getContent()).scrollPage(false);
            break;
         }
         if (key == 8) {
            ((ScrollableList)view.getContent()).scrollPage(true);
            break;
         }
         if (key == 15) {
            Component item2 = view.getContent();
            if (item2 != null && (item2 instanceof ScrollableList)) {
               item2 = ((ScrollableList)item2).getSelectedItem();
               String label = "";
               if (item2 != null && (item2 instanceof MenuPanel)) {
                  label = ((MenuPanel)item2).getTitle().getText();
                  if (playListTitle.equals(label)) {
                     mode = MODE_PLAY_LIST;
                     rootSelection = mode - 1;
                     render();
                  } else if (favoriteTitle.equals(label)) {
                     mode = MODE_FAVORITE;
                     rootSelection = mode - 1;
                     render();
                  }  else if (backTitle.equals(label)) {
                     mode = MODE_ROOT;
                     render();
                  } else if (downloadedTitle.equals(label)) {
                     mode = MODE_DOWNLOADED;
                     rootSelection = mode - 1;
                     render();
                  } else {
                     new ListActionThread(this, 7).start();
                  }
                  commit();
               }
            }
         }
         break;

      case 503:
         if (key == 14) {
            subtitleBanner.onKey(key);
            navigateTo(502);
            return;
         }
         if (key == 16) {
            subtitleBanner.onKey(key);
            navigateTo(504);
            return;
         }
         break;

      case 504: {
         if (key == 15) {
            SearchPage.getInstance().submitSearch();
            return;
         }
         if (key != 14 && key != 16)
            return;
         Component item = ((ScrollableList)view.getContent()).getSelectedItem();
         // On the keyword row, keys 14 and 16 switch the search tab instead of changing page.
         if (SearchPage.getInstance().keywordMenu != null && item != null &&
             SearchPage.getInstance().keywordMenu.equals(item)) {
            SearchPage.getInstance().toggleTab();
            return;
         }
         if (key == 16) {
            subtitleBanner.onKey(key);
            navigateTo(501);
            return;
         }
         if (key == 14) {
            subtitleBanner.onKey(key);
            navigateTo(503);
         }
         return;
      }

      default:
         break;
      }
   }

   protected boolean acceptData(Object o) {
      return false;
   }

   protected int getStateWeight() {
      return CellKey.KIND_THIRD;
   }

   protected void prepare() {
   }

   public void onBack() {
      // Going back always leaves for page 102 of group 1.
      AppController2.getInstance().navigateTo(1, 102, true);
   }

   protected void onLoaded() {
     switch (getActiveIndex()) {
     case 501:
        LyricView.getView(1).notifyChanged();
        break;
     case 503:
        LyricView.getView(0).notifyChanged();
        break;
     default:
        break;
     }
   }

   protected Object buildModel() {

      return null;
   }

   public void addDownloaded(ListItem item) {
      // Replaces an equal entry or appends; code 3 starts in both cases.
      if (findAndReplace(downloadList, item, false) == -1) {
         downloadList.add(item);
      }
      new ListActionThread(this, 3).start();
   }

   private void requestLyric(String songId, String songName, String singerName, String pid, int method, boolean noWaiting) {
      // Marks a search in progress; applyLyricResult later sets 0 or -1.
      lyricState = 1;
      // A missing pid is sent as a single space.
      if (pid == null || pid.equals("")) {
         pid = " ";
      }
      // 请求歌词数据
      StringBuffer temp = new StringBuffer();
      temp.append("<k>lyric</k>");
      temp.append("<t>");
      // Method 1 with a real id sends a lookup by id. Example: id "abc" builds
      // "<k>lyric</k><t>m</t><w>abc</w><pid> </pid>". A blank id " " falls through to the name
      // search, which sends the name as both nm and fn plus the singer.
      if (method == 1 && songId != null && !songId.equals("") && !songId.equals(" ")) {
         temp.append("m</t>");
         temp.append("<w>").append(StringUtil.escapeXml(songId)).append("</w>");
      } else {
         temp.append("u</t>");
         temp.append("<nm>").append(StringUtil.escapeXml(songName)).append("</nm>");
         temp.append("<fn>").append(StringUtil.escapeXml(songName)).append("</fn>");
         temp.append("<s>").append(StringUtil.escapeXml(singerName)).append("</s>");
      }
      // Unlike the other values, pid is appended without XML escaping.
      temp.append("<pid>").append(pid).append("</pid>");

      TaskScheduler scheduler = TaskScheduler.getInstance();
      if (noWaiting) {
         // The request goes out with the active page, the method and currentSong as attachment;
         // the attachment is how results find their song.
         scheduler.enqueueBuffer(2, getActiveIndex(), temp, method, currentSong);
      } else {
         scheduler.enqueueBuffer(2, getActiveIndex(), temp, method, currentSong);
      }
   }

   private void ensurePlayerView() {
      if (playerView == null) {
         playerView = new PlayerView(null);
      }
   }

   public void onResult(ReportEntry entry) {
      try {
         // Sequence 1 handles lyric results where candidates carry an id to fetch at once, 2 those
         // that may need the picker, and 3 cover image bytes.
         switch (entry.getSequence()) {
         case 1: // lyric.
            applyLyricResult(entry, true);
            break;

         //无URL
         case 2:
            applyLyricResult(entry, false);
            break;

         case 3:
            byte[] data = entry.getData();
            // Fewer than 4 bytes returns at once, skipping the repaint at the end.
            if(data == null || data.length < 4) {
               return;
            }

            ensurePlayerView();

            // 显示图片
            Object object = entry.getAttachment();
            if (object == null || object instanceof ListItem == false) {
               break;
            }
            ListItem temp = (ListItem)object;
            StringBuffer key = new StringBuffer(temp.title);
            if (temp.subtitle != null && temp.subtitle.length() > 0) {
               key.append("-").append(temp.subtitle);
            }
            key.append(coverExt);

            // The cover is saved whenever auto save is on (getAutoSave() == 0) and file access
            // exists, even if the song is no longer current; it is only displayed for the current
            // song.
            if (StorageManager.fileConnEnabled && player != null &&
                player.getAutoSave() == 0) {
               saveCover(key.toString(), data);
            }
            if (!isCurrentSong(temp)) {
               break;
            }
            Image cover = null;
            try {
                // Undecodable data leaves cover null, and the old cover stays cleared.
                cover = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
            }

            if (cover != null) {
               playerView.setCover(cover);
            }
            break;

         default:
            break;
         }
      } catch (Exception ex) {
      }
      invalidateView();
   }

   private void applyLyricResult(ReportEntry entry, boolean hasUrl) {
      try {
         Vector s = new Vector(4);
         s.addElement("c.srsh.s3");
         s.addElement("c.v.n1");
         s.addElement("c.v.z");
         s.addElement("c.v1");
         s.addElement("c.pid");
         // The five paths are read into result in order: [0] the status checked by
         // Fonts.isOkResponse, [1] the cover id, [2] the lyric text, [3] candidate entries and [4]
         // the pid passed to requestCover.
         Vector[] result = XmlParser.acquire().parseSource(entry, s);

         // 有模式窗口，关闭
         if (AppController2.getInstance().getCurrentScreen().getActiveIndex() == 503) {
            Component temp = view.getModalItem();
            if (temp != null && (temp instanceof ScrollableList) && temp.getTag() != null && (temp.getTag().equals("findLyr"))) {
               view.clearModal();
            }
         }
         // Player state 2 lets a result be shown even if it is not for the current song, so lyrics
         // searched while stopped still appear.
         boolean inSearch = (player.getState() == 2);

         // 发现无歌词或歌词解析出错
         if (Fonts.isOkResponse(result[0]) == false) {
            lyricState = -1;
            return;
         }

         String kid = "";
         // 取得歌词ID
         if (result[4] != null && result[4].size() > 0) {
            Object temp = result[4].elementAt(0);
            if (temp != null && (temp instanceof String)) {
               kid = (String)temp;
            }
         }
         Object oriObject = entry.getAttachment();
         if (result[1] != null && result[1].size() > 0) {
            if (oriObject != null && (oriObject instanceof ListItem)) {
               ListItem listItem = (ListItem)oriObject;

               String lyricContents = null;
               if (result[2] != null && result[2].size() > 0) {
                  lyricContents = (String)result[2].elementAt(0);
                  // 保存歌词
                  if (lyricContents != null && lyricContents.length() > 10
                      && StorageManager.fileConnEnabled && player != null
                      && player.getAutoSave() == 0) {
                     StringBuffer sb = new StringBuffer(listItem.title);
                     if (listItem.subtitle != null && listItem.subtitle.length() > 0) {
                        sb.append("-").append(listItem.subtitle);
                     }
                     sb.append(lyricExt);
                     saveLyric(sb.toString(), lyricContents);
                  }
               }
               if (lyricContents != null && lyricContents.length() > 10 && (inSearch || isCurrentSong(listItem))) { // 该歌曲正在播放
                  LrcParser lyrc = new LrcParser(lyricContents);
                  LyricView.updateLyrics(lyrc);
                  commit();
                  invalidateView();
                  lyricState = 0;

                  // 取得 GUID
                  oriObject = result[1].elementAt(0);
                  if (oriObject == null || (oriObject instanceof String == false)) {
                     return;
                  }
                  // The cover is requested only for the song that is current now, not for results
                  // shown because the player was stopped.
                  if (isCurrentSong(listItem)) {
                     requestCover((String)oriObject, kid);
                  }
               } else {
                  lyricState = -1;
               }
            }
         } else if (result[3] != null && result[3].size() > 0) {
            if (oriObject != null && (oriObject instanceof ListItem) && (isCurrentSong((ListItem)oriObject) || inSearch)) {
               Vector m = new Vector(3);
               m.addElement("w");
               m.addElement("x");
               m.addElement("o");
               if (hasUrl) {
                  Vector[] songNodes = XmlParser.acquire().parseString((String)result[3].elementAt(0), m);
                  if (songNodes != null) {
                     oriObject = null;
                     // 取第一个结果
                     if (songNodes[0] != null && songNodes[0].size() > 0) {
                        oriObject = songNodes[0].elementAt(0);
                     }
                     if (oriObject != null) {
                        // Only the first candidate's id is requested, by method 1.
                        requestLyric((String)oriObject, " ", " ", " ", 1, true);
                     }
                  }
               } else if (getActiveIndex() == 503) {
                  ScrollableList list = new ScrollableList();
                  list.wrapAround = true;
                  // This tag must match the checks in onModalKey and applyLyricResult. They use
                  // it to recognise the picker popup and to close it.
                  list.setTag("findLyr");

                  view.showDialog(list, view.getMaxHeight() / 3,
                                   new MenuItem("确定", 370), new MenuItem("取消", 380));

                  MenuPanel panel;
                  String[] items;
                  for (int i = 0; i < result[3].size(); ++i) {
                     Vector[] temp = XmlParser.acquire().parseString((String)result[3].elementAt(i), m);
                     if (temp == null || temp.length < 3) {
                        continue;
                     }

                     // Slot 0 holds the lyric id that onModalKey passes to requestLyric. Slots 1
                     // and 2 form the visible "a:b" label. A slot left null prints as "null".
                     items = new String[3];
                     for (int j = 0; j < items.length; ++j) {
                        if (temp[j] != null && temp[j].size() > 0) {
                           items[j] = (String)temp[j].elementAt(0);
                        }
                     }

                     panel = new MenuPanel(new TextLabel(new StringBuffer().append(items[1]).append(":")
                                                         .append(items[2]).toString()));
                     panel.setTitleMode(3);
                     panel.setPadding(AppController2.defaultItemStyle);
                     panel.setTag(items);
                     list.append(panel);
                  }
               } else {
                  lyricState = -1;
               }
            }
         } else {
            lyricState = -1;
         }
      } catch (Exception ex) {
         lyricState = -1;
      }
      invalidateView();
   }

   private void requestCover(String guid, String kid) {
      // kid is trimmed before use; the caller passes an empty string when the result held none.
      kid = kid.trim();
      ensurePlayerView();
      int width = playerView.getCoverWidth();
      int height = playerView.getCoverHeight();
      // Ids shorter than 5 characters are ignored, so the four-character extension below always
      // leaves at least one character. Example: an id ending in ".png" sets coverExt to ".png".
      if ("".equals(guid) || guid.length() < 5) {
         return;
      }
      coverExt = guid.substring(guid.length() - 4);
      // The URL asks for a cover sized to the player view, with the pid appended; the loaded file
      // is named after currentSong.
      loadCover((new StringBuffer().append(AppConfig.requestParams[4][0]).append(guid)
                   .append("&w=").append(width).append("&h=").append(height)
                   .append("&s=70&c=1&pid=").append(kid).toString()).trim(), currentSong);
   }

   /**
    * Ten columns in RECORD_FIELDS order: the first nine use type 3 and "type" uses type 2,
    * matching the Boolean written by saveList and read by loadList. Returns null if building
    * fails.
    */
   private static RecordList songSchema() {
      try {
      RecordList rs;
      rs = new RecordList(RECORD_FIELDS.length);
      rs.addItem(RECORD_FIELDS[0], (byte) 3);
      rs.addItem(RECORD_FIELDS[1], (byte) 3);
      rs.addItem(RECORD_FIELDS[2], (byte) 3);
      rs.addItem(RECORD_FIELDS[3], (byte) 3);
      rs.addItem(RECORD_FIELDS[4], (byte) 3);
      rs.addItem(RECORD_FIELDS[5], (byte) 3);
      rs.addItem(RECORD_FIELDS[6], (byte) 3);
      rs.addItem(RECORD_FIELDS[7], (byte) 3);
      rs.addItem(RECORD_FIELDS[8], (byte) 3);
      rs.addItem(RECORD_FIELDS[9], (byte) 2);
      return rs;
      } catch (Exception ex) {
         return null;
      }
   }

   public void reloadPlayList() {
      // The play list is saved before the list page is rebuilt.
      saveList("playList");
      if (getActiveIndex() == 502) {
         render();
         commit();
      }
      if (player != null) {
         player.reapplyPlayMode();
      }
   }

   private boolean saveList(String listName) {
      RecordStoreWrapper rs = null;
      try {
         RecordList schema = songSchema();
         rs = TaskRegistry.getInstance().create(listName, schema, true);
         int count = 0;
         CircularList songs = null;

         // The store name picks the list; an unknown name saves an empty record array.
         if ("playList".equals(listName)) {
            count = playList.size();
            songs = playList;
         } else if ("favoriteVector".equals(listName)) {
            count = favoriteList.size();
            songs = favoriteList;
         } else if ("downloadSong".equals(listName)) {
            count = downloadList.size();
            songs = downloadList;
         }

         RecordRow[] args = new RecordRow[count];
         if (count > 0) {
            for (int i = 0; i < count; i++) {
               Object obj = songs.peek(i);
               // Non-ListItem entries are skipped and leave a null slot in args.
               if (obj == null || (obj instanceof ListItem == false)) {
                  continue;
               }
               ListItem lst = (ListItem)songs.peek(i);
               args[i] = new RecordRow(schema);
               args[i].setValue(RECORD_FIELDS[0], lst.key);
               args[i].setValue(RECORD_FIELDS[1], lst.title);
               args[i].setValue(RECORD_FIELDS[2], lst.subtitle);
               // source, date and link fill auditionUrl, downloadUrl and pid; loadList passes them
               // back into the same ListItem constructor positions.
               args[i].setValue(RECORD_FIELDS[3], lst.source);
               args[i].setValue(RECORD_FIELDS[4], lst.date);
               args[i].setValue(RECORD_FIELDS[5], lst.link);
               args[i].setValue(RECORD_FIELDS[6], lst.rank + "");
               args[i].setValue(RECORD_FIELDS[7], lst.getPath());
               args[i].setValue(RECORD_FIELDS[8], lst.getTag());
               args[i].setValue(RECORD_FIELDS[9], new Boolean(lst.isLocal()));
            }
         }
         rs.saveRecord(args);
         // The store is closed on both the success and failure paths.
         rs.close();
         return true;
      } catch (Exception ex) {
         if (rs != null) {
            rs.close();
         }
         return false;
      }
   }

   private void loadLists() {
         // Each call replaces its list only when the store returns rows.
         loadList("playList");
         loadList("downloadSong");
         loadList("favoriteVector");
   }

   /**
    * delete true removes the matching entry, false replaces it. This follows findAndReplace.
    */
   public synchronized void updateSong(ListItem item, boolean delete) {
      // The list is chosen by tabIndex, the list playback came from, not by the browsed mode; a
      // change starts the save code for that list.
      if (tabIndex == TAB_PLAY_LIST) {
         if (findAndReplace(playList, item, delete) != -1) {
            new ListActionThread(this, 1).start();
         }
      } else if (tabIndex == TAB_FAVORITE) {
         if (findAndReplace(favoriteList, item, delete) != -1) {
            new ListActionThread(this, 2).start();
         }
      } else if (tabIndex == TAB_DOWNLOAD) {
         if (findAndReplace(downloadList, item, delete) != -1) {
            new ListActionThread(this, 3).start();
         }
      }
   }

   public void updateListItem(ListItem item, boolean delete) {
      if (player != null) {
         // Edits the player's own list without starting any save code.
         findAndReplace(player.getPlaylist(), item, delete);
      }
   }

   private void loadList(String name) {
      RecordList schema = songSchema();
      RecordStoreWrapper rs = TaskRegistry.getInstance().create(name, schema, true);
      CircularList list = new CircularList();
      Vector[] result = rs.readRecords();
      if (result != null) {
         int length = result.length;
         for (int i = 0; i < length; i++) {
            int fieldLength = RECORD_FIELDS.length;
            String[] fields = new String[fieldLength];
            // Only the first nine columns are read as strings; the last column is read below as a
            // Boolean.
            for (int j = 0; j < fieldLength - 1; j++) {
               fields[j] = (String)result[i].elementAt(j);
            }
            // A duration that is not a number makes parseInt throw out of this method.
            int time = Integer.parseInt(fields[6]);
            // Argument order mirrors saveList: key, title, singer, two empty values, downloadUrl,
            // auditionUrl, duration, two zeros, pid.
            ListItem item = new ListItem(fields[0], fields[1], fields[2], "", "",
               fields[4], fields[3], time, 0, 0, fields[5]);
            item.setPath(fields[7]);
            item.setTag(fields[8]);
            item.setLocal(((Boolean)result[i].elementAt(fieldLength - 1)).booleanValue());
            list.add(item);
         }
         if ("playList".equals(name)) {
            playList = list;
         } else if ("favoriteVector".equals(name)) {
            favoriteList = list;
         } else if ("downloadSong".equals(name)) {
            downloadList = list;
         }
      }
      rs.close();
   }

   private void saveCover(String fileName, byte[] coverData) {
      // StorageTask codes used here: 10 saves a lyric, 11 loads a lyric file, 12 saves cover bytes
      // and 13 fetches a cover from a URL.
      StorageTask actor = new StorageTask(this, 12);
      actor.setFileName(fileName);
      actor.setPayload(coverData);
      actor.start();
   }

   /**
    * The cover is stored as "title-subtitle" plus coverExt, fetched from url.
    */
   private void loadCover(String url, ListItem song) {
      StringBuffer sb = new StringBuffer(song.title);
      if (song.subtitle != null && song.subtitle.length() > 0) {
         sb.append("-");
         sb.append(song.subtitle);
      }
      sb.append(coverExt);
      StorageTask actor = new StorageTask(this, 13);
      actor.setFileName(sb.toString());
      actor.setPayload(song);
      actor.setResourceName(url);
      actor.start();
   }

   private void saveLyric(String name, String lyric) {
      StorageTask actor = new StorageTask(this, 10);
      actor.setFileName(name);
      actor.setPayload(lyric);
      actor.start();
   }

   private void loadLyricFile(ListItem song) {
      if (song != null) {
         // Lyric files are named "title-subtitle.lrc", or "title.lrc" when the subtitle is empty.
         StringBuffer sb = new StringBuffer(song.title);
         if (song.subtitle != null && song.subtitle.length() > 0) {
            sb.append("-");
            sb.append(song.subtitle);
         }
         sb.append(lyricExt);
         StorageTask actor = new StorageTask(this, 11);
         actor.setFileName(sb.toString());
         actor.setPayload(song);
         actor.start();
      }
   }

   /**
    * These static methods give code in the same package access to private members; each forwards
    * to the matching instance method or field.
    */
   static boolean saveListOf(MusicPlayListScreen screen, String listName) {
      return screen.saveList(listName);
   }

   static boolean deleteIfExistsOf(MusicPlayListScreen screen, String fileName) {
      return screen.deleteIfExists(fileName);
   }

   static void buildItemsOf(MusicPlayListScreen screen, int mode) {
      screen.buildItems(mode);
   }

   static void showFileInfoOf(MusicPlayListScreen screen, ListItem song) {
      screen.showFileInfo(song);
   }

   static void openSongOf(MusicPlayListScreen screen) {
      screen.openSong();
   }

   static AudioPlayer getAudioPlayer(MusicPlayListScreen screen) {
      return screen.player;
   }

   /**
    * Marks playback as started and running, as playAt does.
    */
   static void setPlayingOf(MusicPlayListScreen screen, boolean playing) {
      screen.playStarted = playing;
      screen.playing = playing;
   }

   static void refreshSongInfoOf(MusicPlayListScreen screen, int index) {
      screen.refreshSongInfo(index);
   }

   static void loadLyricFileOf(MusicPlayListScreen screen) {
      // Loads lyrics for whatever currentSong holds at call time, which may be null, in which case
      // nothing starts.
      screen.loadLyricFile(screen.currentSong);
   }

   static boolean isCurrentSongOf(MusicPlayListScreen screen, ListItem listItem) {
      return screen.isCurrentSong(listItem);
   }

   static void setLyricStateOf(MusicPlayListScreen screen, int state) {
      screen.lyricState = state;
   }

   static void reloadLyricOf(MusicPlayListScreen screen) {
      screen.reloadLyric();
   }

   static void loadCoverOf(MusicPlayListScreen screen, String url, ListItem song) {
      screen.loadCover(url, song);
   }

   static ListItem currentSongOf(MusicPlayListScreen screen) {
      return screen.currentSong;
   }

   static void ensurePlayerViewOf(MusicPlayListScreen screen) {
      screen.ensurePlayerView();
   }

   static PlayerView getPlayerView() {
      return playerView;
   }
}
