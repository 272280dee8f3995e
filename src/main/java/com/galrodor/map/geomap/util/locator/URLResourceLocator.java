/*
 * Resolves every lookup through getURL: getStream opens the resulting URL, and getFile accepts
 * only file URLs that exist. A malformed name makes each method return null rather than throw.
 */
package com.galrodor.map.geomap.util.locator;

import com.galrodor.map.geomap.render.RenderImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Resolves names relative to a base URL ("file:/maps/" + "a.sdf" gives "file:/maps/a.sdf"); names
 * that are URLs themselves are used as they are. Without a base only such names are found. Images
 * are not decoded here, so both getImage calls return null.
 */
public class URLResourceLocator implements ResourceLocator
{
	protected String	base_path	= null;

	/**
	 * A base without a trailing '/' is taken as a directory all the same.
	 */
	public URLResourceLocator(String base_path)
	{
		if (base_path != null && !base_path.endsWith("/")) base_path += "/";
		this.base_path = base_path;
	}

	public URL getURL(String location)
	{
		try
		{
			return base_path == null ? new URL(location) : new URL(new URL(base_path), location);
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	/**
	 * A missing resource (no file, HTTP 404) gives null.
	 */
	public InputStream getStream(String location) throws Exception
	{
		URL url = getURL(location);
		try
		{
			return url == null ? null : url.openStream();
		}
		catch (FileNotFoundException e)
		{
			return null;
		}
	}

	/**
	 * Only "file:" URLs have files.
	 */
	public File getFile(String location)
	{
		URL url = getURL(location);
		if (url == null || !url.getProtocol().equals("file")) return null;

		try
		{
			// Going through toURI decodes escapes such as %20 in the path; any failure here yields
			// null.
			File file = new File(url.toURI());
			return file.exists() ? file : null;
		}
		catch (Exception e)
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
