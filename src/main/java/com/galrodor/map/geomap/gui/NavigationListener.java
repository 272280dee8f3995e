/*
 * Declares the callback that receives view changes.
 */
package com.galrodor.map.geomap.gui;

public interface NavigationListener
{
  public void handleNavigationEvent(NavigationEvent event);
}
