/*
 * Holds one list entry: descriptive fields fixed in the constructor, plus a mutable path, local
 * flag, checked flag and tag. Which fields equality compares depends on the local flag, and the
 * hash is constant so it agrees with either rule.
 */
package unnamed;

public class ListItem
{
  public final String source;
  public final String title;
  public final String detailUrl;
  public final String link;
  public final String key;
  public final String subtitle;
  public final String imageUrl;
  public final String date;
  public final int rank;
  public final int count;
  public final int size;
  /**
   * Empty until setPath is called; equals compares it when this item is local.
   */
  private String path;
  private boolean local;
  private boolean checked;
  private String tag;

  /**
   * A null subtitle is stored as an empty string. All other values, including key, are kept as
   * passed.
   */
  public ListItem(String key, String title, String subtitle, String imageUrl, String detailUrl, String date, String source, int rank, int count, int size, String link)
  {
    this.path = "";
    this.local = false;
    this.checked = false;
    this.tag = "";

    if (subtitle == null)
      this.subtitle = "";
    else
      this.subtitle = subtitle;
    this.key = key;
    this.title = title;
    this.imageUrl = imageUrl;
    this.detailUrl = detailUrl;
    this.date = date;
    this.source = source;
    this.rank = rank;
    this.count = count;
    this.size = size;
    this.link = link;
  }

  public void setPath(String path)
  {
    this.path = path;
  }

  public String getPath()
  {
    return this.path;
  }

  public boolean isLocal()
  {
    return this.local;
  }

  public void setLocal(boolean local)
  {
    this.local = local;
  }

  public void setChecked(boolean checked)
  {
    this.checked = checked;
  }

  public void setTag(String tag)
  {
    this.tag = tag;
  }

  public String getTag()
  {
    return this.tag;
  }

  public boolean equals(Object other)
  {
    if (other == this)
      return true;
    if ((other instanceof ListItem))
    {
      ListItem item = (ListItem)other;

      // The receiver's local flag picks the rule: paths are compared when it is local, keys
      // otherwise.
      if (this.local)
        return item.getPath().equals(this.path);
      return item.key.equals(this.key);
    }

    return false;
  }

  public int hashCode()
  {
    int hash = 0;
    // Always 37 because hash starts at zero. This keeps equal items hashed alike even when equals
    // compares paths. Key must still be non-null.
    hash = hash * this.key.hashCode() + 37;

    return hash;
  }
}
