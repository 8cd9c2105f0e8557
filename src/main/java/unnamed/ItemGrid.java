/*
 * Places a fixed array of child components in a grid of equal-width columns and moves one
 * selection among them by key. The constructor positions every child once and sums the row heights
 * that measureHeight reports. onFocus saves the selected index when focus leaves and restores it
 * through select when focus returns. Keys reach the selected child first and move the selection
 * only if that child declines them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ItemGrid extends Component {
    /**
     * Row-major: child i sits in row i / columns, column i % columns.
     */
    private final Component[] items;
    private final int columns;
    private final int totalHeight;
    private int savedIndex;
    public boolean wrapAround;
    /**
     * -1 means none; select and clearSelection keep the focused child in step with this index.
     */
    private int selectedIndex;

    public ItemGrid(Component[] elements, int columns, int left, int top, int width) {
        wrapAround = false;
        selectedIndex = -1;
        savedIndex = 0;
        this.items = elements;
        this.columns = columns;
        int eachWidth = width / this.columns;
        // Leftover width is halved into a left margin: width 101 over 3 columns gives cells of 33
        // and a margin of 1.
        int gap = width - eachWidth * this.columns >> 1;
        int x = gap + left;
        int y = top;
        for (int i = 0; i < this.items.length; i++) {
            Component item = this.items[i];
            item.setPosition(this, x, y, eachWidth, Integer.MIN_VALUE);
            x += eachWidth;
            // A row closes after every columns-th child or at the last child, so a short final row
            // still adds height; that height comes from the closing child, not the tallest one.
            if ((i + 1) % this.columns == 0 || i == this.items.length - 1) {
                // 换行：回到行首并下移一行
                x = gap + left;
                y += item.getMaxHeight();
            }
        }
        totalHeight = y - top;
    }

    protected boolean tick() {
        boolean updated = false;
        for (int i = 0; i < items.length; i++) {
            updated |= items[i].update();
        }
        return updated;
    }

    protected int measureHeight(int containerHeight) {
        return totalHeight;
    }

    protected int measureWidth(int availableSpace) {
        return availableSpace;
    }

    protected boolean onFocus(boolean receiving) {
        if (receiving)
            select(savedIndex);
        else {
            // Saved before clearSelection, which would reset the index to -1.
            savedIndex = selectedIndex;
            clearSelection();
        }
        return false;
    }

    /**
     * Returns true on any change, including select(-1), which only clears; reselecting the current
     * index returns false.
     */
    public boolean select(int i) {
        if (selectedIndex != i) {
            clearSelection();
            if (i != -1) {
                selectedIndex = i;
                items[selectedIndex].setFocused(true);
            }
            return true;
        }
        return false;
    }

    private void clearSelection() {
        if (selectedIndex != -1) {
            items[selectedIndex].setFocused(false);
            selectedIndex = -1;
        }
    }

    public boolean onKey(int key) {
        // Needs an active selection, since the selected child sees the key first and may consume
        // it.
        if (items[selectedIndex].handleKey(key)) {
            return true;
        }
        int newSelection = selectedIndex;
        switch (key) {
            case 12:
                // From the first row, with wrapAround false, the index becomes
                // index+length-columns-1, and index 0 the last item. With 9 items and 3 columns,
                // index 1 goes to 6 and index 0 to 8.
                if (newSelection >= columns)
                    newSelection -= columns;
                else if (!wrapAround)
                    newSelection = newSelection == 0 ? items.length - 1 : newSelection + items.length - columns - 1;
                break;

            case 14:
                newSelection--;
                if (newSelection < 0)
                    newSelection = items.length - 1;
                break;

            case 16:
                newSelection++;
                if (newSelection > items.length - 1)
                    newSelection = 0;
                break;

            // Past the end, with 9 items in 3 columns: 6 goes to 1, 7 to 2 and 8 to 0.
            case 18:
                newSelection += columns;
                if (newSelection > items.length - 1)
                    if ((newSelection + 1) % columns == 0)
                        newSelection = 0;
                    else
                        newSelection = newSelection % columns + 1;
                break;

            default:
                break;
        }
        // Keys outside the four cases leave the index unchanged, so select returns false.
        return select(newSelection);
    }

    public int getSelected() {
        return selectedIndex;
    }

    protected void paintBody(Graphics g, int x, int y) {
        // Saves the clip, narrows it to the grid's draw area and restores it after the children
        // paint.
        int clip = pushClip(g);
        g.setClip(x, y, getDrawWidth(), getDrawHeight());
        for (int i = 0; i < items.length; i++) {
            items[i].paint(g, 0);
        }
        popClip(g, clip);
    }

    protected void onMoved(int deltaY) {
        for (int i = 0; i < items.length; i++) {
            items[i].moveBy(deltaY);
        }
    }
}
