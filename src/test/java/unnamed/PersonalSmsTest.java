package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J14 personal and system settings (screen 8), J15 registration SMS, J16 share by SMS (screen 11),
 * with the SMS center stand-in's log; registration runs after the personal info job.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PersonalSmsTest {
  @BeforeClass
  public static void start() throws Exception {
    AppHarness.start();
    AppController2.getInstance().hasHelp = 6; // the one-time paging tips would hold the dialog layer
  }

  private static ScrollableList body() {
    return AppHarness.root().getContent();
  }

  private static void selectRow(int row) {
    for (int i = 0; i < 10 && body().getSelectedIndex() != row; i++) {
      AppHarness.key(body().getSelectedIndex() < row ? 18 : 12);
    }
    assertEquals(row, body().getSelectedIndex());
  }

  private static String rowText(int row) {
    return ((MenuPanel) body().getItem(row)).getTitle().getText();
  }

  private static void waitForDialog(String text) throws InterruptedException {
    AppHarness.waitFor("dialog " + text, () -> text.equals(AppHarness.dialogText()));
  }

  /** Opens 801 and then its row (0 personal info 802, 1 settings 803), waiting for the whois reply. */
  private static void openSettingsPage(int row) throws InterruptedException {
    AppHarness.command(3152);
    AppHarness.open(8, 801);
    selectRow(row);
    AppHarness.key(15);
    AppHarness.waitFor("page " + (802 + row), () -> AppHarness.page() == 802 + row && !AppHarness.root().isVisible(3));
  }

  /** A fresh page, as the next start builds it and fills it from RMS "persoalSet" (InitThread). */
  private static void restart() throws Exception {
    PersonalInfoPage before = PersonalInfoPage.getInstance();
    Field instance = PersonalInfoPage.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    PersonalInfoPage fresh = PersonalInfoPage.getInstance();
    AppHarness.awaitSaves(); // the save runs on its own thread
    fresh.loadPreferences();
    assertEquals(Arrays.toString(before.settingValues) + before.nickName, Arrays.toString(fresh.settingValues) + fresh.nickName);
  }

  private static DateFieldsRow birthDate() {
    return (DateFieldsRow) body().getItem(2);
  }

  private static String smsLog() throws IOException {
    return AppHarness.smsLog.exists() ? new String(Files.readAllBytes(AppHarness.smsLog.toPath()), StandardCharsets.UTF_8) : "";
  }

  /** Opens the share form for the first song of the random listening list. */
  private static ListItem shareSong() throws InterruptedException {
    AppHarness.command(3152);
    AppHarness.open(3, 301);
    ListItem song = (ListItem) body().getSelectedItem().getTag();
    AppHarness.command(3154);
    AppHarness.waitFor("share form", () -> AppHarness.page() == 1101);
    return song;
  }

  private static void typeNumber(String digits) {
    TextInputField number = (TextInputField) body().getItem(0);
    number.setText("");
    for (char c : digits.toCharArray()) {
      AppHarness.key(c - '0');
    }
    assertEquals(digits, number.getInputText());
  }

  @Test(timeout = 120000)
  public void job14PersonalInfoAndSettingsAreCheckedSavedAndShownAfterARestart() throws Exception {
    openSettingsPage(0); // the first visit asks the server (whois) and shows its answer
    assertEquals("男", ((ChoiceSelector) body().getItem(1)).getTitle().getText());
    selectRow(2);
    AppHarness.key(16); // to the month field, then type a 3 after its "1"
    AppHarness.key(3);
    assertEquals(13, birthDate().getFieldInt(1));
    AppHarness.command(802);
    waitForDialog("出生日期格式不正确");
    AppHarness.command(3152);

    selectRow(1);
    AppHarness.key(15); // 女
    birthDate().setFieldValue(0, 1985);
    birthDate().setFieldValue(1, 7);
    birthDate().setFieldValue(2, 3);
    ((TextInputField) body().getItem(3)).setTextAndCaret("小林", 2); // as the TextBox's OK writes it
    AppHarness.command(802);
    waitForDialog("保存成功!");
    restart();
    assertEquals("[1, 1985, 7, 3]", Arrays.toString(Arrays.copyOf(PersonalInfoPage.getInstance().settingValues, 4)));
    openSettingsPage(0);
    assertEquals("女", ((ChoiceSelector) body().getItem(1)).getTitle().getText());
    assertEquals("1985-7-3", birthDate().getFieldInt(0) + "-" + birthDate().getFieldInt(1) + "-" + birthDate().getFieldInt(2));
    assertEquals("小林", ((TextInputField) body().getItem(3)).getInputText());

    openSettingsPage(1);
    AppHarness.key(15); // 自动保存在线音乐: 关
    selectRow(1);
    AppHarness.key(15); // 自动搜索歌词: 关
    AppHarness.command(803);
    waitForDialog("系统设置保存成功。");
    AudioPlayer player = AudioPlayer.getInstance();
    assertEquals(1, player.getAutoSave());
    assertEquals(11, player.getLyricSearch());
    player.setAutoSave(true);
    player.setLyricSearch(true);
    restart();
    assertEquals(1, player.getAutoSave());
    assertEquals(11, player.getLyricSearch());
    openSettingsPage(1);
    assertEquals("关", ((ChoiceSelector) body().getItem(0)).getTitle().getText());
    assertEquals("关", ((ChoiceSelector) body().getItem(1)).getTitle().getText());

    AppHarness.command(3144); // back to 801: the traffic of the day and of the month
    AppHarness.waitFor("801", () -> AppHarness.page() == 801);
    assertTrue(AppConfig.todayBytes > 0);
    assertEquals("本日流量:" + StringUtil.formatSize(AppConfig.todayBytes, 2), rowText(2));
    assertEquals("本月流量:" + StringUtil.formatSize(AppConfig.monthBytes, 2), rowText(3));
  }

  @Test(timeout = 120000)
  public void job15RegistrationSmsReachesTheCenterAndTheNextSignInGivesThePhone() throws Exception {
    openSettingsPage(0);
    selectRow(0);
    assertEquals("请点击注册", rowText(0));
    AppHarness.key(15);
    waitForDialog("短信发送成功！");
    String sig = AppController2.getInstance().encodeSignature(AppConfig.deviceId + "KXT2008version");
    assertEquals(16, sig.length());
    assertTrue(smsLog(), smsLog().contains("\tsms://5550100\tKXT," + AppConfig.deviceId + "," + sig + ",C1.0.2," + AppConfig.defaultUserId + "\n"));

    TaskScheduler.phase = 0; // the next start signs in again with the next request
    AppHarness.command(3152);
    AppHarness.open(13, 1301);
    AppHarness.waitFor("phone from the sign-in", () -> AppConfig.userPhone.matches("1\\d{10}"));
    openSettingsPage(0);
    assertEquals("手机号码:" + AppConfig.userPhone, rowText(0));
  }

  @Test(timeout = 120000)
  public void job16SharedSongReachesTheSmsCenter() throws Exception {
    ListItem song = shareSong();
    String text = song.subtitle + "的<<" + song.title + ">>这首歌曲很好听，下载地址是http://wap.music.example/m/" + song.key;
    assertEquals(text, ((TextInputField) body().getItem(1)).getInputText());
    typeNumber("13700001111");
    AppHarness.command(1088);
    waitForDialog("短信发送成功！");
    assertTrue(smsLog(), smsLog().contains("\tsms://13700001111\t" + text + "\n"));
  }

  @Test(timeout = 120000)
  public void ruleBirthDateOutOfRangeIsRefused() throws Exception {
    openSettingsPage(0);
    String stored = Arrays.toString(Arrays.copyOfRange(PersonalInfoPage.getInstance().settingValues, 1, 4));
    int[][] bad = {{999, 1, 1}, {1980, 0, 1}, {1980, 1, 0}, {1980, 1, 32}};
    for (int[] date : bad) {
      for (int i = 0; i < 3; i++) {
        birthDate().setFieldValue(i, date[i]);
      }
      AppHarness.command(802);
      waitForDialog("出生日期格式不正确");
      AppHarness.command(3152);
    }
    // the refused date is kept apart from the stored one, so going back still asks to save
    assertEquals(stored, Arrays.toString(Arrays.copyOfRange(PersonalInfoPage.getInstance().settingValues, 1, 4)));
    AppHarness.command(804);
    waitForDialog("是否保存个人信息?");
    AppHarness.command(3152);
  }

  @Test(timeout = 120000)
  public void ruleShareRefusesATenDigitNumberAndAnEmptyText() throws Exception {
    shareSong();
    String before = smsLog();
    typeNumber("1370000111");
    AppHarness.command(1088);
    waitForDialog("手机号码格式不正确，请重新输入");
    AppHarness.command(3152);
    typeNumber("13700001111");
    ((TextInputField) body().getItem(1)).setTextAndCaret("", 0);
    AppHarness.command(1088);
    waitForDialog("内容不能为空");
    assertEquals(before, smsLog());
  }
}
