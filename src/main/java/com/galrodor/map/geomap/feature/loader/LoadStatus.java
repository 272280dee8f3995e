/*
 * Plain holder a loader fills in on request; load_text starts null.
 */
package com.galrodor.map.geomap.feature.loader;

/**
 * Filled by FeatureLoader.getLoadStatus: state 0 idle, 1 loading; progress from 0 to 1.
 */
public class LoadStatus
{
    public int load_state = 0;
    public double load_progress = 0.0;
    public String load_text = null;
}
