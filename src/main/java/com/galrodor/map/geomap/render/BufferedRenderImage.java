/*
 * Wraps a width by height ARGB array, row by row, that callers change directly and then report
 * with setModified.
 */
package com.galrodor.map.geomap.render;

/**
 * An image held as an ARGB pixel array that callers write directly; call setModified after a
 * change so engines drop their converted copies.
 */
public class BufferedRenderImage implements RenderImage
{
	public int[]	data;
	public int		width;
	public int		height;

	/**
	 * Counts the calls of setModified.
	 */
	public int		modification	= 0;

	public BufferedRenderImage(int width, int height)
	{
		// width * height ints, all 0, which is fully transparent black.
		this(width, height, new int[width * height]);
	}

	public BufferedRenderImage(int width, int height, int[] data)
	{
		this.width = width;
		this.height = height;
		// The array is kept as given, so later writes by the caller show in this image.
		this.data = data;
	}

	public void setModified()
	{
		modification++;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/**
	 * The pixels are always present.
	 */
	public void waitForLoaded()
	{
	}

	/**
	 * Nearest neighbour scaling.
	 */
	public RenderImage getScaledImage(int width, int height)
	{
		BufferedRenderImage result = new BufferedRenderImage(width, height);

		for (int y = 0; y < height; y++)
		{
			// The long keeps y * this.height from overflowing; scaling height 4 down to 2 reads
			// source rows 0 and 2.
			int row = (int)((long)y * this.height / height) * this.width;

			for (int x = 0; x < width; x++)
				result.data[y * width + x] = data[row + (int)((long)x * this.width / width)];
		}

		return result;
	}

	public int[] getPixels()
	{
		// The live array, not a copy.
		return data;
	}
}
