/*
 * Maps a pixels-per-unit scale to a drawing width.
 */
package com.galrodor.map.geomap.layout.street.width;

public interface	WidthFunction
{
	public double	getWidth(double ppu);
}
