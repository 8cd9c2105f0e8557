/*
 * Holds the insets and optional paintables that frame a component, and paints them around a parent
 * Component. Every constructor chains down to the eight-argument one, which fills null inset
 * arrays from Fonts.getSlotRow(0) and, when a scroll bar is wanted, widens the right margin by 7.
 * paint picks the focus or normal paintables from parent.hasFocus(). It then draws the frame, the
 * background, the content frame and, for a ScrollableList, the scroll bar, in that order, so each
 * layer covers the ones before it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class CellLayout {
	public Paintable focusFrame;
	public Paintable background;
	public Paintable focusContentFrame;
	public Paintable frame;
	public Paintable focusBackground;
	public Paintable contentFrame;
	/**
	 * Index order is left, top, right, bottom: paint subtracts [0] from x and [1] from y, and
	 * marginSum pairs 0 with 2 and 1 with 3.
	 */
	public int[] margins;
	public final int[] fixedMargins;
	public int[] padding;
	/**
	 * No constructor sets this, so it must be assigned before paint whenever contentFrame or
	 * focusContentFrame is non-null.
	 */
	public int[] extraPadding;
	private final boolean withScrollBar;

	public CellLayout() {
		this(null, null, false);
	}

	public CellLayout(final int[] _fixedMargins, final int[] _margins,
			final boolean _withScrollBar) {
		this(_fixedMargins, _margins, _withScrollBar, null, null);
	}

	public CellLayout(final int[] _fixedMargins, final int[] _margins,
			final boolean _withScrollBar, final Paintable _frame, final Paintable _focusFrame) {
		this(_fixedMargins, _margins, _withScrollBar, _frame, _focusFrame, null, null,
				null);
	}

	public CellLayout(final int[] _fixedMargins, final int[] _margins,
			final boolean _withScrollBar, final Paintable _frame,
			final Paintable _focusFrame, final Paintable _background,
			final Paintable _focusBackground, final int[] _padding) {
		if (_margins == null)
			margins = Fonts.getSlotRow(0);
		else
			margins = _margins;
		if (_fixedMargins == null)
			fixedMargins = Fonts.getSlotRow(0);
		else
			fixedMargins = _fixedMargins;
		withScrollBar = _withScrollBar;
		frame = _frame;
		focusFrame = _focusFrame;
		background = _background;
		focusBackground = _focusBackground;
		if (_padding == null)
			padding = Fonts.getSlotRow(0);
		else
			padding = _padding;
		// A new array is built instead of changing margins[2] in place, so the caller's array or
		// the shared slot row keeps its values; paint puts the 7-pixel scroll strip in this extra
		// right margin.
		if (withScrollBar)
			// 为滚动条留出宽度.
			margins = new int[] {
					margins[0],
					margins[1],
					margins[2] + 7,
					margins[3] };
	}

	/**
	 * i selects one side (0 left, 1 top, 2 right, 3 bottom) and adds the fixed and the adjustable
	 * inset.
	 */
	public int marginSum(final int i) {
		return fixedMargins[i] + margins[i];
	}

	public int horizontalMargin() {
		return marginSum(0) + marginSum(2);
	}

	public int verticalMargin() {
		return marginSum(1) + marginSum(3);
	}

	public void paint(final Graphics g, final int offset,
			final Component parent) {
		final boolean focused = parent.hasFocus();
		// A focused parent swaps frame, background and contentFrame for their focus versions.
		final Paintable bg_frame = focused ? focusFrame : frame;
		final Paintable bg_back = focused ? focusBackground : background;
		final Paintable bg_body = focused ? focusContentFrame : contentFrame;
		if (bg_frame != null) {
			// Selected: fill the parent's full box inset by fixedMargins. For example, max width
			// 240 with 2 left and 2 right paints 236 wide.
			if (parent.isSelected()) {
				bg_frame.paint(g,
						parent.getX() + fixedMargins[0],
						parent.getY()
								+ fixedMargins[1]
								+ offset,
						parent.getMaxWidth() - fixedMargins[0]
								- fixedMargins[2],
						parent.getMaxHeight() - fixedMargins[1]
								- fixedMargins[3]);
			} else
			// 实际上,就是向外推,让选框在横竖向都有边框.
			{
				bg_frame.paint(g, parent.getContentX() - margins[0],
						parent.getContentY() - margins[1] + offset,
						parent.getAvailWidth() + margins[0]
								+ margins[2],
						parent.getAvailHeight() + margins[1]
								+ margins[3]);
			}
		}
		// The background grows outward from the draw box by padding on every side.
		if (bg_back != null)
			bg_back.paint(g, parent.getDrawX() - padding[0],
					parent.getDrawY() - padding[1] + offset,
					parent.getDrawWidth() + padding[0]
							+ padding[2],
					parent.getDrawHeight() + padding[1]
							+ padding[3]);
		// extraPadding[0] and [2] shrink the width, while [1] and [3] push the top up and make the
		// box taller.
		if (bg_body != null)
			bg_body.paint(g, parent.getContentX() + extraPadding[0],
					parent.getContentY() - extraPadding[1] + offset,
					parent.getAvailWidth() - extraPadding[0]
							- extraPadding[2],
					parent.getAvailHeight() + extraPadding[1]
							+ extraPadding[3]);
		// 为ScrollableList绘制滚动条

		if (withScrollBar && parent instanceof ScrollableList) {
			final int visibleHeight = ((ScrollableList) parent)
					.getViewHeight();
			final int plotPos = ((ScrollableList) parent).getScrollOffset();
			final int plotHeight = ((ScrollableList) parent)
					.getContentSize();
			// The bar is drawn only when the content is taller than the view. For example, view
			// 100, content 400 and scroll offset 100 put the thumb at py+25, with ph = 98*100/400
			// = 24, so it is drawn 23 pixels tall.
			if (plotHeight > visibleHeight) {
				// px is the left edge of the 7-pixel strip reserved in the constructor; the track
				// is 6 wide at px+1 and the thumb 4 wide at px+2.
				final int px = parent.getAvailWidth()
						+ parent.getContentX() + margins[2]
						- 7;
				final int py = parent.getDrawY() + offset;
				g.setColor(0xC1ECF5);
				g.fillRect(px + 1, py, 6,
						visibleHeight);
				final int py2 = py + plotPos * visibleHeight / plotHeight;
				final int ph = (visibleHeight - 2) * visibleHeight
						/ plotHeight;
				g.setColor(0x21A0C3);
				g.fillRect(px + 2, py2 + 1,
						4, ph - 1);
			}
		}
	}
}
