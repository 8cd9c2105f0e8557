/*
 * Shows an image body with an optional text header stacked above or below it, and can cycle
 * through animation frames instead of the fixed body. Measuring sizes the header and aligns the
 * body to the drawn width, and painting relies on those settings. The row never consumes keys or
 * focus.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class LabeledRow extends Component {
    private PaddedImage body;
    private FrameAnimator animator;
    private TextLabel header;
    private boolean bodyFirst;
    /**
     * Fixed at construction from whether a header label was given; every header access checks it.
     */
    private final boolean noHeader;

    public LabeledRow(final PaddedImage paddedImage) {
        this(null, paddedImage);
    }

    public LabeledRow(final TextLabel textLabel, final PaddedImage paddedImage) {
        this.bodyFirst = false;
        this.header = textLabel;
        this.noHeader = (this.header == null);
        this.setBody(paddedImage);
    }

    public LabeledRow(final TextLabel textLabel, final PaddedImage[] frames, final int frameDelay) {
        this(textLabel, frames[0]);
        // Set after this(...) because setBody clears the animator; a later setBody call stops the
        // animation the same way. frames must hold at least one element.
        this.animator = new FrameAnimator(frames, frameDelay);
    }

    public void setBody(PaddedImage body) {
        if (body == null) {
            // Null is replaced by an empty PaddedImage so body is never null during measuring and
            // painting.
            body = new PaddedImage(null);
        }
        this.animator = null;
        this.body = body;
        super.updateLayout();
    }

    @Override
    protected int measureHeight(final int maxHeight) {
        if (!this.noHeader) {
            this.header.setWidth(this.getDrawWidth());
        }
        this.body.setHorizontalAlign(this.getDrawWidth());
        return (this.noHeader ? 0 : this.header.getHeight()) + this.body.getHeight();
    }

    @Override
    protected int measureWidth(final int maxWidth) {
        return Math.min(this.body.getWidth(), maxWidth);
    }

    @Override
    protected void paintBody(final Graphics graphics, int x, final int y) {
        // With bodyFirst true the header is drawn at y and the body under it at y plus the header
        // height; with false the body sits at y and the header below it.
        if (!this.noHeader) {
            this.header.paint(graphics, x, y + (this.bodyFirst ? 0 : this.body.getHeight()), this.hasFocus());
        }
        if (this.animator != null) {
            this.animator.draw(graphics, x, y + (this.bodyFirst ? (this.noHeader ? 0 : this.header.getHeight()) : 0));
        }
        else {
            this.body.paint(graphics, x, y + (this.bodyFirst ? (this.noHeader ? 0 : this.header.getHeight()) : 0));
        }
    }

    public void setBodyFirst(final boolean bodyFirst) {
        this.bodyFirst = bodyFirst;
    }

    public void setHeaderAlignment(final int align) {
        if (!this.noHeader) {
            this.header.setAlignment(align);
        }
    }

    @Override
    protected boolean tick() {
        // Both the header and the animator are advanced, and either one reporting a change makes
        // tick return true.
        boolean changed = false;
        if (!this.noHeader) {
            changed |= this.header.scroll(this.hasFocus());
        }
        if (this.animator != null) {
            changed |= this.animator.advanceFrame(false);
        }
        return changed;
    }

    @Override
    public boolean onKey(final int key) {
        return false;
    }

    @Override
    protected boolean onFocus(final boolean focused) {
        return false;
    }
}
