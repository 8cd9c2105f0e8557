/*
 * Draws a PaddedImage at a given point while limiting output to a given rectangle. It saves the
 * clip depth before narrowing the clip and restores it afterwards, so surrounding drawing keeps
 * its own clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 图片裁剪显示包装器：将 {@link PaddedImage} 限制在传入的矩形内绘制，
 * 超出裁剪边界的图片内容不显示。
 */
public class ClippedDrawable implements Paintable {

    /** 被裁剪的图片内容 */
    private PaddedImage delegate;

    public ClippedDrawable(PaddedImage delegate) {
        this.delegate = delegate;
    }

    public void paint(Graphics g, int x, int y, int w, int h) {
        if (this.delegate != null) {
            // 保存当前裁剪区域，渲染完成后恢复
            int depth = Component.pushClip(g);
            // 将裁剪区域设为传入的矩形
            g.setClip(x, y, w, h);
            // The image keeps its own size, and any part outside the w by h box is cut off.
            this.delegate.paint(g, x, y);
            // 恢复之前的裁剪状态
            Component.popClip(g, depth);
        }
    }

    /**
     * 获取被裁剪图片的宽度
     * @return int 宽度
     */
    public int getWidth() {
        return delegate.getWidth();
    }

    /**
     * 获取被裁剪图片的高度
     * @return int 高度
     */
    public int getHeight() {
        return delegate.getHeight();
    }
}
