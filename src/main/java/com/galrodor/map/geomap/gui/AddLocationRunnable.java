/*
 * Hands one location to each NavigationFeatureLoader among the feature database's loaders and
 * passes over all other loaders. The location is kept from construction until run is called.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.feature.navigation.NavigationFeatureLoader;
import com.galrodor.map.geomap.util.ObjectEnumeration;

/**
 * Passes a measured location to every navigation loader of the map, for map matching.
 */
class AddLocationRunnable implements Runnable
{
  private MapComponent mapComponent;
  private Location location;

  public AddLocationRunnable(MapComponent mapComponent, Location location)
  {
    this.mapComponent = mapComponent;
    this.location = location;
  }

  public void run()
  {
    ObjectEnumeration loaders = mapComponent.getFeatureDatabase().getFeatureLoaders();
    // nextObject gives null once the loaders are used up, which ends the loop.
    for (Object o = loaders.nextObject(); o != null; o = loaders.nextObject())
    {
      if (o instanceof NavigationFeatureLoader)
        ((NavigationFeatureLoader)o).addLocation(location);
    }
  }
}
