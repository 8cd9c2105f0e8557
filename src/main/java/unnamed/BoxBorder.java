package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A filled rectangle with an optional border. A fill of -1 leaves the inside transparent.
 */
public class BoxBorder implements Paintable {
  private final int fill;
  private final int border;
  /** Border widths, ordered left, top, right, bottom. */
  private final int[] sides;

  public BoxBorder(int fill) {
    this(fill, -1, new int[] { 0, 0, 0, 0 });
  }

  public BoxBorder(int fill, int border, int width) {
    this(fill, border, new int[] { width, width, width, width });
  }

  public BoxBorder(int fill, int border, int[] sides) {
    this.fill = fill;
    this.border = border;
    this.sides = sides;
  }

  public void paint(Graphics g, int x, int y, int width, int height) {
    if (fill != -1) {
      g.setColor(fill);
      g.fillRect(x, y, width, height);
    }
    if (border != -1) {
      g.setColor(border);
      g.fillRect(x, y, sides[0], height);
      g.fillRect(x, y, width, sides[1]);
      g.fillRect(x + width - sides[2], y, sides[2], height);
      g.fillRect(x, y + height - sides[3], width, sides[3]);
    }
  }
}
