package unnamed;

/**
 * History entry: a screen (column) and page (row), and the controller that made it.
 */
class Placement {

    int column;
    int row;
    private final AppController2 controller;

    Placement(AppController2 controller, int col, int row) {
        this.controller = controller;
        this.column = col;
        this.row = row;
    }
}
