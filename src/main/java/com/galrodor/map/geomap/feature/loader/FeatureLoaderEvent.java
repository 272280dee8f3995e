/*
 * Carries the loader that changed and a type code. Both fields are public and set by the
 * constructor, and listeners read them directly.
 */
package com.galrodor.map.geomap.feature.loader;

/**
 * type: 2 the loader's features are initialized (its bounds are known), 4 a loading step.
 */
public class FeatureLoaderEvent
{
    public FeatureLoader loader;
    public int type;

    public FeatureLoaderEvent(FeatureLoader loader, int type)
    {
        this.loader = loader;
        this.type = type;
    }
}
