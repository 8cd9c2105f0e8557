/*
 * Shows a MenuItem as a numbered menu row such as "3. Label". The row gets a sub-menu icon when
 * the item has children, and a select icon when a leaf's value is 1. Items that are disabled and
 * have no children paint only their title, not the full body.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MenuItem2 extends MenuPanel {

    private MenuItem entry;
    private static final BoxBorder background = new BoxBorder(0xE8FEFB);
    private static final CellLayout itemStyle = new CellLayout(null, Fonts.getSlotRow(2), false, null, background);
    private static final PaddedImage subIcon = new PaddedImage("/subCommandSign.png", 2);
    private static final PaddedImage selectIcon = new PaddedImage("/select.png", 2);
    private static final TextLayout textStyle = new TextLayout(null, null, 0xE9FFFF, 0x295182);

    public MenuItem2(MenuItem entry, int idx) {
        super(new TextLabel(idx + ". " + entry.getLabel(), textStyle), pickIcon(entry), true, 0);

        setPadding(itemStyle);
        this.entry = entry;
    }

    protected MenuItem getEntry() {
        return entry;
    }

    protected void paintBody(Graphics g, int x, int y) {

        // A disabled entry that has children still gets the full body painted.
        if (entry.enabled || entry.getChildren() != null) {
            super.paintBody(g, x, y);
        } else {
            super.paintTitle(g, x, y);
        }
    }

    private static PaddedImage pickIcon(MenuItem item) {
        PaddedImage icon = null;
        if (item.getChildren() == null) {
            switch (item.getValue()) {
                case 1://选择键
                    icon = selectIcon;
                    break;
                default:
            }
        } else {
            icon = subIcon;
        }
        return icon;
    }
    private static int _iconWidth = -1;

    /**
     * Computed once and cached, with -1 meaning not yet computed. The value is the larger of the
     * text height and the sub-menu icon height, plus the item style's vertical margin.
     */
    public static int getIconAreaWidth() {
        if (_iconWidth == -1) {
            _iconWidth = Math.max(textStyle.height, subIcon.getHeight());
            _iconWidth += itemStyle.verticalMargin();
        }
        return _iconWidth;
    }
}
