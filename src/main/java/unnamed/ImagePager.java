package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Picture viewer of page 1303: the current picture above a strip of up to five thumbnails (one
 * block). Tiles are fetched by PageLoader, from the temp files or through
 * PictureAlbumScreen.requestTile, and the header shows the caption and "n/m".
 */
public class ImagePager extends Component {
    private static final int GAP = 4;
    private final ScrollableList host;
    private final String[] ids;
    private final String[] titles;
    private final String parentId;
    private final int count;
    private PaddedImage[] tiles;
    private PaddedImage currentTile;
    private int index = 0;
    /**
     * Index of the tile whose reply is awaited; -1 means none.
     */
    private int pendingIndex = -1;
    /**
     * 0 shows the loading icon, -1 hides it.
     */
    private int progress = -1;
    private boolean fullScreen = false;
    private PageLoader loader;
    /**
     * Edge of the square thumbnails: five of them and six gaps fill the width; set by layout.
     */
    public int thumbSize;

    public ImagePager(ScrollableList host, String[] ids, String[] titles, String parentId) {
        this.host = host;
        this.ids = ids;
        this.titles = titles;
        this.parentId = parentId;
        this.count = ids.length;
        this.tiles = new PaddedImage[count];
        // The thumbnail size the layout will give, so that tile 0 is asked for at its size.
        measureWidth(host.getDrawWidth());
        // Empties the temp folder, then asks for tile 0.
        loader = new PageLoader(this);
        loader.startCleanup();
    }

    public void updateTitle() {
        LogoPanel.getInstance().setTitle(titles[index]);
        LogoPanel.getInstance().showInfo(new StringBuffer().append(index + 1).append("/").append(count).toString());
    }

    public void onImageLoaded(byte[] data, int i) {
        // Replies that timed out arrive without data.
        if (data != null) {
            pendingIndex = i;
            new PageLoader(this).savePicture(i, data);
        }
    }

    /**
     * Called when the page is left: stops the loader and frees the pictures.
     */
    public void clearTiles() {
        if (loader != null) {
            loader.cancel();
        }
        tiles = new PaddedImage[count];
        currentTile = null;
    }

    public void notifyChanged() {
        fullScreen = false;
        progress = -1;
        pendingIndex = -1;
        requestRefresh();
    }

    /**
     * Loads the current block again from the temp files; missing tiles are requested.
     */
    public void reloadPage() {
        loader = new PageLoader(this);
        loader.preloadFrom(index / 5 * 5);
    }

    public boolean isTileReady() {
        return currentTile != null;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        requestRefresh();
    }

    /**
     * Saves the current picture into the image folder.
     */
    public void saveCurrent() {
        new PageLoader(this).saveImage(index);
    }

    /**
     * Hands the current picture at its original size to the download manager.
     */
    public void requestOriginal() {
        Fonts.downloadImage(0, new SongEntry(2, ids[index], titles[index], titles[index] + ".jpg", buildUrl(index, 0, 0), parentId));
    }

    /**
     * LEFT and RIGHT show the previous and next picture, UP switches full screen on and off.
     */
    public boolean handleViewerKey(int key) {
        switch (key) {
            case 14:
                showPicture(index - 1);
                return true;
            case 16:
                showPicture(index + 1);
                return true;
            case 12:
                setFullScreen(!fullScreen);
                return true;
        }
        return false;
    }

    private void showPicture(int newIndex) {
        if (newIndex < 0 || newIndex >= count) {
            return;
        }
        int oldBlock = index / 5;
        index = newIndex;
        currentTile = null;
        if (index / 5 != oldBlock) {
            // Another block of five: drop the old thumbnails and load the new ones.
            clearTiles();
            loader = new PageLoader(this);
            loader.preloadFrom(index / 5 * 5);
        } else if (pendingIndex != index || tiles[index] != null) {
            // A tile that has arrived is read back from its temp file.
            loader = new PageLoader(this);
            loader.loadPage(index);
        }
        updateTitle();
        requestRefresh();
    }

    private String buildUrl(int i, int width, int height) {
        return new StringBuffer(AppConfig.requestParams[1][0])
                .append(ids[i])
                .append("&w=").append(width)
                .append("&h=").append(height)
                .append("&s=100&c=1&pid=").append(parentId)
                .toString();
    }

    private int getStripHeight() {
        return thumbSize + 2 * GAP;
    }

    protected int measureWidth(int maxWidth) {
        thumbSize = (maxWidth - 6 * GAP) / 5;
        return maxWidth;
    }

    protected int measureHeight(int maxHeight) {
        return host.getViewHeight();
    }

    protected boolean tick() {
        return false;
    }

    protected boolean onFocus(boolean focused) {
        return false;
    }

    public boolean onKey(int keyCode) {
        return handleViewerKey(keyCode);
    }

    protected void paintBody(Graphics graphics, int x, int y) {
        int width = getDrawWidth();
        int pictureHeight = fullScreen ? getDrawHeight() : getDrawHeight() - getStripHeight();
        int clip = Component.pushClip(graphics);
        graphics.clipRect(x, y, width, pictureHeight);
        if (fullScreen) {
            graphics.setColor(0);
            graphics.fillRect(x, y, width, pictureHeight);
        }
        // The picture is centred in the area above the strip, or in the whole page in full screen.
        if (currentTile != null) {
            currentTile.paint(graphics, x + (width - currentTile.getWidth() >> 1), y + (pictureHeight - currentTile.getHeight() >> 1));
        }
        if (currentTile == null || progress == 0) {
            Fonts.loadingIcon.paint(graphics, x + (width - Fonts.loadingIcon.getWidth() >> 1), y + (pictureHeight - Fonts.loadingIcon.getHeight() >> 1));
        }
        Component.popClip(graphics, clip);
        if (!fullScreen) {
            int first = index / 5 * 5;
            int left = x + (width - 5 * thumbSize - 4 * GAP >> 1);
            int top = y + pictureHeight + GAP;
            for (int i = first; i < first + 5 && i < count; i++) {
                int tileX = left + (i - first) * (thumbSize + GAP);
                if (tiles[i] != null) {
                    tiles[i].paint(graphics, tileX, top);
                } else {
                    graphics.setColor(13421772);
                    graphics.fillRect(tileX, top, thumbSize, thumbSize);
                }
                // The current picture's thumbnail is framed in red.
                if (i == index) {
                    graphics.setColor(16711680);
                    graphics.drawRect(tileX - 2, top - 2, thumbSize + 3, thumbSize + 3);
                }
            }
        }
    }

    static void setPendingIndex(ImagePager pager, int i) {
        pager.pendingIndex = i;
    }

    static int getPendingIndex(ImagePager pager) {
        return pager.pendingIndex;
    }

    /**
     * Asks for tile i at the size of the picture area; tiles outside the shown block are not
     * asked for.
     */
    static void callRequestTile(ImagePager pager, int i) {
        if (i / 5 == pager.index / 5) {
            PictureAlbumScreen.getInstance().requestTile(i, pager.buildUrl(i, pager.host.getDrawWidth(), pager.host.getViewHeight() - pager.getStripHeight()));
        }
    }

    static PaddedImage[] getTiles(ImagePager pager) {
        return pager.tiles;
    }

    static String[] getIds(ImagePager pager) {
        return pager.ids;
    }

    static int getIndex(ImagePager pager) {
        return pager.index;
    }

    static int getCount(ImagePager pager) {
        return pager.count;
    }

    static void setCurrentTile(ImagePager pager, PaddedImage tile) {
        pager.currentTile = tile;
    }

    static void setProgress(ImagePager pager, int progress) {
        pager.progress = progress;
        pager.requestRefresh();
    }
}
