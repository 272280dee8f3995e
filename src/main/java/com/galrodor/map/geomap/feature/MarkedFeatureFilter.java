/*
 * Object filter, shared through the stateless INSTANCE, that casts each object to Feature and
 * keeps it only when flag bit 0x10 is set.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.map.geomap.util.ObjectFilter;

class MarkedFeatureFilter implements ObjectFilter
{
    public static final MarkedFeatureFilter INSTANCE = new MarkedFeatureFilter();

    public boolean keep(Object o)
    {
        Feature f = (Feature)o;
        // keep features with the mark bit set
        return((f.flags & 0x10) != 0);
    }
}
