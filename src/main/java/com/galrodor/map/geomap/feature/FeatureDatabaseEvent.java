/*
 * Event passed to FeatureDatabaseListener. type holds one of the codes listed below, and loader is
 * the FeatureLoader the event concerns.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.map.geomap.feature.loader.FeatureLoader;

/**
 * type: 4 the loader's features are initialized, so its bounds are known; 7 the loader was added;
 * 8 the loader was removed.
 */
public class FeatureDatabaseEvent
{
    public int type;
    public FeatureLoader loader;

    public FeatureDatabaseEvent(int type, FeatureLoader loader)
    {
        this.type = type;
        this.loader = loader;
    }
}
