/*
 * Runs one file or download step, chosen by the action code, against state held on the owner: its
 * file connection, file index and written-byte count. Action 0 recreates the temporary file in the
 * autosave directory and sets the index to 1. Action 1 appends the data buffer. Action 2 renames
 * the file to the target name, sets the index to 2 and closes everything. Action 3 starts a
 * download or creates a task if the dialog that asked for it is still shown. Writes are accepted
 * only while the index is 1, so the steps must run as 0, then 1 any number of times, then 2.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 文件和下载相关的异步任务线程
 */
class FileTask extends Thread {

    /** 操作类型 */
    private int action;
    /** 写入缓冲区 */
    private byte[] data;
    /** 目标文件名 */
    private String targetName;
    /**
     * type and quality are read only by action 3, which passes them with the payload to the
     * download page.
     */
    private int type;
    private int quality;
    private Object payload;
    /**
     * Action 3 acts only while the visible dialog still carries this id.
     */
    private int dialogId;
    private boolean restart;
    private boolean skipRunningCheck;
    private int index;
    private final StorageManager owner;

    /** 构造无数据的任务 */
    public FileTask(StorageManager owner, int action) {
        this.owner = owner;
        type = -1;
        quality = -1;
        // Integer.MIN_VALUE means "no index given"; case 3 starts a download only when index differs
        // from it.
        index = Integer.MIN_VALUE;
        this.action = action;
    }

    /**
     * Leaves index at Integer.MIN_VALUE, so in action 3 a null payload makes the task do nothing.
     */
    public FileTask(StorageManager owner, int action, int type, int quality, Object payload, int dialogId) {
        this.owner = owner;
        this.type = -1; this.quality = -1;
        this.index = Integer.MIN_VALUE;
        this.action = action;
        this.type = type;
        this.quality = quality;
        this.payload = payload;
        this.dialogId = dialogId;
    }

    /** 构造需要携带参数的下载任务 */
    public FileTask(StorageManager owner, int action, boolean restart, int index, boolean skipRunningCheck, int dialogId) {
        // payload stays null with this constructor, so action 3 takes the index branch.
        this.owner = owner;
        type = -1; quality = -1;
        // A caller passing Integer.MIN_VALUE as index gets the same no-download result in case 3.
        this.index = Integer.MIN_VALUE;
        this.action = action;
        this.restart = restart;
        this.index = index;
        this.skipRunningCheck = skipRunningCheck;
        this.dialogId = dialogId;
    }

    /** 设置写入文件的数据 */
    public void setData(byte[] data) {
        this.data = data;
    }

    /** 设置保存时重命名使用的目标文件名 */
    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public void run() {
        switch (action) {
            case 0: {
                StorageManager.setFileConn(owner, new FileAccess());
                // If opening fails, the index is not set to 1, and later write tasks then find the
                // index unchanged and write nothing.
                if (StorageManager.fileConnOf(owner).open(new StringBuffer().append(owner.autosaveDir).append("kxt.temp").toString())) {
                    if (StorageManager.fileConnOf(owner).checkExists() == 1) {
                        StorageManager.fileConnOf(owner).deleteFile();
                    }
                    StorageManager.fileConnOf(owner).createFile();
                    StorageManager.setFileIndex(owner, 1);
                }
                break;
            }
            case 1: {
                synchronized (StorageManager.lockOf(owner)) {
                    // The action code is 1 here, so this compares the owner's index with 1:
                    // nothing is written before action 0 has succeeded or after action 2 has moved
                    // the index to 2. Exceptions from the write are swallowed.
                    if (action == StorageManager.fileIndexOf(owner) && StorageManager.fileConnOf(owner) != null && data != null) {
                        OutputStream os = null;
                        try {
                            // The offset is read before the counter advances, so chunks land back
                            // to back: after a 1024-byte chunk at 0, the next starts at 1024. The
                            // counter advances only after the chunk is written, so a chunk that fails
                            // leaves the offset at the end of what was written.
                            os = StorageManager.fileConnOf(owner).openOutputAt(StorageManager.bytesWrittenOf(owner));
                            if (os != null) os.write(data);
                            if (os != null) StorageManager.addBytesWritten(owner, data.length);
                        } catch (Exception e) {
                        } finally {
                            if (os != null) {
                                try { os.close(); } catch (Exception ex) {}
                                os = null;
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                if (StorageManager.fileConnOf(owner) != null) {
                    try {
                        // Setting the index to 2 first means only the first rename after creation
                        // happens. The finally block closes and clears the stream and connection
                        // even if rename throws, and that exception still leaves run.
                        if (StorageManager.fileIndexOf(owner) == 1) {
                            StorageManager.setFileIndex(owner, 2);
                            StorageManager.fileConnOf(owner).rename(targetName);
                        }
                    } finally {
                        if (StorageManager.outputStreamOf(owner) != null) {
                            try { StorageManager.outputStreamOf(owner).close(); } catch (IOException e1) {}
                            StorageManager.setOutputStream(owner, null);
                        }
                        StorageManager.fileConnOf(owner).close();
                        StorageManager.setFileConn(owner, null);
                    }
                }
                break;
            }
            case 3: {
                owner.initPaths();
                PopupScreen popup = AppController.getInstance().getRootScreen();
                // If the user has closed or replaced the dialog, the id no longer matches and the
                // task ends without effect.
                if (popup.isVisible(3) && popup.getDialogId() == dialogId) {
                    // A payload takes precedence over an index.
                    if (payload != null) {
                        popup.clearModal();
                        DownloadPage.getInstance().createTask(type, quality, payload);
                    } else if (index != Integer.MIN_VALUE) {
                        DownloadPage.getInstance().doStartDownload(restart, index, skipRunningCheck);
                    }
                }
                break;
            }
        }
    }
}
