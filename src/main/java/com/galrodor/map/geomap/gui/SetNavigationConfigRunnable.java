/*
 * Hands a snapshot of navigation settings to the navigation loaders. The constructor copies the
 * caller's config into this runnable's own object, and run gives that same object to every
 * NavigationFeatureLoader of the database.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.navigation.NavigationConfig;
import com.galrodor.map.geomap.feature.navigation.NavigationFeatureLoader;
import com.galrodor.map.geomap.util.ObjectEnumeration;

/**
 * Hands the navigation settings to every navigation loader of the map. The settings are copied
 * when the runnable is made, since callers keep changing their object.
 */
class SetNavigationConfigRunnable implements Runnable
{
  private MapComponent mapComponent;
  /**
   * Owned by this runnable: the caller's object is only copied from, never kept.
   */
  private NavigationConfig config = new NavigationConfig();

  public SetNavigationConfigRunnable(MapComponent mapComponent, NavigationConfig config)
  {
    this.mapComponent = mapComponent;
    this.config.copyFrom(config);
  }

  public void run()
  {
    ObjectEnumeration loaders = mapComponent.getFeatureDatabase().getFeatureLoaders();
    for (Object o = loaders.nextObject(); o != null; o = loaders.nextObject())
    {
      if (o instanceof NavigationFeatureLoader)
        ((NavigationFeatureLoader)o).setNavigationConfig(config);
    }
  }
}
