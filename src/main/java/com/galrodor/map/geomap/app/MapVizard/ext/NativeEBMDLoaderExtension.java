/*
 * Provides a FeatureLoader for native EBMD maps, opened through a StreamLocator; repeated calls
 * yield one shared loader.
 */
package com.galrodor.map.geomap.app.MapVizard.ext;

import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.util.locator.StreamLocator;

/**
 * Gives MapVizard the loader of native (MicroMap) EBMD maps: the same initialised loader on each
 * call, which collects every map opened.
 */
public interface NativeEBMDLoaderExtension
{
  public FeatureLoader getNativeEBMDLoader(StreamLocator locator) throws Exception;
}
