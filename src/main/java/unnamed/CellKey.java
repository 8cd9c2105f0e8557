/*
 * Pairs a fixed grid position, row and column, with a payload object and an integer weight, none
 * of which have setters. sameCell matches two keys by row and column alone.
 */
package unnamed;

public class CellKey {
    public static int KIND_FIRST = 1;
    public static int KIND_SECOND = 2;
    public static int KIND_THIRD = 3;
    private final int row;
    private final int column;
    private Object payload;
    private int weight;

    public CellKey(final int row, final int column, final Object payload, final int weight) {
        this.row = row;
        this.column = column;
        this.payload = payload;
        this.weight = weight;
    }

    public int getRow() {
        return this.row;
    }

    public int getColumn() {
        return this.column;
    }

    public Object getPayload() {
        return this.payload;
    }

    public int getWeight() {
        return this.weight;
    }

    public boolean sameCell(final Object o) {
        return o instanceof CellKey && o != null && this.row == ((CellKey)o).row && this.column == ((CellKey)o).column;
    }

    @Override
    public int hashCode() {
        // Only the column affects the hash: column 2 gives 37*2+37 = 111 for every row, so keys
        // equal under sameCell share a hash.
        return (0 * this.row + 37) * this.column + 37;
    }
}
