/*
 * Performs one HTTP exchange through a MIDP HttpConnection, either directly or through a CMWAP
 * gateway. The expected order starts with open, which creates the connection, sets the method and
 * stored headers and opens the output stream. Then write sends a POST body, and openInput sends
 * the request and checks the status. readResponse then reads the body, and the three close methods
 * finish the exchange; each close tolerates nothing being open and resets its field. Progress and
 * errors are reported as messages to the application canvas, and sent bytes are counted through
 * FlowMonitor.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpClient {
    /**
     * 0 selects GET and any other value POST; write sends a body only when this is 1.
     */
    private byte method = 0;
    private HttpConnection connection = null;
    private OutputStream outStream = null;
    private InputStream inStream = null;
    /**
     * Headers persist across requests until clearHeaders.
     */
    private Hashtable requestHeaders = new Hashtable();
    private final String httpScheme = "http://";
    /**
     * Static, so it is shared by all instances: the first request made by any client uses GET
     * whatever the mode, and later ones follow the mode.
     */
    private static boolean firstRequest = false;

    public HttpClient() {
        connection = null;
        outStream = null;
        inStream = null;
    }

    public void setMode(byte mode) {
        this.method = mode;
    }

    private String[] splitUrl(String url) {
        if (url == null) {
            return null;
        }
        String[] parts = new String[2];
        int startPos = "http://".length();

        if (url.toLowerCase().indexOf("http://") == -1) {
            return null;
        }

        int slashPos = url.indexOf("/", startPos);
        if (slashPos == -1) {
            parts[0] = url.substring(startPos, url.length());
            parts[1] = "/";
        } else {
            parts[0] = url.substring(startPos, slashPos);
            parts[1] = url.substring(slashPos);
        }

        return parts;
    }

    public void setHeader(String key, String value) {
        this.requestHeaders.put(key, value);
    }

    public void clearHeaders() {
        this.requestHeaders.clear();
    }

    /**
     * True only when both the connection and its output stream opened; if only the connection
     * opened, it stays set until closeConnection.
     */
    public boolean open(String url, boolean isCmWap) {
        try {
            if (this.openConnection(url, isCmWap)) {
                if (this.openOutput()) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    private boolean openConnection(String url, boolean isCmWap) {
        try {
            AppController.getInstance().getCanvas().onMessage("××url:" + url + "××");
            // A null result from splitUrl makes the next line throw, which the catch turns into
            // false.
            String[] parts = this.splitUrl(url);
            AppController.getInstance().getCanvas().onMessage("××  cmwap:" + isCmWap + " mod:" + this.method + " open:" + AppConfig.gatewayUrl + parts[1] + " Pro" + parts[0] + "××");

            String httpMethod = "GET";
            if (HttpClient.firstRequest) {
                httpMethod = (this.method == 0) ? "GET" : "POST";
            }
            HttpClient.firstRequest = true;

            // CMWAP traffic goes through the carrier gateway with the real host in a header
            if (isCmWap) {
                this.connection = (HttpConnection) Connector.open(AppConfig.gatewayUrl + parts[1]);
                this.connection.setRequestProperty("X-Online-Host", parts[0]);
            } else {
                this.connection = (HttpConnection) Connector.open(url);
                this.connection.setRequestProperty("Host", parts[0]);
            }

            if (this.connection == null) {
                return false;
            }

            // Stored headers are applied after the method and after Host or X-Online-Host are set.
            this.connection.setRequestMethod(httpMethod);
            Enumeration keys = this.requestHeaders.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = (String) this.requestHeaders.get(key);
                this.connection.setRequestProperty(key, value);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void closeConnection() {
        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (Exception e) {
            }
            this.connection = null;
        }
    }

    /**
     * Opened for every method; returns true only when a stream was obtained.
     */
    private boolean openOutput() {
        try {
            if (this.connection != null) {
                this.outStream = this.connection.openOutputStream();
            }
        } catch (Exception e) {
            return false;
        }
        return this.outStream != null;
    }

    public void closeOutput() {
        if (this.outStream != null) {
            try {
                this.outStream.close();
            } catch (Exception e) {
            }
            this.outStream = null;
        }
    }

    /**
     * The input stream is opened only on a 200 response. Two sentinel values of sequence also
     * switch TaskScheduler.mode, to 1 or 2.
     */
    public boolean openInput(int sequence) {
        this.inStream = null;

        if (this.connection != null) {
            try {
                AppController.getInstance().getCanvas().onMessage("**begin open**" + sequence);
                AppController.getInstance().getCanvas().onMessage("×http-getRpc");
                // In MIDP, asking for the response code sends the request, including any body
                // written, and waits for the status line.
                int responseCode = this.connection.getResponseCode();
                AppController.getInstance().getCanvas().onMessage("**begin openIS:" + responseCode + "**" + sequence);
                AppController.getInstance().getCanvas().onMessage("×http-getRpc:" + responseCode);

                if (responseCode == HttpConnection.HTTP_OK) {
                    if (sequence == 31415) {
                        TaskScheduler.mode = 1;
                    } else if (sequence == 92653) {
                        TaskScheduler.mode = 2;
                    }

                    if (this.connection != null) {
                        this.inStream = this.connection.openInputStream();
                        AppController.getInstance().getCanvas().onMessage("**end openIS**");
                    }
                } else {
                    AppController.getInstance().getCanvas().onMessage("**end openIS(error)**");
                }
            } catch (Exception e) {
                AppController.getInstance().getCanvas().onMessage("**openInputStream error:" + e.toString() + "**");
                AppController.getInstance().getCanvas().onMessage("×http-RpcError" + e.toString());
                return false;
            }
        }
        // False for any non-200 status as well as when there is no connection.
        return this.inStream != null;
    }

    public void closeInput() {
        if (this.inStream != null) {
            try {
                this.inStream.close();
            } catch (Exception e) {
            }
            this.inStream = null;
        }
    }

    /**
     * Outside mode 1 no body is written and true is returned, so callers can call write for any
     * method. Bytes are counted in FlowMonitor before the write, so a failed write is still
     * counted.
     */
    public boolean write(byte[] data) {
        if (this.method != 1) {
            return true;
        }

        if (this.outStream != null) {
            try {
                FlowMonitor.getInstance().addBytes(data);
                AppController.getInstance().getCanvas().onMessage("**put:" + (data == null ? 0 : data.length) + "**");
                this.outStream.write(data, 0, data == null ? 0 : data.length);
                AppController.getInstance().getCanvas().onMessage("**writeok**");
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns null when there is no open input, when content-length is missing, zero or negative,
     * or on any read error.
     */
    public byte[] readResponse() {
        byte[] result = null;
        try {
            if (this.inStream != null && this.connection != null) {
                int contentLength = this.connection.getHeaderFieldInt("content-length", 0);
                if (contentLength > 0) {
                    // The buffer starts at content-length capped at 1000 bytes and grows by 1000
                    // whenever the next 100-byte chunk would not fit, and reading continues to the
                    // end of the stream. Example: a 2500-byte body starts at 1000, grows to 2000
                    // and 3000, then is trimmed to 2500.
                    result = new byte[Math.min(contentLength, 1000)];
                    int totalRead = 0;
                    int readCount = 0;

                    while (readCount != -1) {
                        byte[] temp = new byte[100];
                        readCount = this.inStream.read(temp, 0, 100);
                        if (readCount != -1) {
                            if (result.length < totalRead + readCount) {
                                byte[] oldResult = result;
                                result = new byte[result.length + 1000];
                                System.arraycopy(oldResult, 0, result, 0, oldResult.length);
                            }
                            System.arraycopy(temp, 0, result, totalRead, readCount);
                            totalRead += readCount;
                        }
                        temp = null;
                    }

                    // Trims to the bytes actually read, which can be fewer than content-length.
                    if (totalRead < result.length) {
                        byte[] oldResult = result;
                        result = new byte[totalRead];
                        System.arraycopy(oldResult, 0, result, 0, totalRead);
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return result;
    }
}
