/*
 * Draws a title bar as a shared instance: a four-frame logo animation at the left, a scrolling
 * title label from x=55, and an optional info text at the right edge with an icon on each side.
 * The constructor works out the vertical offsets once. tick runs the animation only while the
 * scheduler reports online, and advances both the animation and the title scroll. showInfo narrows
 * the title so it stops short of the info group, and hideInfo restores the full width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class LogoPanel extends Component {
	private final CellLayout layout;
	private FrameAnimator animation;
	private TextLabel titleLabel;
	private TextLayout titleStyle;
	private boolean showingInfo = false;
	private TextLabel infoLabel;
	private final TextLayout infoStyle = new TextLayout(null, new int[] { 2, 0,
			2, 0 }, 0xffffff, 0xffffff);
	private static LogoPanel instance;
	private int[] offsets;

	public static LogoPanel getInstance() {
		if (instance == null)
			instance = new LogoPanel();
		return instance;
	}

	public LogoPanel() {
		final PaddedImage[] frames = new PaddedImage[4];
		for (int i = 0; i < frames.length; i++)
			frames[i] = new PaddedImage("/logo" + i + ".png");
		animation = new FrameAnimator(frames, 500);
		layout = new CellLayout(null, null, false, Fonts.titleBackground, null);
		titleStyle = new TextLayout(null, null, 0xffffff, 0xffffff);
		titleLabel = new TextLabel("kxt is best", titleStyle);
		titleLabel.setMode(3);
		// 55 is the x at which paintBody draws the title, so the label gets the rest of the bar's
		// width.
		titleLabel.setWidth(Fonts.titleBackground.getWidth() - 55);
		setPadding(layout);
		focusable = false;
		offsets = new int[5];
		// Offsets are computed once and centre each part in the bar. For example, bar height 40
		// and icon height 20 give (40-20)>>1 = 10. logoX centres the logo horizontally in the first
		// 40 pixels.
		final int titleY = 1 + ((23 - titleStyle.height) >> 1),
				logoX = (40 - animation.getFrameWidth()) >> 1,
				logoY = (Fonts.titleBackground.getHeight() - animation.getFrameHeight()) >> 1,
				rightIconY = (Fonts.titleBackground.getHeight() - Fonts.iconRight.getHeight()) >> 1,
				leftIconY = (Fonts.titleBackground.getHeight() - Fonts.iconLeft.getHeight()) >> 1;
		offsets[0] = titleY;
		offsets[1] = logoX;
		offsets[2] = logoY;
		offsets[3] = rightIconY;
		offsets[4] = leftIconY;
		animation.stopCycle();
	}

	public void setTitle(final String s) {
		titleLabel.setText(s);
	}

	public void showInfo(final String s) {
		infoLabel = new TextLabel(s, infoStyle);
		// The info label is 8 pixels wider than its text; calling showInfo again replaces the
		// label.
		infoLabel.setWidth(infoStyle.font.stringWidth(s) + 8);
		showingInfo = true;
		// The title gives up the info text width and both icon widths, so it ends before the group
		// drawn at the right edge.
		titleLabel.setWidth(Fonts.titleBackground.getWidth() - 55
				- infoLabel.getTextWidth()
				- Fonts.iconLeft.getWidth() - Fonts.iconRight.getWidth());
	}

	public void hideInfo() {
		if (showingInfo) {
			showingInfo = false;
			titleLabel.setWidth(Fonts.titleBackground.getWidth() - 55);
		}
	}

	protected int measureWidth(final int maxWidth) {
		return maxWidth;
	}

	protected int measureHeight(final int maxHeight) {
		return Fonts.titleBackground.getHeight();
	}

	public boolean onKey(final int keyCode) {
		return false;
	}

	protected void paintBody(final Graphics g, final int offsetX,
			final int offsetY) {
		titleLabel.paint(g, 55, offsetY + offsets[0], false);
		animation.draw(g, offsets[1], offsetY + offsets[2]);

		if (showingInfo) {
			// The group is laid out right to left. For example, bar 240, right icon 10 and text 50
			// put the right icon at 230, the text at 180, and the left icon at 180 minus its own
			// width.
			final int w = Fonts.titleBackground.getWidth() - Fonts.iconRight.getWidth();
			Fonts.iconRight.paint(g, w, offsetY + offsets[3]);
			final int rw = w - infoLabel.getTextWidth();
			infoLabel.paint(g, rw,
					offsetY + ((Fonts.titleBackground.getHeight() - infoLabel.getHeight()) >> 1),
					false);
			Fonts.iconLeft.paint(g, rw - Fonts.iconLeft.getWidth(), offsetY + offsets[4]);
		}
	}

	protected boolean tick() {
		if (TaskScheduler.getInstance().isOnline())
			animation.startCycle();
		else
			animation.stopCycle();
		// The non-short-circuit | makes the title scroll even when the animation reports a change;
		// the result is true if either one changed.
		return animation.advanceFrame(true) | titleLabel.scroll(true);
	}

	protected boolean onFocus(final boolean focused) {
		return false;
	}

}
