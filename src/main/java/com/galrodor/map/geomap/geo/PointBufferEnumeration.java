package com.galrodor.map.geomap.geo;

/**
 * A sequence of point buffers.
 */
public interface PointBufferEnumeration
{
	/**
	 * Fills points with the next buffer; returns false when there is none left.
	 */
	public boolean nextPointBuffer(DoublePointBuffer points);
}
