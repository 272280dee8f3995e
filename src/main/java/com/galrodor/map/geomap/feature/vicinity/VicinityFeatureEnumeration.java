package com.galrodor.map.geomap.feature.vicinity;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.util.holder.DoubleHolder;

/**
 * Features ordered by increasing distance.
 */
public interface VicinityFeatureEnumeration
{
    /** Returns null at the end; a non-null holder receives the distance. */
    public Feature nextFeature(DoubleHolder distance);
}
