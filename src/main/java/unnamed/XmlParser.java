/*
 * Extracts the text of elements chosen by dotted paths from XML bytes, returning one Vector of
 * strings per requested path. Bytes arrive directly, from a string encoded as UTF-8 (platform
 * encoding as fallback) or from a ReportEntry. parseData finds the first tag and sets up the
 * result slots, then walkTree descends recursively with nextTag, readText and findCloseTag all
 * advancing the shared position. Pooled parsers count as idle while data is null, which parseData
 * restores only after a parse finishes without throwing.
 */
package unnamed;

import java.util.Vector;

public class XmlParser
{

	// minimal xml reader: collects the text of the elements named by the requested
	// '.' separated paths. Each path without a '*' gets "*" plus its index appended;
	// the text of every matching element is added to the result Vector of that index.

	private static Vector pool = new Vector(3);

	// reuses an idle parser (one holding no data) or creates a new one
	static public XmlParser acquire()
	{
		if (pool.size() > 5)
		{
		}

		// First idle parser wins; otherwise a new one joins the pool, so the pool grows with each
		// parse in progress at once.
		for (int i = 0; i < pool.size(); i++)
		{
			XmlParser parser = (XmlParser) pool.elementAt(i);
			if (parser.data == null)
			{
				return parser;
			}
		}
		XmlParser parser = new XmlParser();
		pool.addElement(parser);
		return parser;
	}

	private byte[] data;
	private int position = 0;
	private Vector results[];

	public Vector[] parseBytes(byte[] data, Vector elements)
	{
		return parseData(data, elements);
	}

	public Vector[] parseString(String string, Vector elements)
	{
		byte[] data = null;
		try
		{
			data = string.getBytes("UTF-8");
		}
		catch (Exception any)
		{
		}
		if (data == null)
		{
			data = string.getBytes();
		}
		if (data == null)
		{
			data = new byte[1];
			data[0] = 0;
		}
		return parseData(data, elements);
	}

	public Vector[] parseSource(ReportEntry report, Vector elements)
	{
		return parseData(report.getData(), elements);
	}

	private Vector[] parseData(byte[] data, Vector elements)
	{

		this.data = data;
		position = 0;

		// find the first tag, skipping an <?xml ... ?> declaration if present
		for (int i = 0; i < this.data.length; i++)
		{

			if (this.data[i] != '<')
			{
				continue;
			}
			if (this.data[i + 1] == '?')
			{
				position = 7;
				for (; position < this.data.length;)
				{
					if (this.data[position - 2] == '?' && this.data[position - 1] == '>')
					{
						break;
					}
					position++;
				}
			}
			else
			{
				position = i;
			}
			break;
		}

		// tag each path with the index of its result slot
		for (int i = 0; i < elements.size(); i++)
		{
			// This rewrites the caller's Vector in place: ["c.tik.v"] becomes ["c.tik.v*0"], and
			// the number after '*' later selects the result slot.
			if (((String) elements.elementAt(i)).indexOf("*") == -1)
			{
				elements.setElementAt(((String) elements.elementAt(i)) + "*" + i, i);
			}
		}

		results = null;

		// setup place for returned values
		results = new Vector[elements.size()];
		for (int i = 0; i < results.length; i++)
		{
			results[i] = new Vector();
		}

		walkTree(elements);

		position = 0;
		this.data = null;

		return results;
	}

	private void walkTree(Vector pathlist)
	{

		String xtag;
		String vtag;
		String sub;
		int resultIndex;

		Vector subnames = new Vector();
		Vector subpaths = new Vector();

		// Trace for "c.tik.v*0": tag "c" matches prefix "c." and passes "tik.v*0" to a deeper
		// call, "tik" likewise passes "v*0", and at "v" prefix "v*" matches so "0" is parsed and
		// the text goes to results[0]. The tag string is everything between '<' and '>', so
		// attributes become part of the compared name.
		for (xtag = nextTag(); xtag != null; xtag = nextTag())
		{

			xtag += ".";
			vtag = xtag.substring(0, xtag.length() - 1) + "*";
			resultIndex = -1;

			subnames.removeAllElements();
			subpaths.removeAllElements();

			for (int i = 0; i < pathlist.size(); i++)
			{
				sub = ((String) pathlist.elementAt(i));
				if (sub.startsWith(vtag))
				{

					resultIndex = Integer.parseInt(sub.substring(vtag.length()));
					break;

				}
				else if (sub.startsWith(xtag))
				{

					// Remainders are grouped by tag name, each name getting one Vector of
					// sub-paths for the recursive call.
					for (int subcounter = 0; subcounter < subnames.size() + 1;
					  subcounter++)
					{
						if (subcounter >= subnames.size())
						{
							subnames.addElement(xtag.substring(0, xtag.length() - 1));
							Vector newlist = new Vector();
							newlist.addElement(sub.substring(xtag.length()));
							subpaths.addElement(newlist);
							break;
						}
						if (subnames.elementAt(subcounter).equals(
						  xtag.substring(0, xtag.length() - 1)))
						{
							((Vector) subpaths.elementAt(subcounter)).addElement(sub
							  .substring(xtag.length()));
							break;
						}
					}
				}
			}

			if (subpaths.size() > 0)
			{
				for (int z = 0; z < subpaths.size(); z++)
				{
					walkTree((Vector) subpaths.elementAt(z));
				}
			}
			else if (resultIndex >= 0)
			{
				results[resultIndex].addElement(readText());
			}
			else
			{
				// An unrequested element is skipped whole, including anything nested in it.
				findCloseTag();
			}

		}

	}

	private String nextTag()
	{

		int start;

		// A closing tag returns null, which ends the current walkTree level and hands control back
		// to the caller's loop.
		for (; position < data.length - 6;)
		{
			if (data[position] == '<')
			{
				position++;
				if (data[position] == '/')
				{
					position += 3;
					return null;
				}

				start = position;

				for (; position < data.length - 4;)
				{
					position++;
					if (data[position] == '>')
					{
						position++;
						return new String(data, start, position - start - 1);
					}
				}
			}
			position++;
		}

		return null;
	}

	private String readText()
	{
		int start = position;
		// Text runs from the current position to the '<' of the matching closing tag; -1 means the
		// data ended first, giving "".
		int end = findCloseTag();

		if (end >= start)
		{

			byte[] crop = new byte[end - start];
			System.arraycopy(data, start, crop, 0, crop.length);

			String text = null;
			try
			{
				text = new String(crop, "UTF-8");
			}
			catch (Exception any)
			{
			}
			if (text == null)
			{
				text = new String(crop);
			}
			if (text == null)
			{
				text = "";
			}
			// &amp; is decoded last, so "&amp;lt;" gives "&lt;", not "<".
			text = StringUtil.replaceAll(StringUtil.replaceAll(StringUtil.replaceAll(StringUtil.replaceAll(StringUtil.replaceAll(text, "&lt;", "<"), "&gt;", ">"), "&quot;", "\""), "&apos;", "'"), "&amp;", "&");

			return text;
		}
		return "";
	}

	/**
	 * Returns the index of the closing tag's '<' and leaves position after its '>'; a nested
	 * opening tag is passed over and its own closing tag consumed by the recursive call first.
	 */
	private int findCloseTag()
	{
		int startTag;
		for (; position < data.length;)
		{
			if (data[position] == '<' && position < data.length - 1)
			{
				if (data[position + 1] == '/')
				{
					startTag = position;
					position += 2;
					for (; position < data.length;)
					{
						if (data[position] == '>')
						{
							position++;
							return startTag;
						}
						position++;
					}
				}
				else
				{
					position += 3;
					findCloseTag();
				}
			}
			else
			{
				position++;
				continue;
			}
		}

		return -1;
	}

}
