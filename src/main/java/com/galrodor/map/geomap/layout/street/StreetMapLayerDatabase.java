/*
 * Layers implementing this get the feature database handed in through a single setter.
 */
package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.feature.FeatureDatabase;

/**
 * A layer that reads its data from the feature database of the map.
 */
public interface StreetMapLayerDatabase
{
	public void setFeatureDatabase(FeatureDatabase database);
}
