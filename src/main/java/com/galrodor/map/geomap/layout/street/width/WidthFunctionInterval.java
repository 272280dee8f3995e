/*
 * Looks up a width from ascending (ppu, width) pairs, easing between neighbouring pairs with a
 * log2(1 + t) curve stored in a 512-entry table.
 */
package com.galrodor.map.geomap.layout.street.width;

import com.galrodor.map.geomap.geo.MathUtils;

public class WidthFunctionInterval implements WidthFunction
{
	static double[]		WIDTH_TABLE	= new double[512];

	double[]	intervals;


	static
	{
		double	log2 = MathUtils.log(2.0);

		for (int i = 0; i < WIDTH_TABLE.length; i++)
		{
			WIDTH_TABLE[i] = MathUtils.log(1.0 + ((double)i)/511.0) / log2;
		}
	}

	public WidthFunctionInterval(double[] intervals)
	{
		this.intervals = intervals;
	}

	public double getWidth(double ppu)
	{
		double[]	points = intervals;

		int	index = 0;

		// Stops at the first pair whose ppu is at least the requested one. For example, with pairs
		// (10,2) and (20,4), a ppu of 15 gives t 0.5, table value about 0.584 and width about
		// 3.17, while a ppu of 40 gives 4*2=8.
		while (index < points.length && !(points[index] >= ppu))
		{
			index += 2;
		}

		if (index == 0)
		{
			return points[index + 1];
		}
		else if (index == points.length)
		{
			return points[points.length - 1] * (ppu / points[points.length - 2]);
		}
		else
		{
			double	fac = (ppu - points[index - 2]) / (points[index] - points[index - 2]);

			fac = WIDTH_TABLE[(int)(511.0 * fac)];

			return points[index + 1] * (fac) + points[index - 1] * (1.0 - fac);
		}
	}
}
