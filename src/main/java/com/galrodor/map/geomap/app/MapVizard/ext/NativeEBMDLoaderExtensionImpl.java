/*
 * Holds a single loader. The locator is used only when the loader is created, so later calls
 * ignore their argument until the loader is disposed.
 */
package com.galrodor.map.geomap.app.MapVizard.ext;

import com.galrodor.map.geomap.feature.ebmd.EBMDNativeGuidanceFeatureLoader;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

/**
 * One native guidance loader (with routing, names and tracking), created and initialised without
 * maps on the first call and returned on every call; it is made anew once disposed.
 */
public class NativeEBMDLoaderExtensionImpl implements NativeEBMDLoaderExtension
{
  /**
   * 5 * 1024 * 1024 = 5242880, passed unchanged to the loader's constructor.
   */
  static final int CACHE_SIZE = 5 * 1024 * 1024;

  EBMDNativeGuidanceFeatureLoader loader = null;

  public FeatureLoader getNativeEBMDLoader(StreamLocator locator) throws Exception
  {
    if (loader == null || loader.isDisposed())
    {
      loader = new EBMDNativeGuidanceFeatureLoader(CACHE_SIZE);
      // An empty SDFNode gives the loader no configuration entries at init.
      loader.init(new SDFNode(), locator);
    }
    return loader;
  }
}
