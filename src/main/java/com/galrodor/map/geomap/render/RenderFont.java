/*
 * Holds a family, style and size; style bits combine, e.g. 3 is bold italic.
 */
package com.galrodor.map.geomap.render;

/**
 * A font by family, style bits (1 bold, 2 italic) and size in points.
 */
public class RenderFont
{
	public static final RenderFont	ARIAL10	= new RenderFont("Arial", 0, 10);

	protected String	family;
	protected int		style;
	protected int		size;

	public RenderFont(String family, int style, int size)
	{
		this.family = family;
		this.style = style;
		this.size = size;
	}

	public String getFamily()
	{
		return family;
	}

	public int getStyle()
	{
		return style;
	}

	public int getSize()
	{
		return size;
	}
}
