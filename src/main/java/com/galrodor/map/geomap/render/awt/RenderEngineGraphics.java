/*
 * Turns the engine's drawing calls into calls on a java.awt.Graphics, which must also be a
 * Graphics2D. useGraphics runs from a constructor or from setGraphics and must come before any
 * drawing. It records the graphics' transform as the base that setMatrix builds on, then pushes
 * the current font and colour. Geometries are walked entry by entry into the shared xs/ys point
 * lists, and flushPath hands those lists to drawPolyline, drawPolygon or fillPolygon. Pixel images
 * are converted into one cached BufferedImage, which is reused while the same image stays
 * unmodified.
 */
package com.galrodor.map.geomap.render.awt;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.render.BufferedRenderImage;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.locator.awt.AWTRenderImage;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * A fast engine over plain java.awt.Graphics: integer coordinates, one pixel wide lines, no
 * strokes or antialiasing. An affine matrix becomes the transform of the graphics; a perspective
 * matrix moves the points of geometries and lines and the positions of the other primitives,
 * whose sizes stay as given.
 */
public class RenderEngineGraphics extends RenderEngine
{
	/**
	 * Target of every drawing call; it is null until useGraphics runs, and only setFont and
	 * setMatrix tolerate null.
	 */
	protected Graphics		graphics		= null;

	/**
	 * When set, offline images are created by this component.
	 */
	protected Component		awt_component	= null;

	/**
	 * Integer point lists of the path being built. They are shared by all geometry calls, so one
	 * engine builds one geometry at a time.
	 */
	private int[]			xs				= new int[64];
	private int[]			ys				= new int[64];
	/**
	 * Number of used entries in xs and ys; flushPath resets it to 0.
	 */
	private int				points			= 0;
	/**
	 * Index in xs/ys where the current ring of a filled area begins; it is 0 while the outer ring
	 * is built.
	 */
	private int				ring_start		= 0;
	/**
	 * True for an area (entry type 3) and false for a line (type 2); it stays set after a flush
	 * until the next start entry.
	 */
	private boolean			path_area		= false;
	/**
	 * Unrounded coordinates of the last point added, used as the start point of a following curve.
	 */
	private double			last_x, last_y;

	/**
	 * Transform the graphics had when it was set. setMatrix always starts from it, so repeated
	 * calls replace each other instead of stacking.
	 */
	private java.awt.geom.AffineTransform	base_transform	= null;
	/**
	 * Scratch geometry that receives the perspective-moved coordinates, so the caller's geometry
	 * keeps its own values.
	 */
	private DoubleGeometry	matrix_geo		= new DoubleGeometry();
	/**
	 * Scratch result of transform(); every call overwrites it.
	 */
	private DoublePoint		point			= new DoublePoint();

	/**
	 * Cached AWT copy of the last drawn pixel image, together with the image it came from and that
	 * image's modification count at the time of the copy.
	 */
	private BufferedImage		pixel_image			= null;
	private BufferedRenderImage	pixel_source		= null;
	private int					pixel_modification	= 0;

	public RenderEngineGraphics()
	{
	}

	public RenderEngineGraphics(Graphics g, int width, int height)
	{
		useGraphics(g, width, height);
	}

	public void setGraphics(Graphics g, double width, double height)
	{
		useGraphics(g, width, height);
	}

	private void useGraphics(Graphics g, double width, double height)
	{
		graphics = g;
		// The cast requires a Graphics2D.
		base_transform = ((Graphics2D)g).getTransform();
		setRenderSize(width, height);
		// Font and colour may have been set on the engine before any graphics existed, so they are
		// applied to the graphics now.
		graphics.setFont(toAWTFont(font));
		graphics.setColor(new java.awt.Color(color.r, color.g, color.b, color.a));
	}

	/**
	 * Style bits other than bold (1) and italic (2) are dropped.
	 */
	protected static Font toAWTFont(RenderFont font)
	{
		// For example, a style of 5 becomes 5 & 3 = 1, which is bold.
		return new Font(font.getFamily(), font.getStyle() & (Font.BOLD | Font.ITALIC), font.getSize());
	}

	public void setColor(RenderColor color)
	{
		this.color = color;
		// Unlike setFont, this needs a graphics to be set first.
		graphics.setColor(new java.awt.Color(color.r, color.g, color.b, color.a));
	}

	public void setFont(RenderFont font)
	{
		super.setFont(font);
		if (graphics != null) graphics.setFont(toAWTFont(font));
	}

	public void setMatrix(PerspectiveMatrix matrix)
	{
		super.setMatrix(matrix);
		if (graphics != null)
		{
			java.awt.geom.AffineTransform transform = new java.awt.geom.AffineTransform(base_transform);
			// AWT's constructor takes m00, m10, m01, m11, m02, m12, so xx and yx form the first
			// column. A perspective matrix leaves the base transform in place and is applied point
			// by point in transform() instead.
			if (matrix != null && matrix.isAffine())
				transform.concatenate(new java.awt.geom.AffineTransform(matrix.xx, matrix.yx, matrix.xy, matrix.yy, matrix.tx, matrix.ty));
			((Graphics2D)graphics).setTransform(transform);
		}
	}

	private boolean isPerspective()
	{
		return matrix != null && !matrix.isAffine();
	}

	/**
	 * Puts (x, y) under a perspective matrix into point.
	 */
	private DoublePoint transform(double x, double y)
	{
		point.x = x;
		point.y = y;
		// With no matrix or an affine one the point stays as given, because the graphics transform
		// already does that work.
		if (isPerspective()) matrix.apply(point);
		return point;
	}

	public void clear()
	{
		// Fills the render bounds in the current colour. Adding 0.5 before the cast rounds
		// non-negative values, so 10.5 becomes 11.
		graphics.fillRect((int)(render_bounds.x + 0.5), (int)(render_bounds.y + 0.5), (int)(render_bounds.dx + 0.5), (int)(render_bounds.dy + 0.5));
	}

	public void renderLine(double x1, double y1, double x2, double y2)
	{
		transform(x1, y1);
		// The first end point is read into ints before the second transform call overwrites point.
		int ix = (int)Math.round(point.x), iy = (int)Math.round(point.y);
		transform(x2, y2);
		graphics.drawLine(ix, iy, (int)Math.round(point.x), (int)Math.round(point.y));
	}

	public void renderString(String text, double x, double y)
	{
		transform(x, y);
		// The position is truncated toward zero here, not rounded.
		graphics.drawString(text, (int)point.x, (int)point.y);
	}

	public void renderRotatedString(String text, double x, double y, double angle)
	{
		renderRotated(text, x, y, angle, 0);
	}

	/**
	 * The border is the text drawn at the border distance in eight directions, at least one pixel.
	 */
	public void renderStringBorder(String text, double x, double y)
	{
		renderRotated(text, x, y, 0.0, Math.max(1, (int)Math.round(border_width)));
	}

	public void renderRotatedStringBorder(String text, double x, double y, double angle)
	{
		renderRotated(text, x, y, angle, Math.max(1, (int)Math.round(border_width)));
	}

	private void renderRotated(String text, double x, double y, double angle, int border)
	{
		transform(x, y);
		// Translation and rotation go to a copy of the graphics so they do not remain on graphics;
		// the copy is disposed at the end.
		Graphics2D g = (Graphics2D)graphics.create();
		g.translate((int)point.x, (int)point.y);
		// The angle is in radians and turns the text about its anchor, since the translation comes
		// first.
		g.rotate(angle);
		if (border == 0) g.drawString(text, 0, 0);
		else
		{
			// dx and dy each take -border, 0 and border, and skipping (0, 0) leaves eight copies;
			// border 2 draws at offsets from (-2,-2) to (2,2). The text itself is not drawn at the
			// centre.
			for (int dx = -border; dx <= border; dx += border)
				for (int dy = -border; dy <= border; dy += border)
					if (dx != 0 || dy != 0) g.drawString(text, dx, dy);
		}
		g.dispose();
	}

	private void addPoint(double x, double y)
	{
		// The point is stored rounded, while last_x and last_y keep the exact value for a curve
		// that starts here.
		addPoint((int)Math.round(x), (int)Math.round(y));
		last_x = x;
		last_y = y;
	}

	private void addPoint(int x, int y)
	{
		// A full array doubles in size, for example from 64 to 128 entries.
		if (points == xs.length)
		{
			int[] nx = new int[points * 2], ny = new int[points * 2];
			System.arraycopy(xs, 0, nx, 0, points);
			System.arraycopy(ys, 0, ny, 0, points);
			xs = nx;
			ys = ny;
		}
		xs[points] = x;
		ys[points] = y;
		points++;
	}

	/**
	 * Ends the current ring of a filled area: back to the ring's start and, for a hole, on to the
	 * area's start. The connecting edges are passed twice, so the even-odd fill of one polygon
	 * cuts the holes out.
	 */
	private void closeRing()
	{
		addPoint(xs[ring_start], ys[ring_start]);
		if (ring_start > 0) addPoint(xs[0], ys[0]);
	}

	private void flushPath(boolean outline)
	{
		// fillPolygon closes the outer ring itself, so only a path with holes needs closeRing to
		// close its last hole.
		if (points > 0)
		{
			if (!path_area) graphics.drawPolyline(xs, ys, points);
			else if (outline) graphics.drawPolygon(xs, ys, points);
			else
			{
				if (ring_start > 0) closeRing();
				graphics.fillPolygon(xs, ys, points);
			}
		}
		// path_area is kept, so a hole flushed in outline mode is still drawn as a polygon.
		points = 0;
		ring_start = 0;
	}

	/**
	 * Entry types: 1 ends a primitive, 2 starts a line, 3 an area, 4 a hole of the area, 5 is a
	 * straight segment and 6 a curve control point (one for a quadratic, two for a cubic curve;
	 * curves are drawn as 8 straight pieces). Outlines draw every ring of an area on its own.
	 */
	protected void renderGeometry(DoubleGeometry geo, boolean outline)
	{
		// The perspective matrix moves the copy in matrix_geo, so every entry below is already in
		// screen space.
		if (isPerspective())
		{
			matrix_geo.copyFrom(geo);
			matrix.apply(matrix_geo);
			geo = matrix_geo;
		}

		double[] x = geo.x, y = geo.y;
		byte[] types = geo.types;

		for (int i = 0; i < geo.size; i++)
		{
			switch (types[i])
			{
				case 1:
					flushPath(outline);
					break;
				case 2:
				case 3:
					flushPath(outline);
					// Starting a new line or area first draws the previous primitive.
					path_area = types[i] == 3;
					addPoint(x[i], y[i]);
					break;
				case 4:
					// In outline mode each ring is drawn as its own polygon. In fill mode the
					// previous ring is closed as closeRing describes, and the hole begins at the
					// current end of the lists.
					if (outline) flushPath(true);
					else
					{
						closeRing();
						ring_start = points;
					}
					addPoint(x[i], y[i]);
					break;
				case 6:
				{
					// A quadratic is one type 6 entry followed by its end point of type 5; a cubic
					// is 6, 6 and then the end point. The entry after the first control tells
					// which, so those entries must follow.
					int controls = types[i + 1] == 5 ? 1 : 2;
					int end = i + controls;
					double x0 = last_x, y0 = last_y;
					for (int step = 1; step <= 8; step++)
					{
						// Step 8 has t = 1 and adds the end point exactly. For a quadratic at t =
						// 0.5 the point is 0.25 start + 0.5 control + 0.25 end.
						double t = step / 8.0, s = 1.0 - t;
						if (controls == 1)
							addPoint(s * s * x0 + 2 * s * t * x[i] + t * t * x[end], s * s * y0 + 2 * s * t * y[i] + t * t * y[end]);
						else
							addPoint(s * s * s * x0 + 3 * s * s * t * x[i] + 3 * s * t * t * x[i + 1] + t * t * t * x[end],
									s * s * s * y0 + 3 * s * s * t * y[i] + 3 * s * t * t * y[i + 1] + t * t * t * y[end]);
					}
					// Skips the controls and the end point already added; the loop's increment
					// then moves past the end.
					i = end;
					break;
				}
				default:
					// Type 5 and any other unknown value add a plain point.
					addPoint(x[i], y[i]);
			}
		}
		// Draws the last primitive when the geometry does not end with type 1.
		flushPath(outline);
	}

	public void renderGeometry(DoubleGeometry geometry)
	{
		renderGeometry(geometry, false);
	}

	public void renderGeometryOutline(DoubleGeometry geometry)
	{
		renderGeometry(geometry, true);
	}

	public void renderRectangle(double x, double y, double dx, double dy)
	{
		transform(x, y);
		graphics.drawRect((int)Math.round(point.x), (int)Math.round(point.y), (int)Math.round(dx), (int)Math.round(dy));
	}

	public void renderFilledRectangle(double x, double y, double dx, double dy)
	{
		transform(x, y);
		graphics.fillRect((int)Math.round(point.x), (int)Math.round(point.y), (int)Math.round(dx), (int)Math.round(dy));
	}

	public void renderRoundRect(double x, double y, double width, double height, double arcW, double arcH)
	{
		transform(x, y);
		// Position and size are rounded, but the arc sizes are truncated.
		graphics.drawRoundRect((int)Math.round(point.x), (int)Math.round(point.y), (int)Math.round(width), (int)Math.round(height), (int)arcW, (int)arcH);
	}

	public void renderFilledRoundRect(double x, double y, double width, double height, double arcW, double arcH)
	{
		transform(x, y);
		graphics.fillRoundRect((int)Math.round(point.x), (int)Math.round(point.y), (int)Math.round(width), (int)Math.round(height), (int)arcW, (int)arcH);
	}

	public void renderEllipse(double x, double y, double dx, double dy)
	{
		transform(x, y);
		graphics.drawOval((int)Math.round(point.x), (int)Math.round(point.y), (int)Math.round(dx), (int)Math.round(dy));
	}

	public void renderFilledEllipse(double x, double y, double dx, double dy)
	{
		transform(x, y);
		graphics.fillOval((int)Math.round(point.x), (int)Math.round(point.y), (int)Math.round(dx), (int)Math.round(dy));
	}

	/**
	 * Draws AWT images and pixel images; a pixel image is copied into an AWT image once per
	 * setModified. Only an affine matrix applies to images.
	 */
	public void renderImage(RenderImage image, double x, double y)
	{
		java.awt.Image awt_image;

		// Any image that is not an AWTRenderImage must be a BufferedRenderImage, or the cast
		// throws ClassCastException.
		if (image instanceof AWTRenderImage) awt_image = ((AWTRenderImage)image).image;
		else
		{
			BufferedRenderImage pixels = (BufferedRenderImage)image;
			// The cache is keyed by object identity and modification count, so drawing two pixel
			// images in turn converts each of them every time.
			if (pixels != pixel_source || pixels.modification != pixel_modification)
			{
				// A new BufferedImage is made only when the size differs; otherwise the old one is
				// overwritten.
				if (pixel_image == null || pixel_image.getWidth() != pixels.width || pixel_image.getHeight() != pixels.height)
					pixel_image = new BufferedImage(pixels.width, pixels.height, BufferedImage.TYPE_INT_ARGB);
				// data holds one ARGB int per pixel, row by row, with a scan width of
				// pixels.width.
				pixel_image.setRGB(0, 0, pixels.width, pixels.height, pixels.data, 0, pixels.width);
				pixel_source = pixels;
				pixel_modification = pixels.modification;
			}
			awt_image = pixel_image;
		}

		// x and y are rounded and are not passed through a perspective matrix.
		graphics.drawImage(awt_image, (int)Math.round(x), (int)Math.round(y), null);
	}

	public double getFontAscent()
	{
		// Metrics come from the graphics' current font and are whole pixels.
		return graphics.getFontMetrics().getAscent();
	}

	public double getFontDescent()
	{
		return graphics.getFontMetrics().getDescent();
	}

	public double getFontWidth(char character)
	{
		return graphics.getFontMetrics().charWidth(character);
	}

	public double getFontWidth(String text)
	{
		return graphics.getFontMetrics().stringWidth(text);
	}
}
