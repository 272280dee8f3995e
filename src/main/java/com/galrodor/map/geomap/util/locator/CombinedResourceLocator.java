/*
 * Chains locators in a Vector and answers each lookup by walking it from index 0. Locators that
 * lack the requested capability are skipped by instanceof checks. An empty chain, or one where
 * every locator returns null, yields null.
 */
package com.galrodor.map.geomap.util.locator;

import com.galrodor.map.geomap.render.RenderImage;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

/**
 * Asks its locators in order; the first answer that is not null wins. Images, files and URLs are
 * asked only of the locators that provide them.
 */
public class CombinedResourceLocator implements ResourceLocator
{
	protected Vector	locators	= new Vector();

	public void append(StreamLocator locator)
	{
		locators.addElement(locator);
	}

	public void prepend(StreamLocator locator)
	{
		// Index 0 is asked first, so a prepended locator overrides all earlier ones for the same
		// name.
		locators.insertElementAt(locator, 0);
	}

	public InputStream getStream(String location) throws Exception
	{
		InputStream in = null;

		// No catch: an exception from one locator ends the search and reaches the caller, so later
		// locators are not tried.
		for (int i = 0; in == null && i < locators.size(); i++)
			in = ((StreamLocator)locators.elementAt(i)).getStream(location);

		return in;
	}

	public RenderImage getImage(String location) throws Exception
	{
		RenderImage image = null;

		for (int i = 0; image == null && i < locators.size(); i++)
			if (locators.elementAt(i) instanceof ImageLocator)
				image = ((ImageLocator)locators.elementAt(i)).getImage(location);

		return image;
	}

	public RenderImage getImage(byte[] image_data) throws Exception
	{
		RenderImage image = null;

		for (int i = 0; image == null && i < locators.size(); i++)
			if (locators.elementAt(i) instanceof ImageLocator)
				image = ((ImageLocator)locators.elementAt(i)).getImage(image_data);

		return image;
	}

	public File getFile(String location)
	{
		File file = null;

		for (int i = 0; file == null && i < locators.size(); i++)
			if (locators.elementAt(i) instanceof FileLocator)
				file = ((FileLocator)locators.elementAt(i)).getFile(location);

		return file;
	}

	public URL getURL(String location)
	{
		URL url = null;

		// getURL needs the full ResourceLocator type, so a plain ImageLocator or FileLocator in
		// the chain is never asked for a URL.
		for (int i = 0; url == null && i < locators.size(); i++)
			if (locators.elementAt(i) instanceof ResourceLocator)
				url = ((ResourceLocator)locators.elementAt(i)).getURL(location);

		return url;
	}
}
