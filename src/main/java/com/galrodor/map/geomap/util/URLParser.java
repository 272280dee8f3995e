/*
 * Parses once with java.net.URI and answers each part from that result; a string that breaks URI
 * syntax throws in the constructor.
 */
package com.galrodor.map.geomap.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Splits a URL such as "http://host:4711/d1/d2" into protocol, host, port and path.
 */
public class URLParser
{
	URI uri;

	public URLParser(String url) throws URISyntaxException
	{
		uri = new URI(url);
	}

	public String getProtocol()
	{
		return uri.getScheme();
	}

	public String getHost()
	{
		return uri.getHost();
	}

	/**
	 * Returns -1 when the URL names no port.
	 */
	public int getPort()
	{
		return uri.getPort();
	}

	public String getPath()
	{
		// Percent escapes in the path come back decoded.
		return uri.getPath();
	}
}
