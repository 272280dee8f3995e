/*
 * Inherits the size-based font estimates of RenderEngineEmpty and turns each drawing call into one
 * text line listing its arguments.
 */
package com.galrodor.map.geomap.render.debug;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.render.RenderImage;

/**
 * An engine that draws nothing but logs every drawing call through Debug.output.
 */
public class RenderEngineDebug extends RenderEngineEmpty
{
	protected void log(String call)
	{
		Debug.output("render: " + call);
	}

	public void clear()
	{
		// Logs the bounds that a real clear would fill.
		log("clear " + render_bounds.x + "," + render_bounds.y + " " + render_bounds.dx + "x" + render_bounds.dy);
	}

	public void renderLine(double x1, double y1, double x2, double y2)
	{
		log("line " + x1 + "," + y1 + " " + x2 + "," + y2);
	}

	public void renderString(String text, double x, double y)
	{
		log("string '" + text + "' " + x + "," + y);
	}

	public void renderRotatedString(String text, double x, double y, double angle)
	{
		log("string '" + text + "' " + x + "," + y + " angle " + angle);
	}

	public void renderStringBorder(String text, double x, double y)
	{
		log("string border '" + text + "' " + x + "," + y);
	}

	public void renderRotatedStringBorder(String text, double x, double y, double angle)
	{
		log("string border '" + text + "' " + x + "," + y + " angle " + angle);
	}

	public void renderGeometry(DoubleGeometry geometry)
	{
		// size counts geometry entries, including end, start and control entries, not distinct
		// points.
		log("geometry " + geometry.size + " points");
	}

	public void renderGeometryOutline(DoubleGeometry geometry)
	{
		log("geometry outline " + geometry.size + " points");
	}

	public void renderRectangle(double x, double y, double dx, double dy)
	{
		log("rectangle " + x + "," + y + " " + dx + "x" + dy);
	}

	public void renderFilledRectangle(double x, double y, double dx, double dy)
	{
		log("filled rectangle " + x + "," + y + " " + dx + "x" + dy);
	}

	public void renderRoundRect(double x, double y, double width, double height, double arcW, double arcH)
	{
		// The arc sizes are not logged.
		log("round rectangle " + x + "," + y + " " + width + "x" + height);
	}

	public void renderFilledRoundRect(double x, double y, double width, double height, double arcW, double arcH)
	{
		log("filled round rectangle " + x + "," + y + " " + width + "x" + height);
	}

	public void renderEllipse(double x, double y, double dx, double dy)
	{
		log("ellipse " + x + "," + y + " " + dx + "x" + dy);
	}

	public void renderFilledEllipse(double x, double y, double dx, double dy)
	{
		log("filled ellipse " + x + "," + y + " " + dx + "x" + dy);
	}

	public void renderImage(RenderImage image, double x, double y)
	{
		// Only the image's size and position are logged; image must not be null.
		log("image " + image.getWidth() + "x" + image.getHeight() + " " + x + "," + y);
	}
}
