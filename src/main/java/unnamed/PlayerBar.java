/*
 * Paints playback status over a background image as a single shared bar. It draws state, play-mode
 * and sleep-timer icons, a clipped volume gauge, a progress bar with a knob, a buffering notice,
 * the lyric view, and the root screen's left and right texts along the bottom. Every value is read
 * from AudioPlayer and AppController at paint time; tick only forwards to the lyric view.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class PlayerBar extends Component {
	private LyricView lyricView = LyricView.getView(1);
	private final TextLayout infoStyle = new TextLayout(null, null, 0, 0);
	private final ClippedDrawable barImage = new ClippedDrawable(
			new PaddedImage("/m_playerMenuBar.png"));
	/**
	 * The bar image is also the layout's frame, installed by setPadding, with margins from slot
	 * row 1.
	 */
	private final CellLayout barLayout = new CellLayout(null, Fonts
			.getSlotRow(1), false, barImage, null);
	private final PaddedImage[] icons = new PaddedImage[8];
	private AudioPlayer player;
	private static PlayerBar instance;
	private final TextLabel bufferingLabel = new TextLabel("正在缓冲...",
			new TextLayout(null, null, 0x555555, 0));

	public static PlayerBar getInstance() {
		if (instance == null)
			instance = new PlayerBar();
		return instance;
	}

	private PlayerBar() {
		setPadding(barLayout);
		focusable = false;
		for (int i = 0; i < icons.length; i++)
			icons[i] = new PaddedImage("/m_playerMenuBar" + i + ".png");
		player = AudioPlayer.getInstance();
		// The lyric area is 180 by 50, painted at x+30, y+5.
		lyricView.init(null, 0, 0, 180, 50);
	}

	protected boolean tick() {
		return lyricView.tick();
	}

	protected int measureHeight(final int maxHeight) {
		return barImage.getHeight();
	}

	protected int measureWidth(final int maxWidth) {
		return maxWidth;
	}

	protected boolean onFocus(final boolean menuActivated) {
		return false;
	}

	public boolean onKey(final int keyCode) {
		return false;
	}

	protected void paintBody(final Graphics g, final int x, final int y) {
		// An exception while drawing icons is swallowed and the clip saved here restored; lyrics
		// and bottom text below still draw.
		final int clip = pushClip(g);
		try {
			if ((player
					.getState() == 0)
					|| (player
							.getState() == 3)
					|| (player
							.getState() == 4)) {
				icons[7].paint(g, x + 108, y + 84);
			}
			// 循环方式
			switch (player.getPlayMode()) {
			case 1:
				icons[0].paint(g, x + 9, y + 20);
				break;
			case 3:
				icons[1].paint(g, x + 9, y + 2);
				break;
			case 4:
				icons[3].paint(g, x + 9, y + 1);
				break;
			default:
				break;
			}
			// -1 in sleepDeadline means no sleep timer; any other value shows icon 2.
			if (AppController.getInstance().sleepDeadline != -1)
				icons[2].paint(g, x + 9, y + 36);
			// 音量
			// The clip top drops 3 pixels for each 10 the volume is below 100, so volume 70 shows
			// the icon from y+6+9.
			g.setClip(x + 221, (y + 7 - 1)
					+ 3 * (10 - player.getVolume() / 10),
					icons[4].getWidth(), icons[4].getHeight() + 1);
			icons[4].paint(g, x + 221, y + 7);

			// 播放进度
			final int w = ((int) (((icons[6].getWidth() - 8)
					* player.getPosition() / (player
					.getDuration() == 0 ? 1 : player.getDuration()))));
			// Clipping to w+4 shows only the filled part. The knob is drawn after the saved clip
			// is restored, at the end of the fill minus 2, so it is not cut off.
			g.setClip(x + 15, y + 62, w + 4, icons[6].getHeight());
			icons[6].paint(g, x + 15, y + 62);
			popClip(g, clip);
			icons[5].paint(g, x + 15 + w + 4 - 2, y + 62);

			// 缓冲
			if (player.getState() == 4
					&& lyricView.hasLines())
				bufferingLabel.paint(g, x
						+ ((barImage.getWidth() - bufferingLabel.getTextWidth()) >> 1), y
						+ 5
						+ ((25 - bufferingLabel.getHeight()) >> 1), false);
		} catch (final Exception e) {
			popClip(g, clip);
		}

		lyricView.paintBody(g, x + 30, y + 5);

		// 底部文字
		g.setFont(infoStyle.font);
		g.setColor(infoStyle.color);
		g.drawString(AppController.getInstance().getRootScreen()
				.getLeftText(), x,
				y + getDrawHeight() - infoStyle.height,
				Graphics.TOP | Graphics.LEFT);
		final String p = AppController.getInstance().getRootScreen()
				.getRightText();
		// The right text is right-aligned by subtracting its measured width from the right edge.
		g.drawString(p, x + getDrawWidth() - infoStyle.font.stringWidth(p), y
				+ getDrawHeight() - infoStyle.height, Graphics.TOP
				| Graphics.LEFT);
	}
}
