/*
 * Adds image loading by name or from encoded bytes; CombinedResourceLocator asks only these
 * locators for images.
 */
package com.galrodor.map.geomap.util.locator;

import com.galrodor.map.geomap.render.RenderImage;

/**
 * Loads images; null means this locator cannot provide the image.
 */
public interface ImageLocator extends StreamLocator
{
	public RenderImage getImage(String location) throws Exception;

	public RenderImage getImage(byte[] image_data) throws Exception;
}
