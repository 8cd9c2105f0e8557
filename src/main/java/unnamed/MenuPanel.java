/*
 * Lays out a row with a scrolling title label, optional image items and an optional subtitle at
 * the right. measureHeight does the layout: it drops items that do not fit the draw width, sizes
 * the title to the width left over, and stores each item's position and the title's x and y
 * offsets. paintTitle and paintItems then read those values. The layout is cached behind the dirty
 * flag, which setTitleText raises. With items present, measureHeight must run before painting,
 * because itemX and itemY are built there.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MenuPanel extends Component {
	private int height;
	private int[] itemX, itemY;
	private int contentOffset, textOffset;
	private TextLabel title;
	private PaddedImage[] items;
	private int leftItemCount;
	private boolean wrap = false;
	private TextLabel subtitle;
	private int subtitleWidth = 0;
	/**
	 * Starts true, so the first measure always lays out.
	 */
	private boolean dirty = true;

	public TextLabel getTitle() {
		return title;
	}

	public MenuPanel(final TextLabel title) {
		this(title, null, 0, false);
	}

	public MenuPanel(final TextLabel title, final PaddedImage item,
			final int leftItemCount, final CellLayout padding) {
		this(title, (item == null) ? null : new PaddedImage[] { item }, leftItemCount,
				false);
		setPadding(padding);
	}

	public MenuPanel(final TextLabel title, final PaddedImage item,
			final int leftItemCount) {
		this(title, (item == null) ? null : new PaddedImage[] { item }, leftItemCount,
				false);
	}

	public MenuPanel(final TextLabel title, final PaddedImage item,
			final boolean wrap, final int leftItemCount) {
		this(title, (item == null) ? null : new PaddedImage[] { item },
				leftItemCount, wrap);
	}

	public MenuPanel(final TextLabel title, final PaddedImage[] item,
			final int leftItemCount, final boolean wrap) {
		this.title = title;
		items = item;
		this.leftItemCount = leftItemCount;
		this.wrap = wrap;
	}

	public void setSubtitle(final TextLabel label) {
		// An empty subtitle text is ignored and leaves any earlier subtitle in place.
		if (label.getText().equals(""));
		else {
			setAlignment(0);
			subtitle = label;
			updateLayout();
		}
	}

	protected boolean tick() {
		return title.scroll(hasFocus());
	}

	public void setItem(final PaddedImage item, final int index) {
		// An out-of-range index is ignored. dirty is not raised, so positions come from the last
		// layout.
		if (index >= 0 && items.length > index)
			items[index] = item;
	}

	protected void paintBody(final Graphics g, final int offsetX,
			final int offsetY) {
		paintTitle(g, offsetX, offsetY);
		paintItems(g, offsetX, offsetY);
	}

	protected void paintTitle(final Graphics g, final int offsetX,
			final int offsetY) {
		title.paint(g, offsetX + contentOffset, offsetY + textOffset,
				hasFocus());
		if (subtitle != null)
			subtitle.paint(g, getDrawX() + getDrawWidth() - subtitleWidth + 2,
					offsetY, hasFocus());
	}

	protected void paintItems(final Graphics g, final int offsetX,
			final int offsetY) {
		if (items == null || items.length <= 0)
			return;
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null)
				items[i].paint(g, offsetX + itemX[i], offsetY + itemY[i]);
		}
	}

	public void setTitleMode(final int mode) {
		title.setMode(mode);
	}

	public void setTitleText(final String title) {
		this.title.setText(title);
		dirty = true;
		updateLayout();
	}

	protected int measureHeight(final int maxHeight) {
		// The subtitle is measured on every call, even when the rest of the layout is cached, and
		// may take at most half the draw width.
		if (subtitle != null) {
			subtitle.setWidth(getDrawWidth() >> 1);
			subtitleWidth = subtitle.getVisibleWidth() + 2;
		}
		if (!dirty)
			return height;

		if (items == null || items.length <= 0) {
			itemX = null;
			itemY = null;
			contentOffset = 0;
			textOffset = 0;
			title.setWidth(getDrawWidth() - subtitleWidth);
			height = title.getHeight();
			reapplyAlignment();
			dirty = false;
			return height;
		}

		int currHeight = title.getHeight();
		int itemsWidth = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				itemsWidth += items[i].getWidth();
				// Widths add up left to right. The first item that overflows, and all items after
				// it, are removed from items for good. For example, width 100 with three 40-wide
				// items keeps two, and itemsWidth is 80.
				if (itemsWidth > getDrawWidth()) {
					itemsWidth -= items[i].getWidth();
					if (i == 0)
						items = new PaddedImage[0];
					else {
						final PaddedImage tmpItems[] = new PaddedImage[i];
						for (int j = 0; j < tmpItems.length; j++)
							tmpItems[j] = items[j];
						items = tmpItems;
					}
					break;
				}
				if (items[i].getHeight() > currHeight)
					currHeight = items[i].getHeight();
			}
		}

		title.setWidth(getDrawWidth() - itemsWidth - subtitleWidth);
		// The title is centred vertically in a row as tall as the tallest kept item or the title.
		textOffset = ((currHeight - title.getHeight()) >> 1);

		itemX = new int[items.length];
		itemY = new int[items.length];

		int offset = itemsWidth;
		int currLeft = 0;

		// leftItemCount is how many items go left of the title; 0 or less right-aligns them all before
		// the subtitle, and larger values are clamped to the item count. For example, width 200,
		// items 20 and 30, leftItemCount 1: item at 0, title at 20, item at 170.
		if (leftItemCount <= 0) {
			offset = 0;
			// With no left items, every item moves right by the free width, and the title stays at
			// x 0.
			currLeft += (getDrawWidth() - itemsWidth - subtitleWidth);
		} else if (leftItemCount > items.length)
			leftItemCount = items.length;

		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				itemX[i] = currLeft;
				currLeft += items[i].getWidth();
				// After the last left item, a gap the size of the free width is skipped; offset
				// records where the title begins.
				if (i == leftItemCount - 1) {
					offset = currLeft;
					currLeft += (getDrawWidth() - itemsWidth - subtitleWidth);
				}
				itemY[i] = ((currHeight - items[i].getHeight()) >> 1);
			} else {
				// Null slots get far off-screen positions; paintItems also skips them.
				itemX[i] = -9999;
				itemY[i] = -9999;
			}
		}

		contentOffset = offset;
		height = currHeight;
		reapplyAlignment();
		dirty = false;
		return height;
	}

	protected int measureWidth(final int maxWidth) {
		// && binds tighter than ||, so the full width is taken when wrap is set and there are
		// items, or whenever a subtitle is set. Otherwise the width is the title text plus the
		// item widths, capped at maxWidth.
		if (wrap && items != null && items.length > 0 || subtitle != null)
			return maxWidth;
		int currLeft = title.getTextWidth();
		if (items != null && items.length > 0) {
			for (int i = 0; i < items.length; i++)
				if (items[i] != null)
					currLeft += items[i].getWidth();
		}
		return Math.min(maxWidth, currLeft);
	}

	protected boolean onFocus(final boolean hilighted) {
		return false;
	}

	public boolean onKey(final int keyCode) {
		return false;
	}
}
