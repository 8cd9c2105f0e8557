/*
 * Runs one local file operation for the playlist screen in its own thread, chosen by opCode: 10
 * writes lyric text, 11 reads it, 12 writes cover bytes and 13 reads a cover. The caller sets the
 * file name, the payload and, for 13, a resource name before starting it. Lyrics are stored with
 * writeUTF and read back with readUTF. Covers are stored as raw bytes and read back by file size.
 * Read results reach the screen only when the ListItem payload is still its current song; failed
 * reads fall back to reloadLyricOf or Fonts.sendRequestWithData.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

/**
 * 存储操作子线程：负责本地档案的读写（读歌词、写歌词、读封面、写封面）。
 */
class StorageTask extends Thread {

    /**
     * A value other than 10 to 13 matches no case, so run then only closes its FileAccess.
     */
    final int opCode;
    private String fileName;        // 存取的档案名
    private Object payload;         // 写入时为内容（歌词为 String，封面为 byte[]），读取时为对应的 ListItem
    private String resourceName;    // 读封面失败时交给 Fonts.sendRequestWithData 的名称
    private final MusicPlayListScreen owner;

    /**
     * owner is used for the current-song check and for the UI updates after a read.
     */
    public StorageTask(MusicPlayListScreen owner, int opCode) {
        this.owner = owner;
        this.opCode = opCode;
    }

    /**
     * The setters must run before start, since run reads these fields.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    /**
     * Each run opens its own FileAccess, closes it before returning and swallows IO errors. The
     * write cases report nothing back, so a failed write leaves no trace.
     */
    public void run() {
        FileAccess fileAccess = new FileAccess();
        switch (opCode) {
            case 10:
                // 将 payload（歌词文本）写入本地档案
                if (StorageManager.fileConnEnabled &&
                        payload != null && payload instanceof String &&
                        fileAccess.open(StorageManager.getInstance().lyricDir + fileName)) {
                    // A result of 1 is the only one treated as an existing file.
                    if (fileAccess.checkExists() == 1) {
                        fileAccess.deleteFile(); // 先删旧档，再写新档
                    }
                    fileAccess.createFile();
                    DataOutputStream outputStream = fileAccess.openDataOutput();
                    if (outputStream != null) {
                        try {
                            // writeUTF adds a two-byte length prefix, and it throws, swallowed
                            // here, if the encoded text exceeds 65535 bytes.
                            outputStream.writeUTF((String) payload);
                        } catch (IOException ioException) {
                        } finally {
                            // Clearing payload drops the reference to the written text.
                            payload = null;
                            if (outputStream != null) {
                                try { outputStream.close(); } catch (IOException e) {}
                                outputStream = null;
                            }
                            if (fileAccess != null) {
                                fileAccess.close();
                                fileAccess = null;
                            }
                        }
                    }
                    break;
                }
                break;
            case 11:
                // 读取本地歌词档案，成功则更新歌词並刷新 UI
                boolean readFailed = true;
                // readFailed stays true unless readUTF completes. A disabled flag, failed open,
                // missing file, null stream or IOException all lead to reloadLyricOf below.
                if (StorageManager.fileConnEnabled &&
                        fileAccess.open(StorageManager.getInstance().lyricDir + fileName) &&
                        fileAccess.checkExists() == 1) {
                    // A null stream skips both the read and the finally, which leaves readFailed
                    // true and fileAccess to be closed after the switch.
                    DataInputStream inputStream = fileAccess.openDataInput();
                    if (inputStream != null) {
                        try {
                            // readUTF matches the length-prefixed format written by case 10.
                            String lyricText = inputStream.readUTF();
                            // The UI is updated only when isCurrentSongOf accepts the ListItem.
                            // Otherwise the text is read and discarded.
                            if (lyricText != null && payload != null) {
                                // The payload must be a ListItem here; any other non-null type
                                // throws ClassCastException, which the IOException handler does
                                // not catch.
                                ListItem item = (ListItem) payload;
                                if (MusicPlayListScreen.isCurrentSongOf(owner, item)) {
                                    LrcParser lrcParser = new LrcParser(lyricText);
                                    LyricView.updateLyrics(lrcParser);
                                    owner.commit();
                                    owner.invalidateView();
                                    MusicPlayListScreen.setLyricStateOf(owner, 0);
                                }
                            }
                            readFailed = false;
                        } catch (IOException ioException) {
                        } finally {
                            if (inputStream != null) {
                                try { inputStream.close(); } catch (IOException e) {}
                                inputStream = null;
                            }
                            if (fileAccess != null) {
                                fileAccess.close();
                                fileAccess = null;
                            }
                        }
                    }
                }
                if (readFailed) {
                    // 读取本地歌词失败
                    MusicPlayListScreen.reloadLyricOf(owner);
                } else {
                    // This runs on every successful read, including one whose item isCurrentSongOf
                    // rejected.
                    MusicPlayListScreen.loadCoverOf(owner, null, MusicPlayListScreen.currentSongOf(owner));
                }
                break;
            case 12:
                // 将 payload（封面图片位元组）写入本地档案
                if (StorageManager.fileConnEnabled &&
                        payload != null && payload instanceof byte[]) {
                    fileAccess.open(StorageManager.getInstance().albumDir + fileName);
                    if (fileAccess.checkExists() == 1) {
                        fileAccess.deleteFile(); // 先删旧档，再写新档
                    }
                    fileAccess.createFile();
                    OutputStream outputStream = fileAccess.openOutput();
                    if (outputStream != null) {
                        try {
                            // No length prefix is written, so case 13 relies on the file size to
                            // read the bytes back.
                            outputStream.write((byte[]) payload); // 直接写入原始位元组
                        } catch (IOException ioException) {
                        } finally {
                            payload = null;
                            if (outputStream != null) {
                                try { outputStream.close(); } catch (IOException e) {}
                                outputStream = null;
                            }
                            if (fileAccess != null) {
                                fileAccess.close();
                                fileAccess = null;
                            }
                        }
                    }
                }
                break;
            case 13:
                // 读取本地专辑封面图片，成功则刷新封面，失败则交给 Fonts.sendRequestWithData 处理
                boolean coverRead = false;
                // coverRead starts false, the opposite default to case 11's readFailed; only
                // setting a decoded image marks success.
                if (StorageManager.fileConnEnabled &&
                        fileAccess.open(StorageManager.getInstance().albumDir + fileName) &&
                        fileAccess.checkExists() == 1) {
                    InputStream inputStream = null;
                    try {
                        try {
                            inputStream = fileAccess.openInput();
                            if (inputStream != null) {
                                // The buffer is sized from the file length, so a 20480-byte file
                                // gives a 20480-byte array. readFully throws EOFException, an
                                // IOException, if fewer bytes arrive.
                                byte[] allData = new byte[(int) fileAccess.getSize()];
                                new DataInputStream(inputStream).readFully(allData);
                                // allData is never null after new; this test only skips decoding
                                // for an empty file.
                                if (allData != null && allData.length > 0) {
                                    Image coverImage = null;
                                    try {
                                        // 将档案位元组解码为 Image 对象
                                        coverImage = Image.createImage(allData, 0, allData.length);
                                    } catch (Exception decodeError) {}
                                    // 校验 payload 对应的项
                                    ListItem coverItem = (ListItem) payload;
                                    // ensurePlayerViewOf runs whenever the item is accepted, even when
                                    // decoding failed. The image is replaced only when an Image
                                    // was produced.
                                    if (MusicPlayListScreen.isCurrentSongOf(owner, coverItem)) {
                                        MusicPlayListScreen.ensurePlayerViewOf(owner);
                                        if (coverImage != null) {
                                            MusicPlayListScreen.getPlayerView().setCover(coverImage);
                                            coverRead = true;
                                        }
                                    }
                                }
                            }
                        } catch (IOException ioException) {
                            // 忽略
                        }
                    } finally {
                        // Both handles are closed here and fileAccess is set to null, so the check
                        // after the switch skips it.
                        if (inputStream != null) {
                            try { inputStream.close(); } catch (IOException e) {}
                            inputStream = null;
                        }
                        fileAccess.close();
                        fileAccess = null;
                    }
                }
                // Any path that did not set a cover sends the request, including an item that is
                // no longer the current song.
                boolean useFallback = !coverRead;
                if (useFallback && resourceName != null && payload != null && payload instanceof ListItem) {
                    // getActiveIndex returns Integer.MIN_VALUE when the owner is not the current
                    // screen, and that value is passed on as is.
                    Fonts.sendRequestWithData(this.owner.getActiveIndex(), resourceName, 3, false, false, -1, payload);
                }
                break;
        }
        if (fileAccess != null) {
            fileAccess.close(); // a missing file or a null stream skipped the finally blocks above
        }
    }
}
