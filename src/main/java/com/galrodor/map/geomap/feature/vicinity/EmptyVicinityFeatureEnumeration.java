/*
 * A shared enumeration that is at its end from the start: nextFeature always returns null and
 * never touches the holder.
 */
package com.galrodor.map.geomap.feature.vicinity;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.util.holder.DoubleHolder;

public class EmptyVicinityFeatureEnumeration implements VicinityFeatureEnumeration
{
    public static final VicinityFeatureEnumeration INSTANCE = new EmptyVicinityFeatureEnumeration();

    public Feature nextFeature(DoubleHolder distance)
    { return(null); }
}
