/*
 * Paints a compass image in a screen corner, rotated by the view's rotation. init reads the image,
 * corner margins, target size and whether to show it when the map faces north; paintTop builds a
 * screen-space affine matrix and paints the image with it.
 */
package com.galrodor.map.geomap.layout.street.top;

import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.layout.labeling.LabelMatcher;
import com.galrodor.map.geomap.layout.street.MapLayer;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.layout.svg.SVGImage;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

/**
 * draws a compass to the display
 */
public class CompassLayer extends MapLayer
{
	SVGImage image = null;

	/**
	 * position of the compass anchor, if >= 0 it's
	 * an offset from the left/top of the screen, 
	 * if < 0 it's an offset from the right/bottom
	 * of the screen
	 */
	protected double margin_x = -25, margin_y = 25;

	/**
	 * size of symbol, length of the larger edge of the image
	 */
	protected double size = 32;
	
	/**
	 * When false, the compass is hidden while the rotation is within 0.01 of zero.
	 */
	protected boolean show_if_north = true;

	public void init( SDFNode props, StreamLocator locator ) throws Exception {
		super.init( props, locator );

		image = new SVGImage();
		image.init( props, locator );

		margin_x = props.getDouble( "marginX", -25 );
		margin_y = props.getDouble( "marginY", 25 );
		size = props.getDouble( "size", 32 );
		show_if_north = props.getBoolean( "showIfNorth", true );
	}

	AffineMatrix matrix = new AffineMatrix();

	public void paintTop( RenderContext render_context, RenderEngine render_engine, DrawPointTransformation transform ) {
		setupRenderEngine( render_context, render_engine, transform );

		PerspectiveMatrix old_matrix = render_engine.getMatrix();
		// Clears the engine matrix so the image is placed only by the matrix built below; the
		// previous matrix is restored at the end.
		render_engine.setMatrix( null );

		double rotation = transform.getRotation();

		if ( show_if_north || !( rotation >= -0.01 && rotation <= 0.01 ) ) {
			BoundingBox image_bb = image.getBoundingBox();
			// The larger image edge is scaled to size, e.g. a 64 by 48 image with size 32 gives
			// scale 0.5.
			double image_size = image_bb.dx > image_bb.dy ? image_bb.dx : image_bb.dy;
			double scale = size / image_size;

			// get render bounds
			BoundingBox render_bb = render_engine.getRenderBounds();

			// determine translation in screen coordinates
			double final_tx, final_ty;
			// A negative margin counts from the far edge: with a render width of 800 at x 0 and
			// margin_x -25, the anchor lands at x 775.
			if ( margin_x >= 0 ) final_tx = render_bb.x + margin_x;
			else final_tx = render_bb.x + render_bb.dx + margin_x;
			if ( margin_y >= 0 ) final_ty = render_bb.y + margin_y;
			else final_ty = render_bb.y + render_bb.dy + margin_y;

			// Steps compose so a point is first shifted by minus the anchor, then scaled, rotated
			// and moved, leaving the image anchor exactly on the chosen screen point.
			matrix.setToIdentity();
			matrix.translate( final_tx, final_ty );
			matrix.rotate( rotation );
			matrix.scale( scale, scale );
			
			// correct anchor point
			DoublePoint old_anchor = image.getAnchor();
			matrix.translate( -old_anchor.x, -old_anchor.y );

			image.paint( render_engine, matrix );
		}
		render_engine.setMatrix( old_matrix );
	}

	/**
	 * Adds no constraints, so labels are not kept away from the compass.
	 */
	public void addLabelConstraints( RenderContext render_context, RenderEngine render_engine, 
		DrawPointTransformation transform, LabelMatcher label_matcher ) {
	}
}
