/*
 * A route feature that caches its guidance. getGuidanceWayDescription builds the maneuvers once
 * from the crossings and the config, and setWayDescriptionConfig drops that cache.
 */
package com.galrodor.map.geomap.feature.navigation;

import com.galrodor.map.geomap.feature.Feature;

/**
 * A calculated route: the shape is the route line, crossingDescription its crossings. The
 * guidance maneuvers are derived from them with the WayDescriptionConfig when first asked for.
 */
public class RouteFeature extends Feature
{
    public CrossingDescription crossingDescription = null;
    public String sourceText = null;
    public String targetText = null;
    protected WayDescriptionConfig way_description_config = null;
    protected WayDescription guidance_way_description = null;

    public synchronized void setWayDescriptionConfig(WayDescriptionConfig config)
    {
        way_description_config = config;
        // The next request rebuilds with the new config; changing crossingDescription alone is not
        // noticed.
        guidance_way_description = null;
    }

    /** Empty without crossings or config. */
    public synchronized WayDescription getGuidanceWayDescription()
    {
        if(guidance_way_description == null)
        {
            // Synchronized with the setter, so a build never pairs a stale cache with a new
            // config.
            guidance_way_description = (crossingDescription == null || way_description_config == null)
                ? new WayDescription() : way_description_config.createWayDescription(crossingDescription);
        }
        return(guidance_way_description);
    }
}
