/*
 * A menu panel that cycles through a fixed list of option strings and shows the current one as its
 * own title, with a separate title panel anchored beside it. Key 0xF advances the index and wraps
 * it back to 0.
 */
package unnamed;

public class ChoiceSelector extends MenuPanel {

    private final String[] options;
    private int index = 0;
    /**
     * Every instance shares this style, and each constructor call overwrites its frames and extra
     * padding, so all selectors end up with the same values.
     */
    private static final CellLayout focusStyle = new CellLayout(new int[]{3, 1, 3, 1}, new int[]{23, 3, 3, 3}, false, null, AppController2.focusBorder);
    private static final CellLayout normalStyle = new CellLayout(Fonts.getSlotRow(2), Fonts.getSlotRow(1), false);

    public ChoiceSelector(String title, String[] options) {
        super(new TextLabel(options[0]));

        setSelected(true);

        this.options = options;

        MenuPanel panel = new MenuPanel(new TextLabel(title));
        panel.setPadding(normalStyle);

        setAnchor(panel, 1, 0);

        focusStyle.contentFrame = new BoxBorder(-1, 6068939, 1);
        focusStyle.focusContentFrame = new BoxBorder(-1, 6068939, 1);
        focusStyle.extraPadding = new int[]{5, 1, 5, 1};

        setAlignment(1);
        setPadding(focusStyle);
    }

    public boolean onKey(int k) {
        boolean retVal = false;

        if (k == 0xF && options.length > 0) {
            index++;
            // With three options, index 2 advances to 3, which exceeds length - 1, so it wraps to
            // 0.
            if (index > options.length - 1) {
                index = 0;
            }
            setTitleText(options[index]);
            retVal = true;
        }
        return retVal;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        if (index <= options.length - 1) {
            this.index = index;
            setTitleText(options[this.index]);
        }

    }
}
