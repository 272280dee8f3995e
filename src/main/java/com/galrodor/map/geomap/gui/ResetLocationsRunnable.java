/*
 * Calls resetLocations on each NavigationFeatureLoader among the feature database's loaders and
 * passes over all others; the loaders are looked up when run is called, not at construction.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.navigation.NavigationFeatureLoader;
import com.galrodor.map.geomap.util.ObjectEnumeration;

/**
 * Drops the locations every navigation loader of the map has collected.
 */
class ResetLocationsRunnable implements Runnable
{
  private MapComponent mapComponent;

  public ResetLocationsRunnable(MapComponent mapComponent)
  { this.mapComponent = mapComponent; }

  public void run()
  {
    ObjectEnumeration loaders = mapComponent.getFeatureDatabase().getFeatureLoaders();
    for (Object o = loaders.nextObject(); o != null; o = loaders.nextObject())
    {
      if (o instanceof NavigationFeatureLoader)
        ((NavigationFeatureLoader)o).resetLocations();
    }
  }
}
