/*
 * Builds a BitReader over a FileDataReader for the named file, letting the locator resolve the
 * name when it is a FileLocator.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.map.geomap.util.io.BitReader;
import com.galrodor.map.geomap.util.io.FileDataReader;
import com.galrodor.map.geomap.util.locator.FileLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;

import java.io.File;

/**
 * Opens an EBMD file for bit reading; a FileLocator resolves the name first, otherwise it is taken
 * as a path.
 */
class EBMDBitReaderFactory
{
	static BitReader get (StreamLocator locator, String fileName) throws Exception
	{
		// If getFile returns null, or the locator is of any other type, the name is used as a
		// plain path.
		File file = (locator instanceof FileLocator) ? ((FileLocator)locator).getFile (fileName) : null;
		return new BitReader (new FileDataReader ((file != null) ? file : new File (fileName)));
	}
}
