/*
 * Wraps an Android bitmap as an engine image. width and height are reported in map pixels and may
 * differ from the bitmap's own size, while getPixels and getScaledImage work on the bitmap's real
 * pixels.
 */
package com.galrodor.android.geomap.render;

import android.graphics.Bitmap;

import com.galrodor.map.geomap.render.RenderImage;

/**
 * A RenderImage over an Android Bitmap. width and height are in map pixels; the bitmap holds
 * density times as many pixels in each direction.
 */
public class RenderImageAndroidBitmap implements RenderImage
{
	protected Bitmap bitmap = null;
	protected int width, height;
	protected float density = 1.0f;

	public RenderImageAndroidBitmap()
	{
	}

	public RenderImageAndroidBitmap(Bitmap bitmap)
	{
		// Without explicit sizes, the map size equals the bitmap size.
		this(bitmap, bitmap.getWidth(), bitmap.getHeight());
	}

	public RenderImageAndroidBitmap(Bitmap bitmap, int width, int height)
	{
		this.bitmap = bitmap;
		this.width = width;
		this.height = height;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/** A bitmap is complete once it exists. */
	public void waitForLoaded()
	{
	}

	public RenderImage getScaledImage(int width, int height)
	{
		// The scaled copy is filtered, and its map size equals its new pixel size.
		return new RenderImageAndroidBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true));
	}

	/** The ARGB pixels of the bitmap, row by row. */
	public int[] getPixels()
	{
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		// A stride of w packs the rows without gaps, e.g. pixel (x, y) is at y * w + x.
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		return pixels;
	}
}
