/*
 * Source of distance-ordered feature lists for given typecodes, measured by the given
 * VicinityMeasure.
 */
package com.galrodor.map.geomap.feature.vicinity;

/**
 * A loader that can list the features of some typecodes nearest to a place.
 */
public interface VicinityFeatureLoader
{
    public void enableVicinity(boolean value);

    public VicinityFeatureEnumeration loadFeaturesInVicinity(String[] typecodes, VicinityMeasure measure);
}
