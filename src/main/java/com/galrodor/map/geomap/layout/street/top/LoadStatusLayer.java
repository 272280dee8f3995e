/*
 * Draws a stacked list of loading progress bars, one for each feature loader that reports
 * activity. setFeatureDatabase attaches the layer as a listener to one database; paintTop
 * enumerates that database's loaders and calls paintNextLoader for each, which draws a bar with
 * text and advances a running vertical offset. resetPaint must run before the loop so the stack
 * restarts at the top each frame.
 */
package com.galrodor.map.geomap.layout.street.top;

import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.FeatureDatabaseEvent;
import com.galrodor.map.geomap.feature.FeatureDatabaseListener;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.loader.LoadStatus;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.layout.street.MapLayer;
import com.galrodor.map.geomap.layout.street.StreetMapLayerDatabase;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.ObjectEnumeration;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

/**
 * draws a loading status to the display
 */
public class LoadStatusLayer extends MapLayer implements StreetMapLayerDatabase, FeatureDatabaseListener
{
	/**
	 * Vertical offset where the next status bar starts; set to 0 by resetPaint and advanced by
	 * paintNextLoader.
	 */
	double current_pos_y = 0;
	RenderFont font = null;
	RenderColor text_color = null;
	RenderColor foreground_color = null;
	RenderColor background_color = null;

	public void init( SDFNode props, StreamLocator locator ) throws Exception {
		super.init( props, locator );

		font = SDFUtil.getFont( props, "font", new RenderFont( "Arial", 0, 10 ) );
		text_color = SDFUtil.getColor( props, "textColor", RenderColor.BLACK );
		// A null foreground or background color skips drawing that part of the bar.
		foreground_color = SDFUtil.getColor( props, "foregroundColor", null );
		background_color = SDFUtil.getColor( props, "backgroundColor", null );
	}

	public void dispose() {
		setFeatureDatabase( null );
		super.dispose();
	}

	FeatureDatabase feature_database = null;
	/**
	 * Unregisters from the previous database before registering with the new one, so only the
	 * current database reports to this layer; passing null, as dispose does, just detaches.
	 */
	public void setFeatureDatabase( FeatureDatabase feature_database ) {
		if ( this.feature_database != null ) this.feature_database.removeFeatureDatabaseListener( this );

		this.feature_database = feature_database;

		if ( this.feature_database != null ) this.feature_database.addFeatureDatabaseListener( this );
	}
	public void handleFeatureDatabaseEvent( FeatureDatabaseEvent event ) {
	}

	public void paintTop( RenderContext render_context, RenderEngine render_engine, DrawPointTransformation transform ) {
		PerspectiveMatrix old_matrix = render_engine.getMatrix();
		render_engine.setMatrix( null );

		if ( feature_database != null ) {
			render_engine.setColor( RenderColor.BLACK );
			render_engine.setFont( font );

			// paint status of every feature loader
			resetPaint();
			ObjectEnumeration loader_names = feature_database.getFeatureLoaderNames();
			// The enumeration signals its end by returning null.
			for ( ; ; ) {
				String name = (String)loader_names.nextObject();
				if ( name == null ) break;
				FeatureLoader loader = feature_database.getFeatureLoader( name );
				if ( loader != null ) paintNextLoader( render_engine, name, loader );
			}

			render_engine.setMatrix( old_matrix );
		}
	}

	protected void resetPaint() {
		current_pos_y = 0;
	}

	protected void paintNextLoader( RenderEngine render_engine, String loader_name, FeatureLoader loader ) {
		LoadStatus load_status = new LoadStatus();
		loader.getLoadStatus( load_status );
		// state 0: nothing is being loaded
		if ( load_status.load_state == 0 ) return;
		
		// f is the loaded fraction: the foreground bar covers dx times f from the left and the
		// background bar covers the rest, e.g. dx 100 and f 0.3 give a 30 wide foreground and a 70
		// wide background starting 30 further right.
		double f = load_status.load_progress;
		String text = load_status.load_text;
			
		BoundingBox bb = render_engine.getRenderBounds();
		
		// bounding box
		double dx_text = 2 + render_engine.getFontWidth( text ) + 2;
		// Bar height is font ascent plus descent with 2 pixels padding above and below; width is
		// the text width with the same padding.
		double dy_text = 2 + render_engine.getFontAscent() + render_engine.getFontDescent() + 2;

		double x = bb.x + 2;
		double y = bb.y + 2 + current_pos_y;

		double dx = dx_text;
		double dy = dy_text;

		// background bar
		if ( background_color != null && f < 1 ) {
			render_engine.setColor( background_color );
			render_engine.renderFilledRectangle( x + 2 + dx * f, y + 2, dx * (1 - f), dy );
		}

		// foreground bar
		if ( foreground_color != null && f > 0 ) {
			render_engine.setColor( foreground_color );
			render_engine.renderFilledRectangle( x + 2, y + 2, dx * f, dy );
		}

		// text
		render_engine.setColor( text_color );
		// The baseline sits one ascent below y plus 4, i.e. inside the bar, whose top is at y plus
		// 2.
		render_engine.renderString( text, x + 4, y + 4 + render_engine.getFontAscent() );

		// The next bar starts below this one: with render bounds at y 0, the first bar has y 2 and
		// the next has y 4 plus dy.
		current_pos_y = y + dy;
	}
}
