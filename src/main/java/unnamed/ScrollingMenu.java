package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Single-line menu whose labels scroll horizontally as a looping strip.
 */
public class ScrollingMenu extends Component
{

	// list of menu labels
	private String[] items;
	// per-item x offsets for scrolling
	private int[] itemOffsets;
	private int[] itemWidths;
	// -1 == no selection (autoscroll), otherwise selected index
	private int selectedIndex;
	private int gap;
	// current scroll position in pixels
	private int scrollOffset;
	private int totalWidth;
	private final TextLayout textStyle;
	// cell layout using the title image
	private final CellLayout buttonBar;
	// title image drawable, passed twice to the cell layout
	private final ClippedDrawable titleView = new ClippedDrawable(new PaddedImage("/hallTitle.png"));

	public ScrollingMenu(String[] entries)
	{
		selectedIndex = -1;
		gap = 120;
		scrollOffset = 0;
		// 13435 is also the selection fill colour in paintBody.
		textStyle = new TextLayout(null, Fonts.getSlotRow(1), 13435, 16777215);
		buttonBar = new CellLayout(null, new int[]
		{
			48, 25, 2, 2
		}, false, titleView, titleView);
		setPadding(buttonBar);
		normalizeItems(entries);
	}

	// swap menu items and reset scrolling state
	public void setItems(String[] entries)
	{
		// Returns only when both arrays are null or both are the same object, because array equals
		// compares identity. items is never null after construction, so passing null always
		// resets.
		if ((entries == null || items == null || entries.equals(items))
		  && (entries != null || items == null) && (items != null || entries == null))
		{
			return;
		}
		normalizeItems(entries);
		selectedIndex = -1;
		itemOffsets = null;
		itemWidths = null;
		gap = 120;
		scrollOffset = 0;
		totalWidth = 0;
		updateLayout();
		if (hasFocus())
		{
			// select the first item
			selectedIndex = 0;
		}
	}

	private void normalizeItems(String[] entries)
	{
		// Null or empty input becomes one empty label and turns focus off. items therefore always
		// has at least one entry, which the division in measureHeight relies on.
		if (entries == null || (entries != null && entries.length == 0))
		{
			entries = new String[]
			{
				""
			};
			focusable = false;
		}
		else
		{
			focusable = true;
		}
		items = entries;
	}

	// compute item positions so scrolling is possible
	protected int measureHeight(int maxHeight)
	{
		totalWidth = 0;
		itemOffsets = new int[items.length];
		itemWidths = new int[items.length];
		StringBuffer combined = new StringBuffer();
		for (int i = 0; i < items.length; i++)
			combined.append(items[i]);
		// Gap grows in steps of 10 until the strip is wider than the view. For example, width 600,
		// text 90 and 3 items give slack 510 and perItem 171, so gap goes from 120 to 180.
		int slack = getDrawWidth() - textStyle.font.stringWidth(combined.toString());
		if (slack > 0)
		{
			int perItem = slack / items.length + 1;
			while (gap < perItem)
			{
				gap += 10;
			}
		}
		for (int i = 0; i < items.length; i++)
		{
			itemOffsets[i] = totalWidth;
			itemWidths[i] = textStyle.font.stringWidth(items[i]);
			totalWidth += itemWidths[i] + gap;
		}
		return textStyle.height;
	}

	// returns the value unchanged
	protected int measureWidth(int raw)
	{
		return raw;
	}

	protected boolean tick()
	{
		if (!hasFocus())
		{
			selectedIndex = -1;
			scrollOffset++;
			// The copy drawn at -totalWidth puts the last item's end at the left edge both at
			// totalWidth - gap and at -gap, so the jump does not show.
			if (scrollOffset >= totalWidth - gap)
			{
				// wrap so text appears to loop
				scrollOffset = gap * -1;
			}
			return true;
		}
		return false;
	}

	// when not scrolling, snap to nearest item on focus so selection is visible
	protected boolean onFocus(boolean focused)
	{
		if (focused && selectedIndex == -1 && itemOffsets != null)
		{
			for (int i = 0; i < itemOffsets.length; i++)
			{
				// Picks the first item whose right edge is at or past the scroll position.
				if (scrollOffset <= itemOffsets[i] + itemWidths[i])
				{
					selectedIndex = i;
					// scroll to the start of the selected item
					scrollOffset = itemOffsets[i];
					return false;
				}
			}
		}
		return false;
	}

	// keys 14 and 16 move the selection back and forward and align scroll
	public boolean onKey(int key)
	{
		// Works only with a selection and a measured layout.
		if (selectedIndex <= -1 || itemOffsets == null)
		{
			return false;
		}
		if (key != 14 && key != 16)
		{
			return false;
		}
		if (key == 14)
		{
			// Key 14 first realigns to the current item if it has scrolled past it; a second press
			// moves back. Key 16 always moves forward, wrapping to 0.
			if (scrollOffset > itemOffsets[selectedIndex])
			{
				// realign to current item before moving to previous
				scrollOffset = itemOffsets[selectedIndex];
			}
			else
			{
				selectedIndex--;
				if (selectedIndex < 0)
				{
					// wrap to last item
					selectedIndex = itemOffsets.length - 1;
				}
			}
		}
		else
		{
			selectedIndex++;
			if (selectedIndex > itemOffsets.length - 1)
			{
				selectedIndex = 0;
			}
		}
		scrollOffset = itemOffsets[selectedIndex];
		return true;
	}

	// draw scrolling text and selection highlight
	protected void paintBody(Graphics gfx, int originX, int originY)
	{
		gfx.setFont(textStyle.font);
		int savedClip = pushClip(gfx);
		gfx.setClip(originX, originY, getDrawWidth(), textStyle.height);
		if (selectedIndex != -1)
		{
			gfx.setColor(13435);
			// The highlight widens by the text padding on both sides.
			gfx.fillRect((originX - scrollOffset) + itemOffsets[selectedIndex]
			  - textStyle.padding[0], originY, itemWidths[selectedIndex] + textStyle.padding[0]
			  + textStyle.padding[2], textStyle.height);
		}
		// A negative offset leaves space left of item 0, so the strip is drawn again one
		// totalWidth to the left.
		if (scrollOffset < 0)
		{
			paintStrings(gfx, originX, (originX - scrollOffset) - totalWidth, originY
			  + textStyle.padding[1]);
		}
		// main pass
		paintStrings(gfx, originX, originX - scrollOffset, originY + textStyle.padding[1]);
		// When the strip ends inside the view, a copy is drawn one totalWidth to the right.
		if (totalWidth - scrollOffset < getDrawWidth())
		{
			paintStrings(gfx, originX, (originX - scrollOffset) + totalWidth, originY
			  + textStyle.padding[1]);
		}
		popClip(gfx, savedClip);
	}

	private void paintStrings(Graphics gfx, int clipX, int baseX, int baseY)
	{
		for (int i = 0; i < items.length; i++)
		{
			int drawX = baseX + itemOffsets[i];
			// Items entirely outside the view are skipped.
			if (drawX + itemWidths[i] <= clipX || drawX >= clipX + getDrawWidth())
			{
				continue;
			}
			gfx.setColor(hasFocus() && i == selectedIndex ? textStyle.activeColor
			  : textStyle.color);
			gfx.drawString(items[i], drawX, baseY, Graphics.TOP | Graphics.LEFT);
		}
	}

	// public accessor for current selection
	public int getSelectedIndex()
	{
		return selectedIndex;
	}

}
