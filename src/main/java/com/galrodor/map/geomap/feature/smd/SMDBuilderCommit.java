/*
 * Rewrites an SMD file while applying pending edits held in a FeatureCollection. Features removed
 * in the collection are skipped, features updated there are replaced by the collection's version,
 * and all others pass through unchanged before the normal build processing.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;

class SMDBuilderCommit extends SMDBuilder03 {
    FeatureCollection collection = null;

    public SMDBuilderCommit(FeatureCollection collection) {
        super();

        this.collection = collection;
    }
    
    public void addFeature(Feature feature) { 

        if (collection.isRemoved(feature.id)) {
            return;
        }

        if (collection.isUpdated(feature.id)) {
            super.addFeature(collection.getFeature(feature.id));
        } else {
            super.addFeature(feature);
        }

    }
}
