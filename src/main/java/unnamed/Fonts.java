/*
 * Holds shared icons and menu items, and the static helpers that list screens use for songs on
 * paged channels. Menu builders size an item array from the channel's current and total page and
 * the popup's selection, then fill it under the same conditions. The chosen item's id comes back
 * through handleMenuAction, which runs song actions on the selected item's ListItem tag and hands
 * any other id to handlePageAction. Go-to-page is a two-step exchange: id 3157 opens a numeric
 * input dialog and stores its field, then id 3158 reads and checks that field. The remaining
 * helpers queue requests, read an ok reply and save bytes to a file.
 */
package unnamed;

import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.TextField;

public class Fonts {

    /**
     * Row i holds i in each of its four slots; getSlotRow extends the same pattern past the
     * table's end.
     */
    private static final int[][] table = {
        {0, 0, 0, 0},
        {1, 1, 1, 1},
        {2, 2, 2, 2},
        {3, 3, 3, 3},
        {4, 4, 4, 4}
    };
    public static final PaddedImage iconLeft = new PaddedImage("/i_left.png", 3);
    public static final PaddedImage iconRight = new PaddedImage("/i_right.png", 3);
    public static final PaddedImage iconNoLeft = new PaddedImage("/i_noleft.png", 3);
    public static final PaddedImage iconNoRight = new PaddedImage("/i_noright.png", 3);
    public static final ClippedDrawable titleBackground = new ClippedDrawable(new PaddedImage("/titleBG.png"));
    public static final MenuItem menuPlayer = new MenuItem("播放器(0)", 3140);
    private static final MenuItem menuHome = new MenuItem("首页", 3141);
    private static final MenuItem menuSongDetail = new MenuItem("歌曲详情", 3146);
    private static final MenuItem menuSimilar = new MenuItem("相似音乐", 3147);
    private static final MenuItem menuFavorite = new MenuItem("加入收藏", 3148);
    private static MenuItem menuPlayNow = new MenuItem("立即播放", 3149);
    private static final MenuItem menuDownload = new MenuItem("下载歌曲", 3150);
    private static final MenuItem menuAddList = new MenuItem("加入列表", 3151);
    /**
     * This item shares id 3151 with menuAddList, so both reach addToPlayingList.
     */
    private static final MenuItem menuAddSingle = new MenuItem("单曲加入", 3151);
    private static final MenuItem menuAddPage = new MenuItem("整页加入", 3156);
    public static final MenuItem menuShare = new MenuItem("分享音乐", 3154);
    public static final MenuItem menuCancel = new MenuItem("取消", 3152);
    private static final MenuItem menuPrevPage = new MenuItem("上一页(左)", 3142);
    private static final MenuItem menuNextPage = new MenuItem("下一页(右)", 3143);
    private static final MenuItem menuGoToPage = new MenuItem("转到..页", 3157);
    private static final MenuItem menuConfirm = new MenuItem("确认", 3158);
    public static final MenuItem menuBack = new MenuItem("返回", 3144);
    public static final MenuItem menuMain = new MenuItem("主菜单", 3145);
    private static final MenuItem menuAddListGroup = new MenuItem("加入列表", 666, new MenuItem[]{menuAddSingle, menuAddPage, menuFavorite});
    private static final MenuItem menuSongOptions = new MenuItem("歌曲选项", 888, new MenuItem[]{menuShare, menuSongDetail});
    public static final MenuItem menuCancelDialog = new MenuItem("取消", 3155);
    /**
     * Set when the go-to-page dialog opens (3157) and read on confirm (3158); confirm does nothing
     * while it is null.
     */
    private static TextInputField pageInputField;
    public static final PaddedImage loadingIcon = new PaddedImage("/p_loading.png", 2);
    public static final PaddedImage musicListIcon = new PaddedImage("/m_music_list.png", 2);

    /**
     * For indexes 0 to 4 this returns the table's own row, so writing into the result changes
     * later calls. Larger indexes get a new row filled with the index, e.g. 7 gives {7, 7, 7, 7}.
     * A negative index throws.
     */
    public static int[] getSlotRow(int index) {
        if (index < table.length) {
            return table[index];
        }
        return new int[]{index, index, index, index};
    }

    /**
     * This and the song helpers below do nothing for a null song, which getSelectedSong returns
     * when the selection has no tag.
     */
    public static void showSimilarSongs(ListItem song, String subtitle) {
        if (song != null) {
            SimilarSongTask.getInstance().setSong(song, subtitle);
            AppController2.getInstance().navigateTo(10, 1001, true);
        }
    }

    public static void addToPlayingList(ListItem song) {
        if (song != null) {
            TitleBar.getInstance().showTip("已加入播放列表", 40);
            MusicPlayListScreen.getInstance().addToPlayList(song);
        }
    }

    public static void addToFavorites(ListItem song) {
        if (song != null) {
            TitleBar.getInstance().showTip("已加入收藏夹", 40);
            MusicPlayListScreen.getInstance().addToFavorites(song);
        }
    }

    public static void showSongDetail(int listId, int listPage, ListItem song, String pid) {
        if (song != null) {
            SongDetailPage.getInstance().setSongInfo(listId, listPage, song.key, pid, "歌曲详情");
            AppController2.getInstance().navigateTo(9, 901, true, true);
        }
    }

    public static void playSong(ListItem song) {
        if (song != null) {
            AppController2.getInstance().navigateTo(5, 501, true);
            MusicPlayListScreen.getInstance().playSong(song);
        }
    }

    /**
     * The first argument to onDownloadReady is 1 here and 2 in downloadImage, with the quality
     * passed through unchanged.
     */
    public static void downloadSong(int quality, Object data) {
        if (data != null) {
            DownloadPage.getInstance().onDownloadReady(1, quality, data);
        }
    }

    public static void downloadImage(int quality, Object data) {
        if (data != null) {
            DownloadPage.getInstance().onDownloadReady(2, quality, data);
        }
    }

    /**
     * Counts entries before filling them. For example, page 2 of 5 with an extra item and a
     * non-empty list gives 2 + 1 + 2 + 1 + 1 = 7: extra, home, next, prev, go-to, player, main.
     * With no pages, only the extra item (if it applies), player and main appear.
     */
    public static void showPageMenu(PopupScreen popup, ChannelList channel, MenuItem extra) {
        int count = 2;
        if (extra != null && popup.getContent().getItemCount() > 0) {
            count++;
        }
        if (channel.getTotalPages() > 0) {
            if (channel.getCurrentPage() > 1) {
                count += 2;
            }
            if (channel.getCurrentPage() < channel.getTotalPages()) {
                count++;
            }
            if (channel.getTotalPages() > 3) {
                count++;
            }
        }
        // The array length must equal the number of items added below; each fill condition mirrors
        // a counting condition above, so changing one without the other leaves null slots or
        // overruns the array.
        MenuItem[] items = new MenuItem[count];
        int index = 0;
        if (extra != null && popup.getContent().getItemCount() > 0) {
            items[index++] = extra;
        }
        if (channel.getTotalPages() > 0) {
            boolean hasPrev = channel.getCurrentPage() > 1;
            if (hasPrev) {
                items[index++] = menuHome;
            }
            if (channel.getCurrentPage() < channel.getTotalPages()) {
                items[index++] = menuNextPage;
            }
            if (hasPrev) {
                items[index++] = menuPrevPage;
            }
            if (channel.getTotalPages() > 3) {
                items[index++] = menuGoToPage;
            }
        }
        items[index++] = menuPlayer;
        items[index++] = menuMain;
        popup.setMenuItems(items);
        popup.setRightCommand(menuBack);
    }

    /**
     * With a selection on page 1 of 2, file access available and no extra, the count is 2 + 3 + 1
     * + 1 = 7: play, download, add-to-list group, song options, next, player, main.
     */
    public static void showSongMenu(PopupScreen popup, ChannelList channel, MenuItem extra) {
        int count = 2 + (extra == null ? 0 : 1);
        if (channel.getTotalPages() > 0) {
            if (popup.getContent().getSelectedItem() != null) {
                count += 3;
                if (StorageManager.fileConnAvailable) {
                    count++;
                }
            }
            if (channel.getCurrentPage() > 1) {
                count += 2;
            }
            if (channel.getCurrentPage() < channel.getTotalPages()) {
                count++;
            }
            if (channel.getTotalPages() > 3) {
                count++;
            }
        }
        MenuItem[] items = new MenuItem[count];
        int index = 0;
        if (channel.getTotalPages() > 0) {
            if (popup.getContent().getSelectedItem() != null) {
                items[index++] = menuPlayNow;
                if (StorageManager.fileConnAvailable) {
                    // The submenu ids 4010 and 4005 are mapped to qualities 4 and 3 by
                    // handleMenuAction.
                    MenuItem[] sub = new MenuItem[2];
                    sub[0] = new MenuItem("压缩版", 4010);
                    sub[1] = new MenuItem("原版", 4005);
                    items[index++] = new MenuItem("下载歌曲", 3150, sub);
                }
                items[index++] = menuAddListGroup;
                items[index++] = menuSongOptions;
            }
            boolean hasPrev = channel.getCurrentPage() > 1;
            if (hasPrev) {
                items[index++] = menuHome;
            }
            if (channel.getCurrentPage() < channel.getTotalPages()) {
                items[index++] = menuNextPage;
            }
            if (hasPrev) {
                items[index++] = menuPrevPage;
            }
            if (channel.getTotalPages() > 3) {
                items[index++] = menuGoToPage;
            }
        }
        // Here the extra item comes after the paging items, and it is added whether or not the
        // list has items, unlike in showPageMenu.
        if (extra != null) {
            items[index++] = extra;
        }
        items[index++] = menuPlayer;
        items[index++] = menuMain;
        popup.setMenuItems(items);
        popup.setRightCommand(menuBack);
    }

    /**
     * Handles the paging ids: 3141 reloads page 1, 3142 and 3143 step back and forward, 3157 opens
     * the go-to-page dialog and 3158 confirms it. Other ids are ignored.
     */
    public static void handlePageAction(int id, ChannelList channel) {
        switch (id) {
            case 3141:
                channel.loadPage(1, false);
                break;
            case 3142:
                channel.prevPage();
                break;
            case 3143:
                channel.nextPage();
                break;
            case 3157: {
                ScrollableList list = new ScrollableList();
                // The dialog is sized for one text line plus the panel's vertical margin, with
                // 3158 as its confirm item and 3152 as cancel.
                AppController.getInstance().getRootScreen().showDialog(list, TextInputField.heightForLines(1) + PopupScreen.defaultPanelStyle.verticalMargin(), menuConfirm, menuCancel);
                pageInputField = null;
                // A new field is built each time, so an earlier entry or error hint does not carry
                // over into the dialog.
                pageInputField = new TextInputField("", null, 1, 4, false, TextField.NUMERIC, true, false);
                pageInputField.addAnchorText("跳转到...页:", 0, 0);
                pageInputField.setText("");
                list.append(pageInputField);
                break;
            }
            case 3158: {
                if (pageInputField != null) {
                    try {
                        String text = pageInputField.getText();
                        if (text != null && text.length() > 0) {
                            int page = Integer.parseInt(text);
                            // && binds tighter than ||. With 5 pages and current page 2: "2" only
                            // closes the dialog, "4" loads page 4, and "7" or "0" shows the error
                            // hint. With 0 pages, only "1" loads.
                            if (page == channel.getCurrentPage() && channel.getTotalPages() > 0) {
                                AppController.getInstance().getRootScreen().clearModal();
                            } else if (channel.getTotalPages() == 0 && page == 1 || page >= 1 && page <= channel.getTotalPages()) {
                                channel.loadPage(page, true);
                            } else {
                                pageInputField.setText("");
                                pageInputField.placeholder = "页码错误";
                            }
                        }
                    } catch (Exception e) {
                        pageInputField.setText("");
                        pageInputField.placeholder = "页码错误";
                    }
                }
                break;
            }
        }
    }

    /**
     * Ids not listed fall through to page actions. 4005 (original) downloads at quality 3 and 4010
     * (compressed) at quality 4.
     */
    public static void handleMenuAction(int id, ChannelList channel, int listId, int listPage, PopupScreen popup) {
        // Each song case reads the selection at the moment of the call; a missing selection
        // reaches the helpers as null and is ignored.
        switch (id) {
            case 3146:
                showSongDetail(listId, listPage, getSelectedSong(popup), channel.getReplyPid());
                break;
            case 3147:
                showSimilarSongs(getSelectedSong(popup), channel.getReplyPid());
                break;
            case 3148:
                addToFavorites(getSelectedSong(popup));
                break;
            case 3149:
                playSong(getSelectedSong(popup));
                break;
            case 3151:
                addToPlayingList(getSelectedSong(popup));
                break;
            case 3154:
                shareSongLink(listId, listPage, getSelectedSong(popup));
                break;
            case 3156:
                // 3156 adds the whole visible page rather than the single selected song.
                AppController2.getInstance().addAllToList(popup);
                break;
            case 4005:
                downloadSong(3, getSelectedSong(popup));
                break;
            case 4010:
                downloadSong(4, getSelectedSong(popup));
                break;
            default:
                handlePageAction(id, channel);
                break;
        }
    }

    /**
     * The message is the song's subtitle, its title in double angle marks, fixed wording, a link
     * base and the song key. The form is told to return to the given list page.
     */
    private static void shareSongLink(int listId, int listPage, ListItem song) {
        if (song != null) {
            StringBuffer buffer = new StringBuffer(song.subtitle);
            buffer.append("的<<").append(song.title).append(">>这首歌曲很好听，下载地址是");
            buffer.append("http://wap.music.example/m/");
            buffer.append(song.key);
            SendMessageForm form = SendMessageForm.getInstance();
            form.setTitle("分享歌曲");
            form.setMessageText(buffer.toString());
            form.setReturnPage(listId, listPage);
            AppController2.getInstance().navigateTo(11, 1101, true);
        }
    }

    /**
     * A tag that is not a ListItem makes the cast throw ClassCastException.
     */
    private static ListItem getSelectedSong(PopupScreen popup) {
        Component selected = popup.getContent().getSelectedItem();
        if (selected != null && selected.getTag() != null) {
            return (ListItem) selected.getTag();
        }
        return null;
    }

    /**
     * Key 15 opens a popup menu for the selected song; keys 16 and 14 page forward and back. A key
     * 15 with no tagged selection does nothing.
     */
    public static void handleSongMenu(int key, ChannelList channel, PopupScreen popup) {
        if (key == 15) {
            ListItem song = getSelectedSong(popup);
            if (song != null) {
                // The size is 2, plus 2 when file access is available, plus 1 for a single-size
                // song outside channel type 1001; e.g. both true gives 5, filled in the same order
                // below.
                MenuItem[] items = new MenuItem[2 + (StorageManager.fileConnAvailable ? 2 : 0) + (song.size == 1 && channel.getChannelType() != 1001 ? 1 : 0)];
                int index = 0;
                items[index++] = menuPlayNow;
                items[index++] = menuAddList;
                if (StorageManager.fileConnAvailable) {
                    items[index++] = new MenuItem("下载压缩音乐", 4010);
                    items[index++] = new MenuItem("下载原版音乐", 4005);
                }
                if (song.size == 1 && channel.getChannelType() != 1001) {
                    items[index++] = menuSimilar;
                }
                // The popup is anchored at the selected item's visible y position.
                popup.showPopupMenu(items, popup.getContent().getSelectedItem().getVisibleY());
            }
        } else if (key == 16) {
            channel.nextPage();
        } else if (key == 14) {
            channel.prevPage();
        }
    }

    /**
     * The first element must be a non-null String: null makes toLowerCase throw, and another type
     * makes the cast throw. The match ignores case, so "OK" also passes.
     */
    public static boolean isOkResponse(Vector vector) {
        if (vector != null && vector.size() > 0 && "ok".equals(((String) vector.elementAt(0)).toLowerCase())) {
            return true;
        }
        return false;
    }

    /**
     * Both send helpers queue through the scheduler with a leading 0 and an empty string, passing
     * the other arguments through in order.
     */
    public static void sendRequest(int type, String url, int id, boolean cache, boolean retry, int flags) {
        TaskScheduler.getInstance().enqueue(0, "", url, type, id, cache, retry, flags);
    }

    public static void sendRequestWithData(int type, String url, int id, boolean cache, boolean retry, int flags, Object data) {
        TaskScheduler.getInstance().enqueue(0, "", url, type, id, cache, retry, flags, data);
    }

    /**
     * Returns true only when the path opens, an output stream is obtained and the whole array is
     * written; any exception returns false.
     */
    public static boolean saveFile(String path, byte[] bytes) {
        boolean result = false;
        FileAccess file = new FileAccess();
        OutputStream os = null;
        try {
            if (file.open(path)) {
                // Any existing file is deleted before creation, so the bytes replace its contents
                // rather than being appended.
                file.deleteFile();
                file.createFile();
                os = file.openOutput();
                if (os != null) { os.write(bytes); result = true; }
            }
        } catch (Exception e) {
            return false;
        } finally {
            // The finally block runs on success and on the early false return alike, closing the
            // file and then the stream.
            if (file != null) {
                file.close();
                file = null;
            }
            if (os != null) {
                try { os.close(); } catch (Exception e) {}
                os = null;
            }
        }
        return result;
    }
}
