/*
 * Opens HTTP resources through a URLConnection so that a Referer header can be added; URL
 * resolution comes from URLResourceLocator.getURL.
 */
package com.galrodor.map.geomap.util.locator;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A URL locator for HTTP servers that sends a Referer header when one is given.
 */
public class HttpResourceLocator extends URLResourceLocator
{
	protected String	referer	= null;

	/**
	 * Without a base path only full URLs are found.
	 */
	public HttpResourceLocator()
	{
		super(null);
	}

	public HttpResourceLocator(String base_path)
	{
		super(base_path);
	}

	public HttpResourceLocator(String base_path, String referer)
	{
		super(base_path);
		this.referer = referer;
	}

	public InputStream getStream(String location) throws Exception
	{
		URL url = getURL(location);
		if (url == null) return null;

		URLConnection connection = url.openConnection();
		// Must come before getInputStream, which sends the request.
		if (referer != null) connection.setRequestProperty("Referer", referer);
		try
		{
			// A missing resource raises FileNotFoundException and gives null, so the chain can
			// continue; other IO errors propagate.
			return connection.getInputStream();
		}
		catch (FileNotFoundException e)
		{
			return null;
		}
	}
}
