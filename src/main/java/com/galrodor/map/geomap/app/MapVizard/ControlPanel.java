package com.galrodor.map.geomap.app.MapVizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;

//=========================================================================
/**
 *  MapVizards main control panel
 */
public class ControlPanel
{
  // Swt GUI elements
  ExpandBar  expand_bar = null;

  // open panels
  MapPanel          map_panel = null;
  NavigationPanel   navigation_panel = null;
  SingleSearchPanel single_search_panel = null;
  AddressSearchPanel address_search_panel = null;
  RenderingPanel    rendering_panel = null;
  LayerPanel        layer_panel = null;
  DebugPanel        debug_panel = null;
  RoutingPanel      routing_panel = null;
  WayDescriptionPanel way_description_panel = null;
  SimulationPanel   simulationPanel = null;

//-------------------------------------------------------------------------
/**
 *  creation (and connection of the panels)
 */
public ControlPanel(Composite parent, boolean enable_address_panel, 
  boolean enable_routing_panel, boolean enable_way_description_panel, 
  boolean enable_simulation_panel, boolean enable_debug_panel)
{
  // create this panel
  initComponents(parent, enable_address_panel, enable_routing_panel, 
    enable_way_description_panel, enable_simulation_panel, enable_debug_panel);
}
  

//-------------------------------------------------------------------------
/**
 *  initializing with the map panel
 */
public void setMapPanel(MapPanel map_panel)
{
  // set the map panel
  this.map_panel = map_panel;
  // Navigation, rendering and layer panels are always created in initComponents, so they are not
  // null-checked; every other panel is null when its enable flag was false.
  navigation_panel.setMapPanel(map_panel);

  // the whole group of single search panel
  if(single_search_panel != null)
  {
    // The single-line and address search panels are created together under the same flag, so
    // checking one covers both.
    single_search_panel.setMapPanel(map_panel);
    // also the address search panel
    address_search_panel.setMapPanel(map_panel);
  }
  
  // the routing panel
  if(routing_panel != null)
  {
    routing_panel.setMapPanel(map_panel);
    // The way description and simulation panels passed on here are null when those panels were not
    // enabled.
    routing_panel.setWayDescriptionPanel(way_description_panel);
    routing_panel.setSimulationPanel(simulationPanel);
  }
  if(way_description_panel != null) way_description_panel.setMapPanel(map_panel);
  if(simulationPanel != null)
  {
    simulationPanel.setMapPanel(map_panel);
    // The routing panel passed here is null when routing was not enabled.
    simulationPanel.setRoutePanel(routing_panel);
  }
  
  // the other panels
  rendering_panel.setMapPanel(map_panel);
  layer_panel.setMapPanel(map_panel);
  if(debug_panel != null) debug_panel.setMapPanel(map_panel);
  
}

//-------------------------------------------------------------------------
/**
 *  access to the map panel
 */
public MapPanel getMapPanel()
{
  // Null until setMapPanel has been called.
  return map_panel;
}

//-------------------------------------------------------------------------
/**
 *  initializing with the gpsd simulation
 */
public void setGpsdSimulation(GPSDClientSimulation client)
{
  // set the gpsd simulation to the simulation panel
  if(simulationPanel != null) simulationPanel.setGpsdSimulation(client);
}


//-------------------------------------------------------------------------
/**
 *  disable some items that don't work with the native micro map platform
 */
public void setNativeMicroMapFeaturesEnabled(boolean enabled)
{
  // Each optional panel may be null when it was not enabled at construction, hence each check.
  if(single_search_panel != null)
    single_search_panel.setEnabled(enabled);
    
  if(address_search_panel != null)
    address_search_panel.setEnabled(enabled);
    
  if(routing_panel != null)
    routing_panel.setEnabled(enabled);
    
  if(simulationPanel != null)
    simulationPanel.setEnabled(false);
    
  if(way_description_panel != null)
    way_description_panel.setEnabled(enabled);
    

}

//-------------------------------------------------------------------------
/**
 *  getting the main composite of this panel
 */
public Composite getComposite()
{
  // Set by initComponents, which the constructor runs, so this is not null after construction.
  return expand_bar;
}

//-------------------------------------------------------------------------
/**
 *  GUI initialisation using SWT
 */
public void initComponents(Composite parent, boolean enable_address_panel, 
  boolean enable_routing_panel, boolean enable_way_description_panel, 
  boolean enable_simulation_panel, boolean enable_debug_panel)
{
  // create the overall expand bar
  expand_bar = new ExpandBar(parent, SWT.V_SCROLL);
  
  // show navigation panel
  navigation_panel = new NavigationPanel(expand_bar, SWT.BORDER);
  // Expand items are appended in creation order, so the order of the blocks below is the on-screen
  // order, with navigation at the top.
  ExpandItem navigation_item = new ExpandItem(expand_bar, SWT.NONE);
  navigation_item.setText("Navigate");
  navigation_item.setControl(navigation_panel.getComposite());
  // A -1 hint asks for the preferred size; an expand item does not size itself from its control,
  // so each height is set explicitly.
  Point p = navigation_panel.getComposite().computeSize(-1, -1);
  navigation_item.setHeight(p.y);
  navigation_item.setExpanded(true);  // expand first item


  // enable special address panels
  if(enable_address_panel)
  {
    // show address panel (this is the simple address panel)
    single_search_panel = new SingleSearchPanel(expand_bar, SWT.BORDER);
    ExpandItem address_item = new ExpandItem(expand_bar, SWT.NONE);
    address_item.setText("Single Line Search");
    address_item.setControl(single_search_panel.getComposite());
    p = single_search_panel.getComposite().computeSize(-1, -1);
    address_item.setHeight(p.y);
    
    // show address panel (this is the structured address panel)
    address_search_panel = new AddressSearchPanel(expand_bar, SWT.BORDER);
    ExpandItem address_item2 = new ExpandItem(expand_bar, SWT.NONE);
    address_item2.setText("Address Search");
    address_item2.setControl(address_search_panel.getComposite());
    p = address_search_panel.getComposite().computeSize(-1, -1);
    address_item2.setHeight(p.y);
  }

  // enable the routing panel
  if(enable_routing_panel)
  {
    // show panel
    routing_panel = new RoutingPanel(expand_bar, SWT.BORDER);
    ExpandItem route_item = new ExpandItem(expand_bar, SWT.NONE);
    route_item.setText("Routing");
    route_item.setControl(routing_panel.getComposite());
    p = routing_panel.getComposite().computeSize(-1, -1);
    // With a preferred height of 120 the item gets 125.
    p.y += 5; // some space below the lowest button
    route_item.setHeight(p.y);
  }

  // enable the simulation panel
  if(enable_simulation_panel)
  {
    // show panel
    simulationPanel = new SimulationPanel(expand_bar, SWT.BORDER);
    ExpandItem item = new ExpandItem(expand_bar, SWT.NONE);
    item.setText("Simulation");
    item.setControl(simulationPanel.getComposite());
    p = simulationPanel.getComposite().computeSize(-1, -1);
    p.y += 5; // some space below the lowest button
    item.setHeight(p.y);
  }
  
  // enable the way_description panel
  if(enable_way_description_panel)
  {
    // show panel
    way_description_panel = new WayDescriptionPanel(expand_bar, SWT.BORDER);
    ExpandItem desc_item = new ExpandItem(expand_bar, SWT.NONE);
    desc_item.setText("Way Description");
    desc_item.setControl(way_description_panel.getComposite());
    p = way_description_panel.getComposite().computeSize(-1, -1);
    desc_item.setHeight(p.y);
  }
  
  // show rendering panel
  rendering_panel = new RenderingPanel(expand_bar, SWT.BORDER);
  ExpandItem rending_item = new ExpandItem(expand_bar, SWT.NONE);
  rending_item.setText("Rendering");
  rending_item.setControl(rendering_panel.getComposite());
  p = rendering_panel.getComposite().computeSize(-1, -1);
  rending_item.setHeight(p.y);

  // show layer panel
  layer_panel = new LayerPanel(expand_bar, SWT.BORDER);
  ExpandItem layer_item = new ExpandItem(expand_bar, SWT.NONE);
  layer_item.setText("Layers");
  layer_item.setControl(layer_panel.getComposite());
  // The layer item gets a fixed height of 200 instead of the preferred size of its composite.
  layer_item.setHeight(200);

  // enable special debug panels
  if(enable_debug_panel)
  {
    // show debugging panel
    debug_panel = new DebugPanel(expand_bar, SWT.BORDER);
    ExpandItem debug_item = new ExpandItem(expand_bar, SWT.NONE);
    debug_item.setText("Debug");
    debug_item.setControl(debug_panel.getComposite());
    p = debug_panel.getComposite().computeSize(-1, -1);
    debug_item.setHeight(p.y);
  }

  // add free space
  expand_bar.setSpacing(5);
}

/**
 *  initialisation of the theme colours
 */
public void initTheme()
{
  // init the theme colours
  layer_panel.initTheme();
  // Both panels always exist after initComponents, so no null checks are needed.
  navigation_panel.initTheme();
}

}
