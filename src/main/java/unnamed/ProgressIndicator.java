/*
 * Draws a non-focusable bar whose fill moves toward a target percentage on each tick.
 * startAnimation chains targets of 25, 75 and 95 percent, each stage taking half the given
 * duration.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ProgressIndicator extends Component
{
  private static final int[] borderWidths = Fonts.getSlotRow(1);
  private static final BoxBorder barStyle = new BoxBorder(16777215, 2580129, borderWidths);
  private static final CellLayout barTheme = new CellLayout(Fonts.getSlotRow(3), borderWidths, false, barStyle, barStyle);
  /**
   * Progress values are percent times 1000, so 25% is 25000 and a full bar would be 100000.
   */
  private int targetValue = 0;
  private int currentValue = 0;
  private int stepSize = 0;
  private boolean animating = false;
  private int stageDuration = 0;
  private int fillWidth = 0;
  private int lastFillWidth = 0;

  public ProgressIndicator(int width, int height)
  {
    this.focusable = false;
    setPadding(barTheme);
    setFixedWidth(width);
    setFixedHeight(height);
  }

  public void startAnimation(int duration)
  {
    this.animating = true;
    this.stageDuration = (duration >> 1);
    setTarget(25, this.stageDuration);
  }

  public void setTarget(int percent, int duration)
  {
    // Capped at 99 percent, so a target set here never fills the bar.
    if (percent >= 100)
      percent = 99;
    this.targetValue = (percent * 1000);
    // Increment per tick; for example, going from 0 to 25000 with duration 1000 gives 1250, which
    // takes 20 ticks.
    this.stepSize = ((this.targetValue - this.currentValue) * 50 / duration);
  }

  protected boolean tick()
  {
    // The last step snaps exactly to the target, which lets the stage checks below match 25000 and
    // 75000.
    if (this.currentValue <= this.targetValue - this.stepSize)
      this.currentValue += this.stepSize;
    else
      this.currentValue = this.targetValue;

    // For example, a 200-pixel bar at 25000 fills 50 pixels.
    this.fillWidth = (getDrawWidth() * this.currentValue / 100000);
    // Reports a repaint only when the fill has grown by 2 or more pixels. On such a tick the stage
    // check waits until the next call, when the value is unchanged.
    if (this.fillWidth - this.lastFillWidth >= 2)
    {
      this.lastFillWidth = this.fillWidth;
      return true;
    }

    if (this.animating)
      if (this.currentValue == 25000)
        setTarget(75, this.stageDuration);
      else if (this.currentValue == 75000)
        setTarget(95, this.stageDuration);

    return false;
  }

  protected int measureWidth(int maxWidth)
  {
    return maxWidth;
  }

  protected int measureHeight(int maxHeight)
  {
    return maxHeight;
  }

  protected boolean onFocus(boolean focused)
  {
    return false;
  }

  public boolean onKey(int keyCode)
  {
    return false;
  }

  protected void paintBody(Graphics g, int x, int y)
  {
    g.setColor(35583);
    g.fillRect(x, y, this.fillWidth, getDrawHeight());
  }
}
