/*
 * Callback that receives a FeatureLoaderEvent holding the loader and an event type code.
 */
package com.galrodor.map.geomap.feature.loader;

public interface FeatureLoaderListener
{
    public void handleFeatureLoaderEvent(FeatureLoaderEvent event);
}
