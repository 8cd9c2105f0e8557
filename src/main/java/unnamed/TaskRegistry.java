package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

// registry of record store wrappers keyed by id
public class TaskRegistry
{

	private Hashtable entries;

	// singleton plumbing
	private static TaskRegistry instance = null;

	private TaskRegistry()
	{
		entries = new Hashtable();
	}

	public static TaskRegistry getInstance()
	{
		if (instance == null)
		{
			instance = new TaskRegistry();
		}
		return instance;
	}

	// creates an entry and registers it under its id
	public RecordStoreWrapper create(String id, RecordList schema, boolean canCreate)
	{
		RecordStoreWrapper created = new RecordStoreWrapper(id, schema, canCreate);
		// An existing id is replaced, and the earlier wrapper is no longer reached by flushAll.
		entries.put(id, created);
		return created;
	}

	// closes every registered entry that is still open
	public void flushAll()
	{
		// A failing close is ignored so the remaining entries still close. Entries stay registered
		// afterwards.
		for (Enumeration keys = entries.keys(); keys != null && keys.hasMoreElements();)
		{
			String id = (String) keys.nextElement();
			Object entry = entries.get(id);
			if (entry != null && entry instanceof RecordStoreWrapper)
			{
				RecordStoreWrapper wrapper = (RecordStoreWrapper) entry;
				if (wrapper.isOpen())
				{
					try
					{
						wrapper.close();
					}
					catch (Exception ignored)
					{
					}
				}
			}
		}
	}
}
