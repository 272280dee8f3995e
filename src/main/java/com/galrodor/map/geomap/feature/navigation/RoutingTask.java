/*
 * Input of one route calculation, plus an abort flag.
 */
package com.galrodor.map.geomap.feature.navigation;

import com.galrodor.map.geomap.geo.DoublePoint;

/**
 * A route to calculate from source to target (longitude, latitude). The search radii in metres
 * limit how far the nearest road may be.
 */
public class RoutingTask
{
    public DoublePoint source = null;
    public DoublePoint target = null;
    public String sourceText = null;
    public String targetText = null;
    public double sourceSearchRadius = 1000.0;
    public double targetSearchRadius = 1000.0;
    /**
     * volatile, so an abort from another thread is seen by code polling isAborted; once set it is
     * never cleared.
     */
    protected volatile boolean aborted = false;

    public void abort()
    { aborted = true; }

    public boolean isAborted()
    { return(aborted); }
}
