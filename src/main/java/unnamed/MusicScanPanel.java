/*
 * Shows the progress of a music scan kept by StorageManager: an animated progress strip, a status
 * line and the directory and song counts. startScan sets the scanning state, and tick then polls
 * the storage until scanning stops and shows a confirmation dialog once. cancelScan instead moves
 * to the cancelled state and shows the dialog at once. Text and strip positions are computed in
 * the first measureHeight and reused by paintBody.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MusicScanPanel extends Component {
    /**
     * 0 idle, 1 scanning, 2 finished, 3 cancelled; tick does nothing from 2 on.
     */
    private int scanState;
    private final PaddedImage progressImage;
    private final String[] messages;
    /**
     * Only its measured width is used, as the width of the strip and text block.
     */
    private final String measureText;
    private int[] textX;
    private int[] textY;
    private int animFrame;
    /**
     * With the default 1, tickCount must reach 2, so each frame step and storage poll happens on
     * every second tick.
     */
    public int frameDelay;
    private int tickCount;
    private int textWidth;

    public MusicScanPanel() {
        this.scanState = 0;
        this.animFrame = 0;
        this.frameDelay = 1;
        this.tickCount = 0;
        this.textWidth = 0;
        this.progressImage = new PaddedImage("/m_progress.png");
        this.messages = new String[]{"正在扫描手机歌曲...", "扫描已完成,请按确定", "扫描的目录数: ", "已发现歌曲: ", "扫描已取消,请按确定"};
        this.measureText = "正正正正正正正正正正";
        this.focusable = false;
    }

    public void startScan() {
        this.scanState = 1;
    }

    public void cancelScan() {
        this.scanState = 3;
        AppController.getInstance().getRootScreen().showDialog(this, this.getPanelHeight(), new MenuItem("\u786e\u5b9a", 3152), null);
    }

    protected boolean tick() {
        if (this.scanState >= 2) {
            return false;
        }
        ++this.tickCount;
        if (this.tickCount > this.frameDelay) {
            // The scan counts as finished when storage stops reporting scanning. The dialog is then
            // shown once with the final counts.
            if (this.scanState == 1 && !StorageManager.getInstance().isScanning()) {
                this.scanState = 2;
                AppController.getInstance().getRootScreen().showDialog(this, this.getPanelHeight(), new MenuItem("\u786e\u5b9a", 3152), null);
                return true;
            }
            this.tickCount = 0;
            ++this.animFrame;
            // animFrame alternates between 0 and 1, which selects the half-tile shift in
            // paintBody.
            if (this.animFrame > 1) {
                this.animFrame = 0;
            }
            return true;
        }
        return false;
    }

    protected void paintBody(Graphics graphics, int x, int y) {
        if (this.textX != null) {
            StorageManager storage = StorageManager.getInstance();
            int clip = Component.pushClip(graphics);
            graphics.setClip(x + this.textX[0], y + this.textY[0], this.textWidth, this.progressImage.getHeight());
            // Two extra tiles keep the clipped strip covered when odd frames shift it left by half
            // a tile: textWidth 100 and 16-pixel tiles draw 8 tiles over 128 pixels.
            for (int i = 0; i < this.textWidth / this.progressImage.getWidth() + 2; ++i) {
                this.progressImage.paint(graphics, x + this.textX[0] + i * this.progressImage.getWidth() - (this.animFrame == 0 ? 0 : this.progressImage.getWidth() >> 1), y + this.textY[0]);
            }
            Component.popClip(graphics, clip);
            graphics.setFont(AppController.smallFont);
            graphics.setColor(0);
            // Finished shows message 1, cancelled shows message 4, and any other state shows
            // message 0.
            int stateIndex = this.scanState == 2 ? 1 : (this.scanState == 3 ? 4 : 0);
            // The counts are drawn in red (0xFF0000) just after their labels.
            graphics.drawString(this.messages[stateIndex], x + this.textX[1], y + this.textY[1], Graphics.TOP | Graphics.LEFT);
            graphics.drawString(this.messages[2], x + this.textX[1], y + this.textY[2], Graphics.TOP | Graphics.LEFT);
            graphics.drawString(this.messages[3], x + this.textX[1], y + this.textY[3], Graphics.TOP | Graphics.LEFT);
            graphics.setColor(16711680);
            graphics.drawString(storage.getDirCount() + "", x + this.textX[2], y + this.textY[2], Graphics.TOP | Graphics.LEFT);
            graphics.drawString(storage.getFileCount() + "", x + this.textX[3], y + this.textY[3], Graphics.TOP | Graphics.LEFT);
        }
    }

    public int getPanelHeight() {
        return 15 + AppController.smallFont.getHeight() * 3 + this.progressImage.getHeight() + PopupScreen.defaultPanelStyle.verticalMargin();
    }

    protected int measureHeight(int maxHeight) {
        // Positions depend on getDrawWidth, which updateLayout sets before heights are measured;
        // they are cached, so later width changes do not move the text.
        if (this.textX == null) {
            this.textWidth = AppController.smallFont.stringWidth(this.measureText);
            this.textX = new int[4];
            this.textX[0] = this.getDrawWidth() - this.textWidth >> 1;
            this.textX[1] = this.textX[0];
            // Count columns start right after their label widths.
            this.textX[2] = this.textX[1] + AppController.smallFont.stringWidth(this.messages[2]);
            this.textX[3] = this.textX[1] + AppController.smallFont.stringWidth(this.messages[3]);

            this.textY = new int[4];
            this.textY[0] = 3;
            this.textY[1] = this.textY[0] + this.progressImage.getHeight() + 3;
            this.textY[2] = this.textY[1] + AppController.smallFont.getHeight() + 3;
            this.textY[3] = this.textY[2] + AppController.smallFont.getHeight() + 3;
        }
        return this.getPanelHeight();
    }

    /**
     * Takes all offered width so the strip can be centred across it.
     */
    protected int measureWidth(int width) {
        return width;
    }

    protected boolean onFocus(boolean focused) {
        return false;
    }

    public boolean onKey(int keyCode) {
        return false;
    }
}
