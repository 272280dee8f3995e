/*
 * Told once whether a location task produced a location.
 */
package com.galrodor.map.geomap.feature.navigation;

public interface LocationTaskListener
{
    /** success is false when the location could not be determined. */
    public void finished(boolean success);
}
