/*
 * Abstract drawing back end that holds the current drawing state: join and cap rules, fill rule,
 * render quality, colour, font, polyline width and style, render bounds and an optional
 * perspective matrix. Subclasses supply the primitives and font metrics. The base class derives
 * the perspective bounds and caches them until the bounds or the matrix change, and it measures
 * multi-line text from the font metrics. New engines start with black and ARIAL10, and the
 * lifecycle hooks do nothing unless a subclass overrides them.
 */
package com.galrodor.map.geomap.render;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.SDFStringTokenizer;

public abstract class RenderEngine implements Initializable
{
	public static final int		JOIN_BEVEL		= 0;
	public static final int		JOIN_ROUND		= 1;
	public static final int		CAP_BUTT		= 0;
	public static final int		CAP_ROUND		= 1;

	public static final int		FILL_EVEN_ODD	= 0;
	public static final int		FILL_NON_ZERO	= 1;

	public static final int		POLYLINE_NORMAL		= 0;
	public static final int		POLYLINE_DASHED		= 1;

	/**
	 * render_quality stays RENDER_QUALITY_INVALID until setRenderQuality is called.
	 */
	public static final int		RENDER_QUALITY_INVALID	= 0;
	public static final int		RENDER_QUALITY_HIGH		= 1;
	public static final int		RENDER_QUALITY_LOW		= 2;

	protected int		join_rule				= JOIN_BEVEL;
	protected int		cap_rule				= CAP_BUTT;
	protected int		fill_rule				= FILL_EVEN_ODD;
	protected int		render_quality			= RENDER_QUALITY_INVALID;

	protected BoundingBox	render_bounds		= new BoundingBox(0.0, 0.0, 1.0, 1.0);
	/**
	 * Null marks the perspective bounds as stale; getPerspectiveBounds rebuilds them when a matrix
	 * is set.
	 */
	protected BoundingBox	perspective_bounds	= null;

	protected RenderColor	color					= null;

	protected double		polyline_width			= 1.0;
	protected double		border_width			= 0.0;
	protected int			polyline_style			= POLYLINE_NORMAL;
	protected double		polyline_segment_length	= 20.0;

	protected RenderFont	font					= null;
	protected PerspectiveMatrix	matrix			= null;
	/**
	 * This is a private copy of the last matrix given to setMatrix. Because matrix holds the
	 * caller's object, comparing against the copy still detects a change when that same object was
	 * edited and passed in again.
	 */
	protected PerspectiveMatrix	lastMatrix		= null;

	public RenderEngine()
	{
		color = RenderColor.BLACK;
		font  = RenderFont.ARIAL10;
	}

	public void setJoinRule(int rule)
	{
		int	cap_rule;

		// JOIN_ROUND is paired with CAP_ROUND, and any other value, including an unknown one, gets
		// CAP_BUTT; other pairings need setJoinCapRule.
		switch (rule)
		{
			case JOIN_ROUND:
			{
				cap_rule = CAP_ROUND;
				break;
			}
			default:
			{
				cap_rule = CAP_BUTT;
			}
		}

		setJoinCapRule(rule, cap_rule);
	}

	/**
	 * Values are stored without any range check.
	 */
	public void setJoinCapRule(int join_rule, int cap_rule)
	{
		this.join_rule = join_rule;
		this.cap_rule = cap_rule;
	}

	public int getJoinRule()
	{
		return join_rule;
	}

	public int getCapRule()
	{
		return cap_rule;
	}

	public void setFillRule(int rule)
	{
		fill_rule = rule;
	}

	public void setRenderQuality(int quality)
	{
		render_quality = quality;
	}

	public void init(SDFNode props, StreamLocator locator) throws Exception
	{
		// nothing to do...
	}

	public void setRenderBounds(double x, double y, double width, double height)
	{
		render_bounds.x = x;
		render_bounds.y = y;
		render_bounds.dx = width;
		render_bounds.dy = height;
		// Clearing the cache here makes the next getPerspectiveBounds recompute against the new
		// bounds.
		perspective_bounds = null;
	}

	public void setRenderSize(double width, double height)
	{
		setRenderBounds(0.0, 0.0, width, height);
	}

	/**
	 * Returns the field itself; edits made through it bypass the cache clearing, so new bounds
	 * should go through setRenderBounds.
	 */
	public BoundingBox getRenderBounds()
	{
		return render_bounds;
	}

	/**
	 * Without a matrix this is the render bounds. With one, it is the render bounds under the
	 * inverted matrix, cached until the render bounds change or setMatrix receives a matrix that
	 * differs from the last one.
	 */
	public BoundingBox getPerspectiveBounds()
	{
		BoundingBox result;

		if (matrix == null)
		{
			result = render_bounds;
		}
		else
		{
			if (perspective_bounds != null)
			{
				result = perspective_bounds;
			}
			else
			{
				// The matrix is copied before inverting, so the engine's own matrix stays
				// unchanged.
				PerspectiveMatrix invMatrix = new PerspectiveMatrix(matrix);
				invMatrix.invert();
				// The render bounds are copied so that applying the inverse leaves render_bounds
				// untouched.
				perspective_bounds = new BoundingBox(render_bounds);
				invMatrix.apply(perspective_bounds);

				result = perspective_bounds;
			}
		}

		return result;
	}

	public void setColor(RenderColor color)
	{
		this.color = color;
	}

	public RenderColor getColor()
	{
		return color;
	}

	public void setPolylineWidth(double width)
	{
		polyline_width = width;
	}

	public void setBorderWidth(double width)
	{
		border_width = width;
	}

	public void setPolylineSegmentLength(double length)
	{
		polyline_segment_length = length;
	}

	public void setPolylineStyle(int style)
	{
		polyline_style = style;
	}

	public void setFont(RenderFont font)
	{
		this.font = font;
	}

	public void setMatrix(PerspectiveMatrix matrix)
	{
		this.matrix = matrix;

		// A null matrix leaves lastMatrix and the cache alone, and getPerspectiveBounds then
		// returns render_bounds; setting a matrix equal to the last one keeps the cached bounds.
		if (matrix != null)
		{
			if (!matrix.equals(lastMatrix))
			{
				perspective_bounds = null;
			}

			// lastMatrix is allocated once and then overwritten in place.
			if (lastMatrix == null)
				lastMatrix = new PerspectiveMatrix(matrix);
			else
				lastMatrix.setTo(matrix);
		}
	}

	public PerspectiveMatrix getMatrix()
	{
		return matrix;
	}

	/**
	 * Lifecycle hooks that subclasses may override; here they do nothing.
	 */
	public void renderBackground()
	{
	}

	public void renderForeground()
	{
	}

	public void initializeRendering()
	{
	}

	public void finalizeRendering()
	{
	}

	/**
	 * The base engine offers no offline images, so createOfflineRenderImage returns null unless it
	 * is overridden.
	 */
	public boolean supportsOfflineImages()
	{
		return false;
	}

	public OfflineRenderImage createOfflineRenderImage(int width, int height)
	{
		return null;
	}

	public OfflineRenderImage createOfflineRenderImage()
	{
		// The casts truncate, so a width of 640.9 becomes 640.
		return createOfflineRenderImage((int)render_bounds.dx, (int)render_bounds.dy);
	}

	public void getBoundingBox(String text, double text_margin, BoundingBox bb)
	{
		SDFStringTokenizer	tokenizer = SDFStringTokenizer.allocate();

		tokenizer.reset(text, "\n\r");

		double	ywidth = 0.0;
		int		rows = 0;
		String	str;

		while (tokenizer.hasMoreTokens())
		{
			rows++;

			str = tokenizer.nextToken();
			ywidth = Math.max(ywidth, getFontWidth(str));
		}

		tokenizer.recycle();

		double	fontDescent = getFontDescent();
		double	fontHeight = getFontAscent() + fontDescent;

		bb.x  = text_margin;
		// bb.y holds one row's height including the margin, which the dy line below reuses as the
		// per-row step.
		bb.y  = fontHeight + text_margin;

		bb.dx = 2 * text_margin + ywidth;
		bb.dy = rows * bb.y;
	}

	public abstract void clear();

	public abstract void renderLine(double x1, double y1, double x2, double y2);

	public abstract void renderString(String text, double x, double y);

	public abstract void renderRotatedString(String text, double x, double y, double angle);

	public abstract void renderStringBorder(String text, double x, double y);

	public abstract void renderRotatedStringBorder(String text, double x, double y, double angle);

	public abstract void renderGeometry(DoubleGeometry geometry);

	public abstract void renderGeometryOutline(DoubleGeometry geometry);

	public abstract void renderRectangle(double x, double y, double dx, double dy);

	public abstract void renderFilledRectangle(double x, double y, double dx, double dy);

	public abstract void renderRoundRect(double x, double y, double width, double height, double arcW, double arcH);

	public abstract void renderFilledRoundRect(double x, double y, double width, double height, double arcW, double arcH);

	public abstract void renderEllipse(double x, double y, double dx, double dy);

	public abstract void renderFilledEllipse(double x, double y, double dx, double dy);

	public abstract void renderImage(RenderImage image, double x, double y);

	/**
	 * Font metrics that getBoundingBox uses to size text.
	 */
	public abstract double getFontAscent();

	public abstract double getFontDescent();

	public abstract double getFontWidth(char character);

	public abstract double getFontWidth(String text);
}
