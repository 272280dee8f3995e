/*
 * Runs one vicinity search per record around the same position and copies the leading results into
 * that record. Each search stops when the record has no room left or a feature lies beyond the
 * distance limit.
 */
package com.galrodor.map.geomap.feature.vicinity;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.util.holder.DoubleHolder;

/**
 * Answers several vicinity queries around one position at once.
 */
public class NearestFeatureTool
{
    protected FeatureDatabase database;

    public NearestFeatureTool(FeatureDatabase database)
    { this.database = database; }

    /**
     * Fills each record with the nearest features of its typecodes that lie within max_distance
     * metres of (lon, lat).
     */
    public void getNearestFeatures(double lon, double lat, double max_distance, NearestFeatureRecord[] records)
    {
        DoubleHolder d = new DoubleHolder();
        for(int i = 0; i < records.length; i++)
        {
            NearestFeatureRecord r = records[i];
            // Each record gets its own search and measure, so records with overlapping typecodes
            // are searched separately.
            VicinityFeatureEnumeration e = database.loadFeaturesInVicinity(r.typecodes, new WGS84VicinityMeasure(lon, lat));
            r.result_num = 0;
            Feature f;
            // Room is checked before nextFeature, so no feature is taken beyond it; the distance
            // is tested after nextFeature has filled d, and since features come nearest first, the
            // first one too far ends the list.
            while(r.result_num < r.feature.length && (f = e.nextFeature(d)) != null && d.value <= max_distance)
            {
                r.feature[r.result_num] = f;
                r.distance[r.result_num] = d.value;
                r.result_num++;
            }
        }
    }
}
