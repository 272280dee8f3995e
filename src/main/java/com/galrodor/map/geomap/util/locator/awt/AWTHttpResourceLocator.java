/*
 * Specialises HttpResourceLocator to return images as AWTRenderImage, built either from a URL
 * resolved by getURL or from raw bytes.
 */
package com.galrodor.map.geomap.util.locator.awt;

import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.locator.HttpResourceLocator;

import java.net.URL;

public class AWTHttpResourceLocator extends HttpResourceLocator
{
    public AWTHttpResourceLocator()
    {
    }
	public AWTHttpResourceLocator(String argBasePath)
	{
		super(argBasePath);
	}
    public AWTHttpResourceLocator(String argBasePath, String argReferer)
	{
		super(argBasePath, argReferer);
	}
    
    public RenderImage getImage(String location) throws Exception 
    {
        URL url = getURL(location);
        // A location that getURL cannot resolve yields null instead of an image.
        return (url == null ? null : new AWTRenderImage(url));
    }
    
    public RenderImage getImage(byte[] image_data) throws Exception 
    {
        return new AWTRenderImage(image_data);
    }
    
}
