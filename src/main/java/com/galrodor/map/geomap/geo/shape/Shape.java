package com.galrodor.map.geomap.geo.shape;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;

/**
 * The geometry of a feature.
 */
public interface Shape
{
	/**
	 * Sets bb to the box around the shape.
	 */
	public void getBoundingBox(BoundingBox bb);

	/**
	 * Replaces the content of result with the shape's geometry.
	 */
	public void getGeometry(DoubleGeometry result);
}
