package com.galrodor.map.geomap.util.locator;

import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.sdf.input.ClasspathStreamFactory;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * this class implements a resource locator based on the classpath of the application
 * (so this resource locator can access file resources in a jar file which is on the
 * class path of the application)
 */
public class ClasspathResourceLocator extends ClasspathStreamFactory implements ResourceLocator 
{

	public InputStream getStream(String location) throws Exception 
	{
		return super.getStream(location);
	}

	/**
	 * Images cannot be loaded through this locator, so both overloads return null.
	 */
	public RenderImage getImage(String location) throws Exception
	{
	   return null;
	}

	public RenderImage getImage(byte[] image_data) throws Exception
	{
	   return null;
	}
	
	/**
	 * A classpath entry has no File, so this returns null.
	 */
	public File getFile(String location)
	{
		return null;
	}

	public URL getURL(String location)
	{
		if(location.startsWith("http://") == true){
		    return null;
		}
		
		ClassLoader cl = getClass().getClassLoader();
		return cl.getResource(location);
	}
	
	public String toString()
	{
		return getClass().getName();
	}
	
}
