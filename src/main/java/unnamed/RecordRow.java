/*
 * Holds one record's values in a Vector matched by index to the fields of a RecordList, filled
 * with per-kind defaults at construction and then updated by field name.
 */
package unnamed;

import java.util.Vector;

/**
 * One record given a custom RecordList structure.
 */
public class RecordRow {

    /**
     * Table structure
     */
    public RecordList schema;

    /**
     * Field values
     */
    public Vector values;

    public RecordRow(RecordList schema) {
        // A null or empty schema throws IllegalArgumentException, so values is always built
        // against fields.
        if (schema == null || schema.size() == 0) {
            throw new IllegalArgumentException("记录结构不能为空");
        }
        this.schema = schema;
        this.values = new Vector();
        fillDefaults();
    }

    /**
     * Defaults by field kind: 1 gives -1, 2 gives false, 3 an empty string and 4 a one-byte array
     * holding 0xFF.
     */
    private void fillDefaults() {
        int count = schema.items.size();
        for (int i = 0; i < count; i++) {
            switch (schema.get(i).kind) {
                case 1:
                    values.addElement(new Integer(-1));
                    break;
                case 2:
                    values.addElement(new Boolean(false));
                    break;
                case 3:
                    values.addElement("");
                    break;
                case 4:
                    values.addElement(new byte[]{ (byte) 0xFF });
                    break;
                default:
                    break;
            }
        }
    }

    public void setValue(String name, Object value) {
        int index = findFieldIndex(name);
        if (index == -1) {
            throw new IllegalArgumentException("数据表没有该字段");
        }
        // Removing and then inserting at the same index replaces the value while keeping every
        // other value at its field's position.
        values.removeElementAt(index);
        values.insertElementAt(value, index);
    }

    private int findFieldIndex(String name) {
        if (schema != null && schema.size() != 0) {
            // The search runs from the last field, so duplicate names resolve to the last match; a
            // missing name returns -1, which makes setValue throw.
            for (int i = schema.size() - 1; i >= 0; i--) {
                if (name.equals(schema.get(i).text)) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }
}
