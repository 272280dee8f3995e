/*
 * Hands the outcome of a background route calculation to the map window. progress only writes to
 * the debug output. finished defers all of its work to the map component through asyncExec, so the
 * routing panel, the renderable, the description panel and the map update all see the route in one
 * step, even when finished is called from another thread. Because the work runs later, the route
 * parameter is final so the Runnable can capture it.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.navigation.CrossingDescriptionItem;
import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.feature.navigation.RoutingTaskListener;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;

/**
 * Receives a route calculated for the routing panel: on the SWT thread it becomes the panel's
 * currentRoute, is drawn as dynamic features "route" and "route-crossing" (one per crossing) and
 * fills the way description panel. A failed calculation (null route) clears currentRoute.
 */
public class RoutingTaskListenerMap implements RoutingTaskListener
{
  RoutingPanel routing_panel = null;
  MapPanel map_panel = null;
  WayDescriptionPanel way_description_panel = null;

  public RoutingTaskListenerMap(RoutingPanel routing_panel, MapPanel map_panel,
                                WayDescriptionPanel way_description_panel)
  {
    this.routing_panel = routing_panel;
    this.map_panel = map_panel;
    this.way_description_panel = way_description_panel;
  }

  public void progress(float progress)
  {
    Debug.output("calculating route: " + progress);
  }

  public void finished(final RouteFeature route)
  {
    // The calling thread returns at once; the Runnable runs later on the map component's thread,
    // which is the only place this class touches widgets or the renderable.
    map_panel.getMapComponent().asyncExec(new Runnable() {
        public void run()
        {
          // Assigned before the null check so that a failed calculation also replaces any earlier
          // route.
          routing_panel.currentRoute = route;
          if (route != null)
          {
            StreetMapRenderable render = map_panel.getMapRenderable();
            // ids 1 and up, beside the route ends of the routing panel (id 0)
            route.id = 1;
            route.type = RoutingPanel.TYPE_ROUTE;
            render.addDynamicFeature(route);
            // A null crossingDescription adds no crossing features. Otherwise item i gets id 2 +
            // i, so three crossings get the ids 2, 3 and 4, all above the route's id 1.
            for (int i = 0; route.crossingDescription != null && i < route.crossingDescription.getNumOfItems(); ++i)
            {
              CrossingDescriptionItem item = route.crossingDescription.getItem(i);
              Feature feature = new Feature();
              feature.id = 2 + i;
              feature.type = RoutingPanel.TYPE_CROSSING;
              // DoublePointShape takes longitude first, then latitude, as x and y.
              feature.shape = new DoublePointShape(item.longitude, item.latitude);
              render.addDynamicFeature(feature);
            }
          }
          else
            Debug.warning("route calculation failed");
          // The description panel is optional. A null route still goes to it, and setRoute then
          // empties its list.
          if (way_description_panel != null)
            way_description_panel.setRoute(route);
          // Requested on both paths, so the map redraws after a success and after a failure.
          map_panel.getMapComponent().requestMapUpdate();
        }
      });
  }
}
