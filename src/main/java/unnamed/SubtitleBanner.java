/*
 * Draws a singleton, non-focusable strip: a background image plus one of four subtitle images,
 * chosen by an index that keys 14 and 16 step through with wrap-around.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SubtitleBanner extends Component {
    private final ClippedDrawable background;
    private final CellLayout panel;
    private final PaddedImage[] subtitleImages;
    private int index;
    private static SubtitleBanner instance;

    public static SubtitleBanner getInstance() {
        if (instance == null)
            instance = new SubtitleBanner();
        return instance;
    }

    private SubtitleBanner() {
        background = new ClippedDrawable(new PaddedImage("/m_subTitleBG.png"));
        panel = new CellLayout(null, null, false, background, null);
        subtitleImages = new PaddedImage[4];
        index = 0;
        focusable = false;
        setPadding(panel);

        for(int i=0; i<subtitleImages.length; i++)
        {
            // Loads /m_subFtitle0.png through /m_subFtitle3.png.
            subtitleImages[i] = new PaddedImage("/m_subFtitle" + i + ".png");
        }
    }

    protected int measureHeight(int maxHeight) {
        return background.getHeight();
    }

    protected int measureWidth(int availableSpace) {
        return availableSpace;
    }

    protected boolean onFocus(boolean focused) {
        return false;
    }

    protected boolean tick() {
        return false;
    }

    /**
     * Returns true only for 14 and 16, leaving other keys to the caller.
     */
    public boolean onKey(int key) {
        if (key == 14) {
            setIndex(index - 1);
            return true;
        }
        if (key == 16) {
            setIndex(index + 1);
            return true;
        }
        return false;
    }

    public void setIndex(int newIndex) {
        // Any value below 0 becomes 3 and any above 3 becomes 0, so stepping left from 0 reaches
        // 3.
        if(newIndex < 0)
        {
            newIndex = 3;
        }
        else if(newIndex > 3)
        {
            newIndex = 0;
        }
        index = newIndex;
    }

    protected void paintBody(Graphics g, int x, int y) {
        // Each image is offset 58 pixels per index from x+4, so index 2 draws at x+120.
        subtitleImages[index].paintClipped(g, x+4+58*index, y+3, false);
    }
}
