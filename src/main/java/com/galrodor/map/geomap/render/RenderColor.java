/*
 * Keeps colour channels as floats and compares colours by r, g and b only.
 */
package com.galrodor.map.geomap.render;

/**
 * An RGBA colour. The channels are floats from 0 to 1; the int constructors take 0..255.
 */
public class RenderColor
{
	public static final RenderColor	BLACK	= new RenderColor(0, 0, 0);
	public static final RenderColor	WHITE	= new RenderColor(255, 255, 255);
	public static final RenderColor	RED		= new RenderColor(255, 0, 0);
	public static final RenderColor	GREEN	= new RenderColor(0, 255, 0);
	public static final RenderColor	BLUE	= new RenderColor(0, 0, 255);
	public static final RenderColor	YELLOW	= new RenderColor(255, 255, 0);

	public float	r, g, b, a;

	public RenderColor(int r, int g, int b)
	{
		this(r, g, b, 1.0f);
	}

	public RenderColor(int r, int g, int b, int a)
	{
		// The int alpha is in 0..255, like the colour channels.
		this(r, g, b, a / 255.0f);
	}

	public RenderColor(int r, int g, int b, float a)
	{
		// Values are not clamped, so inputs outside 0..255 give channels outside 0..1.
		this.r = r / 255.0f;
		this.g = g / 255.0f;
		this.b = b / 255.0f;
		this.a = a;
	}

	public RenderColor(RenderColor color)
	{
		r = color.r;
		g = color.g;
		b = color.b;
		a = color.a;
	}

	/**
	 * Colours are equal by r, g and b, so that colours parsed from "black" and "#000000" are one
	 * key (SVGImage's colorMap); alpha is left out, as it comes from the opacity set afterwards.
	 */
	public boolean equals(Object o)
	{
		return o instanceof RenderColor && r == ((RenderColor)o).r && g == ((RenderColor)o).g && b == ((RenderColor)o).b;
	}

	public int hashCode()
	{
		// Built from r, g and b only, matching equals; WHITE gives 0xffffff.
		return Math.round(r * 255) << 16 ^ Math.round(g * 255) << 8 ^ Math.round(b * 255);
	}
}
