/*
 * Cycles through an array of PaddedImage frames at a fixed delay. advanceFrame moves to the next
 * frame once the delay has passed, and the draw and size methods all use the current frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class FrameAnimator
{
  private PaddedImage[] frames;
  private int frameDelay;
  private int frameIndex = 0;
  private boolean cycling = true;
  private long lastFrameTime = 0L;

  /**
   * Restarts only from a stopped state at frame 0, jumping straight to frame 1 when there are
   * several frames.
   */
  public void startCycle()
  {
    if ((!this.cycling) && (this.frameIndex == 0))
    {
      this.cycling = true;
      this.frameIndex = (this.frames.length > 1 ? 1 : 0);
      this.lastFrameTime = System.currentTimeMillis();
    }
  }

  public void stopCycle()
  {
    if (this.cycling)
    {
      this.cycling = false;
      this.frameIndex = 0;
    }
  }

  public FrameAnimator(PaddedImage[] frames, int frameDelay)
  {
    this.frames = frames;
    this.frameDelay = frameDelay;
  }

  public boolean advanceFrame(boolean repaint)
  {
    // lastFrameTime starts at 0, so the first call advances immediately. With 3 frames the index
    // runs 1, 2, 0, and the method returns true only when it changes.
    if (((this.cycling) || (this.frameIndex != 0)) && (System.currentTimeMillis() - this.lastFrameTime >= this.frameDelay))
    {
      this.lastFrameTime = System.currentTimeMillis();
      this.frameIndex += 1;
      if (this.frameIndex > this.frames.length - 1)
        this.frameIndex = 0;
      return true;
    }
    return false;
  }

  public void drawFrame(Graphics g, int x, int y, boolean selected)
  {
    this.frames[this.frameIndex].paint(g, x, y);
  }

  public int getFrameWidth()
  {
    return this.frames[this.frameIndex].getWidth();
  }

  public int getFrameHeight()
  {
    return this.frames[this.frameIndex].getHeight();
  }

  public void draw(Graphics g, int x, int y)
  {
    drawFrame(g, x, y, false);
  }
}
