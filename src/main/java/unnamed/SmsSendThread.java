package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSendThread extends Thread {

    /**
     * This single option, with id 3144, is offered on both result dialogs.
     */
    private MenuItem menuItem = new MenuItem("确认", 3144);
    private String messageContent;
    private String phoneNumber;
    private PopupScreen parent;
    
    public boolean allowRetry = false;
    private boolean showConfirmationBeforeSending;
    
    public SmsSendThread(String phone, String content, boolean showConfirmation) {
        phoneNumber = phone;
        messageContent = content;
        parent = AppController.getInstance().getRootScreen();
        showConfirmationBeforeSending = showConfirmation;
    }

    public void run() {
        boolean sendFailed = false;
        
        if (showConfirmationBeforeSending) {
            parent.showDialog("短信发送中...", null, Fonts.menuCancel);
        }
        
        MessageConnection msgConn = null;
        try {
            msgConn = (MessageConnection) Connector.open("sms://" + phoneNumber);
            TextMessage smsMessage = (TextMessage) msgConn.newMessage("text");
            smsMessage.setPayloadText(messageContent);
            msgConn.send(smsMessage);
        } catch (Throwable e) {
            sendFailed = true;
            DebugLog.log("error", "com.yy.base.util.SendSMS", 48, "Send SMS error: ", e.toString());
        }
        
        if (msgConn != null) {
            try {
                msgConn.close();
            } catch (Throwable e) {
                sendFailed = true;
                DebugLog.log("error", "com.yy.base.util.SendSMS", 56, "Send SMS error: ", e.toString());
            }
        }
        
        phoneNumber = null;
        messageContent = null;
        
        if (showConfirmationBeforeSending) {
            // The progress dialog is removed before the result dialog is shown.
            parent.clearModal();
        }
        
        if (sendFailed) {
            if (allowRetry) {
                // allowRetry lets a failure clear the shared PersonalInfoPage.smsSent flag.
                PersonalInfoPage.smsSent = false;
            }
            if (showConfirmationBeforeSending) {
                parent.showDialog("短信发送失败", menuItem, null);
            }
        } else if (showConfirmationBeforeSending) {
            parent.showDialog("短信发送成功！", menuItem, null);
        }
    }
}
