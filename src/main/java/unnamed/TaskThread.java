package unnamed;

/**
 * Background jobs of the news screen. The thread starts itself from the constructor.
 * - 0: rebuilds the text page 203 from its saved state {reply bytes, selected index, scroll offset}
 * - 1: saves the image shown on page 204 to the image directory
 * - 2: shows the saved image bytes again on page 204
 */
class TaskThread extends Thread {

    private final NewsPage page;

    private final int mode;

    private final Object data;

    /** Id of the wait dialog shown just before this job was started. */
    private final int dialogId;

    /**
     * @param extra not used
     */
    TaskThread(NewsPage page, int mode, Object data, Object extra) {
        this.page = page;
        this.mode = mode;
        this.data = data;
        this.dialogId = NewsPage.getHostView(page).getDialogId();
        start();
    }

    public void run() {
        switch (mode) {
            case 0: {
                Object[] saved = (Object[]) data;
                NewsPage.parseOn(page, (byte[]) saved[0],
                        Integer.parseInt((String) saved[1]),
                        Integer.parseInt((String) saved[2]));
                break;
            }
            case 1: {
                byte[] imageData = NewsPage.getSavedImage(page);
                String msg;
                StorageManager.getInstance().initPaths();
                if (!StorageManager.fileConnAvailable) {
                    msg = "您的手机不支持该功能";
                } else if (imageData == null) {
                    msg = "数据异常，保存失败";
                } else if (StorageManager.getInstance().imageDir.equals("")) {
                    msg = "权限不足，请重启后再试";
                } else if (Fonts.saveFile(StorageManager.getInstance().imageDir + "n" + System.currentTimeMillis() + ".jpg", imageData)) {
                    msg = "图片成功保存在" + StorageManager.getInstance().imageDir;
                } else {
                    msg = "图片保存失败，可能为权限不足或存储已满";
                }
                // The result is shown only while the saving dialog is still the current one.
                if (NewsPage.getContainer(page).isVisible(3) && dialogId == NewsPage.getContainer(page).getDialogId()) {
                    NewsPage.getHost(page).showDialog(msg, new MenuItem("确认", 3152), null);
                }
                break;
            }
            case 2: {
                NewsPage.applyImage(page, (byte[]) data);
                break;
            }
        }
    }
}
