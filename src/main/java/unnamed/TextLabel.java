/*
 * Single-line text drawn in a TextLayout's font and colours and fitted to a maximum width. setText
 * measures the text plus its left and right padding and marks it truncated when it is wider than
 * maxWidth. Truncated text is clipped and drawn either with a trailing " ..." or shifted by
 * scrollOffset, which scroll moves on each call. Text that fits is placed by the alignment offset.
 * maxWidth starts at 0, so until setSize or setWidth is called, any text with a positive measured
 * width counts as truncated.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextLabel {

    private String text = "";
    private int textWidth = 0;
    private int overflowMode = 0;
    private final int ellipsisWidth;
    private boolean truncated = false;
    private int maxWidth = 0;
    private final TextLayout style; //基本文本格式
    private int scrollOffset = 0; //滚动的像素点
    /**
     * overflowMode is 1 ellipsis, 2 marquee or 3 bounce. alignment holds the
     * position used when the text fits (0 left, 1 centre, 2 right).
     */
    private boolean scrollForward = true; //左移-1赋值，还是0增大赋值
    private int xOffset = 0; //文本居中固定偏移量
    private int alignment = 0; // alignment 对齐

    public TextLayout getStyle() {
        return style;
    }

    public TextLabel(String s) {
        this(s, null);
    }

    public TextLabel(String s, TextLayout st) {
        text = s;
        if (st == null) {
            st = new TextLayout();
        }
        style = st;
        ellipsisWidth = this.style.font.stringWidth(" ...");
        setText(text);
    }

    public void setWidth(int maxWidth) {
        setSize(maxWidth, style.height);
    }

    /**
     * Non-positive sizes are ignored, and h is only checked, never stored.
     */
    public void setSize(int w, int h) {
        if (w > 0 && h > 0) {
            maxWidth = w;
            setText(text);
        }
    }

    public void setText(String text) {
        this.text = (text == null ? "" : text);
        // Text measuring 40 px with padding 2 on each side gives a textWidth of 44.
        this.textWidth = style.font.stringWidth(this.text) + style.padding[0] + style.padding[2];
        truncated = textWidth > maxWidth;
        // Re-applying the alignment recomputes xOffset for the new width, and scrolling restarts
        // from 0.
        setAlignment(alignment);
        scrollOffset = 0;
    }

    public int getVisibleWidth() {
        return Math.min(textWidth, maxWidth);
    }

    public boolean setMode(int mode) {

        if (overflowMode != mode) {
            scrollOffset = 0;
            overflowMode = mode;
            // Ellipsis mode falls back to 0 when the ellipsis alone is wider than maxWidth. The
            // return value reports whether the mode changed.
            if (overflowMode == 1 && ellipsisWidth > maxWidth) {
                overflowMode = 0;
            }
            return true;
        } else {
            return false;
        }
    }

    public boolean scroll(boolean active) {
        boolean retVal = false;
        if (active) {
            // 文本从右往左滚动
            if (overflowMode == 2) {
                // Marquee moves the text 1 px left per call and restarts it at the right edge once
                // its end passes the left edge. For example, with textWidth 100 and maxWidth 60
                // the offset goes 0, -1 and so on to -100, then jumps to 60.
                scrollOffset--;
                if (scrollOffset + textWidth <= 0) {
                    scrollOffset = maxWidth;
                }
                retVal = true;
            } else if (overflowMode == 3) {
                // Bounce runs only when the overflow exceeds the line height. The offset swings
                // between maxWidth - textWidth and 0, reversing direction at each end.
                if (textWidth - maxWidth > style.height) {
                    if (scrollForward) {
                        scrollOffset--;
                    } else {
                        scrollOffset++;
                    }
                    if (scrollOffset <= maxWidth - textWidth) {
                        scrollForward = false;
                    } else if (scrollOffset >= 0) {
                        scrollForward = true;
                    }
                    retVal = true;
                }
            }
        } else {
            // 文字归位
            if (scrollOffset != 0) {
                // Deactivation returns the text to its start and reports a change only if it had
                // moved.
                scrollOffset = 0;
                retVal = true;
            }
        }
        return retVal;
    }

    // <editor-fold defaultstate="collapsed" desc="Getters / Setters">
    public int getHeight() {
        return style.height;
    }

    public int getTextWidth() {
        return textWidth;
    }

    // </editor-fold>
    public void paint(Graphics g, int x, int y, boolean selected) {
        g.setFont(style.font);
        // The selected and unselected colours come from style.activeColor and style.color.
        g.setColor(selected ? style.activeColor : style.color);
        x += style.padding[0];
        y += style.padding[1];
        if (truncated) {
            int oldClip = Component.pushClip(g);
            if (overflowMode == 1) {
                g.setClip(x, y, maxWidth - ellipsisWidth, style.height);
                g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);

                g.setClip(x, y, maxWidth, style.height);
                g.drawString(" ...", x + maxWidth - ellipsisWidth, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(x, y, maxWidth, style.height);
                g.drawString(text, x + scrollOffset, y, Graphics.TOP | Graphics.LEFT);
            }
            Component.popClip(g, oldClip);
        } else {
            g.drawString(text, x + xOffset, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
        if (!truncated) {
            switch (this.alignment) {
                case 0:
                    xOffset = 0;
                    break;
                case 1:
                    // Centring with maxWidth 80 and textWidth 44 gives an xOffset of 18. Truncated
                    // text keeps its old xOffset, which paint does not use.
                    xOffset = (maxWidth - textWidth) >> 1;
                    break;
                case 2:
                    xOffset = maxWidth - textWidth;
                    break;
                default:
                    break;
            }
        }
    }

    public String getText() {
        return text;
    }
}
