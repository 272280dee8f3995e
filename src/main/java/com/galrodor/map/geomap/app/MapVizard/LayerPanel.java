package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.layout.street.MapLayer;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * The theme's map layers by name, each with a check that shows or hides it.
 */
public class LayerPanel
{
  Composite composite = null;
  Table table = null;
  MapPanel map_panel = null;

  public LayerPanel(Composite parent, int style)
  {
    composite = new Composite(parent, style);
    composite.setLayout(new FillLayout());
    table = new Table(composite, SWT.CHECK | SWT.V_SCROLL);
    table.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e)
        {
          if (e.detail == SWT.CHECK)
          {
            TableItem item = (TableItem)e.item;
            map_panel.getMapRenderable().setLayerEnabled(item.getText(), item.getChecked());
            map_panel.getMapComponent().requestMapUpdate();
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

  /** Lists the layers of the current theme. */
  public void initTheme()
  {
    table.removeAll();
    Vector names = new Vector();
    Enumeration layers = map_panel.getMapRenderable().getMapLayers();
    while (layers.hasMoreElements())
      names.addElement(((MapLayer)layers.nextElement()).getName());
    Collections.sort(names);
    for (int i = 0; i < names.size(); ++i)
    {
      TableItem item = new TableItem(table, SWT.NONE);
      item.setText((String)names.elementAt(i));
      item.setChecked(map_panel.getMapRenderable().isLayerEnabled((String)names.elementAt(i)));
    }
  }
}
