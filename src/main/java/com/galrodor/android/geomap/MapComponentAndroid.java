/*
 * Adapts the platform-neutral MapComponent to an Android View. It registers the canvas and GL
 * render engines, takes the render engine and pixel density from the attached view, and turns map
 * and overlay update requests into repaint requests on that view. paint draws the map, redrawing
 * the map buffer only after requestMapUpdate, and then the overlays, calling any listeners queued
 * by update requests before and after. asyncExec posts work to the main thread, and findAddress
 * turns PostalAddress results into android.location.Address objects.
 */
package com.galrodor.android.geomap;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Address;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.galrodor.android.geomap.gui.MapViewInterface;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.MapUpdateListener;
import com.galrodor.map.geomap.gui.MapUpdateListenerChain;
import com.galrodor.map.geomap.gui.OnPostalAddressListener;
import com.galrodor.map.geomap.gui.PostalAddress;
import com.galrodor.map.geomap.gui.TypeMappings;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

import java.util.Locale;

public class MapComponentAndroid extends MapComponent
{
	static final String LOGTAG = MapComponentAndroid.class.getSimpleName();
		
	protected RenderColor backgroundColor = RenderColor.WHITE;
	protected DoublePoint p = new DoublePoint();	
	/**
	 * Set by requestMapUpdate and consumed and reset by paint; overlay-only updates leave it
	 * false, so the buffered map is reused.
	 */
	protected boolean update_map_buffer = false;
	protected Paint paint = new Paint();

	protected View map_view = null;
	protected Handler ui_handler = null;
	
	/**
	 * requestLoading divides the view size by this; for example, a 1080 by 1920 view at density
	 * 2.0 gives render bounds of 540 by 960.
	 */
	double density = 1.0; // screen pixels per world pixels
	
	/**
	 * Listeners queued by update requests since the last paint, which paint calls and then drops.
	 */
	protected MapUpdateListener mapUpdateListener = null;
	
	/**
	 * @see com.galrodor.map.geomap.gui.MapComponent#initTypeMappings(com.galrodor.sdf.SDFNode)
	 */
	protected void initTypeMappings(SDFNode props) throws Exception
	{
		super.initTypeMappings(props);

		// Registers three engine names with the class each stands for, alongside those of the
		// superclass.
		TypeMappings.renderEngineTypes.addType(
				"empty",
				"com.galrodor.android.geomap.render.RenderEngineCanvasEmpty");
		TypeMappings.renderEngineTypes.addType(
				"render2D",
				"com.galrodor.android.geomap.render.RenderEngineCanvas2D");
		TypeMappings.renderEngineTypes.addType(
				"render3D",
				"com.galrodor.android.geomap.render.RenderEngineGL");
	}

	/** 
	 * Handles settings for a android MapComponent
	 * background: color to set the background color
	 *  
	 * @see com.galrodor.map.geomap.gui.MapComponent#init(com.galrodor.sdf.SDFNode, com.galrodor.map.geomap.util.locator.StreamLocator)
	 */
	public void init(SDFNode props, StreamLocator locator) throws Exception
	{
		super.init(props, locator);	

		backgroundColor = 
			SDFUtil.getColor(props, "background", backgroundColor);
		
		//Use the map buffer
		map_renderable.enableMapBuffer(true);
		
		// When a view is already attached, its render engine is used.
		if(map_view != null)
			render_engine = ((MapViewInterface)map_view).getRenderEngine();
	}
	
	public void setMapView(View mapView)
	{
		// The old view's link back is cut only when it still points to this component, so a view
		// that has since been given another component keeps it.
		MapViewInterface oldMapView = (MapViewInterface)map_view;
		map_view = mapView;
		
		//Cross links
		if(oldMapView != null && oldMapView.getMapComponent() == this)
			oldMapView.setMapComponent(null);

		if(mapView != null)
		{
			render_engine = ((MapViewInterface)mapView).getRenderEngine();
			density = ((MapViewInterface)mapView).getDensity();
		}
	}

	public View getMapView()
	{
		return map_view;
	}
	
	/**
	 * Sets the render bounds from the map view size and requests loading;
	 * returns null when there is no map view.
	 * 
	 * @see com.galrodor.map.geomap.gui.MapComponent#requestLoading()
	 */
	public FeatureLoadBlock requestLoading()
	{
		// render_engine comes from the view, so without a view there is nothing to size and
		// nothing is loaded.
		if(map_view != null)
		{
			render_engine.setRenderBounds(0.0, 0.0, 
							map_view.getWidth()/density,
							map_view.getHeight()/density);
			return super.requestLoading();
		}
		else
			return null;
	}

	/** 
	 * Asks the map view to refresh the map screen.
	 * 
	 * @see com.galrodor.map.geomap.gui.MapComponent#requestMapUpdate(com.galrodor.map.geomap.gui.MapUpdateListener)
	 */
	public void requestMapUpdate(MapUpdateListener listener) 
	{
		// Listeners are concatenated, so several requests made before one paint are all notified
		// by that paint.
		if(listener != null)
			mapUpdateListener = 
				MapUpdateListenerChain.concat(mapUpdateListener, listener);
		if(map_view != null)
		{
			update_map_buffer = true;
			if(map_view != null)
				((MapViewInterface)map_view).requestRepaint();
		}
	}

	public void requestOverlayUpdate(MapUpdateListener listener) 
	{
		if(listener != null)
			mapUpdateListener = 
				MapUpdateListenerChain.concat(mapUpdateListener, listener);
		if(map_view != null)
		{
			((MapViewInterface)map_view).requestRepaint();
		}
	}
	
	public void asyncExec(Runnable runnable)
	{
		// The handler is created lazily on the main looper, so runnables run on the UI thread
		// whichever thread posts them.
		if(ui_handler == null) 
			ui_handler = new Handler(Looper.getMainLooper());
		ui_handler.post(runnable);
	}

	public void asyncExec(Runnable runnable,int milliseconds)
	{
		if(ui_handler == null) 
			ui_handler = new Handler(Looper.getMainLooper());
		ui_handler.postDelayed(runnable, milliseconds);
	}
	
	//////////////////////////////////////////////////////////////////////////////
	//Paint code
	
	
	/**
	 * @see com.galrodor.map.geomap.gui.MapComponent#performMapUpdate()
	 */
	public void performMapUpdate()
	{
		//Fill the screen with the background color.
		render_engine.setColor(backgroundColor);
		render_engine.clear();
		
		super.performMapUpdate();
	}
		
	
	AffineMatrix map_matrix = new AffineMatrix();
	AffineMatrix cur_matrix = new AffineMatrix();
	Matrix render_matrix = new Matrix();
	
	public void paint()
	{
		if(mapUpdateListener != null)
			mapUpdateListener.beforeMapUpdate();

		render_engine.initializeRendering();
		updatePerspectiveMatrix();
		render_engine.setMatrix(matrix);

		// The map buffer is refreshed only when requestMapUpdate asked for it; otherwise the
		// buffered map is drawn.
		map_renderable.enableMapBufferUpdate(update_map_buffer);
		
		render_engine.setMatrix(matrix);
				
		//Render the map
		update_map_buffer = false;
		map_renderable.performRendering(render_context, render_engine);
		
		// The matrix is cleared to null before the overlays, so they are not drawn with the map's
		// matrix.
		render_engine.setMatrix(null);
		
		//Render overlay renderables.
		overlay_renderables.performRendering(render_context, render_engine);

		render_engine.finalizeRendering();
		
		if(mapUpdateListener != null)
			mapUpdateListener.afterMapUpdate();
		
		// Dropping the chain ensures each listener runs for one paint only.
		mapUpdateListener = null;
	}

	//////////////////////////////////////////////////////////////////////////////
	//Address lookup
	
	public void findAddress(double lon, double lat, 
						final OnAndroidAddressListener listener)
	{
		// A null address is passed on as null; otherwise the fields are mapped into an
		// English-locale Address, with district and township joined by a space, and road joined to
		// the house number by a space or, when there is no number, to the crossing road by a
		// slash, so "Main St" with crossing "Oak Ave" gives "Main St/Oak Ave".
		findAddress(lon, lat, new OnPostalAddressListener()
		{
			public void onPostalAddress(PostalAddress address)
			{
				if(address == null)
					listener.onPostalAddress(null);
				else
				{
					Address new_address = new Address(Locale.ENGLISH);
					
					if(address.country != null)
						new_address.setCountryName(address.country);
					
					if(address.state != null)
						new_address.setAdminArea(address.state);
					
					if(address.county != null)
						new_address.setSubAdminArea(address.county);
					
					if(address.district != null)
					{
						if(address.township != null)
							new_address.setLocality(address.district + " " + address.township);
						else
							new_address.setLocality(address.district);
					}
					else if(address.township != null)
						new_address.setLocality(address.township);
					
					if(address.zipcode != null)
						new_address.setPostalCode(address.zipcode);
					
					if(address.road != null)
					{
						if(address.housenumber != null)
							new_address.setThoroughfare(address.road + " " + address.housenumber);
						else if(address.crossing_road != null)
							new_address.setThoroughfare(address.road + "/" + address.crossing_road);
						else
							new_address.setThoroughfare(address.road);
					}
					
					new_address.setLongitude(lon);
					new_address.setLatitude(lat);
					
					listener.onPostalAddress(new_address);
				}
			}
		});
	}

	public void dispose()
	{
		// Detaching the view first clears its link back to this component before the superclass
		// disposes the rest.
		setMapView(null);
		super.dispose();
	}
}
