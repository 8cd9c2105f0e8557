package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Album cover of the current song with the singer's name under it, shown on the player page
 * (501). The cover box has a fixed size, which is also the size asked of the server for a cover.
 */
public class PlayerView extends Component {
    private final Font font = AppController.smallFont;
    private final int coverWidth = 120;
    private final int coverHeight = 120;
    /**
     * Space above the cover, between the cover and the singer and below the singer.
     */
    private final int margin = 4;
    private Image cover;
    private String singer = "";

    /**
     * cover may be null, in which case an empty frame is drawn until setCover is called.
     */
    public PlayerView(Image cover) {
        this.cover = cover;
        this.focusable = false;
    }

    public void setCover(Image cover) {
        this.cover = cover;
        requestRefresh();
    }

    public void clearCover() {
        this.cover = null;
        requestRefresh();
    }

    public void setTitle(String singer) {
        this.singer = singer == null ? "" : singer;
        requestRefresh();
    }

    /**
     * Width of the cover box in pixels.
     */
    public int getCoverWidth() {
        return coverWidth;
    }

    /**
     * Height of the cover box in pixels.
     */
    public int getCoverHeight() {
        return coverHeight;
    }

    protected int measureWidth(int maxWidth) {
        return maxWidth;
    }

    protected int measureHeight(int maxHeight) {
        return margin + coverHeight + margin + font.getHeight() + margin;
    }

    protected boolean tick() {
        return false;
    }

    protected boolean onFocus(boolean focused) {
        return false;
    }

    public boolean onKey(int keyCode) {
        return false;
    }

    protected void paintBody(Graphics g, int x, int y) {
        int left = x + (getDrawWidth() - coverWidth >> 1);
        int top = y + margin;
        if (cover != null) {
            // A cover of another size is centred in the box and cut at its edges.
            int clip = pushClip(g);
            g.clipRect(left, top, coverWidth, coverHeight);
            g.drawImage(cover, left + (coverWidth >> 1), top + (coverHeight >> 1),
                Graphics.HCENTER | Graphics.VCENTER);
            popClip(g, clip);
        } else {
            g.setColor(0xA0A0A0);
            g.drawRect(left, top, coverWidth - 1, coverHeight - 1);
        }
        g.setFont(font);
        g.setColor(0x373737);
        g.drawString(singer, x + (getDrawWidth() >> 1), top + coverHeight + margin,
            Graphics.TOP | Graphics.HCENTER);
    }
}
