/*
 * Carries the kind of view change together with the DrawPointTransformation of the view it refers
 * to.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;

/**
 * A change of the map view, fired by MapNavigator. Types: 0 an animation starts, 1 an intermediate
 * view, 2 the final view.
 */
public class NavigationEvent
{
  public int type;
  public DrawPointTransformation transform;

  public NavigationEvent(int type, DrawPointTransformation transform)
  {
    this.type = type;
    this.transform = transform;
  }
}
