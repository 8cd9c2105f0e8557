/*
 * Wraps an Image with a four-entry padding row and an optional clip box inside which the image is
 * aligned. Entries 0 and 1 shift the drawing position and, with entries 2 and 3, are added to the
 * reported width and height. Constructors load from a resource path, a byte array or an existing
 * Image, and setClipSize stores the box and re-runs both alignment setters to turn the stored
 * alignment into pixel offsets. paintClipped then draws at origin plus padding plus offset.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class PaddedImage
{

	// image object
	private Image image;

	// image position and alignment
	private int offsetX;
	private int offsetY;
	private int horizontalAlign;
	private int verticalAlign;

	// clip size
	private int clipWidth;
	private int clipHeight;

	// extra padding around image
	private final int[] padding;

	// default center alignment
	public PaddedImage(String resourcePath)
	{
		this(resourcePath, null);
	}

	// constructor from byte array with padding config
	public PaddedImage(byte[] data, int configId)
	{
		this(data, Fonts.getSlotRow(configId));
	}

	// from file path with padding config
	public PaddedImage(String resourcePath, int configId)
	{
		this(resourcePath, Fonts.getSlotRow(configId));
	}

	public PaddedImage(String resourcePath, int[] pad)
	{
		offsetY = 0;
		// A clip size of -1 means no box, so the alignment setters leave the offsets at 0 until
		// setClipSize supplies real sizes.
		clipHeight = -1;
		clipWidth = -1;
		verticalAlign = 1;
		horizontalAlign = 1;
		offsetX = 0;
		image = null;
		// Padding is resolved before the load, so a resource that fails to load leaves a null
		// image whose reported size is the padding alone and which paints nothing.
		padding = resolvePadding(pad);
		try
		{
			image = Image.createImage(resourcePath);
		}
		catch (IOException couldntLoad)
		{
		}
	}

	public PaddedImage(Image sourceImage, int[] pad)
	{
		offsetY = 0;
		clipHeight = -1;
		clipWidth = -1;
		verticalAlign = 1;
		horizontalAlign = 1;
		offsetX = 0;
		image = null;
		padding = resolvePadding(pad);
		image = sourceImage;
	}

	public PaddedImage(byte[] data, int[] pad)
	{
		offsetY = 0;
		clipHeight = -1;
		clipWidth = -1;
		verticalAlign = 1;
		horizontalAlign = 1;
		offsetX = 0;
		image = null;
		padding = resolvePadding(pad);
		try
		{
			image = Image.createImage(data, 0, data.length);
		}
		catch (Exception exception)
		{
		}
	}

	// creates a centered crop of the image
	public PaddedImage(byte[] data, int width, int height)
	{
		offsetY = 0;
		clipHeight = -1;
		clipWidth = -1;
		verticalAlign = 1;
		horizontalAlign = 1;
		offsetX = 0;
		image = null;
		padding = Fonts.getSlotRow(0);
		// Example: a 200x100 source with width and height 120 crops from x=(200-120)>>1=40 and y=0
		// (too short) at size 120x100, and setClipSize(120,120) then gives
		// offsetY=(120-100)>>1=10.
		Image sourceImage = Image.createImage(data, 0, data.length);
		image = Image.createImage(sourceImage,
			sourceImage.getWidth() < width ? 0 : (sourceImage.getWidth() - width) >> 1,
			sourceImage.getHeight() < height ? 0 : (sourceImage.getHeight() - height) >> 1,
			sourceImage.getWidth() < width ? sourceImage.getWidth() : width,
			sourceImage.getHeight() < height ? sourceImage.getHeight() : height, Sprite.TRANS_NONE);
		setClipSize(width, height);
	}

	private int[] resolvePadding(int[] explicit)
	{
		if (explicit != null)
		{
			return explicit;
		}
		return Fonts.getSlotRow(0);
	}

	// total width including padding
	public int getWidth()
	{
		return (image == null ? 0 : image.getWidth()) + padding[0] + padding[2];
	}

	// total height including padding
	public int getHeight()
	{
		return (image == null ? 0 : image.getHeight()) + padding[1] + padding[3];
	}

	// paint inside the padding; clips to the clip size when the image is offset negatively
	public void paintClipped(Graphics gfx, int x, int y, boolean clamp)
	{
		if (image != null)
		{
			int previousClip = -1;

			// A negative offset means the image is larger than the box; only then is the clip
			// narrowed, and previousClip stays -1 otherwise so the restore is skipped.
			if (offsetX < 0 || offsetY < 0)
			{
				previousClip = Component.pushClip(gfx);
				gfx.setClip(x + padding[0], y + padding[1], clipWidth, clipHeight);
			}
			gfx.drawImage(image, (x + padding[0]) + offsetX, (y + padding[1]) + offsetY, Graphics.TOP | Graphics.LEFT);
			if (previousClip != -1)
			{
				Component.popClip(gfx, previousClip);
			}
		}
	}

	// draw at position (with padding)
	public void paint(Graphics gfx, int x, int y)
	{
		paintClipped(gfx, x, y, false);
	}

	// set horizontal alignment relative to clip size
	public void setHorizontalAlign(int align)
	{
		horizontalAlign = align;
		if (clipWidth != -1 && image != null)
		{
			switch (horizontalAlign)
			{
			case 0:
				offsetX = 0;
				break;
			case 1:
				// Subtraction binds tighter than the shift, so this is (clipWidth - width) >> 1: a
				// 100 box and a 60 image give 20, a 140 image gives -20, which makes paintClipped
				// clip.
				offsetX = clipWidth - image.getWidth() >> 1;
				break;
			case 2:
				offsetX = clipWidth - image.getWidth();
				break;
			}
		}
	}

	// set vertical alignment relative to clip size
	public void setVerticalAlign(int align)
	{
		verticalAlign = align;
		if (clipHeight != -1 && image != null)
		{
			switch (verticalAlign)
			{
			case 0:
				offsetY = 0;
				break;
			case 1:
				offsetY = clipHeight - image.getHeight() >> 1;
				break;
			case 2:
				offsetY = clipHeight - image.getHeight();
				break;
			}
		}
	}

	public void setClipSize(int w, int h)
	{
		clipWidth = w;
		clipHeight = h;
		// Alignment values other than 0, 1 or 2 keep whatever offset was set before.
		setHorizontalAlign(horizontalAlign);
		setVerticalAlign(verticalAlign);
	}

}
