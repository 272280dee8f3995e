/*
 * Shows a modal two-column form filled in with the client's current host and port. Only the OK
 * handler writes back, so Cancel or the window's close button leave the client unchanged.
 */
package com.galrodor.map.geomap.app.MapVizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Modal dialog for the gpsd host and port of a tracker (or simulation). OK sets them; a running
 * client uses them from its next connection on.
 */
public class GPSDConfigDialog
{
  Shell parent = null;
  GPSDClientTracker client = null;

  public GPSDConfigDialog(Shell parent, GPSDClientTracker client)
  {
    this.parent = parent;
    this.client = client;
  }

  public void open()
  {
    final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    shell.setText("GPS Settings");
    shell.setLayout(new GridLayout(2, false));
    new Label(shell, SWT.NONE).setText("gpsd host:");
    final Text host = new Text(shell, SWT.BORDER);
    host.setText(client.getHost());
    host.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    new Label(shell, SWT.NONE).setText("gpsd port:");
    final Spinner port = new Spinner(shell, SWT.BORDER);
    // The port runs from 1 to 65535, with no decimal digits, a step of 1 and a page step of 100.
    port.setValues(client.getPort(), 1, 65535, 0, 1, 100);
    Button ok = new Button(shell, SWT.PUSH);
    ok.setText("OK");
    ok.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e)
        {
          // Blanks around the host are trimmed; an empty host is accepted as it is.
          client.setHost(host.getText().trim());
          client.setPort(port.getSelection());
          // Both values are set before the shell closes.
          shell.close();
        }
      });
    Utils.closeButton(shell, "Cancel");
    Utils.runDialog(shell, ok);
  }
}
