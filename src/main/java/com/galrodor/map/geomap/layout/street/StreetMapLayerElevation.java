/*
 * Layers implementing this get the elevation database handed in through a single setter.
 */
package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.terrain.ElevationDatabase;

/**
 * A layer that draws from the elevation database of the map.
 */
public interface StreetMapLayerElevation
{
	public void setElevation(ElevationDatabase elevation);
}
