/*
 * Lays out and paints a rectangular UI element inside its parent's drawing box. It supports
 * padding, an optional anchor element placed on one side, and an optional hint label shown under
 * the body while focused. updateLayout first derives widths from the parent's drawWidth, the
 * padding and the anchor, asks the subclass for measureWidth and aligns the body; layoutChildren
 * then derives heights through measureHeight, and placeAnchor finally positions the anchor.
 * Subclasses supply measuring, painting, key handling, the per-frame tick and the focus reaction.
 * The static clip stack is shared by all instances so painting code can save and restore the
 * Graphics clip around nested clipping.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Component {
    /**
     * Layout methods return early while this is null, so a component has no computed geometry
     * until it is given a parent.
     */
    private Component parent;
    /**
     * Integer.MIN_VALUE in x or y means take the parent's drawX or drawY at the next updateLayout;
     * once filled in, the value stays fixed.
     */
    private int x;
    private int y;
    /**
     * Outer box size, including padding and any anchor.
     */
    private int maxWidth;
    private int maxHeight;
    /**
     * Top-left of the content area, after the leading padding and a left or top anchor.
     */
    private int contentX;
    private int contentY;
    private int availWidth;
    private int availHeight;
    /**
     * Box the body is painted in, after alignment within the available area and vertical centring.
     */
    private int drawX;
    private int drawY;
    private int drawWidth;
    private int drawHeight;
    /**
     * Integer.MIN_VALUE means unset: width then follows the parent's drawWidth and height follows
     * the measured content.
     */
    private int fixedWidth = Integer.MIN_VALUE;
    private int fixedHeight = Integer.MIN_VALUE;
    /**
     * 1 centres and 2 right-aligns the body within availWidth; any other value keeps it at
     * contentX.
     */
    private int alignment = 0;
    private Component anchor;
    /**
     * As used by layout, 0 puts the anchor left, 1 top, 2 right and 3 bottom of the content.
     */
    protected int anchorSide;
    /**
     * Anchor alignment along the free axis: 1 centres, 2 moves to the far end, other values keep
     * the start.
     */
    protected int alignMode;
    /**
     * Space the anchor takes: its drawWidth plus its horizontal margin, and its maxHeight; both
     * are zero without an anchor.
     */
    private int anchorOffsetX;
    private int anchorOffsetY;
    private boolean selected;
    private boolean focused;
    /**
     * Margin indices 0 to 3 are used as left, top, right and bottom.
     */
    private CellLayout padding = new CellLayout();
    public boolean focusable = true;
    private boolean refreshPending;
    /**
     * Slots freed by popClip are set to null and reused by pushClip, so an index stays valid only
     * until it is popped.
     */
    private static Vector clipStack = new Vector(20);
    private Object tag;
    private TextLabel hint;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * Inside a ScrollableList the parent's scroll offset is subtracted, giving the on-screen
     * position; elsewhere this equals y.
     */
    public int getVisibleY() {
        return y - (parent != null && (parent instanceof ScrollableList) 
            ? ((ScrollableList) parent).getScrollOffset() : 0);
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getContentX() {
        return contentX;
    }

    public int getContentY() {
        return contentY;
    }

    public int getAvailWidth() {
        return availWidth;
    }

    public int getAvailHeight() {
        return availHeight;
    }

    public int getDrawX() {
        return drawX;
    }

    public int getDrawY() {
        return drawY;
    }

    public int getDrawWidth() {
        return drawWidth;
    }

    public int getDrawHeight() {
        return drawHeight;
    }

    public void addAnchorText(String text, int anchorSide, int alignMode) {
        TextLabel textLabel = new TextLabel(text, new TextLayout(null, Fonts.getSlotRow(2)));
        MenuPanel menuPanel = new MenuPanel(textLabel);
        this.setAnchor(menuPanel, anchorSide, alignMode);
    }

    public void addAnchorImage(PaddedImage paddedImage, int anchorSide, int alignMode) {
        LabeledRow labeledRow = new LabeledRow(paddedImage);
        this.setAnchor(labeledRow, anchorSide, alignMode);
    }

    /**
     * The anchor's size changes the content box, so a full relayout follows, and the anchor is
     * moved into place by placeAnchor at the end of that layout.
     */
    public void setAnchor(Component component, int anchorSide, int alignMode) {
        this.anchor = component;
        this.alignMode = alignMode;
        this.anchorSide = anchorSide;
        this.updateLayout();
    }

    /**
     * Only the anchor is repositioned on a change; the content geometry is left as is.
     */
    public void setSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            this.placeAnchor();
        }
    }

    public boolean isSelected() {
        return this.selected;
    }

    /**
     * Sets the outer, content and draw boxes to the same rectangle directly, without measuring,
     * aligning or touching the fixed sizes.
     */
    public void init(Component parent, int x, int y, int width, int height) {
        this.parent = parent;
        this.contentX = x;
        this.drawX = x;
        this.x = x;
        this.contentY = y;
        this.drawY = y;
        this.y = y;
        this.availWidth = width;
        this.drawWidth = width;
        this.maxWidth = width;
        this.availHeight = height;
        this.drawHeight = height;
        this.maxHeight = height;
    }

    public void setFixedWidth(int fixedWidth) {
        this.fixedWidth = fixedWidth;
        this.updateLayout();
    }

    public void setFixedHeight(int fixedHeight) {
        this.fixedHeight = fixedHeight;
        this.updateLayout();
    }

    public void setPosition(Component parent, int x, int y) {
        this.parent = parent;
        this.x = x;
        this.y = y;
        this.updateLayout();
    }

    /**
     * The fixed sizes are stored before the relayout that setPosition triggers, so that relayout
     * already uses them.
     */
    public void setPosition(Component parent, int x, int y, int fixedWidth, int fixedHeight) {
        this.fixedWidth = fixedWidth;
        this.fixedHeight = fixedHeight;
        this.setPosition(parent, x, y);
    }

    /**
     * Width is settled before height because layoutChildren and clampHeight read drawWidth, for
     * example to size the hint; the anchor is measured first so its size can be taken out of the
     * content area.
     */
    public void updateLayout() {
        if (this.parent != null) {
            if (this.x == Integer.MIN_VALUE) {
                this.x = this.parent.getDrawX();
            }
            if (this.y == Integer.MIN_VALUE) {
                this.y = this.parent.getDrawY();
            }
            this.maxWidth = this.fixedWidth == Integer.MIN_VALUE ? this.parent.getDrawWidth() : this.fixedWidth;
            if (this.anchor != null) {
                // This call only measures the anchor at the origin: its width is free, and for a
                // left or right anchor its height follows this component's fixedHeight.
                // placeAnchor later moves it into place.
                this.anchor.setPosition(this.parent, 0, 0, Integer.MIN_VALUE, this.anchorSide != 0 && this.anchorSide != 2 ? Integer.MIN_VALUE : this.fixedHeight);
                this.anchorOffsetX = this.anchor.getDrawWidth() + this.anchor.padding.horizontalMargin();
                this.anchorOffsetY = this.anchor.getMaxHeight();
            } else {
                this.anchorOffsetX = 0;
                this.anchorOffsetY = 0;
            }
            // Example: x 10, left margin 4 and a left anchor with offset 22 give contentX 36; a
            // right anchor does not shift contentX but still narrows availWidth.
            this.contentX = this.x + this.padding.marginSum(0) + (this.anchorSide == 0 ? this.anchorOffsetX : 0);
            // Example: maxWidth 100, horizontal margins 8 and a side anchor offset 22 leave
            // availWidth 70; top and bottom anchors take no width.
            this.availWidth = this.maxWidth - this.padding.horizontalMargin() - (this.anchorSide != 0 && this.anchorSide != 2 ? 0 : this.anchorOffsetX);
            if (this.availWidth <= 0) {
                this.availWidth = 0;
            }
            this.drawWidth = this.measureWidth(this.availWidth);
            // drawWidth never exceeds availWidth. With a hint, narrow content is widened to
            // the hint's text width, capped at availWidth.
            if (this.drawWidth >= this.availWidth) {
                this.drawWidth = this.availWidth;
            } else if (this.hint != null) {
                int hintWidth = this.hint.getTextWidth();
                this.drawWidth = hintWidth >= this.availWidth ? this.availWidth : Math.max(hintWidth, this.drawWidth);
            }
            // drawWidth has just changed, so drawX is recomputed from contentX.
            this.setAlignment(this.alignment);
            this.layoutChildren();
            // Runs last because it reads contentY, availHeight and maxHeight set by
            // layoutChildren.
            this.placeAnchor();
        }
    }

    public void moveTo(int targetY) {
        this.moveBy(targetY - this.y);
    }

    /**
     * Shifts only vertical positions, including the anchor's, without relayout, so sizes stay
     * unchanged. A zero delta does nothing and skips onMoved, the hook through which subclasses
     * move their own content.
     */
    public void moveBy(int deltaY) {
        if (deltaY != 0) {
            this.y += deltaY;
            this.contentY += deltaY;
            this.drawY += deltaY;
            if (this.anchor != null) {
                this.anchor.moveBy(deltaY);
            }
            this.onMoved(deltaY);
        }
    }

    protected void onMoved(int deltaY) {
    }

    // Positions the anchor component next to the content according to anchorSide and alignMode
    private void placeAnchor() {
        if (this.anchor != null) {
            int anchorX = this.x;
            if (this.anchorSide == 0) {
                anchorX += this.padding.fixedMargins[0];
            } else if (this.anchorSide == 2) {
                // Example: maxWidth 100, right margin 4 and anchorOffsetX 22 place the anchor at x
                // plus 74.
                anchorX += this.getMaxWidth() - this.padding.fixedMargins[2] - this.anchorOffsetX;
            } else {
                anchorX += this.padding.fixedMargins[0];
                // A top or bottom anchor is aligned across availWidth: with availWidth 70, offset
                // 22 and alignMode 1 it moves right by 24. If it is as wide as the space or wider,
                // it stays at the left margin.
                int diffX = this.availWidth - this.anchorOffsetX;
                if (diffX > 0) {
                    switch (this.alignMode) {
                        default:
                            break;
                        case 1:
                            anchorX += diffX >> 1;
                            break;
                        case 2:
                            anchorX += diffX;
                    }
                }
            }
            int anchorY = this.y;
            if (this.anchorSide == 1) {
                anchorY += this.padding.fixedMargins[1];
            } else if (this.anchorSide == 3) {
                anchorY += this.getMaxHeight() - this.padding.fixedMargins[3] - this.anchorOffsetY;
            } else {
                // A side anchor is aligned vertically within the content area, starting from
                // contentY, which may already include the centring shift from layoutChildren.
                anchorY = this.contentY;
                int diffY = this.availHeight - this.anchorOffsetY;
                if (diffY > 0) {
                    switch (this.alignMode) {
                        default:
                            break;
                        case 1:
                            anchorY += diffY >> 1;
                            break;
                        case 2:
                            anchorY += diffY;
                    }
                }
            }
            // The anchor is laid out again at its final position, with its measured extents as its
            // fixed width and height.
            this.anchor.setPosition(this.parent, anchorX, anchorY, this.anchorOffsetX, this.anchorOffsetY);
        }
    }

    /**
     * Derives the vertical geometry. setFocused calls it alone because focus changes only the
     * height added by the hint.
     */
    public void layoutChildren() {
        if (this.parent != null) {
            this.contentY = this.y + this.padding.marginSum(1) + (this.anchorSide == 1 ? this.anchorOffsetY : 0);
            // anchorOffset is the height a top or bottom anchor adds to the outer box;
            // anchorPadding is the height of a left or right anchor, which the content area is
            // stretched to match.
            int anchorOffset = this.anchorSide != 1 && this.anchorSide != 3 ? 0 : this.anchorOffsetY;
            int anchorPadding = this.anchorSide != 0 && this.anchorSide != 2 ? 0 : this.anchorOffsetY;
            int extraSpace = 0;
            if (this.fixedHeight == Integer.MIN_VALUE) {
                // Integer.MAX_VALUE lets the content report its natural height without a limit.
                this.drawHeight = this.clampHeight(Integer.MAX_VALUE);
                this.availHeight = this.drawHeight;
                if (this.availHeight < anchorPadding) {
                    // The shift binds after the subtraction, so this centres the content against a
                    // taller side anchor: an anchor 30 high and content 18 high move contentY down
                    // by 6 and make availHeight 30.
                    this.contentY += anchorPadding - this.availHeight >> 1;
                    this.availHeight = anchorPadding;
                }
                this.maxHeight = this.availHeight + this.padding.verticalMargin() + anchorOffset;
            } else {
                this.maxHeight = this.fixedHeight;
                // With a fixed height the content gets what is left after margins and a top or
                // bottom anchor; if nothing is left, availHeight becomes 0 and the body is not
                // measured.
                this.availHeight = this.maxHeight - this.padding.verticalMargin() - anchorOffset;
                if (this.availHeight <= 0) {
                    this.availHeight = 0;
                } else {
                    if (this.availHeight < anchorPadding) {
                        this.contentY += anchorPadding - this.availHeight >> 1;
                        this.availHeight = anchorPadding;
                    }
                    this.drawHeight = this.clampHeight(this.availHeight);
                    // Half the unused height centres the body: availHeight 40 and drawHeight 30
                    // give 5.
                    extraSpace = this.availHeight - this.drawHeight >> 1;
                }
            }
            this.drawY = this.contentY + extraSpace;
            // The list is told about this component after its height is known.
            if (this.parent instanceof ScrollableList) {
                ((ScrollableList) this.parent).relayout(this);
            }
        }
    }

    /**
     * Recomputes drawX from the current contentX, availWidth and drawWidth with the stored
     * alignment.
     */
    protected void reapplyAlignment() {
        this.setAlignment(this.alignment);
    }

    /**
     * Example: availWidth 100 and drawWidth 60 put drawX at contentX plus 20 when centred, and
     * plus 40 when right-aligned.
     */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
        this.drawX = this.contentX;
        switch (this.alignment) {
            default:
                break;
            case 1:
                this.drawX += this.availWidth - this.drawWidth >> 1;
                break;
            case 2:
                this.drawX += this.availWidth - this.drawWidth;
        }
    }

    /**
     * Adds the hint's height while focused, after resizing the hint to drawWidth
     * minus its own side padding. The result never exceeds maxHeight.
     */
    private int clampHeight(int maxHeight) {
        int height = this.measureHeight(maxHeight);
        if (this.hint != null && this.hasFocus()) {
            this.hint.setWidth(this.getDrawWidth() - this.hint.getStyle().padding[0] - this.hint.getStyle().padding[2]);
            height += this.hint.getHeight();
        }
        return Math.min(maxHeight, height);
    }

    protected abstract int measureWidth(int maxWidth);

    protected abstract int measureHeight(int maxHeight);

    /**
     * Focus counts only when every ancestor also reports focus; a component without a parent uses
     * its own flag.
     */
    public boolean hasFocus() {
        return this.parent != null && !this.parent.hasFocus() ? false : this.focused;
    }

    public CellLayout getPadding() {
        return this.padding;
    }

    /**
     * A null padding is ignored; relayout runs only when the horizontal or vertical margin totals
     * differ from the current padding's.
     */
    public void setPadding(CellLayout padding) {
        if (padding != null) {
            boolean needsUpdate = padding.horizontalMargin() != this.padding.horizontalMargin() 
                || padding.verticalMargin() != this.padding.verticalMargin();
            this.padding = padding;
            if (needsUpdate) {
                this.updateLayout();
            }
        }
    }

    /**
     * Paint order is padding, anchor, body, then hint on top. The offset shifts only
     * vertically.
     */
    public void paint(Graphics graphics, int offsetY) {
        this.padding.paint(graphics, offsetY, this);
        if (this.anchor != null) {
            this.anchor.paint(graphics, offsetY);
        }
        // The body is drawn at drawX and the shifted drawY; the hint later covers the bottom of
        // drawHeight because clampHeight added its height there.
        this.paintBody(graphics, this.drawX, this.drawY + offsetY);
        if (this.hint != null && this.hasFocus()) {
            // Replaces the current clip so the hint is not cut off by a clip left from the
            // body. The clip is restored afterwards, so the items painted after this one stay
            // inside their list's view.
            int savedClip = pushClip(graphics);
            graphics.setClip(0, 0, 300, 999);
            this.hint.paint(graphics, this.drawX, this.drawY + offsetY + this.drawHeight - this.hint.getHeight(), true);
            popClip(graphics, savedClip);
        }
    }

    public boolean handleKey(int keyCode) {
        return this.onKey(keyCode);
    }

    public abstract boolean onKey(int keyCode);

    protected abstract void paintBody(Graphics graphics, int x, int y);

    /**
     * tick runs on every call. The result is true if tick reported a change, the focused hint
     * scrolled or a refresh was requested, and a pending refresh is cleared so one request yields
     * one true.
     */
    public boolean update() {
        boolean changed = this.tick();
        if (this.hint != null && this.hasFocus()) {
            changed |= this.hint.scroll(this.hasFocus());
        }
        if (this.refreshPending) {
            this.refreshPending = false;
            return true;
        }
        return changed;
    }

    protected abstract boolean tick();

    public void requestRefresh() {
        this.refreshPending = true;
    }

    /**
     * Returns true when heights were recomputed. Non-focusable components and unchanged values
     * return false without any change. The anchor's flag is set directly, so its own onFocus does
     * not run.
     */
    public boolean setFocused(boolean focused) {
        if (this.focusable && focused != this.focused) {
            this.focused = focused;
            if (this.anchor != null) {
                this.anchor.focused = focused;
            }
            // Relayout is needed when a hint exists, because its height is added only while
            // focused.
            if (!this.onFocus(focused) && this.hint == null) {
                return false;
            }
            this.layoutChildren();
            return true;
        }
        return false;
    }

    protected abstract boolean onFocus(boolean focused);

    /**
     * Saves the current clip in the first free slot and returns its index for popClip. For
     * example, slots holding a clip and null reuse index 1, and a stack with no free slot grows by
     * one.
     */
    public static final int pushClip(Graphics graphics) {
        int[] clip = new int[]{graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
        for (int i = 0; i < clipStack.size(); ++i) {
            if (clipStack.elementAt(i) == null) {
                clipStack.setElementAt(clip, i);
                return i;
            }
        }
        clipStack.addElement(clip);
        return clipStack.size() - 1;
    }

    /**
     * Restores the clip saved at this index and frees the slot for the next pushClip.
     */
    public static final void popClip(Graphics graphics, int clipIndex) {
        if (clipStack.elementAt(clipIndex) == null) {
            // no saved clip: fall back to the whole screen
            graphics.setClip(0, 0, AppController.getInstance().getRootScreen().getMaxWidth(), AppController.getInstance().getRootScreen().getMaxHeight());
        } else {
            int[] clip = (int[]) clipStack.elementAt(clipIndex);
            graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
            clipStack.setElementAt(null, clipIndex);
        }
    }

    public void setTag(Object obj) {
        this.tag = obj;
    }

    public Object getTag() {
        return this.tag;
    }

    /**
     * The hint's text width can widen drawWidth, so a full relayout follows.
     */
    public void setHint(TextLabel hint) {
        this.hint = hint;
        this.updateLayout();
    }
}
