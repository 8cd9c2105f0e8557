/*
 * Adds every song in a dialog's list to the play list on a background thread that its own
 * constructor starts. It copies each item's tag into an array, leaving a null slot for items
 * without a tag. Only if the dialog it was made for is still shown does it hand the array over,
 * show a tip and close the dialog.
 */
package unnamed;

/** 加载待播放歌曲的后台线程 */
public class PlaylistLoader extends Thread {

    private final PopupScreen popup;
    private final int dialogId;
    private final AppController2 owner;

    public PlaylistLoader(AppController2 owner, PopupScreen popup, int dialogId) {
        this.owner = owner;
        this.popup = popup;
        this.dialogId = dialogId;
        // All fields are assigned before start, so run sees them set.
        start();
    }

    public void run() {
        ScrollableList list = (ScrollableList) popup.getContent();
        ListItem[] songs = new ListItem[list.getItemCount()];
        for (int i = 0; i < list.getItemCount(); i++) {
            Component item = list.getItem(i);
            if (item != null && item.getTag() != null) {
                ListItem song = (ListItem) item.getTag();
                songs[i] = song;
            }
        }
        if (popup.isVisible(3) && dialogId == popup.getDialogId()) {
            MusicPlayListScreen.getInstance().addSongs(songs);
            TitleBar.getInstance().showTip("已加入播放列表", 40);
            popup.clearModal();
        }
    }
}
