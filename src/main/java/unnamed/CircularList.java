package unnamed;

import java.util.Hashtable;
import java.util.Random;

public class CircularList
{

	private final int modeRandom = 1;
	private final int modeCyclic = 2;
	private Object[] items;
	private int[] flags;
	private int growPercent;
	private int count;
	private int mode;
	private int cursor;

	public CircularList()
	{
		mode = modeCyclic;
		items = new Object[10];
		flags = new int[10];
		growPercent = 75;
	}

	private final void resetFlags()
	{
		for ( int i = 0; i < count ; i++ )
		{
			flags[ i ] = 1;
		}
	}

	public void useRandomMode()
	{
		mode = modeRandom;
		resetFlags();
	}

	public void useCyclicMode()
	{
		mode = modeCyclic;
		resetFlags();
	}

	public synchronized int size()
	{
		return count;
	}

	// remove item and shift the following items down
	public synchronized Object remove(int index)
	{
		if ((index < 0) || (index >= count))
		{
			throw new IndexOutOfBoundsException("IndexOutOfBoundsException.");
		}
		Object item = items[index];
		for (int i = index + 1; i < count; i++)
		{
			items[i - 1] = items[i];
			flags [ i - 1 ] = flags [ i ];
		}
		count--;
		items[count] = null;
		// an earlier item moves the cursor's item down one place
		if ( index < cursor )
		{
			cursor--;
		}
		if ( cursor >= count && count > 0 )
		{
			cursor = count - 1;
		}
		return item;
	}

	public synchronized void set(Object item, int index)
	{
		if ((index < 0) || (index >= count))
		{
			throw new IndexOutOfBoundsException("IndexOutOfBoundsException.");
		}
		items[index] = item;
		flags[ index ] = flags[ index ]; // keep status
	}

	public synchronized void clear()
	{
		for (int i = 0; i < count; i++)
		{
			items[i] = null;
			flags[ i ] = 1;
		}
		count = 0;
		cursor = 0;
	}

	public synchronized void add(Object obj)
	{
		if (obj == null)
		{
			throw new IllegalArgumentException("ArrayList cannot contain null.");
		}

		if (count >= items.length)
		{
			grow();
		}

		items[count] = obj;
		flags [ count ] = 1;
		count++;
	}

	// get item at index, flag it and move the cursor to it
	public synchronized Object take(int index)
	{
		return get( index, true );
	}

	// get peek
	public synchronized Object peek(int index)
	{
		return get( index, false );
	}

	// get either direct (without flagging) or indirect mode (with flagging)
	private synchronized Object get(int index, boolean flag )
	{
		if ((index < 0) || (index >= count))
		{
			throw new IndexOutOfBoundsException("tIndexOutOfBoundsException");
		}
		if ( flag == true )
		{
			flags[ index ] = 2;
			cursor = index;
		}
		return items[index];
	}

	// get next item
	public synchronized Object[] next()
	{
		return nextItem( false );
	}

	public int getCursor()
	{
		return cursor;
	}

	// get previous item, or null when the list is empty
	public synchronized Object[] previous()
	{
		if ( count == 0 )
		{
			return null;
		}
		// if mode is cyclic
		if ( mode == modeCyclic )
		{
			// will reset if current item is 0
			if ( cursor == 0 )
			{
				resetFlags();
				cursor = count - 1; // set the cursor to the last item now
			}
			else
			{
				cursor = cursor - 1;
			}
			flags[ cursor ] = 2;
			return new Object[]{ new Integer( cursor ) , items[cursor] }; // cyclic mode
		}
		else
		{
			int unflaggedItemsCount = 0;

			Hashtable unflaggedItems = new Hashtable();
			for (int i = 0; i < count; i++)
			{
				if (flags[i] == 1)
				{
					++unflaggedItemsCount;
					// gives a number to an unflagged item, add to sub-list
					unflaggedItems.put(new Integer(unflaggedItemsCount),
							  new Integer(i));
				}
			}
			if (unflaggedItemsCount == 0)
			{
				// all items have been flagged, so pick from all
				for (int i = 0; i < count; i++)
				{
					flags[ i ] = 1;
					++unflaggedItemsCount;
					// gives a number to an unflagged item, add to sub-list
					unflaggedItems.put(new Integer(unflaggedItemsCount),
							  new Integer(i));
				}
			}
			// get a random item from the sub-list
			int index = randomInRange(1, unflaggedItemsCount + 1);

			cursor = ( (Integer) unflaggedItems.get( new Integer(index) ) ).intValue();
			flags[ cursor ] = 2;
			return new Object[]{ new Integer( cursor) , items[cursor] };
		}
	}

	// get next unflagged item and flag it, or null when the list is empty; keepCursor steps the
	// cursor back afterwards
	public synchronized Object[] nextItem(boolean keepCursor)
	{
		if ( count == 0 )
		{
			return null;
		}
		// if mode is cyclic
		if ( mode == modeCyclic )
		{
			// will reset if current item is last item
			if ( cursor == count - 1 )
			{
				resetFlags();
				cursor = 0;
			}
			else
			{
				cursor = cursor + 1;
			}
			flags[ cursor ] = 2;
			Object[] result = new Object[]{ new Integer( cursor ) , items[cursor] }; // cyclic mode
			if ( keepCursor )
			{
				cursor = cursor - 1;
				if ( cursor < 0 )
				{
					cursor = count - 1;
				}
			}
			return result;
		}
		else
		{
			int unflaggedItemsCount = 0;

			Hashtable unflaggedItems = new Hashtable();
			for (int i = 0; i < count; i++)
			{
				if (flags[i] == 1)
				{
					++unflaggedItemsCount;
					// gives a number to an unflagged item, add to sub-list
					unflaggedItems.put(new Integer(unflaggedItemsCount), 
							  new Integer(i));
				}
			}
			if (unflaggedItemsCount == 0)
			{
				// all items have been flagged, so pick from all
				for (int i = 0; i < count; i++)
				{
					flags[ i ] = 1;
					++unflaggedItemsCount;
					// gives a number to an unflagged item, add to sub-list
					unflaggedItems.put(new Integer(unflaggedItemsCount), 
							  new Integer(i));
				}
			}
			// get a random item from the sub-list
			int index = randomInRange(1, unflaggedItemsCount + 1);

			cursor = ( (Integer) unflaggedItems.get( new Integer(index) ) ).intValue();
			flags[ cursor ] = 2;

			Object[] result = new Object[]{ new Integer( cursor) , items[cursor] };
			if ( keepCursor && cursor < 0 )
			{
				cursor = count - 1;
			}
			return result;
		}
	}

	private void grow()
	{
		int size = items.length;
		// Increase size by growPercent and grow by 1 if growing by 0%.
		int newSize = (size + ((size * growPercent) / 100));
		if (newSize == size)
		{
			newSize++;
		}

		Object[] tempItems = new Object[newSize];
		int[] tempFlags = new int[ newSize ];
		System.arraycopy(items, 0, tempItems, 0, count);
		System.arraycopy(flags, 0, tempFlags, 0, count);
		items = tempItems;
		flags = tempFlags;
	}

	private int randomInRange(int lowValue, int highValue)
	{
		int randomNumber = new Random().nextInt(); // made non-negative below
		if (randomNumber < 0)
		{
			randomNumber = -(randomNumber + 1);
		}
		return lowValue + (randomNumber % (highValue - lowValue));
	}
}
