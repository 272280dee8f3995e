/*
 * Contract for a view bound to one map component. It exposes its render engine and density, takes
 * redraw requests from any thread, and can be paused and resumed.
 */
package com.galrodor.android.geomap.gui;

import com.galrodor.android.geomap.MapComponentAndroid;
import com.galrodor.map.geomap.render.RenderEngine;

/**
 * A View that shows a MapComponentAndroid and draws it with its own render engine.
 */
public interface MapViewInterface
{
	public void setMapComponent(MapComponentAndroid mapComponent);

	public MapComponentAndroid getMapComponent();

	public RenderEngine getRenderEngine();

	/** Screen pixels per map pixel. */
	public double getDensity();

	/** Asks for a redraw; may be called from any thread. */
	public void requestRepaint();

	public void pause();

	public void resume();

	public void enableNavigationKeys(boolean value);
}
