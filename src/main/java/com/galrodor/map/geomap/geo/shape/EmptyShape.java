/*
 * Serves as a shape with nothing in it: both calls only clear their argument.
 */
package com.galrodor.map.geomap.geo.shape;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;

/**
 * A shape without geometry: an empty box and an empty geometry.
 */
public class EmptyShape implements Shape
{
	/**
	 * It holds no state, so this one object can stand for every empty shape.
	 */
	public static final Shape INSTANCE = new EmptyShape();

	public void getBoundingBox(BoundingBox bb)
	{
		bb.clear();
	}

	public void getGeometry(DoubleGeometry result)
	{
		result.clear();
	}

	public String toString()
	{
		return "empty";
	}
}
