/*
 * Paints an SVG symbol at the center of the target area and registers its drawn area as a label
 * constraint so labels avoid it. The painter is configured from the "symbol" sub-node in init and
 * loads its resources before painting.
 */
package com.galrodor.map.geomap.layout.street.top;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.layout.labeling.LabelConstraint;
import com.galrodor.map.geomap.layout.labeling.LabelMatcher;
import com.galrodor.map.geomap.layout.street.MapLayer;
import com.galrodor.map.geomap.layout.street.symbol.SymbolPainterSVG;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

/**
 * this layer draws a symbol in the middle of the screen
 */
public class PositionLayer extends MapLayer
{
	SymbolPainterSVG painter = new SymbolPainterSVG();

	public void init( SDFNode props, StreamLocator locator ) throws Exception {
		super.init( props, locator );

		painter.init( props.getSDFNode( "symbol" ), locator );
	}

	public void loadResources( DrawPointTransformation transform ) {
		painter.loadResources();
	}

	public void paintTop( RenderContext render_context, RenderEngine render_engine, DrawPointTransformation transform ) {
		BoundingBox bb = transform.getTargetBoundingBox();

		// The center is half the target width and height, measured from the origin rather than
		// from bb.x and bb.y.
		painter.paint( render_engine, bb.dx / 2, bb.dy / 2, 10, 0 );
	}

	/**
	 * Reused for every call to avoid allocating a box per frame.
	 */
	BoundingBox _bb = new BoundingBox();

	public void addLabelConstraints( RenderContext render_context, RenderEngine render_engine, 
		DrawPointTransformation transform, LabelMatcher label_matcher ) {

		BoundingBox bb = transform.getTargetBoundingBox();

		// Uses the same position and arguments as paintTop so the constraint matches the area the
		// symbol actually covers.
		painter.getDrawArea( bb.dx / 2, bb.dy / 2, 10, 0, _bb );

		LabelConstraint label_constraint = LabelConstraint.allocate();
		label_constraint.setBB( _bb.x, _bb.y, _bb.dx, _bb.dy );
		label_matcher.addLabelConstraint( label_constraint );
		
	}
}
