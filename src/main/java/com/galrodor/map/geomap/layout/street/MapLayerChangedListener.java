/*
 * Callback that takes the changed layer as its only argument.
 */
package com.galrodor.map.geomap.layout.street;

/**
 * Told when a map layer changed and the map needs repainting.
 */
public interface MapLayerChangedListener
{
	public void mapLayerChanged(MapLayer layer);
}
