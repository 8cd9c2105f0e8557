package unnamed;

/**
 * Grid cell for a child: its column and row, which can change, and its fixed alignment.
 */
class Placement {

    int column;
    int row;
    private final Alignment layout;

    Placement(Alignment layout, int col, int row) {
        this.layout = layout;
        this.column = col;
        this.row = row;
    }
}
