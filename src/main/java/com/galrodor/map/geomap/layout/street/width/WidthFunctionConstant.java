/*
 * Width function that returns one fixed width whatever ppu value it is given.
 */
package com.galrodor.map.geomap.layout.street.width;

public class	WidthFunctionConstant implements WidthFunction
{
	double	width	= 0.0;

	public WidthFunctionConstant(double value)
	{
		width = value;
	}

	public double getWidth(double ppu)
	{
		return width;
	}
}
