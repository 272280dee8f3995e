/*
 * Callback that receives a RequestEvent for each state change of a requested block.
 */
package com.galrodor.map.geomap.feature.loader;

public interface RequestListener
{
    public void handleRequestEvent(RequestEvent event);
}
