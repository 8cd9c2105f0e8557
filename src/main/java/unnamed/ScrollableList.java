/*
 * Stacks child components vertically inside a clipped viewport, tracking one selected index and a
 * scroll offset kept between 0 and contentHeight minus viewHeight. Keys go first to the selected
 * child, and keys 12 and 18 that it leaves unused move the selection up or down through
 * handleNavigate, which scrolls by scrollStep and reselects using what visibilityOf reports. Until
 * measureHeight runs, viewHeight and scrollStep are 0. Insertion, removal and focus changes keep
 * selected, contentHeight and scrollOffset in step, and each of those mutations locks the items
 * vector.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ScrollableList extends Component {
    /**
     * When true, a selection change made by navigation or paging calls AppController2.onPause.
     */
    public boolean notifyChanges;
    public boolean showEmptyText;
    private Vector items;
    private int viewHeight;
    private int contentHeight;
    private int scrollOffset;
    /**
     * Index of the focused child, or -1 when none is selected.
     */
    private int selected;
    public int scrollStep;
    public boolean wrapAround;
    public static final CellLayout defaultStyle;
    /**
     * Selection saved when focus leaves and restored when it returns; -1 means none is saved.
     */
    private int savedSelection;

    public ScrollableList() {
        this.notifyChanges = false;
        this.showEmptyText = false;
        this.items = new Vector();
        this.contentHeight = 0;
        this.scrollOffset = 0;
        this.selected = -1;
        this.scrollStep = 0;
        this.wrapAround = false;
        this.savedSelection = -1;
    }

    public void applyDefaultStyle() {
        this.setPadding(ScrollableList.defaultStyle);
        this.wrapAround = true;
    }

    public static ScrollableList createDefault() {
        final ScrollableList list = new ScrollableList();
        list.setPadding(ScrollableList.defaultStyle);
        list.wrapAround = true;
        return list;
    }

    @Override
    protected boolean tick() {
        boolean changed = false;
        for (int i = 0; i < this.items.size(); ++i) {
            // The |= operator lets every child update even after one reports a change.
            changed |= ((Component)this.items.elementAt(i)).update();
        }
        return changed;
    }

    @Override
    protected int measureHeight(final int height) {
        this.viewHeight = height;
        // scrollStep is a quarter of the view height, e.g. 200 gives 50. It sets the key scroll
        // step and how near an off-screen item must be to get selected.
        this.scrollStep = this.viewHeight >> 2;
        return this.viewHeight;
    }

    @Override
    protected int measureWidth(final int width) {
        return width;
    }

    @Override
    public boolean onKey(final int key) {
        final int previous = this.selected;
        if (this.selected != -1) {
            final Component selectedItem = this.getSelectedItem();
            // A key the selected child consumes ends here; for 12 or 18 the list also scrolls so
            // the child stays in view, without moving the selection.
            if (selectedItem.handleKey(key)) {
                if (key == 12) {
                    this.scrollToItem(true, selectedItem, false);
                }
                else if (key == 18) {
                    this.scrollToItem(true, selectedItem, true);
                }
                return true;
            }
        }
        boolean handled = false;
        // Key 12 is handled as up and 18 as down, matching handleNavigate's direction flag.
        if (key == 12) {
            handled = this.handleNavigate(false);
        }
        else if (key == 18) {
            handled = this.handleNavigate(true);
        }
        // Compares against the index captured before the key, so a key that changes nothing sends
        // no notice.
        if (this.notifyChanges && this.selected != previous) {
            AppController2.getInstance().onPause();
        }
        return handled;
    }

    /**
     * With nothing selected, scrolls one step and selects the first visible item in that
     * direction. Otherwise it tries the next reachable item, and after a scroll reselects only if
     * the current item left the view. At the end of the content it wraps to the other edge when
     * wrapAround is set, and otherwise returns false so the parent can take focus.
     */
    private boolean handleNavigate(final boolean down) {
        if (this.selected == -1) {
            if (this.scrollByAmount(down, this.scrollStep)) {
                this.moveSelection(down);
            }
            else {
                if (!this.wrapAround) {
                    return false;
                }
                this.jumpToEdge(down);
            }
        }
        else if (!this.seekItem(true, down, this.selected, true)) {
            if (this.scrollByAmount(down, this.scrollStep)) {
                if (this.getItemVisibility(this.selected) < 3) {
                    this.moveSelection(down);
                }
            }
            else {
                if (!this.wrapAround) {
                    return false;
                }
                this.jumpToEdge(down);
            }
        }
        return true;
    }

    public void scrollPage(final boolean down) {
        // Pages by the view height less 25, for example 175 for a 200-pixel view, and then selects
        // from the edge opposite the movement: paging down picks the last visible item and paging
        // up the first.
        if (this.scrollByAmount(down, this.viewHeight - 25)) {
            this.moveSelection(!down);
            if (this.notifyChanges) {
                AppController2.getInstance().onPause();
            }
        }
    }

    private void jumpToEdge(final boolean down) {
        if (down) {
            // Wrapping down returns to the top and selects the first visible item; wrapping up
            // scrolls to the end and selects the last visible one.
            this.scrollTo(0);
        }
        else {
            this.scrollTo(this.contentHeight - this.viewHeight);
        }
        this.moveSelection(down);
    }

    public int getScrollRange() {
        // Negative when the content is taller than the drawn area, for example 200 - 500 = -300.
        return this.getDrawHeight() - this.contentHeight;
    }

    private void scrollToItem(boolean scroll, final Component component, final boolean alignTop) {
        final int visibility = this.visibilityOf(component);
        // The scroll argument is overridden. A visible child taller than the view, a fully visible
        // child, or no child stays put; a child wholly above or below always scrolls; a child cut
        // at one edge keeps the caller's choice.
        if (component.getMaxHeight() > this.viewHeight && visibility >= 3) {
            scroll = false;
        }
        else if (visibility == 1 || visibility == 2) {
            scroll = true;
        }
        else if (visibility == 3 || visibility == 0) {
            scroll = false;
        }
        if (scroll) {
            // Children above the view or cut at its top are aligned to the view's top and the rest
            // to its bottom; for example, y 430, list y 0, height 40 and view 200 give offset 270.
            if ((visibility == 6 && alignTop) || visibility == 1 || visibility == 4) {
                this.scrollTo(component.getY() - this.getDrawY());
            }
            else {
                this.scrollTo(component.getY() - this.getDrawY() + component.getMaxHeight() - this.viewHeight);
            }
        }
    }

    public boolean selectItem(final int index) {
        // Selecting the current index again changes nothing; the return value reports only whether
        // the index is in range.
        if (index >= 0 && index < this.getItemCount() && this.selected != index) {
            this.clearSelection();
            this.selectIndex(index, true);
        }
        return index >= 0 && index < this.getItemCount();
    }

    @Override
    protected void paintBody(final Graphics graphics, final int x, final int y) {
        // Restricts drawing to the viewport so partly visible children are cut at its edges;
        // popClip restores the previous clip.
        final int savedClip = this.pushClip(graphics);
        graphics.setClip(x, y, this.getDrawWidth(), this.viewHeight);
        if (this.showEmptyText && this.getItemCount() == 0) {
            graphics.setColor(0);
            graphics.setFont(AppController.smallFont);
            graphics.drawString("无内容", x + (this.getDrawWidth() - AppController.smallFont.stringWidth("无内容") >> 1), y + (this.getDrawHeight() - AppController.smallFont.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < this.getItemCount(); ++i) {
            final Component item = this.getItem(i);
            final int visibility = this.visibilityOf(item);
            if (visibility == 2) {
                // Children are stacked in order, so the first one below the view ends painting,
                // and those above it are skipped.
                break;
            }
            if (visibility >= 3) {
                // Children keep their unscrolled y, so painting shifts them up by scrollOffset.
                item.paint(graphics, -this.scrollOffset);
            }
        }
        this.popClip(graphics, savedClip);
    }

    public Component getSelectedItem() {
        return this.getItem(this.selected);
    }

    public Component getItem(final int n) {
        // Out-of-range indices, including -1, return null, so getSelectedItem is null when nothing
        // is selected.
        if (n >= 0 && n < this.getItemCount()) {
            return (Component)this.items.elementAt(n);
        }
        return null;
    }

    private int getItemVisibility(final int n) {
        return this.visibilityOf(this.getItem(n));
    }

    // 0: no item, 1: above the view, 2: below the view, 3: fully visible,
    // 4: cut off at the top, 5: cut off at the bottom, 6: taller than the view
    private int visibilityOf(final Component component) {
        if (component == null) {
            return 0;
        }
        // top is the content y at the view's top edge. With offset 100, list y 0 and view 200, a
        // child at y 80 with height 40 ends at 120, inside 100..300, and gets 4.
        final int top = this.scrollOffset + this.getDrawY();
        if (component.getY() + component.getMaxHeight() <= top) {
            return 1;
        }
        if (component.getY() < this.scrollOffset + this.getDrawY()) {
            if (component.getY() + component.getMaxHeight() <= top + this.viewHeight) {
                return 4;
            }
            return 6;
        }
        else {
            if (component.getY() < top + this.viewHeight) {
                if (component.getY() + component.getMaxHeight() <= top + this.viewHeight) {
                    return 3;
                }
                return 5;
            }
            else {
                return 2;
            }
        }
    }

    public int getItemCount() {
        return this.items.size();
    }

    protected void relayout(final Component component) {
        int offset = 0;
        int found = 0;
        // Children before the given one keep their y; from it onward each is moved to the list's y
        // plus the heights above it, so heights 30, 40 and 50 give offsets 0, 30, 70 and
        // contentHeight 120. A null component only recomputes contentHeight.
        for (int i = 0; i < this.items.size(); ++i) {
            final Component child = (Component)this.items.elementAt(i);
            if (component != null && child.equals(component) && found == 0) {
                found = 1;
            }
            if (found != 0) {
                child.moveTo(offset + this.getDrawY());
            }
            offset += child.getMaxHeight();
        }
        this.contentHeight = offset;
    }

    @Override
    protected boolean onFocus(final boolean focused) {
        if (focused) {
            if (this.savedSelection == -1) {
                final int current = this.selected;
                // With nothing saved, the current child is cleared and selected again so it
                // regains focus and is scrolled into view; with -1, selectItem does nothing.
                this.clearSelection();
                this.selectItem(current);
            }
            else {
                this.selectItem(this.savedSelection);
            }
        }
        else {
            // Remembers the index before clearing it, so regaining focus returns to the same
            // child.
            this.savedSelection = this.selected;
            this.clearSelection();
        }
        return false;
    }

    public void clearSelection() {
        if (this.selected != -1) {
            final Component item = this.getItem(this.selected);
            if (item != null) {
                final int maxHeight = item.getMaxHeight();
                // Unfocusing can change a child's height; when setFocused returns false the
                // difference is added to contentHeight, so a child shrinking from 60 to 40
                // subtracts 20.
                if (!item.setFocused(false)) {
                    this.contentHeight += item.getMaxHeight() - maxHeight;
                }
            }
            this.selected = -1;
        }
    }

    private void selectIndex(final int index, final boolean scroll) {
        if (this.selected != index) {
            this.clearSelection();
            if (index != -1) {
                final int maxHeight = ((Component)this.items.elementAt(index)).getMaxHeight();
                // Focusing can resize the child, and the change is applied to contentHeight the
                // same way as in clearSelection.
                if (!((Component)this.items.elementAt(index)).setFocused(true)) {
                    this.contentHeight += ((Component)this.items.elementAt(index)).getMaxHeight() - maxHeight;
                }
                this.selected = index;
                if (scroll) {
                    this.scrollToItem(true, this.getSelectedItem(), true);
                }
            }
        }
    }

    private boolean scrollByAmount(boolean forward, int amount) {
        // A negative amount flips the direction, so scrollTo can pass a signed distance.
        if (amount < 0) {
            forward = !forward;
            amount *= -1;
        }
        if (amount > 0) {
            if (forward) {
                final int maxOffset = this.contentHeight - this.viewHeight;
                // Forward scrolling stops at contentHeight minus viewHeight, so content 500, view
                // 200 and offset 280 plus 50 clamps to 300; content that fits the view, or an
                // offset already at the end, returns false.
                if (maxOffset > 0 && this.scrollOffset != maxOffset) {
                    this.scrollOffset += amount;
                    if (this.scrollOffset > maxOffset) {
                        this.scrollOffset = maxOffset;
                    }
                    return true;
                }
            }
            else if (this.scrollOffset != 0) {
                // Backward scrolling stops at 0; a zero amount or an offset already at 0 returns
                // false.
                this.scrollOffset -= amount;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
                return true;
            }
        }
        return false;
    }

    public void scrollTo(final int n) {
        // Turns an absolute offset into a signed distance so the clamping in scrollByAmount
        // applies.
        this.scrollByAmount(true, n - this.scrollOffset);
    }

    private boolean seekItem(boolean clear, final boolean forward, final int from, final boolean allowNext) {
        int previous = this.selected;
        if (clear) {
            previous = this.selected;
            this.clearSelection();
        }
        int found = -1;
        if (forward) {
            for (int i = from + 1; i < this.getItemCount(); ++i) {
                final Component item = this.getItem(i);
                final int visibility = this.visibilityOf(item);
                if (visibility == 2) {
                    // The adjacent item just below the view is taken if it lies less than
                    // scrollStep past it: y 430, list y 0, offset 200, view 200 gives 30 < 50.
                    if (allowNext && item.focusable && i == from + 1 && this.getItem(i).getY() - this.getDrawY() - this.scrollOffset - this.viewHeight < this.scrollStep) {
                        found = i;
                    }
                    break;
                }
                if (item.focusable && visibility >= 3) {
                    found = i;
                    break;
                }
            }
        }
        else {
            for (int j = ((from != -1) ? from : this.getItemCount()) - 1; j >= 0; --j) {
                final Component item2 = this.getItem(j);
                final int visibility2 = this.visibilityOf(item2);
                if (visibility2 == 1) {
                    if (allowNext && item2.focusable && j == ((from != -1) ? from : this.getItemCount()) - 1) {
                        // Backward counterpart: with offset 200 and list y 0, a child at y 170
                        // lies 30 above the view, which is under a scrollStep of 50.
                        if (this.scrollOffset + this.getDrawY() - item2.getY() < this.scrollStep) {
                            found = j;
                        }
                    }
                    break;
                }
                // Partly visible children (4, 5, 6) count as reachable, as do fully visible ones.
                if (item2.focusable && visibility2 >= 3) {
                    found = j;
                    break;
                }
            }
        }
        if (found == -1) {
            // With no candidate, the previous selection is restored without scrolling and the
            // caller decides what happens next.
            this.selectIndex(previous, false);
            return false;
        }
        this.selectIndex(found, true);
        return true;
    }

    private boolean moveSelection(final boolean forward) {
        this.clearSelection();
        // Searches from an edge (from -1) with no adjacency allowance, picking the first focusable
        // child that is at least partly visible in the given direction.
        return this.seekItem(false, forward, -1, false);
    }

    public void append(final Component component) {
        this.insert(-1, component);
    }

    public void insert(final int index, final Component component) {
        synchronized (this.items) {
            if (this.selected != -1 && component.hasFocus()) {
                // Only one child may hold focus, so a focused newcomer is unfocused while another
                // child is selected.
                component.setFocused(false);
            }
            if (index == -1) {
                this.items.addElement(component);
            }
            else {
                this.items.insertElementAt(component, index);
                // The selected item moves down past the new one.
                if (index <= this.selected) {
                    ++this.selected;
                }
            }
            component.setPosition(this, this.getDrawX(), 0);
            // Adding a focusable child while nothing is selected selects the first visible
            // focusable child, which need not be this one.
            if (this.selected == -1 && component.focusable) {
                this.moveSelection(true);
            }
        }
    }

    public void removeAt(final int n) {
        synchronized (this.items) {
            if (n == this.selected) {
                this.clearSelection();
            }
            else if (n < this.selected) {
                // The selected item moves up into the freed slot.
                --this.selected;
            }
            final Component item = this.getItem(n);
            this.items.removeElementAt(n);
            // Passes the child that now fills slot n, so it and the children after it move up;
            // removing the last child passes null and only contentHeight is recomputed.
            this.relayout(this.getItem(n));
            // If the removed item was above the view or cut at its top, the offset moves back by
            // its height. If it was taller than the view, the list returns to the top. Otherwise
            // the offset is kept within the shorter content.
            switch (this.visibilityOf(item)) {
                case 1:
                case 4: {
                    this.scrollByAmount(false, item.getMaxHeight());
                    break;
                }
                case 6: {
                    this.scrollTo(0);
                    break;
                }
                default: {
                    this.scrollTo(Math.min(this.scrollOffset, this.contentHeight - this.viewHeight));
                    break;
                }
            }
            // Whenever the selection was cleared, now sits at or after n, or is out of range,
            // selection restarts from the first visible focusable child.
            if (this.selected >= n || this.selected >= this.getItemCount() || this.selected == -1) {
                this.moveSelection(true);
            }
        }
    }

    public void removeAllItems() {
        synchronized (this.items) {
            this.items.removeAllElements();
            // Children are dropped without being unfocused, and selection, offset and content
            // height return to their empty values.
            this.selected = -1;
            this.scrollOffset = 0;
            this.contentHeight = 0;
        }
    }

    public int getSelectedIndex() {
        return this.selected;
    }

    public int getViewHeight() {
        return this.viewHeight;
    }

    public int getContentSize() {
        return this.contentHeight;
    }

    public int getScrollOffset() {
        return this.scrollOffset;
    }

    @Override
    protected void onMoved(final int n) {
        // When the list moves, each child is shifted by the same amount so its position stays
        // relative to the list.
        for (int i = 0; i < this.items.size(); ++i) {
            ((Component)this.items.elementAt(i)).moveBy(n);
        }
    }

    static {
        defaultStyle = new CellLayout(Fonts.getSlotRow(2), Fonts.getSlotRow(2), true);
    }
}
