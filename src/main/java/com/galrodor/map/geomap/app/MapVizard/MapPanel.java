/*
 * Wraps the embedded SWT/AWT map component and hands its control, navigator, renderable and
 * feature database to the other panels, so they reach the map only through this object.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.MapNavigator;
import com.galrodor.map.geomap.gui.swt.MapComponentSWTAWT;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The map area of MapVizard: an AWT map component embedded in the parent composite.
 */
public class MapPanel
{
  /**
   * Created in the constructor, and every getter delegates to it.
   */
  MapComponentSWTAWT map_component = null;
  ControlPanel control_panel = null;

  public MapPanel(Composite parent)
  {
    map_component = new MapComponentSWTAWT(parent);
  }

  public void setControlPanel(ControlPanel control_panel)
  {
    this.control_panel = control_panel;
  }

  /** Applies a (merged) theme config; called again on each theme, projection or background. */
  public void init(SDFNode config, StreamLocator locator) throws Exception
  {
    map_component.init(config, locator);
    // Loading is requested after each init, so the new configuration gets loaded and shown.
    map_component.requestLoading();
  }

  public Control getControl()
  {
    return map_component.getControl();
  }

  public MapComponent getMapComponent()
  {
    return map_component;
  }

  public MapNavigator getMapNavigator()
  {
    return map_component.getMapNavigator();
  }

  public StreetMapRenderable getMapRenderable()
  {
    return map_component.getMapRenderable();
  }

  public FeatureDatabase getFeatureDatabase()
  {
    return map_component.getFeatureDatabase();
  }

  public void dispose()
  {
    // Disposal is passed on to the embedded map component.
    map_component.dispose();
  }
}
