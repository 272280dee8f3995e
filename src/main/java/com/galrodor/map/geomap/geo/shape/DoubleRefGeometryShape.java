/*
 * Serves a geometry held by reference as a shape: the box is rebuilt from it and the geometry
 * copied from it on every call, so both follow later changes to that geometry.
 */
package com.galrodor.map.geomap.geo.shape;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;

/**
 * A shape that refers to a geometry kept elsewhere, so changes to that geometry show through;
 * features with such a shape can be edited (Feature.isChangeable).
 */
public class DoubleRefGeometryShape implements Shape
{
	public DoubleGeometry geometry;

	public DoubleRefGeometryShape(DoubleGeometry geometry)
	{
		this.geometry = geometry;
	}

	public void getBoundingBox(BoundingBox bb)
	{
		// The box is cleared first, so it covers only this geometry and keeps nothing of bb's
		// former content.
		bb.clear();
		geometry.addToBoundingBox(bb);
	}

	public void getGeometry(DoubleGeometry result)
	{
		result.copyFrom(geometry);
	}

	public String toString()
	{
		return geometry.toString();
	}
}
