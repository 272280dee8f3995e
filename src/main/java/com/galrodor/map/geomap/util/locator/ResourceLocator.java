/*
 * Combines stream, image and file lookup with URL resolution.
 */
package com.galrodor.map.geomap.util.locator;

import java.net.URL;

/**
 * A locator for streams, images, files and URLs.
 */
public interface ResourceLocator extends ImageLocator, FileLocator
{
	public URL getURL(String location);
}
