/*
 * Wraps text to the draw width and shows a window of visibleLines lines starting at scrollTop.
 * measureHeight re-runs layoutLines, which fills lineOffsets with start/end pairs and cuts lines
 * from them. paintBody draws only the rows in the window and, on a non-scrollable panel that
 * overflows, ends the last visible row with " ...". onKey moves scrollTop by one for codes 12 and
 * 18. style is static, so a constructor given a style replaces it for every panel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextPagePanel extends Component {
	protected int[] lineOffsets;
	private String[] lines;
	protected int lineCount = 1;
	protected final int visibleLines;
	private final int minLineCount;
	protected int scrollTop = 0;
	private final boolean scrollable;
	protected String text = "";
	public static TextLayout style = new TextLayout(null, new int[] { 0, 2, 0,
			2 }, 0, 0);
	public boolean wrapped = false;
	public boolean highlightWarnings = false;
	private final int ellipsisWidth;
	private String pending = "";

	public TextPagePanel(final String _text) {
		this(_text, null, 0, 999, true, true);
	}

	public TextPagePanel(final String _text, final TextLayout _style) {
		this(_text, _style, 0, 999, true, true);
	}

	protected TextLayout getStyle() {
		return style;
	}

	public TextPagePanel(final String s, final TextLayout _style,
			final int minLines, final int maxLines, final boolean isLine,
			final boolean _scrollable) {
		if (_style != null)
			TextPagePanel.style = _style;
		// When isLine is false the limits are pixels. For example, line height 20 turns maxLines
		// 100 into 5 lines (rounded down) and minLines 50 into 2+1 = 3 (rounded up).
		visibleLines = isLine ? maxLines : maxLines / TextPagePanel.style.height;
		minLineCount = isLine ? minLines
				: minLines
						/ TextPagePanel.style.height
						+ ((minLines % TextPagePanel.style.height == 0) ? 0 : 1);
		scrollable = _scrollable;
		if (s != null)
			text = s;
		ellipsisWidth = TextPagePanel.style.font.stringWidth(" ...");
	}

	public TextPagePanel(final boolean shrinkToText, final String _text,
			final TextLayout _style, final int maxLines, final int length,
			final boolean isLine) {
		if (_style != null)
			TextPagePanel.style = _style;
		if (_text != null)
			text = (_text.length() > length) ? _text.substring(0, length)
					: _text;
		scrollable = true;
		// In pixel mode the vertical margins and 2 more pixels are taken off before dividing by
		// the line height.
		visibleLines = isLine ? maxLines : (maxLines - getPadding().verticalMargin() - 2)
				/ TextPagePanel.style.height;
		minLineCount = shrinkToText ? 1 : visibleLines;
		ellipsisWidth = TextPagePanel.style.font.stringWidth(" ...");
	}

	/**
	 * Lines are laid out again on every measure. visibleLines caps the height first; minLineCount
	 * then acts as the minimum line count.
	 */
	protected int measureHeight(final int maxHeight) {
		layoutLines();
		final int h;
		// A wrapped panel without focus collapses to a single line.
		if (wrapped && !hasFocus())
			h = style.height;
		else if (lineCount > visibleLines)
			h = style.height * visibleLines;
		else if (lineCount < minLineCount)
			h = minLineCount * style.height;
		else
			h = lineCount * style.height;
		return h;
	}

	protected int measureWidth(final int maxWidth) {
		return Math.min(Math.max(1, style.font.stringWidth(text)),
				maxWidth);
	}

	protected boolean tick() {
		return false;
	}

	public void setText(final String s) {
		// This is a reference comparison, so an equal but distinct String still triggers layout.
		// Null clears the text.
		if (text != s) {
			text = (s == null) ? "" : s;
			layoutChildren();
		}
	}

	public String getText() {
		return text;
	}

	private void layoutLines() {
		// A starting guess for a line's length, from the width of one CJK character plus one.
		final int charPerLine = getDrawWidth() / style.font.stringWidth("正") + 1;
		final String str = text;
		// The initial size allows two offsets for each draw width the text spans, plus 6; addLine
		// grows the array when needed.
		final int maxLen = (style.font.stringWidth(str) / getDrawWidth()) << 1;
		lineOffsets = new int[6 + maxLen];
		lines = null;
		lineOffsets[0] = 0;
		lineCount = 1;
		pending = "";
		final int partial = 100;
		// Text is fed into pending in 100-character chunks; <= keeps the last short chunk. Length
		// 250 gives chunks 0-100, 100-200 and 200-250.
		final int chunks = str.length() / partial;
		for (int chunk = 0; chunk <= chunks; chunk++) {
			int s = chunk * partial;
			pending += str.substring(s, s + partial < str.length() ? s
					+ partial
					: str.length());
			int newl = pending.indexOf("\n");
			while (true) {
				// A newline whose preceding text fits ends a line; next=1 also consumes the
				// newline.
				if (newl != -1
						&& style.font
								.stringWidth(pending.substring(0, newl)) <= getDrawWidth()) {
					addLine(newl, 1);
					newl = pending.indexOf("\n");
					if (newl != -1)
						continue;
				}
				// The rest fits on one line, so more text is read before breaking.
				if (style.font.stringWidth(pending) <= getDrawWidth())
					break;
				// Finds the longest prefix that fits: grow by 2 while narrower than the width,
				// then shrink by 1 while wider.
				int currLen = charPerLine;
				currLen = currLen > pending.length() ? pending.length()
						: currLen;
				while (style.font.stringWidth(pending.substring(0, currLen)) < getDrawWidth()) {
					currLen += 2;
					if (currLen > pending.length()) {
						currLen = pending.length();
						break;
					}
				}
				while (style.font.stringWidth(pending.substring(0, currLen)) > getDrawWidth()) {
					currLen--;
					if (currLen < 0) {
						currLen = 0;
						break;
					}
				}
				// newl indexes the old pending, so it moves back by the characters that addLine is
				// about to remove.
				if (newl != -1)
					newl -= currLen;
				addLine(currLen, 0);
			}
		}
		// Whatever is left becomes the last line, even if it is empty.
		addLine(pending.length(), 0);
		// lineOffsets 中每两个值为一行的起止位置
		lineCount >>= 1;
		pending = null;
		lines = new String[lineCount];
		for (int i = 0; i < lineCount; i++)
			lines[i] = text.substring(lineOffsets[i << 1],
					lineOffsets[(i << 1) + 1]);
	}

	/**
	 * Records the end as the last start plus length and the next start as end plus next, removes
	 * both from pending, ignores a negative length, and grows the array when fewer than two slots
	 * are left.
	 */
	private void addLine(final int length, final int next) {
		if (length < 0)
			return;
		lineOffsets[lineCount] = (lineCount <= 0 ? 0 : lineOffsets[lineCount - 1])
				+ length;
		lineCount++;

		lineOffsets[lineCount] = lineOffsets[lineCount - 1] + next;
		pending = pending.substring(length + next);
		lineCount++;

		if (lineCount >= lineOffsets.length - 1) {
			final int[] enlarged = new int[lineCount + 10];
			System.arraycopy(lineOffsets, 0, enlarged, 0, lineOffsets.length);
			lineOffsets = enlarged;
		}
	}

	protected void paintBody(final Graphics g, final int offsetX,
			final int offsetY) {
		g.setFont(style.font);
		g.setColor(hasFocus() ? style.activeColor : style.color);
		final int contentBottom = AppController.getInstance().getCanvas()
				.getHeight();
		// When scrolled, the window ends visibleLines past scrollTop; otherwise at the smaller of
		// lineCount and visibleLines.
		final int endRow = scrollTop > 0 ? (scrollTop + visibleLines)
				: lineCount < visibleLines ? lineCount : visibleLines;
		final int lastRow = Math.min(lines.length, endRow);
		// Rows above the screen are skipped when offsetY is negative. For example, offsetY -40
		// with height 20 starts two rows past scrollTop.
		int firstRow = scrollTop + (-1 * offsetY / style.height);
		firstRow = firstRow < 0 ? 0 : firstRow;
		for (int i = firstRow; i < lastRow; i++) {
			int y = offsetY + style.height * (i - scrollTop);
			if (y > contentBottom)
				break;
			if (y < offsetY)
				continue;
			y += style.padding[1];
			final int savedClip;
			// On the last visible row of an overflowing non-scrollable panel, the text is clipped
			// short by the ellipsis width so that " ..." fits after it.
			if (!scrollable && lineCount > visibleLines
					&& i == visibleLines - 1) {
				savedClip = pushClip(g);
				g.setClip(offsetX, offsetY
						+ style.height * (i - scrollTop), getDrawWidth()
						- ellipsisWidth, style.height);
			} else
				savedClip = -1;
			// A line with the first prefix turns red. The red carries on to later lines until a
			// line with the second prefix brings back the style colour.
			if (highlightWarnings) {
				if (lines[i].startsWith("请在程序"))
					g.setColor(0xff0000);
				else if (lines[i].startsWith("否则程序"))
					g.setColor(hasFocus() ? style.activeColor : style.color);
			}
			g.drawString(lines[i], offsetX, y, Graphics.TOP | Graphics.LEFT);
			if (savedClip > -1)
				popClip(g, savedClip);

			if (!scrollable && lineCount > visibleLines
					&& i == visibleLines - 1)
				g.drawString(" ...", offsetX + getDrawWidth() - ellipsisWidth,
						offsetY + style.height * (i - scrollTop)
								+ style.padding[1], Graphics.TOP | Graphics.LEFT);

			// A wrapped panel without focus draws only its first row.
			if (wrapped && !hasFocus())
				return;
		}
	}

	protected boolean onFocus(final boolean requested) {
		return wrapped;
	}

	public boolean onKey(final int keyCode) {
		if (!scrollable)
			return false;
		if (keyCode == 12) {
			if (scrollTop > 0) {
				scrollTop--;
				return true;
			}
		} else if (keyCode == 18) {
			// Code 18 scrolls down, stopping when the window's last line reaches the last text
			// line; code 12 scrolls up, stopping at 0.
			if (scrollTop < lineCount - visibleLines) {
				scrollTop++;
				return true;
			}
		}
		return false;
	}
}
