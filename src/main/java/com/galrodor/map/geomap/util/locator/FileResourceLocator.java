/*
 * Maps names to local files; getStream and getURL both go through getFile, so they share its
 * existence check and base-path resolution.
 */
package com.galrodor.map.geomap.util.locator;

import com.galrodor.map.geomap.render.RenderImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Resolves names against a base directory (without one, against the working directory). Absolute
 * names are used as they are. Images are not decoded here, so both getImage calls return null.
 */
public class FileResourceLocator implements ResourceLocator
{
	protected String	base_path	= null;

	public FileResourceLocator()
	{
	}

	public FileResourceLocator(String base_path)
	{
		this.base_path = base_path;
	}

	public File getFile(String location)
	{
		// A loader without a "directory" entry asks for null.
		if (location == null) return null;

		File file = new File(location);
		// Example: base "/maps" with "a.sdf" gives /maps/a.sdf, while "/x/a.sdf" ignores the base.
		if (base_path != null && !file.isAbsolute()) file = new File(base_path, location);

		return file.exists() ? file : null;
	}

	public InputStream getStream(String location) throws Exception
	{
		File file = getFile(location);
		// A directory passes getFile but not isFile, so it yields null here rather than failing to
		// open.
		return (file == null || !file.isFile()) ? null : new FileInputStream(file);
	}

	public URL getURL(String location)
	{
		File file = getFile(location);
		try
		{
			// Only existing paths reach toURL, so a missing file gives null instead of a URL.
			return file == null ? null : file.toURI().toURL();
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	public RenderImage getImage(String location) throws Exception
	{
		return null;
	}

	public RenderImage getImage(byte[] image_data) throws Exception
	{
		return null;
	}
}
