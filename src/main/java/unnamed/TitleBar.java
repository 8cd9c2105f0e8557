package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Bottom bar singleton: the root screen's left and right soft-key labels at the edges, and between
 * them a short tip while it lasts, else the title. It never takes focus.
 */
public class TitleBar extends Component {
    private static TitleBar instance;
    private final TextLayout textStyle = new TextLayout(null, new int[] { 3, 2, 3, 2 }, 0xFFFFFF, 0xFFFFFF);
    private String title;
    private String tip;
    /** Ticks left for the tip; each tick is one 50 ms update. */
    private int tipTicks;

    public static TitleBar getInstance() {
        if (instance == null) {
            instance = new TitleBar();
        }
        return instance;
    }

    private TitleBar() {
        setPadding(new CellLayout(null, null, false, new BoxBorder(0x2A7FB8, 0x1C5F8C, new int[] { 0, 1, 0, 0 }), null));
        focusable = false;
    }

    /**
     * Centre text kept until the next call; null clears it.
     */
    public void setTitle(String title) {
        this.title = title;
        requestRefresh();
    }

    /**
     * Shows the text in the centre for the given number of ticks (40 is about 2 seconds).
     */
    public void showTip(String text, int ticks) {
        tip = text;
        tipTicks = ticks;
        requestRefresh();
    }

    protected int measureWidth(int maxWidth) {
        return maxWidth;
    }

    protected int measureHeight(int maxHeight) {
        return textStyle.height;
    }

    protected boolean tick() {
        if (tipTicks > 0) {
            tipTicks--;
            // The bar is redrawn once the tip ends.
            return tipTicks == 0;
        }
        return false;
    }

    protected boolean onFocus(boolean focused) {
        return false;
    }

    public boolean onKey(int keyCode) {
        return false;
    }

    protected void paintBody(Graphics graphics, int x, int y) {
        PopupScreen root = AppController.getInstance().getRootScreen();
        String left = root.getLeftText();
        String right = root.getRightText();
        String centre = tipTicks > 0 ? tip : title;
        graphics.setFont(textStyle.font);
        graphics.setColor(textStyle.color);
        y += textStyle.padding[1];
        graphics.drawString(left, x + textStyle.padding[0], y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(right, x + getDrawWidth() - textStyle.padding[2], y, Graphics.TOP | Graphics.RIGHT);
        if (centre != null) {
            graphics.drawString(centre, x + (getDrawWidth() >> 1), y, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
