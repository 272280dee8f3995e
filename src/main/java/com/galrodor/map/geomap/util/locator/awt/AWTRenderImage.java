/*
 * Adapts a java.awt.Image to RenderImage. The URL and byte constructors decode through ImageIO and
 * reject input it cannot decode. Scaling and pixel access both go through toARGB, which redraws
 * the image into a fresh ARGB BufferedImage.
 */
package com.galrodor.map.geomap.util.locator.awt;

import com.galrodor.map.geomap.render.RenderImage;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * A RenderImage around an AWT image. Images read from a URL or from bytes are decoded completely
 * by the constructor.
 */
public class AWTRenderImage implements RenderImage
{
	public Image	image;

	public AWTRenderImage(Image image)
	{
		this.image = image;
	}

	public AWTRenderImage(URL url) throws Exception
	{
		this(checked(ImageIO.read(url), url));
	}

	public AWTRenderImage(byte[] image_data) throws Exception
	{
		this(checked(ImageIO.read(new ByteArrayInputStream(image_data)), "image data"));
	}

	private static Image checked(Image image, Object source) throws Exception
	{
		// ImageIO.read returns null when no reader recognises the format; this turns that into an
		// exception naming the source.
		if (image == null) throw new Exception("unknown image format: " + source);
		return image;
	}

	public int getWidth()
	{
		return image.getWidth(null);
	}

	public int getHeight()
	{
		return image.getHeight(null);
	}

	/**
	 * Decoding is done in the constructor.
	 */
	public void waitForLoaded()
	{
	}

	public RenderImage getScaledImage(int width, int height)
	{
		return new AWTRenderImage(toARGB(width, height));
	}

	public int[] getPixels()
	{
		int width = getWidth();
		// The scansize equals the width, so the array is row-major: pixel (x, y) sits at y * width
		// + x, each int packed as ARGB.
		return toARGB(width, getHeight()).getRGB(0, 0, width, getHeight(), null, 0, width);
	}

	protected BufferedImage toARGB(int width, int height)
	{
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics g = result.getGraphics();
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return result;
	}
}
