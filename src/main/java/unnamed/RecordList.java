/*
 * A growable list of LabeledValue items. Adding null is rejected with false, and get returns null
 * for an out-of-range index instead of throwing.
 */
package unnamed;

import java.util.Vector;

public class RecordList {

    public Vector items;

    public RecordList(int capacity) {
        items = new Vector(capacity);
    }

    public boolean addItem(String name, byte kind) {
        // The name and kind are wrapped in a new LabeledValue, which is never null, so this
        // overload always returns true.
        return addItem(new LabeledValue(name, kind));
    }

    public boolean addItem(LabeledValue item) {
        if (item == null) {
            return false;
        }
        items.addElement(item);
        return true;
    }

    public int size() {
        return items.size();
    }

    public LabeledValue get(int index) {
        if (index >= 0 && index < items.size()) {
            return (LabeledValue) items.elementAt(index);
        }
        return null;
    }
}
