/*
 * Supplies credentials to java.net when a server or proxy asks for them, by showing a small SWT
 * dialog. getPasswordAuthentication may run on any network thread. It clears the shared result
 * field and uses syncExec to block until ask has run its dialog on the display thread. The OK
 * button is the only code that sets result, so closing the dialog or pressing Cancel returns null.
 */
package com.galrodor.map.geomap.app.MapVizard;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for user name and password in a modal dialog over the shell when an HTTP server or proxy
 * wants them. The dialog runs on the SWT thread whatever thread asks; Cancel gives no credentials.
 */
public class SWTAuthenticator extends Authenticator
{
  Shell parent = null;
  /**
   * The answer of the dialog that is open or was last closed. The synchronized getter resets it
   * before each request, so one request never sees the answer to another.
   */
  PasswordAuthentication result = null;

  public SWTAuthenticator(Shell parent)
  {
    this.parent = parent;
  }

  /**
   * Synchronized so that only one dialog is open at a time and result belongs to a single request.
   * When the parent shell is disposed, no dialog appears and the method returns null.
   */
  protected synchronized PasswordAuthentication getPasswordAuthentication()
  {
    result = null;
    if (!parent.isDisposed())
      parent.getDisplay().syncExec(new Runnable() {
          public void run()
          {
            ask();
          }
        });
    return result;
  }

  void ask()
  {
    final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    shell.setText("Authentication");
    shell.setLayout(new GridLayout(2, false));
    Label label = new Label(shell, SWT.NONE);
    // Uses the host and the prompt of the current request, which the Authenticator base class
    // exposes only while the request is in progress.
    label.setText(getRequestingHost() + ": " + getRequestingPrompt());
    label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    new Label(shell, SWT.NONE).setText("User:");
    final Text user = new Text(shell, SWT.BORDER);
    user.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    new Label(shell, SWT.NONE).setText("Password:");
    final Text password = new Text(shell, SWT.BORDER | SWT.PASSWORD);
    password.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    Button ok = new Button(shell, SWT.PUSH);
    ok.setText("OK");
    ok.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e)
        {
          // Reads the texts before shell.close() disposes the widgets. This line is the only place
          // result becomes non-null.
          result = new PasswordAuthentication(user.getText(), password.getText().toCharArray());
          shell.close();
        }
      });
    Utils.closeButton(shell, "Cancel");
    // OK becomes the default button, so Enter confirms. This call returns only when the dialog is
    // gone.
    Utils.runDialog(shell, ok);
  }
}
