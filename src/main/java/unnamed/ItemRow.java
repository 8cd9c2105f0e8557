/*
 * Shows a row of text labels side by side and lets the user pick one with the left and right keys.
 * The selected position is a static field, so all rows share it, and a row that gains focus
 * adjusts it in onFocus to fit its own length. measureHeight must run before painting because it
 * fills itemWidths, which paintBody and offsetOf read; until then nothing is drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ItemRow extends Component
{

	// style for items
	private static final CellLayout layout = new CellLayout(new int[]
		{
			6, 1, 6, 1
	}, Fonts.getSlotRow(2), false);

	/**
	 * Static, so moving the selection in one row carries over to the next row that gets focus.
	 */
	private static int selectedIndex = 0;

	private final TextLabel[] items;

	private final TextLayout itemLayout = new TextLayout ( null, new int[]
	{ 4 , 2 , 4 , 2 } , 0 , 0 );

	private int[] itemWidths;

	public ItemRow(String[] items)
	{
		this.setPadding( layout );
		this.items = new TextLabel[items.length];
		for (int i = 0; i < this.items.length; i++)
		{
			this.items[i] = new TextLabel(  items[i] , itemLayout );
		}
	}

	protected boolean tick()
	{
		boolean scrollMoved = false;
		// Labels scroll only while the row has focus, and only the selected one is told it is
		// active.
		for (int i = 0; i < items.length && hasFocus(); i++)
		{
			scrollMoved |= items[i].scroll( i == selectedIndex );
		}
		return scrollMoved;
	}

	protected int measureHeight(int proposed)
	{
		itemWidths = new int[items.length];
		for (int i = 0; i < itemWidths.length; ++i)
		{
			// Every item gets half the draw width whatever the item count; with a draw width of
			// 200 each item gets 100 and its label 92.
			itemWidths[i] = getDrawWidth() >> 1;
		}
		for (int i = 0; i < items.length; i++)
		{
			items[i].setWidth(itemWidths[i] - 8 < 0 ? 0 : (itemWidths[i] - 8));
			items[i].setMode(3);
		}
		return itemLayout.height;
	}

	protected int measureWidth(int newWidth)
	{
		return newWidth;
	}

	protected boolean onFocus(boolean focused)
	{
		if (focused)
		{
			// The selection is shared by all rows; a shorter row takes its last item.
			if (selectedIndex > items.length - 1)
			{
				selectedIndex = items.length - 1;
			}
			if (items[selectedIndex].getText().length() <= 0 && selectedIndex > 0)
			{
				selectedIndex--;
			}
		}
		return false;
	}

	public boolean onKey(int code)
	{
		if (code == 14 )
		{
			if (selectedIndex > 0)
			{
				selectedIndex--;
				return true;
			}
		}
		else if (code == 16 )
		{
			// Moving right stops before an empty label, so blank trailing items are skipped.
			if (selectedIndex < items.length - 1 && items[selectedIndex + 1].getText().length() > 0)
			{
				selectedIndex++;
				return true;
			}
		}
		return false;
	}

	protected void paintBody(Graphics g, int x, int y)
	{
		if ( itemWidths != null )
		{
			for (int i = 0; i < items.length; i++)
			{
				int sx = x + offsetOf(i);
				if (i == selectedIndex && hasFocus() )
				{
					AppController2.plainBorder.paint(g, sx, y, itemWidths[i], getDrawHeight() );
				}
				items[i].paint(g, sx, y, i == selectedIndex && hasFocus() );
			}
		}
	}

	private int offsetOf(int index)
	{
		// Sums the widths of the items before index; with widths of 100, item 2 starts at 200.
		int gap = 0;
		for (int i = 0; i < items.length && i < index; ++i)
		{
			gap += itemWidths[i];
		}
		return gap;
	}
	
	public String getSelectedText()
	{
		return this.items[ selectedIndex ].getText();
	}
}
