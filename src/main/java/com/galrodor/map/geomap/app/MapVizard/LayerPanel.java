/*
 * Lists the current theme's layers as a scrollable column of check buttons and keeps each check in
 * step with the renderable's enabled state. setMapPanel must be called before initTheme, which
 * rebuilds the whole list each time it runs. A toggle changes the layer in the renderable and asks
 * the map component for a redraw.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.layout.street.MapLayer;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The theme's map layers by name, each with a check that shows or hides it. (Check buttons, as a
 * GTK table filled while its panel is collapsed shows no rows.)
 */
public class LayerPanel
{
  ScrolledComposite composite = null;
  Composite list = null;
  MapPanel map_panel = null;

  public LayerPanel(Composite parent, int style)
  {
    composite = new ScrolledComposite(parent, style | SWT.V_SCROLL);
    list = new Composite(composite, SWT.NONE);
    list.setLayout(new RowLayout(SWT.VERTICAL));
    composite.setContent(list);
  }

  public Composite getComposite()
  {
    return composite;
  }

  public void setMapPanel(MapPanel map_panel)
  {
    this.map_panel = map_panel;
  }

  /** Lists the layers of the current theme. */
  public void initTheme()
  {
    // The old checks are removed first, so calling again on a theme change does not add a second
    // set.
    Control[] old = list.getChildren();
    for (int i = 0; i < old.length; ++i)
      old[i].dispose();
    Vector names = new Vector();
    Enumeration layers = map_panel.getMapRenderable().getMapLayers();
    while (layers.hasMoreElements())
      names.addElement(((MapLayer)layers.nextElement()).getName());
    // Strings are sorted in natural order, so upper case names come before lower case ones.
    Collections.sort(names);
    for (int i = 0; i < names.size(); ++i)
    {
      Button check = new Button(list, SWT.CHECK);
      check.setText((String)names.elementAt(i));
      check.setSelection(map_panel.getMapRenderable().isLayerEnabled(check.getText()));
      check.addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent e)
          {
            // The button's text is the layer name, which lets one kind of listener serve every
            // check.
            Button check = (Button)e.widget;
            map_panel.getMapRenderable().setLayerEnabled(check.getText(), check.getSelection());
            map_panel.getMapComponent().requestMapUpdate();
          }
        });
    }
    // The list is set to its preferred size so that scrolling covers all checks.
    list.setSize(list.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    list.layout();
  }
}
