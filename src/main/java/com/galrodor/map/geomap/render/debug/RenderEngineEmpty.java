/*
 * Every drawing call returns at once, while the metric calls give numbers from the font size alone
 * so that text layout still works. RenderEngineDebug builds on this class.
 */
package com.galrodor.map.geomap.render.debug;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderImage;

/**
 * An engine that draws nothing, for timing everything but the drawing. Font metrics are estimated
 * from the font size: ascent 0.8, descent 0.2 and character width 0.6 of it.
 */
public class RenderEngineEmpty extends RenderEngine
{
	public void clear()
	{
	}

	public void renderLine(double x1, double y1, double x2, double y2)
	{
	}

	public void renderString(String text, double x, double y)
	{
	}

	public void renderRotatedString(String text, double x, double y, double angle)
	{
	}

	public void renderStringBorder(String text, double x, double y)
	{
	}

	public void renderRotatedStringBorder(String text, double x, double y, double angle)
	{
	}

	public void renderGeometry(DoubleGeometry geometry)
	{
	}

	public void renderGeometryOutline(DoubleGeometry geometry)
	{
	}

	public void renderRectangle(double x, double y, double dx, double dy)
	{
	}

	public void renderFilledRectangle(double x, double y, double dx, double dy)
	{
	}

	public void renderRoundRect(double x, double y, double width, double height, double arcW, double arcH)
	{
	}

	public void renderFilledRoundRect(double x, double y, double width, double height, double arcW, double arcH)
	{
	}

	public void renderEllipse(double x, double y, double dx, double dy)
	{
	}

	public void renderFilledEllipse(double x, double y, double dx, double dy)
	{
	}

	public void renderImage(RenderImage image, double x, double y)
	{
	}

	public double getFontAscent()
	{
		// For example, size 10 gives ascent 8, descent 2, and a width of 18 for "abc".
		return 0.8 * font.getSize();
	}

	public double getFontDescent()
	{
		return 0.2 * font.getSize();
	}

	/**
	 * Every character gets the same width.
	 */
	public double getFontWidth(char character)
	{
		return 0.6 * font.getSize();
	}

	public double getFontWidth(String text)
	{
		return 0.6 * font.getSize() * text.length();
	}
}
