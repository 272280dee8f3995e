/*
 * Builds and shows a modal SWT dialog on a two-column grid: row one holds the logo and the title,
 * row two the link text, row three the OK button. The fields are set by the constructor and
 * setAboutText, and open() reads them, so setAboutText has to be called before open() to have any
 * effect.
 */
package com.galrodor.map.geomap.app.MapVizard;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal about box: logo, application name (with the date of its jar when that jar is on the class
 * path) and the about text, whose <a>..</a> parts show as links. open() returns when it is closed.
 */
public class DialogAbout
{
  Shell parent = null;
  String app_name = null;
  String jar_name = null;
  String about_text = "";

  public DialogAbout(Shell parent, String app_name, String jar_name)
  {
    this.parent = parent;
    this.app_name = app_name;
    this.jar_name = jar_name;
  }

  public void setAboutText(String text)
  {
    // Null becomes the empty string, so link.setText in open() never receives null and the dialog
    // simply shows no text.
    about_text = (text == null) ? "" : text;
  }

  public void open()
  {
    final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    shell.setText("About " + app_name);
    shell.setLayout(new GridLayout(2, false));

    new Label(shell, SWT.NONE).setImage(Utils.getUtils().getResourceImage("logo_48.png"));
    String title = app_name;
    // The class path is split on the platform separator and only file names are compared, so the
    // jar matches in any directory. Each matching entry appends its own date; for example app_name
    // X with one match gives "X (date)", and with no match the title stays X.
    StringTokenizer class_path = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);
    while (class_path.hasMoreTokens())
    {
      File file = new File(class_path.nextToken());
      if (file.getName().equals(jar_name))
        title += " (" + DateFormat.getDateInstance().format(new Date(file.lastModified())) + ")";
    }
    new Label(shell, SWT.NONE).setText(title);

    Link link = new Link(shell, SWT.WRAP);
    link.setText(about_text);
    // Spans both grid columns and takes extra space; widthHint 400 gives the wrapping link a fixed
    // preferred width instead of one line as wide as its whole text.
    GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
    data.widthHint = 400;
    link.setLayoutData(data);

    Button ok = Utils.closeButton(shell, "OK");
    ok.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
    Utils.runDialog(shell, ok);
  }
}
