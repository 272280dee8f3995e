/*
 * Receives progress reports and the finished route of a routing task.
 */
package com.galrodor.map.geomap.feature.navigation;

public interface RoutingTaskListener
{
    public void progress(float progress);

    public void finished(RouteFeature route);
}
