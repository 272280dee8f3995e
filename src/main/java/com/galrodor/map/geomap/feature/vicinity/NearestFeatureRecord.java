/*
 * Holds one query and its answers: the tool fills the first result_num slots of feature and
 * distance in step, and slots past result_num are not cleared.
 */
package com.galrodor.map.geomap.feature.vicinity;

import com.galrodor.map.geomap.feature.Feature;

/**
 * One query of NearestFeatureTool: the typecodes to look for and room for max results, which the
 * tool fills nearest first.
 */
public class NearestFeatureRecord
{
    public String[] typecodes;
    public int result_num = 0;
    public Feature[] feature;
    public double[] distance;

    public NearestFeatureRecord(String[] typecodes, int max)
    {
        this.typecodes = typecodes;
        feature = new Feature[max];
        distance = new double[max];
    }
}
