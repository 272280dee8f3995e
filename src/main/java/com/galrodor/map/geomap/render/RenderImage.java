/*
 * Gives the size and the pixels of an image, and waits for them to be loaded.
 */
package com.galrodor.map.geomap.render;

/**
 * An image that a RenderEngine can draw. Pixels are ARGB ints, row by row.
 */
public interface RenderImage
{
	public int getWidth();

	public int getHeight();

	/**
	 * Blocks until the image data is complete.
	 */
	public void waitForLoaded();

	public RenderImage getScaledImage(int width, int height);

	public int[] getPixels();
}
