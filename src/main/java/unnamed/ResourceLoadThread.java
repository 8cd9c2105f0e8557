/*
 * Runs one cache task for a ChannelList on its own thread, which starts as soon as the object is
 * built. Mode 0 parses the cached body already in memory if the request is still current. Mode 1
 * reads cached bytes from a record store for page 1 of a persistent list, parses them, and then
 * requests the page. Mode 2 writes the cached bytes back. Modes 0 and 1 run while holding
 * ChannelList.getLock(owner), and mode 2 runs without it. Every exception is swallowed.
 */
package unnamed;

import java.util.Vector;

/**
 * 资源加载线程类
 * 按模式在后台解析、读取或保存频道列表的缓存数据
 */
class ResourceLoadThread extends Thread {

    /** 所属的频道列表实例 */
    private final ChannelList owner;

    /** 加载模式标识 */
    private final int mode;

    /** 请求令牌，用于验证请求有效性 */
    private int token;

    /**
     * 私有构造函数
     *
     * @param owner 所属的ChannelList实例
     * @param mode 加载模式（0/1/2）
     * @param token 请求令牌
     */
    private ResourceLoadThread(ChannelList owner, int mode, int token) {
        this.owner = owner;
        this.mode = mode;
        this.token = token;
        // The fields are assigned before start(), so run always sees them set.
        start();
    }

    /**
     * 线程执行方法
     * 
     * 根据不同模式执行不同的任务：
     * - 0: 请求仍有效时解析已缓存的数据
     * - 1: 缓存加载
     * - 2: 数据保存
     */
    public void run() {
        try {
            // Each case ends in break; any other mode value does nothing.
            switch (mode) {
                
                case 0: {
                    // 请求仍有效时解析已缓存的数据
                    synchronized (ChannelList.getLock(owner)) {
                        // Parsing needs three things: the owner is still active, the host reports
                        // isVisible(3), and the token matches the current dialog id. A dialog
                        // opened after the request changes the id, so the stale request only
                        // resets state.
                        if (ChannelList.isActiveOf(owner) &&
                            ChannelList.getUiHost(owner).isVisible(3) &&
                            token == ChannelList.getUiHost(owner).getDialogId()) {
                            // 解析缓存数据
                            ChannelList.parseBody(owner, ChannelList.getCachedDataOf(owner), false);
                        } else {
                            // 重置计数
                            ChannelList.setPendingSelection(owner, 0);
                            // A dropped request zeroes the pending selection and scroll.
                            ChannelList.setPendingScroll(owner, 0);
                        }
                        break;
                    }
                }
                
                case 1: {
                    // 缓存加载模式：从本地存储读取缓存数据
                    synchronized (ChannelList.getLock(owner)) {
                        boolean cacheLoaded = false;
                        
                        // 只有持久化模式且请求第一页时才尝试加载缓存
                        if (ChannelList.isPersistent(owner) && ChannelList.getRequestedPage(owner) == 1) {
                            // The cache is read only for a persistent list whose requested page is
                            // 1; otherwise cacheLoaded stays false.
                            RecordStoreWrapper recordStore = null;
                            try {
                                String cacheKey = ChannelList.getCacheKey(owner);
                                // 尝试打开存在的记录存储
                                if (RecordStoreWrapper.exists(cacheKey)) {
                                    RecordList schema = ChannelList.newCacheSchema(owner);
                                    // The store is opened with false here; mode 2 opens the same
                                    // key and schema with true.
                                    recordStore = TaskRegistry.getInstance().create(cacheKey, schema, false);
                                    
                                    if (recordStore != null) {
                                        // 读取缓存记录
                                        Vector[] records = recordStore.readRecords();
                                        // Only the first element of the first record vector is
                                        // used, and only a byte[] value counts. Anything else
                                        // leaves cacheLoaded false.
                                        if (records != null &&
                                            records.length > 0 &&
                                            records[0].size() > 0) {
                                            // 获取第一条记录作为缓存数据
                                            Object recordData = records[0].elementAt(0);
                                            if (recordData != null &&
                                                recordData instanceof byte[]) {
                                                // 设置缓存数据并标记加载成功
                                                ChannelList.setCachedData(owner, (byte[]) recordData);
                                                cacheLoaded = true;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ignored) {
                                // 忽略缓存加载错误
                            } finally {
                                // 关闭记录存储
                                if (recordStore != null) {
                                    // The finally block closes the store even when reading throws.
                                    recordStore.close();
                                }
                            }
                        }
                        
                        // 检查是否仍然活跃
                        if (ChannelList.isActiveOf(owner)) {
                            // requestPage runs in both branches, so cached content, when found, is
                            // shown first and the page request always follows. An owner that is no
                            // longer active instead gets its modal cleared.
                            if (cacheLoaded) {
                                // 使用缓存数据
                                ChannelList.parseBody(owner, ChannelList.getCachedDataOf(owner), false);
                                // After a cache hit the requested page is set back to 1.
                                ChannelList.setRequestedPage(owner, 1);
                            } else {
                                // 重置计数
                                ChannelList.setPendingSelection(owner, 0);
                                ChannelList.setPendingScroll(owner, 0);
                            }
                            
                            // 发起页面请求
                            ChannelList.requestPage(owner);
                        } else {
                            // 如果不活跃，清除模态对话框
                            ChannelList.getUiHost(owner).clearModal();
                        }
                        break;
                    }
                }
                
                case 2: {
                    // 保存模式：将缓存数据保存到本地存储
                    RecordStoreWrapper recordStore = null;
                    // This save runs without the lock and writes whatever getCachedDataOf returns
                    // when it runs.
                    try {
                        String cacheKey = ChannelList.getCacheKey(owner);
                        RecordList schema = ChannelList.newCacheSchema(owner);
                        
                        // 打开记录存储
                        recordStore = TaskRegistry.getInstance().create(cacheKey, schema, true);
                        
                        if (recordStore != null) {
                            // 创建保存记录
                            RecordRow[] entries = new RecordRow[1];
                            // The record has a single row whose value is stored under the name of
                            // the schema's first field.
                            entries[0] = new RecordRow(schema);
                            // 设置记录数据
                            entries[0].setValue(schema.get(0).text, 
                                ChannelList.getCachedDataOf(owner));
                            // 保存到存储
                            recordStore.saveRecord(entries);
                        }
                    } catch (Exception ignored) {
                        // 忽略保存错误
                    } finally {
                        // 关闭记录存储
                        if (recordStore != null) {
                            recordStore.close();
                        }
                    }
                    break;
                }
            }
        } catch (Exception ignored) {
            // 忽略所有异常
        }
    }
    
    /**
     * 包访问构造函数
     * 
     * @param owner 所属的ChannelList实例
     * @param mode 加载模式
     * @param token 请求令牌
     * @param extra 额外参数（忽略）
     */
    ResourceLoadThread(ChannelList owner, int mode, int token, LoaderArgs extra) {
        // extra is accepted but not used.
        this(owner, mode, token);
    }
}
