/*
 * Single notification method without arguments, so the listener must look up itself what became
 * available.
 */
package com.galrodor.map.geomap.util;

/**
 * Told when resources that were loading in the background (for example symbol images) are ready.
 */
public interface ResourcesLoadedListener
{
	void resourcesLoaded();
}
