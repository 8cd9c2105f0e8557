/*
 * Scans every storage root in a background thread for music files and fills the playlist screen's
 * list with them. The constructor resets the host's counters, raises its scanning flag, loads the
 * extension table and empties the list, then starts the thread. run saves any pending user data
 * and walks each root depth-first through scanPath. It then lowers the flag and asks the playlist
 * screen to reload. Clearing the host's scanning flag from elsewhere stops the walk at the next
 * path visited.
 */
package unnamed;

/**
 * 本地音乐档案扫描执行绪。
 * 启动后在后台递回扫描所有存储根目录，将副檔名符合且大于 150KB 的档案加入歌单列表，
 * 扫描完成后通知歌单刷新。
 */
class FileScanner extends Thread {

    /** 扫描结果列表 */
    private CircularList library;

    /** 支援的副檔名阵列 */
    private String[] extensions;

    /** 所属 StorageManager 实例，用于读写计数器和开关标志 */
    private final StorageManager host;

    /**
     * Counters, the scanning flag and the playlist are reset before the thread starts. A new
     * scanner therefore discards earlier results at once.
     */
    public FileScanner(StorageManager host) {
        this.host = host;
        // 取歌单列表引用，扫描结果直接填入
        this.library = MusicPlayListScreen.getInstance().getPlayList();
        // 重置计数器和开关
        StorageManager.setDirCount(host, 0);
        StorageManager.setFileCount(host, 0);
        StorageManager.setScanning(host, true);
        // 取当前支援的副檔名阵列
        this.extensions = StorageManager.loadSupportedExtensionsOf(host);
        // 清空列表，准备新一轮扫描
        this.library.clear();
        // start comes last, so run never sees counters, a flag or list items left from an earlier
        // scan.
        start();
    }

    public void run() {
        // 若有待保存的用户资料，先保存再扫描
        if (AppController2.getInstance().upDataPending) {
            AppController2.getInstance().upDataPending = false;
            AppController2.getInstance().saveUserData();
        }

        // 扫描所有存储根目录
        String[] roots = FileAccess.listRoots();
        if (roots != null) {
            int rootCount = roots.length;
            for (int i = 0; i < rootCount; i++) {
                // Each root has its own try, so a failure under one root does not stop the others.
                try {
                    scanPath(roots[i]);
                } catch (Exception e) {}
            }
        }

        // 扫描结束，关闭开关
        StorageManager.setScanning(host, false);
        // 通知歌单扫描已完成
        MusicPlayListScreen.getInstance().reloadPlayList();
    }

    /**
     * 深度优先扫描单个路径：
     * <ul>
     *     <li>每次进入前先查 {@link StorageManager#scanningOf(StorageManager)}，关闭时停止扫描。</li>
     *     <li>目录路径（以 "/" 结尾）：列举子项并递回调用 scanPath</li>
     *     <li>档案路径：副檔名符合且档案大于 150KB 时，
     *               以不含副檔名的档案名建立一笔音乐项并加入 library</li>
     * </ul>
     * @param path 扫描路径
     */
    private void scanPath(String path) {
        // 扫描已关闭：停止
        if (!StorageManager.scanningOf(this.host)) {
            // This is checked on every call, so once the flag drops the recursion unwinds without
            // opening further paths.
            return;
        }
        if (path == null || (path != null && path.length() == 0)) {
            return;
        }

        if (path.endsWith("/")) {
            // 目录路径：扫描子项
            FileAccess fileAccess = new FileAccess();
            try {
                if (fileAccess.open(path)) {
                    StorageManager.incrementDirCount(this.host); // 目录计数 ++
                    String[] entries = fileAccess.listEntries("*", false); // 列举子项（含目录和档案）
                    if (entries != null) {
                        for (int i = 0; i < entries.length; i++) {
                            // Entry names are appended directly to the parent path, so a
                            // subdirectory entry must itself end in "/" to be walked as a
                            // directory; for example "root/" plus "music/" gives "root/music/".
                            scanPath(new StringBuffer().append(path).append(entries[i]).toString());
                        }
                    }
                }
            } catch (Exception e) {
                // An error abandons only the rest of this directory. The finally still closes the
                // handle, and the caller goes on with its next entry.
                return;
            } finally {
                fileAccess.close();
                fileAccess = null;
            }
        } else {
            // 档案路径：判断是否为支援的副檔名
            int matchedIndex = findExtensionIndex(path);
            if (matchedIndex != -1) {
                boolean isValid = false;
                FileAccess fileAccess = new FileAccess();
                try {
                    if (fileAccess.open(path) && fileAccess.canRead()) {
                        try {
                            // 档案大于 150KB 时保留
                            isValid = fileAccess.getSize() > 150 * 1024;
                        } catch (Exception e) {}
                    }
                } finally {
                    fileAccess.close();
                    fileAccess = null;
                }

                if (isValid) {
                    StorageManager.incrementFileCount(this.host);

                    // 从路径中提取档案名
                    String fileName = path;
                    int lastSlash = fileName.lastIndexOf('/');
                    if (lastSlash != -1) {
                        fileName = fileName.substring(lastSlash + 1);
                    }
                    // 去掉副檔名得到歌名
                    String songName = fileName.substring(0, fileName.length() - this.extensions[matchedIndex].length());

                    ListItem musicItem = new ListItem(songName, songName, null, "", "", "", path, -1, -1, -1, "");
                    musicItem.setPath(path);
                    musicItem.setLocal(true);
                    musicItem.setTag(this.extensions[matchedIndex]); // 标记副檔名类型
                    // This is the list the playlist screen holds, so items appear in it while the
                    // scan is still running.
                    this.library.add(musicItem);
                }
            }
        }
    }

    /**
     * 不区分大小写地比对副檔名，返回匹配的 extensions 索引。
     * @param path 完整档案路径
     * @return 匹配的索引值，不匹配则返回 -1
     */
    private int findExtensionIndex(String path) {
        String lowercasePath = path.trim().toLowerCase();
        for (int i = 0; i < extensions.length; i++) {
            // The path is lower-cased but the table entries are not, so only lower-case entries
            // can match, and the first matching entry wins.
            if (lowercasePath.endsWith(extensions[i])) {
                return i;
            }
        }
        return -1;
    }
}
