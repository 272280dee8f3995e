/*
 * Builds four labelled spinners. Any change pushes all four values into the map at once:
 * perspective to the map component and the other three into the navigator's transformation,
 * followed by a redraw request. The spinners start at fixed values rather than the map's, so the
 * map keeps its own settings until the first change.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

/**
 * Rendering settings of the map view: magnification, detail and quality of the transformation
 * and the perspective of the map component, each in tenths.
 */
public class RenderingPanel
{
  /**
   * The order of the labels is the spinner index that apply reads: 0 magnification, 1 detail, 2
   * quality, 3 perspective.
   */
  static final String[] LABELS = { "Magnification:", "Detail:", "Quality:", "Perspective:" };

  Composite composite = null;
  Spinner[] spinners = new Spinner[LABELS.length];
  MapPanel map_panel = null;

  public RenderingPanel(Composite parent, int style)
  {
    composite = new Composite(parent, style);
    composite.setLayout(new GridLayout(2, false));
    for (int i = 0; i < LABELS.length; ++i)
    {
      new Label(composite, SWT.NONE).setText(LABELS[i]);
      spinners[i] = new Spinner(composite, SWT.BORDER);
      spinners[i].setDigits(1);
      // Values are integers in tenths, shown with one digit. The first three run from 0.1 to 5.0
      // and start at 1.0; perspective runs from 0.0 to 5.0 and starts at 0.0. The step is 0.1 and
      // the page step 0.5.
      spinners[i].setValues(i < 3 ? 10 : 0, i < 3 ? 1 : 0, 50, 1, 1, 5);
      spinners[i].addSelectionListener(new SelectionAdapter() {
          public void widgetSelected(SelectionEvent e)
          {
            apply();
          }
        });
    }
  }

  public Composite getComposite()
  {
    return composite;
  }

  public void setMapPanel(MapPanel map_panel)
  {
    this.map_panel = map_panel;
  }

  void apply()
  {
    map_panel.getMapComponent().setPerspective(spinners[3].getSelection() / 10.0);
    DrawPointTransformation transform = map_panel.getMapNavigator().getTransformation();
    transform.setMagnification(spinners[0].getSelection() / 10.0);
    transform.setDetail(spinners[1].getSelection() / 10.0);
    transform.setQuality(spinners[2].getSelection() / 10.0);
    // The changed transformation is handed back so the navigator applies it.
    map_panel.getMapNavigator().setTransformation(transform);
    map_panel.getMapComponent().requestMapUpdate();
  }
}
