/*
 * Renders one download task as a two-row list item: a state icon and the task key in a scrolling
 * label on top, then the downloaded and total size in kilobytes on the left and a percentage on
 * the right, with a progress bar behind a focused row. measureHeight creates the label that tick
 * and paintBody use, so both skip it until layout has run. paintBody starts or stops the
 * connecting animation through loadingStep, and tick advances it and reports when a repaint is
 * due.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Custom component that renders download progress for a single downloader task.
 */
public class DownloadProgressItem extends Component {

    /**
     * The download task read on every paint for its key, state, total length and downloaded byte
     * count.
     */
    private final KeyedItem task;

    private static final PaddedImage goingIcon = new PaddedImage("/d_going.png", 1);
    private static final PaddedImage okIcon = new PaddedImage("/d_ok.png", 1);
    private static final PaddedImage pauseIcon = new PaddedImage("/d_pause.png", 1);
    private static final PaddedImage errorIcon = new PaddedImage("/d_error.png", 1);

    /**
     * Status row height is the taller of the icon and the small font plus 4 pixels; a 16-pixel
     * icon and 12-pixel font give 20, and itemHeight then becomes 12 + 4 + 20 = 36.
     */
    private static final int statusRowHeight = Math.max(errorIcon.getHeight(), AppController.smallFont.getHeight()) + 4;
    private static final int itemHeight = AppController.smallFont.getHeight() + 4 + statusRowHeight;
    /**
     * Static because the four icons are shared by every item, so their clip sizes only need
     * setting once.
     */
    private static boolean iconsLoaded = false;

    /**
     * Vertical offset that centres a small-font line inside the status row; with the heights
     * above, (20 - 12) >> 1 = 4.
     */
    private static final int iconOffsetY = (statusRowHeight - AppController.smallFont.getHeight()) >> 1;

    private TextLabel messageLabel;

    private int idleTicks = 0;
    /**
     * -1 means the connecting animation is off; from 0 it counts ticks and selects the animation
     * frame.
     */
    private int loadingStep = -1;

    private static final String[] loadingTexts = {
        "\u6b63\u5728\u8fde\u63a5",
        "\u6b63\u5728\u8fde\u63a5.",
        "\u6b63\u5728\u8fde\u63a5..",
        "\u6b63\u5728\u8fde\u63a5..."
    };

    public DownloadProgressItem(KeyedItem task) {
        this.task = task;
        // Only the first instance clips the shared icons to the 20-pixel icon column by the status
        // row height.
        if (!iconsLoaded) {
            iconsLoaded = true;
            errorIcon.setClipSize(20, statusRowHeight);
            okIcon.setClipSize(20, statusRowHeight);
            pauseIcon.setClipSize(20, statusRowHeight);
            goingIcon.setClipSize(20, statusRowHeight);
        }
    }

    public KeyedItem getTask() {
        return task;
    }

    /**
     * Returns true when a repaint is needed: on each tick while the animation runs, when the label
     * scrolls (it scrolls only with focus), and in state 2 once every 11 ticks, so the byte counts
     * refresh even with nothing else changing.
     */
    protected boolean tick() {
        boolean changed = false;
        if (loadingStep >= 0) {
            loadingStep++;
            changed = true;
        }
        if (messageLabel != null) {
            changed |= messageLabel.scroll(hasFocus());
        }
        if (task != null && task.getState() == 2) {
            idleTicks++;
            if (idleTicks > 10) {
                idleTicks = 0;
                changed = true;
            }
        }
        return changed;
    }

    private String currentLoadingText() {
        if (loadingStep >= 0) {
            // Each frame lasts 3 ticks and the four frames repeat; loadingStep 7 gives 7 / 3 = 2,
            // so the third entry is shown.
            return loadingTexts[(loadingStep / 3) % 4];
        }
        return "";
    }

    /**
     * The label is rebuilt from the task key on each measure, and its width leaves room for the
     * 20-pixel icon column plus 4 pixels; the returned height is fixed and does not depend on
     * width.
     */
    protected int measureHeight(int width) {
        messageLabel = new TextLabel(task.getKey());
        messageLabel.setMode(3);
        messageLabel.setWidth(getDrawWidth() - 4 - 20);
        return itemHeight;
    }

    /**
     * Takes all of the offered width.
     */
    protected int measureWidth(int width) {
        return width;
    }

    /**
     * Focus changes and keys are never consumed, so both handlers return false.
     */
    protected boolean onFocus(boolean focused) {
        return false;
    }

    public boolean onKey(int key) {
        return false;
    }

    /**
     * State 2 shows the going icon, 3 the error icon, 4 the ok icon, and every other state the
     * pause icon.
     */
    private PaddedImage currentIcon() {
        switch (task.getState()) {
            case 2:
                return goingIcon;
            case 3:
                return errorIcon;
            case 4:
                return okIcon;
            default:
                return pauseIcon;
        }
    }

    protected void paintBody(Graphics graphics, int offsetX, int offsetY) {
        // Both sizes are whole kilobytes after shifting right by 10, so a total below 1024 bytes
        // reads as 0.
        long totalKb = task.getTotalLength() >> 10;
        long doneKb = task.getDownloaded() >> 10;
        // percent is in tenths of a percent, 0 to 1000 while downloaded does not exceed total, and
        // a zero total yields 0 instead of dividing by zero; 512 of 2048 KB gives 250.
        int percent = totalKb == 0 ? 0 : (int) (doneKb * 1000L / totalKb);

        // The bar is only painted behind a focused row, its width being the inner width scaled by
        // percent / 1000.
        if (hasFocus()) {
            graphics.setColor(0xa4ed80);
            graphics.fillRect(getX() + 2, offsetY - 2,
                    (getMaxWidth() - 4) * percent / 1000, getMaxHeight() - 4);
        }

        currentIcon().paint(graphics, offsetX, offsetY);

        if (messageLabel != null) {
            messageLabel.paint(graphics, offsetX + 20, offsetY + iconOffsetY, false);
        }

        graphics.setFont(AppController.smallFont);
        graphics.setColor(0x5e9cc9);

        String sizeText = "";
        // An unknown total while the task is in state 2 starts the animation. Any other case
        // resets loadingStep to -1, which stops tick from advancing it.
        if (totalKb <= 0 && task.getState() == 2) {
            if (loadingStep == -1) {
                loadingStep = 0;
            }
            sizeText = currentLoadingText();
        } else {
            loadingStep = -1;
            sizeText = new StringBuffer()
                    .append(doneKb).append("k/").append(totalKb).append("k")
                    .toString();
        }
        graphics.drawString(sizeText, offsetX + 20, offsetY + statusRowHeight + 2, Graphics.TOP | Graphics.LEFT);

        // The whole percent comes from percent / 10, and one decimal digit is added only when
        // nonzero: 250 prints as 25% and 333 as 33.3%.
        StringBuffer pct = new StringBuffer().append(percent / 10);
        int fraction = percent % 10;
        if (fraction != 0) {
            pct.append(".").append(fraction);
        }
        pct.append("%");
        String pctText = pct.toString();
        // The text is right-aligned by subtracting its width.
        graphics.drawString(pctText, offsetX + getDrawWidth() - AppController.smallFont.stringWidth(pctText),
                offsetY + statusRowHeight + 2, Graphics.TOP | Graphics.LEFT);
    }
}
