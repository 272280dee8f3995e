/*
 * Builds cache file paths from a directory and a name: getMapCacheFile only resolves the path and
 * logs when the file already exists, createMapCacheFile first makes the directory tree, and
 * createTemporaryFile makes a temp file removed at JVM exit.
 */
package com.galrodor.map.geomap.feature.loader;

import com.galrodor.debug.Debug;

import java.io.File;
import java.io.IOException;

public class
MapCacheHelper
{
  public static File
  getMapCacheFile(String map_cache_dir, String name)
  {
    File result = new File(map_cache_dir, name);
    // Existence is only logged; a missing file is still returned, so callers must test exists()
    // themselves.
    if (result.exists())
    {
      Debug.output("using map cache file '" + result.getPath());
    }

    return result;
  }

  public static File
  createMapCacheFile(String map_cache_dir, String name)
  {
    File dir = new File(map_cache_dir);
    if (!dir.exists())
      dir.mkdirs();

    File result = new File(map_cache_dir, name);
    Debug.output("creating map cache file '" + result.getPath());

    return result;
  }

  public static File
  createTemporaryFile(String name)
  throws IOException
  {
    File result = File.createTempFile("mapcache-" + name, ".tmp");
    Debug.output("creating temporary file '" + result.getPath() + "'");
    result.deleteOnExit();

    return result;
  }
}
