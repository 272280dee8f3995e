/*
 * Shows the guidance texts of a route in a single-selection list and moves the map when a row is
 * picked. setRoute rebuilds the list in item order, so a list index is also the index into the
 * stored WayDescription. The selection listener relies on that match, and it needs setMapPanel to
 * have been called before a row with a crossing is picked.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.feature.navigation.WayDescription;
import com.galrodor.map.geomap.feature.navigation.WayDescriptionItem;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

/**
 * The maneuvers of the current route, one per line; picking one centres the map on its crossing.
 */
public class WayDescriptionPanel
{
  Composite composite = null;
  List list = null;
  MapPanel map_panel = null;
  /**
   * The description behind the current rows, or null; row i shows item i.
   */
  WayDescription way_description = null;

  public WayDescriptionPanel(Composite parent, int style)
  {
    composite = new Composite(parent, style);
    composite.setLayout(new FillLayout());
    list = new List(composite, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
    // six empty rows give the panel its preferred height
    list.setItems(new String[] { "", "", "", "", "", "" });
    list.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e)
        {
          // Before any route is set, the placeholder rows are selectable but way_description is
          // null, so nothing happens.
          int index = list.getSelectionIndex();
          if (way_description != null && index >= 0 && index < way_description.getNumOfItems())
          {
            WayDescriptionItem item = way_description.getItem(index);
            // Items without a crossing leave the map where it is.
            if (item.crossing != null)
              map_panel.getMapNavigator().setPosition(item.crossing.longitude, item.crossing.latitude);
          }
        }
      });
  }

  public Composite getComposite()
  {
    return composite;
  }

  public void setMapPanel(MapPanel map_panel)
  {
    this.map_panel = map_panel;
  }

  public void setEnabled(boolean enabled)
  {
    list.setEnabled(enabled);
  }

  /** Shows the maneuvers of the route; null clears the list. */
  public void setRoute(RouteFeature route)
  {
    // Clears the list first, so a null route or a route without a description leaves it empty and
    // drops the placeholder rows.
    list.removeAll();
    way_description = (route == null) ? null : route.getGuidanceWayDescription();
    if (way_description != null)
      for (int i = 0; i < way_description.getNumOfItems(); ++i)
        list.add(way_description.getItem(i).getText());
  }
}
