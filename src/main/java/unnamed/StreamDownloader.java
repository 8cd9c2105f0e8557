/*
 * Downloads one track over HTTP on its own thread and feeds the bytes to an AudioPlayer in slices
 * that end on frame sync boundaries. The constructor picks the format from the track's tag and
 * splits its source into host and path. run requests successive byte ranges, reads each response
 * 512 bytes at a time into a cache, and flushes through splitTrailing, which holds a partial last
 * frame in pending. run pauses while the player reports isEndReached, retries failed responses,
 * and ends with markFinished or handleCompletion; cancel sets a volatile flag the loops check.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

public class StreamDownloader implements Runnable {
    /**
     * 204800 bytes per range request; the flush thresholds are derived from it too.
     */
    private final int chunkSize = 200 * 1024;
    private AudioPlayer sink;
    private String host = "";
    private byte[] frameSignature;
    private final ListItem track;
    private final String aacExtension = ".aac";
    private final String mp3Extension = ".mp3";
    // 1: aac, 2: mp3
    private int format = 1;
    private String path = "";
    private HttpConnection connection;
    private InputStream stream = null;
    /**
     * Inclusive byte range of the current request; scanFlag 1 reuses it, and a read error moves
     * rangeStart to the bytes received so far.
     */
    private int rangeStart;
    private int rangeEnd;
    /**
     * volatile so the download thread sees cancel() made from another thread.
     */
    private volatile boolean cancelled;
    private final String wmlContentType = "text/vnd.wap.wml";
    private int segmentCount = 1;
    private final int readBufferSize = 512;
    /**
     * Tail bytes after the last frame sync of the previous flush, prepended to the next one.
     */
    private byte[] pending = null;

    protected StreamDownloader(AudioPlayer player, ListItem item) {
        if (player == null || item == null) {
            throw new IllegalArgumentException("参数错误");
        } else {
            this.sink = player;
            this.track = item;
            String tag = item.getTag();
            // Tags longer than 3 characters are compared case-insensitively with ".aac" and
            // ".mp3"; anything else keeps the default format 1.
            if ((tag != null) && (tag.length() > 3)) {
                tag = tag.toLowerCase();
                if (aacExtension.equals(tag)) {
                    this.format = 1;
                } else if (mp3Extension.equals(tag)) {
                    this.format = 2;
                }
            }
            // 根据格式设置音乐帧同步字
            if (format == 1) {
                frameSignature = new byte[]{(byte) 0xFF, (byte) 0xF6};
            } else if (format == 2) {
                frameSignature = new byte[]{(byte) 0xFF, (byte) 0xF3};
            } else {
                throw new IllegalArgumentException("歌曲错误");
            }

            parseUrl();
        }
    }

    // 分析URL，得到host与path，这是进行网络请求所必须的数据
    private void parseUrl() {
        if (track != null) {
            path = track.source;
            path = path.trim();
            if(path.startsWith("http://"))
            {
                path = path.substring(7);
            }
            int pathStart = path.indexOf("/");
            if(pathStart != -1) {
                host = path.substring(0, pathStart);
                path = path.substring(pathStart);
            }
        }
    }

    // 退出下载
    protected void cancel() {
        // Only sets the flag; run notices it between reads and requests, then closes the
        // connection in its finally block.
        cancelled = true;
        System.gc();
        Thread.yield();
    }

    /**
     * 得到一个待处理的字节数组，缓冲区的边界对应一个音乐帧的边界<br/>
     * 如传入的buffer数组中，最后一个音乐帧为不完整音乐帧，则把该音乐帧保存在pending byte[]中 <br/>
     * 并返回,待处理的bytes
     */
    private byte[] splitTrailing(byte[] buffer) {
        if (buffer == null || buffer.length <= 2) {
            return buffer;
        }
        int length = buffer.length;
        int nextFrameIndex = 0;
        // 分隔字节索引
        int splitIndex = 0;

        // Scans backwards from the second-to-last byte down to index 1, so a sync at index 0 never
        // splits and the whole buffer is returned. The aac test masks the second byte, while mp3
        // compares both bytes exactly.
        for (int i = length - 2; i > nextFrameIndex; i--) {
            // 根据音频格式判断是否为帧同步字

            if (format == 1) {
                // aac frame
                if (buffer[i] == (byte) 0xFF
                        && (buffer[i + 1] & (byte) 0xF6) == (byte) 0xF0) {
                    splitIndex = i;
                    break;
                }
            } else if (format == 2) {
                // mp3 frame
                if (buffer[i] == frameSignature[0]
                        && buffer[i + 1] == frameSignature[1]) {
                    splitIndex = i;
                    break;
                }
            }

        }

        if (splitIndex == 0) {
            // 不需要进行拆分
            return buffer;
        }
        // 需要进行拆分，最后的半帧数组保存在pending中
        byte[] tempBuffer = new byte[splitIndex];
        // Example: 1000 bytes with the last sync at 900 return bytes 0-899 and leave 100 bytes,
        // starting with the sync, in pending.
        System.arraycopy(buffer, 0, tempBuffer, 0, tempBuffer.length);
        pending = null;
        pending = new byte[length - splitIndex];
        System.arraycopy(buffer, splitIndex, pending, 0, pending.length);
        return tempBuffer;

    }

    public void run() {
        String method = "GET";
        int responseCode = 0;
        int endingAttempts = 0;
        int methodRetry = 0;
        boolean divide = false;
        // 257024 bytes holds the largest cache before a flush: the check follows each 512-byte
        // read and fires above 256000, so at most 256512 bytes accumulate.
        byte[] cache = new byte[257024];
        int cacheLength = 0;
        // Pause in milliseconds after every read, which paces the download.
        int delay = 100;
        // scanFlag为1时，下次请求沿用当前的下载范围
        int scanFlag = 0;
        boolean complete = false;
        boolean header = false;
        // fileSize and header hold the total length, taken from Content-Range or from the bytes
        // read on a 200, and whether it is known yet.
        int fileSize = 0;
        // Total bytes read across all ranges; compared with fileSize to detect the end.
        int read = 0;
        try {
            while (!cancelled && !complete) {
                // 监听下载线程是否超缓冲，如果超缓冲，暂停一下
                if (sink.isEndReached()) {
                    // 休眠0.2s,继续请求位置的资源
                    try {
                        Thread.sleep(200);

                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                // 建立连接
                closeConn();

                // The previous pass's stream and connection are closed before a new connection
                // opens.
                AppController.getInstance().getCanvas().onMessage("-------request Data----------");
                connection = Downloader.openConnection(host, path, method);
                if (connection == null) {
                    AppController.getInstance().getCanvas().onMessage("conn==null");
                    sink.handleCompletion();
                    return;
                }
                // Ranges are inclusive: the first request asks for bytes 0-204800 and the next for
                // 204801-409600, clamped to fileSize once it is known.
                if (scanFlag == 0) {
                    rangeStart = rangeEnd;
                    if (rangeStart > 1) {
                        // 截取的文件，下一段的起始字节数要往后退一个字节
                        rangeStart++;
                    }
                    rangeEnd += chunkSize;

                    if (header && rangeEnd > fileSize) {
                        rangeEnd = fileSize;
                    }
                }

                // 设置下载起止位置
                connection.setRequestProperty("range", "bytes="
                        + (rangeStart) + "-" + (rangeEnd));
                // A WML content type is treated as an interstitial page rather than audio. The
                // same range is retried after 1s, counting as a failed request.
                if (wmlContentType.equals(connection.getHeaderField("Content-Type"))) {
                    // Reading Content-Type already sends the request, which is why the range
                    // header is set before it. WML retries share endingAttempts with connection
                    // failures, so the 16th consecutive failure of either kind gives up through
                    // handleCompletion.
                    if (++endingAttempts > 15) {
                        sink.handleCompletion();
                        return;
                    }
                    Thread.sleep(1000);
                    scanFlag = 1;
                    continue;
                }

                if (!cancelled && connection != null) {
                    // A request that gets no code keeps none from the request before.
                    responseCode = 0;
                    try {
                        responseCode = connection.getResponseCode();
                    } catch (IOException e) {
                        if (responseCode != HttpConnection.HTTP_PARTIAL) {
                            // 连接失败时最多重试15次，每次间隔两秒
                            if (endingAttempts < 15) {
                                endingAttempts++;
                                Thread.sleep(2000);
                                scanFlag = 1;
                                continue;
                            } else {
                                sink.handleCompletion();
                                // 一轮请求失败，未获得数据
                                return;
                            }
                        }
                    }
                }

                // methodRetry reaches 2 after two 405 responses in a row, so the pass after the
                // second switch ends the download before its response is used.
                if (cancelled || complete || methodRetry >= 2) {
                    sink.handleCompletion();
                    return;
                }
                if (responseCode == HttpConnection.HTTP_PARTIAL
                        || responseCode == HttpConnection.HTTP_OK) {

                    // A usable response resets both retry counters.
                    endingAttempts = 0;
                    methodRetry = 0;
                    // 获得网络输入流
                    try {
                        stream = connection.openInputStream();
                    } catch (IOException e) {
                        Thread.sleep(1000);
                        scanFlag = 1;
                        continue;
                    }

                } else if (responseCode == HttpConnection.HTTP_BAD_METHOD) {
                    // 切换GET/POST方式重新请求

                    method = connection.getRequestMethod().equals(
                            HttpConnection.POST) ? HttpConnection.GET
                            : HttpConnection.POST;
                    methodRetry++;
                    scanFlag = 1;
                    Thread.sleep(1000);
                    continue;
                } else if (responseCode == HttpConnection.HTTP_UNSUPPORTED_RANGE) {
                    // 416 means the range lies past the end; it counts as completion only when the
                    // full size is known and already read.
                    if (header && read >= fileSize) {
                        complete = true; // 已经下载完毕
                    } else {
                        sink.handleCompletion();
                        return;
                    }
                } else {
                    // 其他异常
                    sink.handleCompletion();
                    return;
                }

                // scanFlag is 1 when no stream opened, so the next pass repeats this range.
                scanFlag = (stream == null) ? 1 : 0;
                if (stream != null && !cancelled) {
                    scanFlag = 0;
                    String range = connection.getHeaderField("Content-Range");
                    // The total after the slash in Content-Range is parsed only once; a
                    // non-numeric total leaves header false.
                    if (!header && range != null && range.length() > 4) {
                        // range:bytes 0-102399/1192964
                        int index = range.indexOf("/") + 1;

                        try {

                            fileSize = Integer.parseInt(range.substring(index));

                            header = true;
                        } catch (NumberFormatException e) {

                            header = false;
                        }
                    }

                    if (header) {
                        if (read >= fileSize) {
                            complete = true;
                        }
                    }

                    if (!cancelled && !complete) {
                        int bytesRead = 0;
                        byte[] readBuffer = new byte[readBufferSize];
                        try {

                            while (!cancelled && (bytesRead != -1) && (stream != null)) {
                                // 监听下载线程是否超缓冲，如果超缓冲，暂停一下
                                if (sink.isEndReached()) {
                                    // 休眠0.2s,继续请求位置的资源
                                    try {
                                        Thread.sleep(200);

                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    continue;
                                }
                                try {
                                    bytesRead = stream.read(readBuffer, 0, readBufferSize);
                                } catch (IOException e) {
                                    // A read error keeps the range but moves its start to the
                                    // bytes received so far, so the next request resumes there:
                                    // after 300000 bytes it asks for 300000 up to the old
                                    // rangeEnd.
                                    scanFlag = 1;
                                    bytesRead = -1;
                                    rangeStart = read;// 保护现场

                                    break;
                                }

                                if (bytesRead != -1) {

                                    System.arraycopy(readBuffer, 0, cache, cacheLength,
                                            bytesRead);
                                    cacheLength += bytesRead;
                                    read += bytesRead;

                                    // The cache is flushed at 133120 bytes if the player is running
                                    // low on data, and past 256000 bytes regardless.
                                    if ((cacheLength >= chunkSize * 13 / 20 && sink
                                            .isRunningLow()) || cacheLength > chunkSize * 25 / 20) {

                                        byte[] data = null;
                                        // Pending bytes from the previous flush go first, so the
                                        // frame they began is completed by this data.
                                        if (pending != null && pending.length > 0) {
                                            int len = pending.length;
                                            data = new byte[cacheLength + len];
                                            System.arraycopy(pending, 0, data, 0, len);
                                            System.arraycopy(cache, 0, data, len,
                                                    cacheLength);
                                            pending = null;
                                        } else {
                                            data = new byte[cacheLength];
                                            System.arraycopy(cache, 0, data, 0,
                                                    cacheLength);
                                        }
                                        // 缓冲发给播放器
                                        if (!cancelled) {
                                            // The new trailing partial frame is held in pending
                                            // instead of being sent.
                                            data = (splitTrailing(data));
                                            if (data != null && data.length > 0) {
                                                sink.addBuffer(data);

                                                // With file saving on and the player's auto-save at
                                                // 0, the slice is also written to storage, followed
                                                // by a 4-second pause.
                                                if (StorageManager.fileConnEnabled && sink.getAutoSave() == 0) {
                                                    try {
                                                        StorageManager.getInstance().writeBytes(data);
                                                        Thread.sleep(4000);
                                                        segmentCount++;
                                                    } catch (Exception e) {
                                                        // ignore
                                                    }
                                                }

                                                try {
                                                    FlowMonitor.getInstance().addBytes(
                                                            data);
                                                } catch (Exception e) {
                                                }
                                            }

                                            // 释放对象内存
                                            data = null;
                                        }

                                        // A fresh cache is allocated rather than reused, and the
                                        // delay goes back to 100 ms.
                                        cache = null; // 重新实例化接收的临时空间
                                        cache = new byte[257024];
                                        cacheLength = 0;
                                        delay = 100;
                                    }

                                    try {
                                        Thread.sleep(delay);
                                    } catch (Exception e) {
                                    }

                                }

                            }

                            // A 200 without Content-Range carried the whole file, so what was read
                            // is its size.
                            if (!header && scanFlag == 0 && responseCode == HttpConnection.HTTP_OK) {
                                fileSize = read;
                                header = true;
                            }
                            if (header) {
                                if (read >= fileSize) {
                                    complete = true;
                                }
                            }
                        } catch (Exception e) {
                            scanFlag = 1;

                            rangeStart = read;// 保护现场
                        }

                        // divide records that at least one stream was read; markFinished requires
                        // it.
                        divide = true;
                        if (!complete) {
                            // An unfinished file loops to request the next range.
                            continue; // 继续读取
                        }
                    }
                }

                // At completion the leftover pending and cache bytes are sent unsplit, since no
                // later data could complete a partial frame.
                if (!cancelled && complete) {
                    // 单独发送最后可能缓存的数据
                    byte[] bytesToSend = null;
                    if (!cancelled && pending != null && pending.length > 0) {
                        divide = true;
                        int length = pending.length;
                        bytesToSend = new byte[cacheLength + length];
                        System.arraycopy(pending, 0, bytesToSend, 0, length);
                        System.arraycopy(cache, 0, bytesToSend, length,
                                cacheLength);
                        pending = null;
                    } else if (cacheLength > 0) {

                        bytesToSend = new byte[cacheLength];
                        System.arraycopy(cache, 0, bytesToSend, 0, cacheLength);
                    }
                    if (bytesToSend != null && bytesToSend.length > 0) {
                        sink.addBuffer(bytesToSend); // 向外发送
                        if (StorageManager.fileConnEnabled && sink.getAutoSave() == 0) {
                            StorageManager.getInstance().writeBytes(bytesToSend);
                        }

                        try {
                            FlowMonitor.getInstance().addBytes(bytesToSend);
                        } catch (Exception e) {
                        }
                    }
                    bytesToSend = null;
                    cacheLength = 0;
                    cache = null;
                }
                // Every other return calls handleCompletion instead; leaving the loop through
                // cancel calls neither.
                if (!cancelled && complete && divide) {
                    // 通知播放器数据已下载完毕
                    sink.markFinished();
                    return;
                }
            }

        } catch (Exception e) {
            // Any exception, including an interrupted sleep outside the inner catches, waits 2
            // seconds before reporting failure.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e1) {
            }
            sink.handleCompletion();
            return;
        } finally {
            // Runs on every exit, including cancellation.
            closeConn();
        }
    }

    /**
     * 关闭连接和数据流
     */
    private void closeConn() {
        // The stream is closed before its connection. Close errors are ignored, and both fields
        // are nulled, which the stream checks in run rely on.
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
        }
        try {
            if (connection != null) {
                connection.close();
            }

        } catch (IOException e) {
        }
        stream = null;
        connection = null;
    }
}
