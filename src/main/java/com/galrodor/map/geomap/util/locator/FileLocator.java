/*
 * Single-method lookup from a name to a File, used by CombinedResourceLocator.getFile.
 */
package com.galrodor.map.geomap.util.locator;

import java.io.File;

/**
 * Resolves names to existing files; null when there is no such file.
 */
public interface FileLocator
{
	public File getFile(String location);
}
