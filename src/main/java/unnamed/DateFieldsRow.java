/*
 * Lays out three numeric text inputs in one row, a four-digit year and then a two-digit month and
 * day, each followed by a unit label, and sends keys and focus to one field at a time. The
 * constructor fixes the whole geometry once, measureWidth and measureHeight just return it, and
 * paintBody draws the fields and then the labels. Key 14 moves focus to the previous field and key
 * 16 to the next, but only after the focused field has declined the key.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class DateFieldsRow extends Component {
    private String[] labels;
    private TextInputField[] fields;
    private int focusIndex;
    private static final int LABEL_WIDTH;
    private static final int DIGIT_WIDTH;
    private final int totalWidth;
    private final int totalHeight;
    private int[] labelX;
    private int labelOffsetY;
    private CellLayout layout;

    public DateFieldsRow() {
        this.layout = new CellLayout(Fonts.getSlotRow(1), Fonts.getSlotRow(1), false);
        this.focusIndex = 0;
        this.labelX = new int[] { 0, 0, 0 };
        this.labelOffsetY = 0;
        this.setPadding(this.layout);
        this.fields = new TextInputField[3];
        this.fields[0] = new TextInputField("1980", null, 1, 4, false, TextField.NUMERIC, true, false);
        this.fields[1] = new TextInputField("1", null, 1, 2, false, TextField.NUMERIC, true, false);
        this.fields[2] = new TextInputField("1", null, 1, 2, false, TextField.NUMERIC, true, false);
        this.labels = new String[] { "年", "月", "日" };
        this.fields[0].setFocused(true);
        // Row height starts at the small font height plus 4 and grows to the tallest field plus 6.
        int height = AppController.smallFont.getHeight() + 4;
        int x = 10;
        // Each slot advances x by a 5 gap, the field width, another 5 gap plus 2 up to the label,
        // the label width, and 2 more.
        for (int k = 0; k < 3; ++k) {
            x += 5;
            // the year field holds four digits, month and day two
            this.fields[k].init(this, x, 0, (DateFieldsRow.DIGIT_WIDTH << ((k == 0) ? 2 : 1)) + 5, 0);
            x += this.fields[k].getMaxWidth();
            this.labelX[k] = (x += 5) + 2;
            x = this.labelX[k] + DateFieldsRow.LABEL_WIDTH;
            x += 2;
        }
        this.totalWidth = x;
        for (int l = 0; l < this.fields.length; ++l) {
            height = Math.max(this.fields[l].measureHeight(height) + 6, height);
        }
        // Centres the labels vertically; subtraction binds before the shift, so height 22 with a
        // 12-pixel font gives (22-12)>>1 = 5.
        this.labelOffsetY = height - AppController.smallFont.getHeight() >> 1;
        this.totalHeight = height;
    }

    public int getFieldInt(final int n) {
        // Integer.parseInt throws NumberFormatException when the field is empty or does not hold a
        // plain integer.
        return Integer.parseInt(this.fields[n].getText());
    }

    public void setFieldValue(final int n, final int value) {
        this.fields[n].setText(value + "");
    }

    @Override
    protected boolean tick() {
        boolean changed = false;
        for (int i = 0; i < this.fields.length; ++i) {
            // The |= operator evaluates every field's tick, so all fields advance even after one
            // reports a change.
            changed |= this.fields[i].tick();
        }
        return changed;
    }

    @Override
    protected int measureHeight(final int maxHeight) {
        return this.totalHeight;
    }

    @Override
    protected int measureWidth(final int maxWidth) {
        return this.totalWidth;
    }

    @Override
    protected boolean onFocus(final boolean focused) {
        this.fields[this.focusIndex].onFocus(focused);
        return false;
    }

    @Override
    public boolean onKey(final int key) {
        // Focus moves only on keys the field leaves unused; at the first or last field the key is
        // returned unhandled so the parent can act on it.
        if (!this.fields[this.focusIndex].handleKey(key)) {
            if (key == 14 && this.focusIndex > 0) {
                this.fields[this.focusIndex].setFocused(false);
                this.fields[--this.focusIndex].setFocused(true);
            }
            else {
                if (key != 16 || this.focusIndex >= this.fields.length - 1) {
                    return false;
                }
                this.fields[this.focusIndex].setFocused(false);
                this.fields[++this.focusIndex].setFocused(true);
            }
        }
        return true;
    }

    @Override
    protected void paintBody(final Graphics graphics, final int x, final int y) {
        for (int i = 0; i < this.fields.length; ++i) {
            this.fields[i].paint(graphics, y);
        }
        graphics.setColor(0);
        graphics.setFont(AppController.smallFont);
        for (int j = 0; j < this.labels.length; ++j) {
            graphics.drawString(this.labels[j], this.labelX[j] + 2, y + this.labelOffsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    static {
        // Measured once at class load, so AppController.smallFont must already be set; the label
        // slot is one wide glyph, and the digit width sizes the fields.
        LABEL_WIDTH = AppController.smallFont.stringWidth("正");
        DIGIT_WIDTH = AppController.smallFont.stringWidth("0");
    }
}
