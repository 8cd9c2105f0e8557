package unnamed;

/**
 * Growable array of objects; the array doubles when it is full.
 */
public class ObjectList
{
  private Object[] elements;
  private int count;

  public ObjectList(int capacity)
  {
    this.elements = new Object[capacity > 0 ? capacity : 1];
  }

  public void add(Object obj)
  {
    if (this.count == this.elements.length)
    {
      Object[] grown = new Object[this.count << 1];
      System.arraycopy(this.elements, 0, grown, 0, this.count);
      this.elements = grown;
    }
    this.elements[this.count++] = obj;
  }

  public void removeAt(int index)
  {
    System.arraycopy(this.elements, index + 1, this.elements, index, this.count - index - 1);
    this.elements[--this.count] = null;
  }

  public int size()
  {
    return this.count;
  }

  // fills the given array, which must hold size() entries, and returns it
  public Object[] toArray(Object[] array)
  {
    System.arraycopy(this.elements, 0, array, 0, this.count);
    return array;
  }
}
