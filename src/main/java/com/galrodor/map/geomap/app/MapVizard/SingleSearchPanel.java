/*
 * An SWT panel with a text field, an "HQ Search" button and a result list; it searches names in
 * the map panel's feature database and moves the map to a chosen result. Each edit of the text
 * runs a fast search, and the button runs a high-quality search with the same text. Both refill
 * the list with at most maxNames entries, and result_data holds the matching Name for each row in
 * the same order. setMapPanel must be called before any search or selection, since both go through
 * map_panel.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.names.Name;
import com.galrodor.map.geomap.feature.names.NameEnumeration;
import com.galrodor.map.geomap.feature.names.NameTask;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.OnFeaturesListener;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.debug.RenderEngineEmpty;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

public class SingleSearchPanel
{
  /**
   * One Name per list row, in row order; it stays empty while the list shows only its "<empty>"
   * placeholder.
   */
  Vector result_data;
  List result_list;
  Text search_text;
  /**
   * The cap both passed to the name task and enforced while filling the list.
   */
  final int maxNames = 30;

  Composite composite = null;

  MapPanel map_panel = null;

  RenderEngine original_engine = null;
  RenderEngine empty_engine = new RenderEngineEmpty();

  DoublePoint route_start = null;
  DoublePoint route_goal = null;

  /**
   * Every widget created in initComponents is added here so setEnabled can switch them all
   * together.
   */
  Vector controls = new Vector();

  public SingleSearchPanel(Composite parent, int style)
  {
    initComponents(parent, style);
  }

  public void setEnabled(boolean enabled)
  {
    for (int i = 0; i < controls.size(); i++)
    {
      Control control = (Control)controls.get(i);
      control.setEnabled(enabled);
    }
  }

  public void setMapPanel(MapPanel new_map_panel)
  {
    this.map_panel = new_map_panel;
  }

  public Composite getComposite()
  {
    return composite;
  }

  public void initComponents(Composite parent, int style)
  {
    composite = new Composite(parent, style);

    // A default GridLayout has one column, so label, text field, button and list stack vertically.
    GridLayout layout = new GridLayout();
    layout.marginTop = 5;
    layout.marginLeft = 5;
    composite.setLayout(layout);

    Label search_label = new Label(composite, SWT.NONE);
    search_label.setText("Search:");
    controls.add(search_label);

    GridData text_grid_data = new GridData();
    text_grid_data.horizontalAlignment = GridData.FILL;
    search_text = new Text(composite, SWT.BORDER | SWT.SINGLE);
    search_text.setLayoutData(text_grid_data);
    search_text.setTextLimit(60);
    controls.add(search_text);

    GridData button_grid_data = new GridData();
    button_grid_data.horizontalAlignment = GridData.FILL;
    button_grid_data.grabExcessHorizontalSpace = true;
    Button high_quality_button = new Button(composite, SWT.NONE);
    high_quality_button.setText("HQ Search");
    high_quality_button.setLayoutData(button_grid_data);
    high_quality_button.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e)
      {
        SingleSearchPanel.this.startSearch(true);
      }
    });
    controls.add(high_quality_button);

    // typing triggers a fast search
    search_text.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent event)
      {
        SingleSearchPanel.this.startSearch(false);
      }

    });

    GridData list_grid_data = new GridData();
    list_grid_data.horizontalAlignment = GridData.FILL;
    list_grid_data.grabExcessHorizontalSpace = true;
    list_grid_data.verticalAlignment = GridData.FILL;
    list_grid_data.heightHint = 200;
    result_data = new Vector();
    result_list = new List(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
    result_list.setLayoutData(list_grid_data);
    // This placeholder row has no entry in result_data, and the size check in the selection
    // handler keeps it from being read as a result.
    result_list.add("<empty>");
    result_list.addSelectionListener(new SelectionListener() {
      public void widgetDefaultSelected(SelectionEvent event)
      {
        widgetSelected(event);
      }

      // Priority: a name with feature ids centers on its first feature, then a name whose lon is
      // not Double.MAX_VALUE centers on its coordinates. Otherwise its text goes into the search
      // field, which fires the modify listener and so runs a new fast search.
      public void widgetSelected(SelectionEvent event)
      {
        if (result_data.size() != 0)
        {
          int[] selections = result_list.getSelectionIndices();
          if (selections.length > 0)
          {
            // The row index maps directly to result_data, and only the first selected row is used.
            Name name = (Name)result_data.elementAt(selections[0]);

            if (name.featureIdsNum > 0)
            {
              Debug.output(" selected " + name.value + " (num=" + name.featureIdsNum + ")");
              showFeatureOnMap(name);
            }
            else if (name.lon != Double.MAX_VALUE)
            {
              showPointOnMap(name.lon, name.lat);
            }
            else
            {
              // no feature and no position: refine the search with this name
              search_text.setText(name.value);
            }
          }
        }
      }
    });
    controls.add(result_list);
  }

  /**
   * Queries the database, then clears and refills both the list and result_data. If the query
   * throws, the error is logged and the old results stay. If it throws later, the list keeps
   * whatever rows were added so far.
   */
  protected void startSearch(boolean highQuality)
  {
    String search_str = search_text.getText();

    try
    {
      if (highQuality)
      {
        Debug.output("high quality search: " + search_str);
      }
      else
      {
        Debug.output("fast search: " + search_str);
      }

      NameTask task = new NameTask();
      task.value = search_str;
      task.maxNames = maxNames;
      task.highQuality = highQuality;

      NameEnumeration names = map_panel.getFeatureDatabase().getNameElements(task);
      result_list.removeAll();
      result_data.removeAllElements();
      int counter = 0;
      // Each stored entry gets its own Name object, so the next nextName call never writes into
      // one already held in result_data.
      Name name = new Name();
      while ((counter < maxNames) && (names.nextName(name)))
      {
        counter++;
        result_data.addElement(name);

        // Labels: an empty value shows "<empty>", an extension is added in parentheses, and "..."
        // marks a name with no feature ids. So "Main St" with extension "Springfield" and no ids
        // becomes "Main St (Springfield)...".
        String value;
        if (name.value.length() > 0)
          value = name.value;
        else
        {
          value = "<empty>";
        }

        if (name.extension != null)
        {
          value = value + " (" + name.extension + ")";
        }
        if (name.featureIdsNum == 0)
        {
          value = value + "...";
        }
        result_list.add(value);
        name = new Name();
      }
    }
    catch (Exception exception)
    {
      Debug.error("exception while searching", exception);
    }

    result_list.redraw();
  }

  /**
   * Moves the center to the point while keeping the current scale; the changed transformation is
   * handed back to the navigator so it takes effect.
   */
  public void showPointOnMap(double lon, double lat)
  {
    DrawPointTransformation transform = map_panel.getMapNavigator().getTransformation();
    transform.setPosition(lon, lat);
    map_panel.getMapNavigator().setTransformation(transform);
  }

  /**
   * Asks the map component for at most one feature matching the name; the view changes only inside
   * the callback, and only if a feature is returned.
   */
  public void showFeatureOnMap(Name name)
  {
    map_panel.getMapComponent().findFeatures(name, 1, new OnFeaturesListener() {

      public void onFeatures(Feature[] features)
      {
        if ((features != null) && (features.length != 0))
        {
          Feature feature = features[0];

          BoundingBox bb = new BoundingBox();
          feature.shape.getBoundingBox(bb);

          double x = bb.x + bb.dx / 2;
          double y = bb.y + bb.dy / 2;
          // The view is twice the feature's larger side, with 0.003 as the minimum. A 0.01 by
          // 0.004 box gives 0.02, and a point feature of size 0 gives 0.003.
          double size = Math.max(0.003, Math.max(bb.dx, bb.dy) * 2.0);

          DrawPointTransformation transform = map_panel.getMapNavigator().getTransformation();
          transform.setDisplayArea(x, y, size);
          map_panel.getMapNavigator().setTransformation(transform);
        }
      }

    }
    );
  }
}
