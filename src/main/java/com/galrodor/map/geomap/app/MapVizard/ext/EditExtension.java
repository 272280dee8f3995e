/*
 * Describes an editing extension for MapVizard: init builds the toolbar for the shell, setMapPanel
 * attaches it to a map, initTheme re-hooks input, and dispose detaches.
 */
package com.galrodor.map.geomap.app.MapVizard.ext;

import com.galrodor.map.geomap.app.MapVizard.MapPanel;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Editing of map files (GPX) in MapVizard: a toolbar above the map, re-initialised on every theme
 * change, and Save All.
 */
public interface EditExtension
{
  public void init(Shell shell);

  public ToolBar getToolbar();

  public void setMapPanel(MapPanel map_panel);

  public void initTheme();

  public void saveAll();

  public void dispose();
}
