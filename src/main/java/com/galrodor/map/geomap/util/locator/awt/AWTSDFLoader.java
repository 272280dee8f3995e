/*
 * Subclasses the loader only to replace default_locators with an anonymous CombinedResourceLocator
 * that overrides the two image lookups.
 */
package com.galrodor.map.geomap.util.locator.awt;

import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.locator.CombinedResourceLocator;
import com.galrodor.map.geomap.util.locator.SDFLoader;

import java.io.InputStream;

/**
 * An SDFLoader whose locator chain decodes images with AWT: an image that no locator of the
 * chain provides itself is read from the chain's stream for that name.
 */
public class AWTSDFLoader extends SDFLoader
{
	public AWTSDFLoader()
	{
		default_locators = new CombinedResourceLocator()
		{
			public RenderImage getImage(String location) throws Exception
			{
				RenderImage image = super.getImage(location);
				if (image != null) return image;

				InputStream in = getStream(location);
				if (in == null) return null;
				try
				{
					// The stream is read fully before decoding, and the finally closes it even
					// when decoding throws.
					return new AWTRenderImage(in.readAllBytes());
				}
				finally
				{
					in.close();
				}
			}

			public RenderImage getImage(byte[] image_data) throws Exception
			{
				RenderImage image = super.getImage(image_data);
				// Unlike the lookup by name, this fallback never returns null: bytes that cannot
				// be decoded throw from AWTRenderImage.
				return image != null ? image : new AWTRenderImage(image_data);
			}
		};
	}
}
