/*
 * Builds the panel that starts and stops the GPS simulation and keeps the history of log files in
 * a combo. The browse button only fills in the combo text. The Start button calls toggle, which
 * either stops the simulation or pushes the chosen file to the top of the history and starts
 * replay. The simulation must be set with setGpsdSimulation before the button is pressed, because
 * toggle uses it without a check. The map and routing panels are only stored here.
 */
package com.galrodor.map.geomap.app.MapVizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;

/**
 * Drives the GPS simulation: an NMEA log file (history in filenameCombo, kept in the ini) is
 * replayed, or gpsd followed when the field is empty, until Stop.
 */
public class SimulationPanel
{
  Composite composite = null;
  Combo filenameCombo = null;
  Button start_button = null;
  MapPanel map_panel = null;
  RoutingPanel routing_panel = null;
  /**
   * Must be set before the first press of Start, because toggle calls it unconditionally.
   */
  GPSDClientSimulation gpsd_simulation = null;

  public SimulationPanel(Composite parent, int style)
  {
    composite = new Composite(parent, style);
    composite.setLayout(new GridLayout(2, false));
    filenameCombo = new Combo(composite, SWT.DROP_DOWN);
    filenameCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    Button browse = new Button(composite, SWT.PUSH);
    browse.setText("...");
    browse.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e)
        {
          // open() returns null when the dialog is cancelled, and the current text is then left
          // unchanged.
          String file = new FileDialog(composite.getShell(), SWT.OPEN).open();
          if (file != null)
            filenameCombo.setText(file);
        }
      });
    start_button = new Button(composite, SWT.PUSH);
    start_button.setText("Start");
    start_button.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e)
        {
          toggle();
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

  public void setRoutePanel(RoutingPanel routing_panel)
  {
    this.routing_panel = routing_panel;
  }

  public void setGpsdSimulation(GPSDClientSimulation gpsd_simulation)
  {
    this.gpsd_simulation = gpsd_simulation;
  }

  /**
   * Only the combo and the Start button follow the flag; the browse button stays usable.
   */
  public void setEnabled(boolean enabled)
  {
    filenameCombo.setEnabled(enabled);
    start_button.setEnabled(enabled);
  }

  void toggle()
  {
    // The simulation's own flag decides the direction, so the button text is derived from that
    // flag rather than tracked separately.
    if (gpsd_simulation.isEnabled())
      gpsd_simulation.setEnabled(false);
    else
    {
      String file = filenameCombo.getText().trim();
      if (file.length() > 0)
      {
        // Moves an entry that is already in the list to the top instead of adding a duplicate.
        // With the history [a, b] and the text b, the history becomes [b, a] and b is selected.
        if (filenameCombo.indexOf(file) >= 0)
          filenameCombo.remove(file);
        filenameCombo.add(file, 0);
        filenameCombo.select(0);
      }
      // An empty field passes null as the log file and leaves the history unchanged.
      gpsd_simulation.setLogFile(file.length() > 0 ? file : null);
      gpsd_simulation.setEnabled(true);
    }
    // Read back after the change, so the text shows "Stop" only if enabling actually took effect.
    start_button.setText(gpsd_simulation.isEnabled() ? "Stop" : "Start");
  }
}
