/*
 * Stand-in for the SMS center: the phone's SMS sending. MicroEmulator's own sms:// connection is
 * a no-op (open and newMessage give null), so this registers a working "sms" connection with
 * MicroEmulator, loaded with its option --impl stubs.SmsCenter. Each text message sent is kept
 * where a person can read it: a line (time, address, text) appended in UTF-8 to the file named by
 * the system property sms.center.file (default target/sms.txt) and printed to the console.
 */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsCenter extends ConnectorAdapter implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    /**
     * A client connection to the address in the URL ("sms://+8613800000000").
     */
    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new SmsConnection(name);
    }

    /**
     * Keeps one sent message: a line in the file and on the console.
     */
    static synchronized void deliver(TextMessage message) throws IOException {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(message.getTimestamp()) + "\t"
                + message.getAddress() + "\t"
                + String.valueOf(message.getPayloadText()).replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
        File file = new File(System.getProperty("sms.center.file", "target/sms.txt"));
        if (file.getAbsoluteFile().getParentFile() != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
        try {
            out.write(line + "\n");
        } finally {
            out.close();
        }
        System.out.println("SMS center: " + line);
    }

    static class SmsConnection implements MessageConnection {
        private final String address;
        private boolean closed;

        SmsConnection(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            return newMessage(type, address);
        }

        /**
         * Only text messages are carried.
         */
        public Message newMessage(String type, String to) {
            if (!TEXT_MESSAGE.equals(type)) {
                throw new IllegalArgumentException("unsupported message type: " + type);
            }
            return new SmsMessage(to);
        }

        /**
         * GSM 7-bit text takes 160 characters in one message, 153 in each part of a longer one;
         * other text (UCS-2) 70 and 67.
         */
        public int numberOfSegments(Message message) {
            String text = message instanceof TextMessage ? ((TextMessage) message).getPayloadText() : null;
            int length = text == null ? 0 : text.length();
            boolean wide = text != null && !text.matches("[\\x00-\\x7f]*");
            int single = wide ? 70 : 160;
            int part = wide ? 67 : 153;
            return length <= single ? 1 : (length + part - 1) / part;
        }

        public void send(Message message) throws IOException {
            if (closed) {
                throw new IOException("connection closed");
            }
            if (!(message instanceof SmsMessage)) {
                throw new IllegalArgumentException("not a text message of this connection");
            }
            if (message.getAddress() == null) {
                throw new IllegalArgumentException("no address");
            }
            ((SmsMessage) message).timestamp = new Date();
            deliver((SmsMessage) message);
        }

        /**
         * A client connection only sends.
         */
        public Message receive() throws IOException {
            throw new IOException("client connection cannot receive");
        }

        public void setMessageListener(MessageListener listener) throws IOException {
            throw new IOException("client connection cannot receive");
        }

        public void close() {
            closed = true;
        }
    }

    static class SmsMessage implements TextMessage {
        private String address;
        private String text;
        private Date timestamp;

        SmsMessage(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
