/*
 * Loader capability for navigation: it takes a configuration and measured locations, answers
 * location tasks through a listener and calculates routes.
 */
package com.galrodor.map.geomap.feature.navigation;

/**
 * A loader that can locate, route and guide.
 */
public interface NavigationFeatureLoader
{
    public void setNavigationConfig(NavigationConfig config);

    public void addLocation(Location location);

    public void getLocation(LocationTask task, LocationTaskListener listener);

    public void resetLocations();

    /** Returns true when a route was found and handed to listener.finished. */
    public boolean calculateRoute(RoutingTask task, RoutingTaskListener listener);
}
