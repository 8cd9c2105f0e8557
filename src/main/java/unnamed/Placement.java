package unnamed;

/**
 * History entry: a screen (column) and page (row), and the controller that made it.
 */
class Placement {

    int column;
    int row;
    private final AppController2 layout;

    Placement(AppController2 layout, int col, int row) {
        this.layout = layout;
        this.column = col;
        this.row = row;
    }
}
