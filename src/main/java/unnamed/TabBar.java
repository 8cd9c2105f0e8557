/*
 * A LogoPanel that adds a row of equal-width tabs, each with an optional icon and a label, below
 * the logo area. The constructor fixes the vertical positions and the tab height. The first
 * measureHeight with a usable width computes each tab's horizontal offsets, and paintBody draws
 * each tab inside its own clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TabBar extends LogoPanel {
	public TabBar(String[] labels, PaddedImage[] icons, int iconHeight) {
		this.labels = labels;
		count = labels == null ? 0 : labels.length;
		// When icons are missing or their count differs from the labels, an all-null array is
		// used, so the tabs draw labels only.
		if (icons == null || count == 0 || icons != null && icons.length != count) {
			this.icons = new PaddedImage[count];
		} else {
			this.icons = icons;
		}
		iconX = new int[count];
		labelX = new int[count];
		labelWidths = new int[count];
		for (int i = 0; i < count; i++) {
			// The labels array is kept rather than copied, so null entries are replaced by "" in
			// the caller's array.
			if (this.labels[i] == null) {
				this.labels[i] = "";
			}
		}
		// iconOffset is half the font height minus the icon height. With font 16 and icon 10,
		// iconOffset = 3: label at 3, icon at 6, tab height 22.
		int iconOffset = (AppController.smallFont.getHeight() - iconHeight) >> 1;
		if (iconOffset >= 0) {
			labelY = 3;
			iconY = labelY + iconOffset;
			tabHeight = AppController.smallFont.getHeight() + 3 * 2;
		} else {
			// The icon is taller than the font: the icon sits at 3, the label moves down by the
			// negated offset, and the height is icon plus 6.
			iconY = 3;
			labelY = iconY - iconOffset;
			tabHeight = iconHeight + 3 * 2;
		}
	}
	private void layoutItem(int i) {
		// Centres the icon and label within the tab. For example, with tabWidth 80, a 16-pixel
		// icon (gap 18) and a 40-pixel label, the leftover is (80-40-18)/2 = 11, so the icon
		// starts 11 pixels and the label 29 pixels into the tab. Content wider than the tab is not
		// shifted.
		int iconGap = icons[i] == null ? 0 : icons[i].getWidth() + 2;
		iconX[i] = startX + i * tabWidth;
		labelX[i] = iconX[i] + iconGap;
		labelWidths[i] = AppController.smallFont.stringWidth(labels[i]);
		int gap = (tabWidth - labelWidths[i] - iconGap) >> 1;
		if (gap > 0) {
			iconX[i] += gap;
			labelX[i] += gap;
		}
	}
	public void setSelectedIndex(int i) {
		selectedIndex = i;
	}
	protected int measureHeight(int width) {
		logoHeight = super.measureHeight(width);
		int height = logoHeight;
		if (count > 0) {
			height += tabHeight;
			// Layout runs only while tabWidth is 0, so a later width change does not re-lay out
			// the tabs. For example, a width of 241 with 3 tabs gives tabWidth 80 and startX 0.
			if (tabWidth == 0) {
				tabWidth = getDrawWidth() / count;
				startX = (getDrawWidth() - tabWidth * count) >> 1;
				for (int i = 0; i < count; i++) {
					layoutItem(i);
				}
			}
		}
		return height;
	}
	protected void paintBody(Graphics g, int xOrg, int yOrg) {
		super.paintBody(g, xOrg, yOrg);
		if (count > 0) {
			g.setFont(AppController.smallFont);
			yOrg += logoHeight;
			final int clip = pushClip(g);
			for (int i = 0; i < count; i++) {
				// Clipping to each tab cuts off long labels at the tab's edge.
				g.setClip(xOrg + i * tabWidth, yOrg, tabWidth, tabHeight);
				if (icons[i] != null) {
					icons[i].paint(g, xOrg + iconX[i], yOrg + iconY);
				}
				g.setColor(selectedIndex == i ? 0 : 8237269);
				g.drawString(labels[i], xOrg + labelX[i], yOrg + labelY, Graphics.TOP | Graphics.LEFT);
				// The selected tab is underlined one pixel below the label, across the label's
				// width.
				if (selectedIndex == i) {
					g.drawLine(xOrg + labelX[i], yOrg + labelY + AppController.smallFont.getHeight() + 1, xOrg
							+ labelX[i] + labelWidths[i], yOrg + labelY + AppController.smallFont.getHeight() + 1);
				}
				// A separator is drawn to the left of every tab except the first.
				if (i != 0) {
					g.setColor(13816530);
					g.drawLine(xOrg + i * tabWidth, yOrg + 2, xOrg + i * tabWidth, yOrg + tabHeight - 4);
				}
			}
			popClip(g, clip);
		}
	}
	private final String[] labels;
	private final PaddedImage[] icons;
	private final int count;
	private final int labelY, iconY, tabHeight;
	private int tabWidth = 0;
	private final int[] labelWidths;
	private int[] labelX, iconX;
	private int startX = 0, selectedIndex = 0;
	private int logoHeight = 0;
}
