/*
 * Draws engine primitives with Paint objects kept in step with the engine state. setColor, setFont
 * and setRenderQuality update every affected paint at once, and each stroke setter calls
 * setupStroke to rebuild width, join, cap and dash. Filled shapes use fill, lines and outlines use
 * stroke, and text uses text with textBorder for its rim. path and rect are scratch objects reused
 * by every call.
 */
package com.galrodor.android.geomap.render;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.render.BufferedRenderImage;
import com.galrodor.map.geomap.render.OfflineRenderImage;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.render.RenderImage;

/**
 * The 2D engine over an Android Canvas ("render2D" in a theme). Lines are drawn with the polyline
 * width plus the border on both sides; a low render quality turns antialiasing off. Offline images
 * are bitmaps of the same density.
 */
public class RenderEngineCanvas2D extends RenderEngineCanvas
{
	protected Paint fill = new Paint();
	protected Paint stroke = new Paint();
	protected Paint text = new Paint();
	protected Paint textBorder = new Paint();
	/**
	 * FILTER_BITMAP_FLAG smooths bitmaps scaled into their target rectangle.
	 */
	protected Paint image = new Paint(Paint.FILTER_BITMAP_FLAG);
	protected Path path = new Path();
	protected RectF rect = new RectF();

	public RenderEngineCanvas2D()
	{
		fill.setStyle(Paint.Style.FILL);
		stroke.setStyle(Paint.Style.STROKE);
		textBorder.setStyle(Paint.Style.STROKE);
		textBorder.setStrokeJoin(Paint.Join.ROUND);
		// The paints start with Android defaults, so the engine's initial quality, color, font and
		// stroke values are pushed into them here.
		setRenderQuality(RENDER_QUALITY_HIGH);
		setColor(color);
		setFont(font);
		setupStroke();
	}

	public void setColor(RenderColor color)
	{
		super.setColor(color);
		// Components are 0 to 1 floats scaled to 0 to 255; e.g. a = 0.5 gives round(127.5) = 128.
		int argb = Color.argb(Math.round(color.a * 255), Math.round(color.r * 255), Math.round(color.g * 255), Math.round(color.b * 255));
		fill.setColor(argb);
		stroke.setColor(argb);
		text.setColor(argb);
		textBorder.setColor(argb);
	}

	/** Style bit 1 is bold, 2 italic; the size is in map pixels. */
	public void setFont(RenderFont font)
	{
		super.setFont(font);
		// Masking with 3 drops higher style bits. Text and border get the same typeface and size
		// so the rim lines up with the glyphs.
		Typeface typeface = Typeface.create(font.getFamily(), font.getStyle() & 3);
		text.setTypeface(typeface);
		text.setTextSize(font.getSize());
		textBorder.setTypeface(typeface);
		textBorder.setTextSize(font.getSize());
	}

	public void setRenderQuality(int quality)
	{
		super.setRenderQuality(quality);
		// Only the lowest quality turns antialiasing off; every other level keeps it on.
		boolean antialias = quality != RENDER_QUALITY_LOW;
		fill.setAntiAlias(antialias);
		stroke.setAntiAlias(antialias);
		text.setAntiAlias(antialias);
		textBorder.setAntiAlias(antialias);
	}

	protected void setupStroke()
	{
		// The border lies on both sides, so e.g. width 4 with border 1 strokes 6 pixels, while the
		// text border is the 2 pixel rim alone.
		stroke.setStrokeWidth((float)(polyline_width + 2.0 * border_width));
		// Any join other than round becomes bevel, and any cap other than round becomes butt.
		stroke.setStrokeJoin(join_rule == JOIN_ROUND ? Paint.Join.ROUND : Paint.Join.BEVEL);
		stroke.setStrokeCap(cap_rule == CAP_ROUND ? Paint.Cap.ROUND : Paint.Cap.BUTT);
		// dashes and gaps of the segment length
		float segment = (float)polyline_segment_length;
		// null clears a dash left from an earlier dashed style.
		stroke.setPathEffect(polyline_style == POLYLINE_DASHED ? new DashPathEffect(new float[] { segment, segment }, 0) : null);
		textBorder.setStrokeWidth((float)(2.0 * border_width));
	}

	public void setPolylineWidth(double width)
	{
		// Each stroke setter stores the value in the engine first, because setupStroke reads the
		// stored fields.
		super.setPolylineWidth(width);
		setupStroke();
	}

	public void setBorderWidth(double width)
	{
		super.setBorderWidth(width);
		setupStroke();
	}

	public void setPolylineStyle(int style)
	{
		super.setPolylineStyle(style);
		setupStroke();
	}

	public void setPolylineSegmentLength(double length)
	{
		super.setPolylineSegmentLength(length);
		setupStroke();
	}

	public void setJoinCapRule(int join_rule, int cap_rule)
	{
		super.setJoinCapRule(join_rule, cap_rule);
		setupStroke();
	}

	public boolean supportsOfflineImages()
	{
		return true;
	}

	public OfflineRenderImage createOfflineRenderImage(int width, int height)
	{
		// The current density is handed on, so the offline bitmap matches the canvas resolution.
		return new OfflineRenderImageAndroid(width, height, (float)density);
	}

	public void clear()
	{
		// Covers only the render bounds, with the current color through fill.
		canvas.drawRect((float)render_bounds.x, (float)render_bounds.y, (float)(render_bounds.x + render_bounds.dx), (float)(render_bounds.y + render_bounds.dy), fill);
	}

	public void renderLine(double x1, double y1, double x2, double y2)
	{
		// Uses stroke, so the line is as wide as polyline plus both borders.
		canvas.drawLine((float)x1, (float)y1, (float)x2, (float)y2, stroke);
	}

	public void renderString(String str, double x, double y)
	{
		canvas.drawText(str, (float)x, (float)y, text);
	}

	public void renderRotatedString(String str, double x, double y, double angle)
	{
		renderRotated(str, x, y, angle, text);
	}

	public void renderStringBorder(String str, double x, double y)
	{
		canvas.drawText(str, (float)x, (float)y, textBorder);
	}

	public void renderRotatedStringBorder(String str, double x, double y, double angle)
	{
		renderRotated(str, x, y, angle, textBorder);
	}

	private void renderRotated(String str, double x, double y, double angle, Paint paint)
	{
		// save and restore keep the translate and rotate local to this string, which is drawn at
		// the origin of the turned frame. The angle comes in radians and Canvas.rotate takes
		// degrees.
		canvas.save();
		canvas.translate((float)x, (float)y);
		canvas.rotate((float)Math.toDegrees(angle));
		canvas.drawText(str, 0, 0, paint);
		canvas.restore();
	}

	/**
	 * Entry types: 1 ends a primitive, 2 starts a line, 3 an area, 4 a hole of the area, 5 is a
	 * straight segment and 6 a curve control point (one for a quadratic, two for a cubic curve).
	 * Outlines stroke the areas instead of filling them.
	 */
	protected void renderGeometry(DoubleGeometry geo, boolean outline)
	{
		double[] x = geo.x, y = geo.y;
		byte[] types = geo.types;
		// area tells whether the current primitive began with type 3; flushPath uses it to close
		// and fill.
		boolean area = false;

		path.reset();
		for (int i = 0; i < geo.size; i++)
		{
			// E.g. types 3,5,5,5,4,5,5,5,1 draw two rings: 3 starts the path, 4 closes the outer
			// ring and starts the inner one in the same path, and 1 fills both together, so the
			// fill rule decides whether the inner ring is a hole.
			switch (types[i])
			{
				case 1:
					flushPath(area, outline);
					break;
				case 2:
				case 3:
					// A new start flushes the previous primitive, so consecutive primitives do not
					// merge into one path.
					flushPath(area, outline);
					area = types[i] == 3;
					path.moveTo((float)x[i], (float)y[i]);
					break;
				case 4:
					path.close();
					path.moveTo((float)x[i], (float)y[i]);
					break;
				case 6:
					// A control point followed by a segment point makes a quadratic curve.
					// Otherwise two controls and an end (6,6,5) make a cubic, and i skips the
					// points used.
					if (types[i + 1] == 5)
					{
						path.quadTo((float)x[i], (float)y[i], (float)x[i + 1], (float)y[i + 1]);
						i++;
					}
					else
					{
						path.cubicTo((float)x[i], (float)y[i], (float)x[i + 1], (float)y[i + 1], (float)x[i + 2], (float)y[i + 2]);
						i += 2;
					}
					break;
				// Type 5 and any other value draw a straight segment.
				default:
					path.lineTo((float)x[i], (float)y[i]);
			}
		}
		// The last primitive is drawn even without a closing 1.
		flushPath(area, outline);
	}

	private void flushPath(boolean area, boolean outline)
	{
		// An empty path draws nothing; reset runs either way so the next primitive starts clean.
		if (!path.isEmpty())
		{
			if (area)
			{
				path.close();
				path.setFillType(fill_rule == FILL_EVEN_ODD ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
			}
			// Lines and area outlines use stroke; only filled areas use fill.
			canvas.drawPath(path, area && !outline ? fill : stroke);
		}
		path.reset();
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
		canvas.drawRect((float)x, (float)y, (float)(x + dx), (float)(y + dy), stroke);
	}

	public void renderFilledRectangle(double x, double y, double dx, double dy)
	{
		canvas.drawRect((float)x, (float)y, (float)(x + dx), (float)(y + dy), fill);
	}

	/** The arcs are the diameters of the corners. */
	public void renderRoundRect(double x, double y, double width, double height, double arcW, double arcH)
	{
		rect.set((float)x, (float)y, (float)(x + width), (float)(y + height));
		// Android takes radii, so the arcs are halved; e.g. arcs of 10 give a corner radius of 5.
		canvas.drawRoundRect(rect, (float)arcW / 2, (float)arcH / 2, stroke);
	}

	public void renderFilledRoundRect(double x, double y, double width, double height, double arcW, double arcH)
	{
		rect.set((float)x, (float)y, (float)(x + width), (float)(y + height));
		canvas.drawRoundRect(rect, (float)arcW / 2, (float)arcH / 2, fill);
	}

	public void renderEllipse(double x, double y, double dx, double dy)
	{
		rect.set((float)x, (float)y, (float)(x + dx), (float)(y + dy));
		canvas.drawOval(rect, stroke);
	}

	public void renderFilledEllipse(double x, double y, double dx, double dy)
	{
		rect.set((float)x, (float)y, (float)(x + dx), (float)(y + dy));
		canvas.drawOval(rect, fill);
	}

	/** Draws bitmap images and pixel images at their size in map pixels. */
	public void renderImage(RenderImage img, double x, double y)
	{
		Bitmap bitmap;
		// A bitmap image is drawn as it is. Any other image must be a BufferedRenderImage, whose
		// ARGB ints are copied into a new bitmap on each call.
		if (img instanceof RenderImageAndroidBitmap)
			bitmap = ((RenderImageAndroidBitmap)img).bitmap;
		else
		{
			BufferedRenderImage pixels = (BufferedRenderImage)img;
			bitmap = Bitmap.createBitmap(pixels.data, pixels.width, pixels.height, Bitmap.Config.ARGB_8888);
		}
		// The target is the image's size in map pixels. On the density-scaled canvas, a bitmap
		// holding density times that many pixels lands about one pixel per screen pixel.
		rect.set((float)x, (float)y, (float)x + img.getWidth(), (float)y + img.getHeight());
		canvas.drawBitmap(bitmap, null, rect, image);
	}

	public double getFontAscent()
	{
		// Paint.ascent is negative above the baseline, so it is negated to give a positive height.
		return -text.ascent();
	}

	public double getFontDescent()
	{
		return text.descent();
	}

	public double getFontWidth(char character)
	{
		return text.measureText(String.valueOf(character));
	}

	public double getFontWidth(String str)
	{
		return text.measureText(str);
	}
}
