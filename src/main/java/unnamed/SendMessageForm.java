/*
 * Singleton screen for sending an SMS. render lays out a phone field and a message field under the
 * shared logo panel and title bar, commit binds the send and back soft commands, and onAction
 * checks the input before starting an SmsSendThread. The message field is built once with the
 * instance, so its text stays between visits, while the phone field is rebuilt on every render.
 * setReturnPage records where onBack goes.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

public class SendMessageForm extends AbstractDataScreen {
  private TextInputField phoneField;

  private TextInputField messageField = new TextInputField(
      "我在玩开心听\n", null, 6, 70, false, TextField.ANY, true, false);
  /**
   * Action id of the left "send" command, matched in onAction.
   */
  private int sendCommand = 1088;
  private String title = " ";

  private static SendMessageForm instance;
  private int returnScreenId;
  private int returnIndex;

  public static SendMessageForm getInstance() {
    // The single instance always uses screen id 11 and default index 1101.
    if (instance == null)
      instance = new SendMessageForm(11, 1101);
    return instance;
  }

  private SendMessageForm(int screenId, int defaultIndex) {
    super(screenId, defaultIndex);
  }

  public void setTitle(String t) {
    title = t;
    // prepare pushes the new title to the logo panel at once.
    prepare();
  }

  public void setMessageText(String s) {
    messageField.setText(s);
  }

  public void setReturnPage(int screenId, int index) {
    returnScreenId = screenId;
    returnIndex = index;
  }

  protected void handleKey(int keyCode) {
  }

  protected void onAction(int action) {

    if (action == sendCommand) {

      String phone = phoneField.getInputText();

      String content = messageField.getInputText();

      // The number must be exactly 11 characters and begin with "1"; a 10-character number, or one
      // that begins with another digit, gets the format error dialog.
      if (phone.length() == 11 && phone.startsWith("1")) {
        if (content.length() == 0) {
          view.showDialog("内容不能为空",
              new MenuItem("确认", 3152), null);
          return;
        }
        // Sending runs on its own thread, so onAction returns without waiting for the result.
        new SmsSendThread(phone, content, true).start();
      } else
        view.showDialog("手机号码格式不正确，请重新输入", new MenuItem("确定",
            3152), null);
    }
  }

  protected void commit() {
    view.setLeftCommand(new MenuItem("发送", sendCommand));
    view.setRightCommand(Fonts.menuBack);
  }

  protected void render() {

    ScrollableList scrollablelist = new ScrollableList();
    scrollablelist.setPadding(ScrollableList.defaultStyle);
    view.setContent(LogoPanel.getInstance(), TitleBar.getInstance(), scrollablelist);
    // Rebuilt on each render, so a number typed earlier is gone once the screen renders again.
    phoneField = new TextInputField("", null, 1, 11,
        false, TextField.NUMERIC, true, false);
    phoneField.addAnchorText("收件人: ", 1, 0);
    phoneField.setTitle("收件人手机号码:");
    phoneField.placeholder = "收件人手机号码";
    scrollablelist.append(phoneField);
    scrollablelist.append(messageField);
  }

  protected boolean acceptData(Object data) {
    return false;
  }

  protected void prepare() {
    LogoPanel.getInstance().setTitle(title);
    LogoPanel.getInstance().hideInfo();
  }

  /**
   * Opens the page last passed to setReturnPage, or 0,0 until then.
   */
  public void onBack() {
    openPage(returnScreenId, returnIndex, false);
  }

  protected void onLoaded() {

  }

  protected Object buildModel() {
    return null;
  }

  protected int getStateWeight() {
    return CellKey.KIND_THIRD;
  }

  public void onResult(ReportEntry report) {

  }

}
