/*
 * Drives a three-screen area for profile and system settings. Index 801 is a menu that opens 802
 * (personal profile) or 803 (system settings), and onBack returns both of them to 801. Profile
 * data lives in settingValues and nickName. It is fetched from the server by a whois request,
 * parsed in onResult, written to the "persoalSet" record store, and sent back with an iam request
 * on save. The settings screen edits only the auto-save and lyric-search switches and pushes them
 * to AudioPlayer. Screen-specific behaviour in prepare, render, commit, onAction, handleKey and
 * onBack is chosen by switching on getActiveIndex().
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.TextField;

public class PersonalInfoPage extends AbstractDataScreen {

   /**
    * Rebuilt by buildMainPanel on each render of index 801 and by acceptData. onAction reads its
    * selected row, where row 0 opens the profile and row 1 opens the settings.
    */
   private ScrollableList mainPanel;
   /**
    * Rebuilt by buildRegisterPanel. handleKey treats its row 0 as the registration item.
    */
   private ScrollableList registerPanel;
   private ScrollableList settingsPanel;
   /**
    * Index 0 means on and 1 means off. The index is stored in settingValues[5], and AudioPlayer
    * auto-save is enabled when it is 0.
    */
   private ChoiceSelector onlineSwitch = new ChoiceSelector(
           "自动保存在线音乐", new String[] { "开", "关" });
   /**
    * Uses the same on/off convention as onlineSwitch, but is stored in settingValues[7] and drives
    * AudioPlayer lyric search.
    */
   private ChoiceSelector searchSwitch = new ChoiceSelector(
           "自动搜索歌词", new String[] { "开", "关" });
   private ChoiceSelector genderOption = new ChoiceSelector("性别:",
           new String[] { "男", "女" });
   /**
    * Fields 0, 1 and 2 carry year, month and day, mirroring settingValues[1], [2] and [3].
    */
   private DateFieldsRow birthDatePicker = new DateFieldsRow();
   private TextInputField nickNameInput = new TextInputField("", null, 99, 10,
           false, TextField.ANY, true, true);
   public static final CellLayout itemStyle = new CellLayout(Fonts.getSlotRow(2),
           new int[] { 3, 6, 3, 6 }, false, null, AppController2.focusBorder);
   /**
    * Stays true until the first whois reply is handled, so only until then does rendering index
    * 802 ask the server for the profile. It is cleared before parsing, so a reply that fails to
    * parse is not requested again by later renders.
    */
   private boolean needLoad = true;
   /**
    * Column names of the single stored row. The first eight are integers (type 1) matching
    * settingValues by position, and the ninth is a string (type 3) holding nickName.
    */
   public static final String[] preferenceKeys = { "gender", "year", "month",
           "date", "headIndex", "onlineSwitch", "backLightSwitch",
           "needGetInfo", "nickName" };
   /**
    * Positions are: 0 gender index, 1 year, 2 month, 3 day, 4 head index, 5 auto-save switch, 6
    * only loaded and saved in this class, and 7 lyric-search switch, stored under the key
    * "needGetInfo". The defaults give gender index 1, a birth date of 1980-01-01 and both switches
    * on.
    */
   public int[] settingValues = { 1, 1980, 1, 1, 0, 0, 0, 0 };
   public String nickName = "";
   private static PersonalInfoPage instance;
   /**
    * Set the first time the registration row is pressed. After that, a rebuilt profile list shows
    * the row as sent and not focusable, and any further press only shows a notice.
    */
   public static boolean smsSent = false;

   /**
    * Lazily creates the one shared page, with screen id 8 and starting index 801.
    */
   public static PersonalInfoPage getInstance() {
      if (instance == null) {
         instance = new PersonalInfoPage(8, 801);
      }
      return instance;
   }

   public PersonalInfoPage(int screenId, int defaultIndex) {
      super(screenId, defaultIndex);
   }

   /**
    * Sets the soft-key menus for the active index. On 802 and 803 the save item carries the index
    * itself as its action code. The back command carries 804 or 805, which onAction turns into a
    * save prompt when there are unsaved edits.
    */
   protected void commit() {
      switch (getActiveIndex()) {
      case 801:
         this.view.setMenuItems(new MenuItem[] { new MenuItem("打开", 7),
                 Fonts.menuPlayer, Fonts.menuMain });
         this.view.setRightCommand(Fonts.menuBack);
         return;
      case 802:
         this.view.setMenuItems(new MenuItem[] { new MenuItem("保存", 802),
                 Fonts.menuPlayer, Fonts.menuMain });
         this.view.setRightCommand(new MenuItem("返回", 804));
         return;
      case 803:
         this.view.setMenuItems(new MenuItem[] { new MenuItem("保存", 803),
                 Fonts.menuPlayer, Fonts.menuMain });
         this.view.setRightCommand(new MenuItem("返回", 805));
         return;
      }
   }

   /**
    * Builds the menu from two focusable entries, which onAction maps by row, and two non-focusable
    * rows. Those two rows show today's and this month's traffic, formatted by
    * StringUtil.formatSize.
    */
   private void buildMainPanel() {
      this.mainPanel = ScrollableList.createDefault();
      this.view.setContent(LogoPanel.getInstance(), TitleBar.getInstance(),
              this.mainPanel);
      MenuPanel personalItem = new MenuPanel(new TextLabel("个人信息"), new PaddedImage(
              "/set01.png"), 4);
      personalItem.setPadding(itemStyle);
      this.mainPanel.append(personalItem);
      MenuPanel settingsItem = new MenuPanel(new TextLabel("系统设置"), new PaddedImage(
              "/set02.png"), 4);
      settingsItem.setPadding(itemStyle);
      this.mainPanel.append(settingsItem);
      MenuPanel dailyTrafficItem = new MenuPanel(new TextLabel("本日流量:"
              + StringUtil.formatSize(AppConfig.todayBytes, 2)));
      dailyTrafficItem.setPadding(itemStyle);
      dailyTrafficItem.focusable = false;
      this.mainPanel.append(dailyTrafficItem);
      MenuPanel monthlyTrafficItem = new MenuPanel(new TextLabel("本月流量:"
              + StringUtil.formatSize(AppConfig.monthBytes, 2)));
      monthlyTrafficItem.setPadding(itemStyle);
      monthlyTrafficItem.focusable = false;
      this.mainPanel.append(monthlyTrafficItem);
   }

   /**
    * Asks the server about the user identified by AppConfig.kid, going through the task queue with
    * a waiting dialog. The 0 argument pairs with the case 0 branch of onResult, which parses the
    * whois reply.
    */
   public void requestUserInfo() {
      StringBuffer buffer = new StringBuffer()
              .append("<k>whois</k>")
              .append("<who>")
              .append(AppConfig.kid)
              .append("</who>");
      TaskScheduler.getInstance().enqueueBuffered(5, getActiveIndex(), buffer,
              0, "数据读取中，请稍候...", null, Fonts.menuCancel);
   }

   protected void render() {
      switch (getActiveIndex()) {
      case 801:
         buildMainPanel();
         return;
      case 802:
         // On the first visit the page shows a waiting dialog. It sends the whois request unless
         // DeviceEngine.checkSession(2) returns true. The panel is built at once from the current
         // values and rebuilt when the reply arrives.
         if (needLoad) {
            this.view.showDialog("数据读取中，请稍候...", null, Fonts.menuCancel);
            if (!DeviceEngine.getInstance().checkSession(
                    2)) {
               requestUserInfo();
            }
         }
         buildRegisterPanel();
         return;
      case 803:
         this.settingsPanel = new ScrollableList();
         this.settingsPanel.setPadding(ScrollableList.defaultStyle);
         this.view.setContent(LogoPanel.getInstance(),
                 TitleBar.getInstance(), this.settingsPanel);
         // The switches are reset from the stored values on every render, so edits dropped through
         // the back prompt do not reappear.
         this.onlineSwitch.setIndex(this.settingValues[5]);
         this.searchSwitch.setIndex(this.settingValues[7]);
         this.settingsPanel.append(this.onlineSwitch);
         this.settingsPanel.append(this.searchSwitch);
         // Lists the five storage directories from StorageManager as one non-focusable text block
         // below the switches.
         StringBuffer buffer = new StringBuffer();
         buffer.append("\n图片保存路径:\n ")
                 .append(
                         StorageManager.getInstance().displayImageDir)
                 .append("\n歌词保存路径:\n ")
                 .append(
                         StorageManager.getInstance().displayLyricDir)
                 .append("\n音乐自动保存路径:\n ")
                 .append(
                         StorageManager.getInstance().displayAutosaveDir)
                 .append("\n下载音乐保存路径:\n ")
                 .append(
                         StorageManager.getInstance().displayDownloadDir)
                 .append("\n专辑图片保存路径:\n ")
                 .append(
                         StorageManager.getInstance().displayAlbumDir);
         TextPagePanel pathText = new TextPagePanel(buffer.toString());
         pathText.focusable = false;
         this.settingsPanel.append(pathText);
         return;
      }
   }

   /**
    * Builds the profile list from settingValues and nickName, not from earlier widget state, which
    * is also how onResult shows freshly fetched data. A phone value of exactly one space counts as
    * unregistered. The first row then invites registration, or reads as sent once smsSent is set,
    * and only the unregistered, unsent case stays focusable.
    */
   private void buildRegisterPanel() {
      this.registerPanel = new ScrollableList();
      this.registerPanel.setPadding(ScrollableList.defaultStyle);
      this.view.setContent(LogoPanel.getInstance(),
              TitleBar.getInstance(), this.registerPanel);
      MenuPanel phoneItem = new MenuPanel(new TextLabel(AppConfig.userPhone.equals(" ") ? smsSent ? "已发送注册短信" : "请点击注册"
              : "手机号码:" + AppConfig.userPhone));
      phoneItem.setSubtitle(new TextLabel(""));
      phoneItem.setTitleMode(1);
      phoneItem.setPadding(AppController2.defaultItemStyle);
      if ((AppConfig.userPhone.equals(" ")) && (!smsSent)) {
      } else {
         phoneItem.focusable = false;
      }
      this.registerPanel.append(phoneItem);
      // Loading the widgets from settingValues is what lets personalInfoChanged detect edits by
      // comparing the two again later.
      this.genderOption.setIndex(this.settingValues[0]);
      this.registerPanel.append(this.genderOption);
      this.birthDatePicker.addAnchorText("出生日期:", 1, 0);
      this.registerPanel.append(this.birthDatePicker);
      this.birthDatePicker.setFieldValue(0, this.settingValues[1]);
      this.birthDatePicker.setFieldValue(1, this.settingValues[2]);
      this.birthDatePicker.setFieldValue(2, this.settingValues[3]);
      this.nickNameInput.addAnchorText("昵称:", 1, 0);
      this.nickNameInput.setText(this.nickName);
      this.registerPanel.append(this.nickNameInput);
   }

   /**
    * On 801, action 7 opens the screen chosen by the menu row. The traffic rows fall to the
    * default case and do nothing.
    */
   protected void onAction(int action) {
      switch (action) {
      default:
         switch (getActiveIndex()) {
         case 801:
            if (action == 7) {
               switch (this.mainPanel.getSelectedIndex()) {
               case 0:
                  openCurrent(802, true);
                  break;
               case 1:
                  openCurrent(803, true);
                  break;
               default:
               }
            }
            break;
         // The picker values are copied into settingValues only after validation, so a refused
         // date leaves the stored one in place.
         case 802:
            if (action == 802) {
               if (isValidDate(this.birthDatePicker.getFieldInt(0),
                       this.birthDatePicker.getFieldInt(1), this.birthDatePicker.getFieldInt(2))) {
                  this.settingValues[1] = this.birthDatePicker
                          .getFieldInt(0);
                  this.settingValues[2] = this.birthDatePicker
                          .getFieldInt(1);
                  this.settingValues[3] = this.birthDatePicker
                          .getFieldInt(2);
                  saveSettings(0);
               } else {
                  this.view.showDialog("出生日期格式不正确",
                          new MenuItem("确认", 3152), null);
               }
            } else if (action == 804) {
               // With unsaved edits, a dialog asks whether to save. Its yes item sends 802, which
               // re-enters this branch and saves. Its no item, like the unchanged case, hands
               // command 3144 to AppController2.
               if (personalInfoChanged()) {
                  this.view.showDialog("是否保存个人信息?",
                          new MenuItem("是", 802), new MenuItem("否", 3144));
               } else {
                  AppController2.getInstance().handleCommand(
                          3144);
               }
            }
            break;
         case 803:
            // Saving settings needs no validation, and step 1 of saveSettings applies the switches
            // locally without contacting the server.
            if (action == 803)
               saveSettings(1);
            else if (action == 805) {
               if (settingsChanged()) {
                  this.view.showDialog("是否保存系统设置?",
                          new MenuItem("是", 803), new MenuItem("否", 3144));
               } else
                  AppController2.getInstance().handleCommand(
                          3144);
            }
            break;
         }
         return;
      }
   }

   /**
    * Reports whether either switch index differs from its stored value.
    */
   private boolean settingsChanged() {
      if (this.onlineSwitch.getIndex() != this.settingValues[5]) {
         return true;
      }
      if (this.searchSwitch.getIndex() != this.settingValues[7]) {
         return true;
      }
      return false;
   }

   /**
    * Compares gender, year, month, day and nickname with the stored values in that order and
    * returns true at the first difference.
    */
   private boolean personalInfoChanged() {
      if (this.genderOption.getIndex() != this.settingValues[0]) {
         return true;
      }
      if (this.birthDatePicker.getFieldInt(0) != this.settingValues[1]) {
         return true;
      }
      if (this.birthDatePicker.getFieldInt(1) != this.settingValues[2]) {
         return true;
      }
      if (this.birthDatePicker.getFieldInt(2) != this.settingValues[3]) {
         return true;
      }
      if (!this.nickNameInput.getInputText().equals(this.nickName)) {
         return true;
      }
      return false;
   }

   /**
    * Key code 15 acts as select. On 801 it behaves like the open command, and on 802 it only
    * reacts on row 0.
    */
   protected void handleKey(int keyCode) {
      switch (getActiveIndex()) {
      case 801:
         if (keyCode == 15) {
            onAction(7);
         }
         break;
      case 802:
         if (keyCode == 15) {
            switch (this.registerPanel.getSelectedIndex()) {
            case 0:
               // The first press marks smsSent and asks AppController2 to send the registration
               // request. Later presses only show a notice telling the user to restart the program
               // later.
               if (smsSent)
                  this.view.showDialog("短信已发出，稍后重启程序即可以注册身份登录",
                          new MenuItem("确认", 3152), null);
               else {
                  smsSent = true;
                  AppController2.getInstance().sendRequest(true);
               }
            }
         }
         break;
      }
   }

   /**
    * Declares the nine columns in preferenceKeys order. Any exception while building makes it
    * return null.
    */
   private RecordList buildPreferenceSchema() {
      int columnCount = preferenceKeys.length;
      try {
         RecordList schema = new RecordList(columnCount);
         schema.addItem(preferenceKeys[0], (byte) 1);
         schema.addItem(preferenceKeys[1], (byte) 1);
         schema.addItem(preferenceKeys[2], (byte) 1);
         schema.addItem(preferenceKeys[3], (byte) 1);
         schema.addItem(preferenceKeys[4], (byte) 1);
         schema.addItem(preferenceKeys[5], (byte) 1);
         schema.addItem(preferenceKeys[6], (byte) 1);
         schema.addItem(preferenceKeys[7], (byte) 1);
         schema.addItem(preferenceKeys[8], (byte) 3);
         return schema;
      } catch (Exception e) {
      }
      return null;
   }

   /**
    * Opens or creates the store, copies the first row into settingValues and nickName, and then
    * applies both switches to AudioPlayer. Reading relies on columns[0] listing that row's values
    * in key order: eight Integers, then the nickname String. Any exception ends the load silently,
    * keeping values already copied and leaving the rest unchanged. The store is closed either way.
    */
   public void loadPreferences() {
      RecordStoreWrapper store = null;
      try {
         RecordList listDefinition = buildPreferenceSchema();
         store = TaskRegistry.getInstance().create(
                 "persoalSet", listDefinition, true);
         Vector[] columns = store.readRecords();
         if (columns != null) {
            if (this.settingValues == null) {
               this.settingValues = new int[8];
            }
            for (int i = 0; i < 8; i++) {
               this.settingValues[i] = ((Integer) columns[0].elementAt(i))
                       .intValue();
            }
            this.nickName = ((String) columns[0]
                    .elementAt(preferenceKeys.length - 1));
            AudioPlayer.getInstance().setAutoSave(
                    this.settingValues[5] == 0);
            AudioPlayer.getInstance().setLyricSearch(this.settingValues[7] == 0);
         }
      } catch (Exception e) {
         return;
      } finally {
         if (store != null)
            store.close();
      }
   }

   /**
    * Checks ranges only: year at least 1000, month nonzero and at most 12, day nonzero and at most
    * 31, regardless of month. For example, 2001-02-30 passes while 999-01-01 fails.
    */
   private boolean isValidDate(int year, int month, int day) {
      return (year >= 1000) && (month != 0) && (month <= 12) && (day != 0)
              && (day <= 31);
   }

   /**
    * Step 0 sends the profile to the server; any other step applies the system settings locally.
    */
   private void saveSettings(int step) {
      if (step == 0) {
         this.nickName = this.nickNameInput.getText();
         this.settingValues[0] = this.genderOption.getIndex();
         // Builds a zero-padded date. For example, 1980, 1, 5 gives "1980-01-05", while a month of
         // 12 adds no padding.
         StringBuffer birthStr = new StringBuffer()
                 .append(this.settingValues[1]).append("-")
                 .append(this.settingValues[2] < 10 ? "0" : "")
                 .append(this.settingValues[2]).append("-")
                 .append(this.settingValues[3] < 10 ? "0" : "")
                 .append(this.settingValues[3]);
         // The kk element carries encodeSignature of kid joined with modifyKey, and the nickname
         // is XML-escaped. The head index goes out plus one, undoing the minus one applied when
         // the whois reply is parsed. So a received dp of 3 is stored as 2 and sent again as 3.
         StringBuffer buffer = new StringBuffer()
                 .append("<k>iam</k>")
                 .append("<kk>")
                 .append(
                         AppController2.getInstance().encodeSignature(
                                 new StringBuffer().append(AppConfig.kid)
                                         .append(AppConfig.modifyKey).toString()))
                 .append("</kk>").append("<who><gen>")
                 .append(this.settingValues[0]).append("</gen><bir>")
                 .append(birthStr).append("</bir><nm>")
                 .append(StringUtil.escapeXml(this.nickName))
                 .append("</nm><dp>").append(this.settingValues[4] + 1)
                 .append("</dp>").append("</who>");
         // The 1 argument pairs with the case 1 branch of onResult, which reports whether the save
         // succeeded.
         TaskScheduler
                 .getInstance()
                 .enqueueBuffered(5, getActiveIndex(), buffer, 1,
                         "正在保存个人信息,请稍候...", null, Fonts.menuCancel);
         new CallbackThread(this, null);
      } else {
         // The success dialog is shown before the switch indices are copied. Each stored index is
         // then applied to AudioPlayer, with 0 meaning on.
         this.view.showDialog("系统设置保存成功。", new MenuItem("确定", 3152), null);
         this.settingValues[5] = this.onlineSwitch.getIndex();
         AudioPlayer.getInstance().setAutoSave(
                 this.settingValues[5] == 0);
         this.settingValues[7] = this.searchSwitch.getIndex();
         AudioPlayer.getInstance().setLyricSearch(this.settingValues[7] == 0);
         new CallbackThread(this, null);
      }
   }

   public void syncOnlineSwitch() {
      // Only an auto-save value of 0 maps to switch index 0 (on). Every other value maps to 1.
      this.settingValues[5] = (AudioPlayer.getInstance().getAutoSave() == 0 ? 0
              : 1);
      new CallbackThread(this, null);
   }

   public void syncSearchSwitch() {
      // Only lyric-search state 10 maps to switch index 0 (on). Every other state maps to 1.
      this.settingValues[7] = (AudioPlayer.getInstance().getLyricSearch() == 10 ? 0
              : 1);
      new CallbackThread(this, null);
   }

   /**
    * Combines syncOnlineSwitch and syncSearchSwitch, creating one CallbackThread instead of two.
    */
   public void syncSwitches() {
      this.settingValues[5] = (AudioPlayer.getInstance().getAutoSave() == 0 ? 0
              : 1);
      this.settingValues[7] = (AudioPlayer.getInstance().getLyricSearch() == 10 ? 0
              : 1);
      new CallbackThread(this, null);
   }

   /**
    * Handles server replies by sequence: 0 carries the whois profile and 1 the save result.
    */
   public void onResult(ReportEntry report) {
      switch (report.getSequence()) {
      case 0:
         if (this.needLoad) {
            boolean error = false;
            // The path order sets the column order: column 1 is gender, 2 birth date, 3 nickname
            // and 4 head index. Column 0 is requested but not read here.
            Vector targetPaths = new Vector();
            targetPaths.addElement("c.who.u1");
            targetPaths.addElement("c.who.gen");
            targetPaths.addElement("c.who.bir");
            targetPaths.addElement("c.who.nm");
            targetPaths.addElement("c.who.dp");
            try {
               this.needLoad = false;
               Vector[] columns = XmlParser.acquire()
                       .parseSource(report, targetPaths);
               String genderText = (String) columns[1].elementAt(0);
               String birthText = (String) columns[2].elementAt(0);
               String nickText = (String) columns[3].elementAt(0);
               String headText = (String) columns[4].elementAt(0);
               // Each field is reset to its default before parsing, so a missing or bad value
               // falls back to that default rather than keeping an older one. For gender, text "0"
               // gives 0, any other text gives 1, and no text gives 0.
               this.settingValues[0] = 0;
               if (genderText != null) {
                  this.settingValues[0] = (genderText.equals("0") ? 0 : 1);
               }
               this.settingValues[1] = 1980;
               this.settingValues[2] = 1;
               this.settingValues[3] = 1;
               // Expects a yyyy-mm-dd layout, so "1990-05-07" yields 1990, 5 and 7. A short or
               // non-numeric string throws and is ignored. A date failing isValidDate is dropped,
               // which keeps 1980-01-01.
               if (birthText != null) {
                  try {
                     int year = Integer
                             .parseInt(birthText.substring(0, 4));
                     int month = Integer.parseInt(birthText.substring(5,
                             7));
                     int date = Integer.parseInt(birthText.substring(8, 10));
                     if (isValidDate(year, month, date)) {
                        this.settingValues[1] = year;
                        this.settingValues[2] = month;
                        this.settingValues[3] = date;
                     }
                  } catch (Exception e) {
                  }
               }
               if (nickText != null) {
                  this.nickName = nickText;
               }
               // The received head number is stored one lower, so "3" becomes 2. Unparsable text
               // leaves 0.
               this.settingValues[4] = 0;
               if (headText != null) {
                  try {
                     this.settingValues[4] = (Integer
                             .parseInt(headText) - 1);
                  } catch (Exception e) {
                  }
               }
               // The fetched profile is written to the record store at once, so loadPreferences
               // can restore it later.
               savePreferences();
            } catch (Exception e) {
               error = true;
            }
            // The screen is refreshed only if the page is still on index 802 and view.isVisible(3)
            // holds; otherwise only the stored values change. On success the panel is rebuilt from
            // the new values and the modal dialog is cleared.
            if ((getActiveIndex() == 802) && (this.view.isVisible(3))) {
               if (error)
                  this.view.showDialog("获取个人信息失败",
                          new MenuItem("确定", 3152), null);
               else {
                  buildRegisterPanel();
                  this.view.clearModal();
               }
            }
            invalidateView();
            break;
         }
         break;
      case 1:
         // The reply body is decoded with the platform charset and counts as a success if it
         // contains "OK" anywhere.
         if (getActiveIndex() == 802) {
            this.view.showDialog(
                    new String(report.getData()).indexOf("OK") == -1 ? "保存失败"
                            : "保存成功!", new MenuItem("确认", 3144), null);
         }
         break;
      }
   }

   /**
    * Replaces the store rather than updating it. Any existing "persoalSet" store is deleted, and a
    * new one receives a single row holding all nine values. Exceptions end the save silently, and
    * the store is closed if it was opened.
    */
   private void savePreferences() {
      RecordStoreWrapper database = null;
      try {
         RecordList definition = buildPreferenceSchema();
         if (RecordStoreWrapper.exists("persoalSet")) {
            RecordStoreWrapper.deleteStore("persoalSet");
         }
         RecordRow record = new RecordRow(definition);
         record.setValue(preferenceKeys[0], new Integer(
                 this.settingValues[0]));
         record.setValue(preferenceKeys[1], new Integer(
                 this.settingValues[1]));
         record.setValue(preferenceKeys[2], new Integer(
                 this.settingValues[2]));
         record.setValue(preferenceKeys[3], new Integer(
                 this.settingValues[3]));
         record.setValue(preferenceKeys[4], new Integer(
                 this.settingValues[4]));
         record.setValue(preferenceKeys[5], new Integer(
                 this.settingValues[5]));
         record.setValue(preferenceKeys[6], new Integer(
                 this.settingValues[6]));
         record.setValue(preferenceKeys[7], new Integer(
                 this.settingValues[7]));
         record.setValue(preferenceKeys[8], this.nickName);
         database = TaskRegistry.getInstance().create(
                 "persoalSet", definition, true);
         database.saveRecord(new RecordRow[] { record });
      } catch (Exception e) {
         return;
      } finally {
         if (database != null)
            database.close();
      }
   }

   /**
    * Hides the logo panel's info, then titles it for the active index: system management, personal
    * information or system settings.
    */
   protected void prepare() {
      LogoPanel.getInstance().hideInfo();
      switch (getActiveIndex()) {
      case 801:
         LogoPanel.getInstance().setTitle("系统管理");
         break;
      case 802:
         LogoPanel.getInstance().setTitle("个人信息");
         break;
      case 803:
         LogoPanel.getInstance().setTitle("系统设置");
         break;
      }
   }

   /**
    * From the menu, navigation is handed to AppController2 with 1 and 102. From either sub-screen,
    * the menu is reopened.
    */
   public void onBack() {
      switch (getActiveIndex()) {
      case 801:
         AppController2.getInstance().navigateTo(1, 102,
                 true);
         break;
      case 802:
      case 803:
         openCurrent(801, false);
         break;
      }
   }

   /**
    * Only index 801 accepts restored data, and it is the only case that returns true. The menu is
    * rebuilt and, when data is non-null, the row number from fetchData() is selected. A value that
    * is not a numeric string is ignored.
    */
   protected boolean acceptData(Object data) {
      boolean result = false;
      switch (getActiveIndex()) {
      case 801:
         buildMainPanel();
         result = true;
         try {
            if (data != null)
               this.view.getContent()
                       .selectItem(Integer
                               .parseInt((String) fetchData()));
         } catch (Exception e) {
         }
      }
      return result;
   }

   protected void onLoaded() {
   }

   /**
    * Records the menu's selected row as a decimal string, the form acceptData parses back. Other
    * indices record nothing.
    */
   protected Object buildModel() {
      switch (getActiveIndex()) {
      case 801:
         return new StringBuffer().append(
                 this.view.getContent().getSelectedIndex())
                 .append("").toString();
      }
      return null;
   }

   protected int getStateWeight() {
      return CellKey.KIND_THIRD;
   }

   // Lets the background save thread persist the page's current values.
   static void storePreferences(PersonalInfoPage page) {
      page.savePreferences();
   }
}
