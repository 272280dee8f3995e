/*
 * Restricts shapes to a fixed bounding box. A shape whose box misses the clip box is dropped as
 * null, one lying fully inside is returned unchanged, and any other is clipped by BBClippingEngine
 * into a new DoubleGeometryShape. tmp_bb is reused on every call, so concurrent calls on one
 * instance share it.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.alg.BBClippingEngine;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.Shape;

public class ClippingBBFilter implements ShapeFilter {
	BoundingBox clipping_bb = null;
	BBClippingEngine clipping_engine = new BBClippingEngine();
	BoundingBox tmp_bb;

	public ClippingBBFilter( final BoundingBox bb ) {
		tmp_bb = new BoundingBox();
		clipping_bb = bb;
		clipping_engine.setClippingRect(bb);
	}

	public Shape filter( final Shape shape ) {
		shape.getBoundingBox(tmp_bb);
		if(!clipping_bb.intersects(tmp_bb)) {
			return null;
		}
		else if(clipping_bb.contains(tmp_bb)) {
			return shape;
		}
		else {
			// clip
			DoubleGeometryShape clipped_shape = new DoubleGeometryShape();
			if ( shape instanceof DoubleGeometryShape) {
				// Geometry shapes are clipped directly; other shapes are first copied into a
				// pooled DoubleGeometry, which is recycled after clipping.
				clipping_engine.clip((DoubleGeometryShape)shape, clipped_shape);
			} else {
				// convert to a geometry before clipping
				DoubleGeometry geo = DoubleGeometry.allocate();
				shape.getGeometry(geo);
				clipping_engine.clip(geo, clipped_shape);
				geo.recycle();
			}
			// A clip that leaves no points reports the shape as dropped.
			return clipped_shape.size == 0 ? null : clipped_shape;
		}
	}
}
