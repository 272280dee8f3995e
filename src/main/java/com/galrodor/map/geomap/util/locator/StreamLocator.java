package com.galrodor.map.geomap.util.locator;

import com.galrodor.sdf.input.StreamFactory;

/**
 * Opens resources by name; getStream returns null when this locator does not have the resource.
 */
public interface StreamLocator extends StreamFactory
{
}
