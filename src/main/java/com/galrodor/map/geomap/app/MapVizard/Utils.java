/*
 * Collects the SWT helpers shared by the MapVizard panels. One Utils instance owns the image cache
 * for the current device; setDevice swaps the device and empties the cache. The static methods
 * format numbers, split position strings, shorten texts and build modal dialogs. closeButton and
 * runDialog together give a dialog a cancel button and a blocking event loop until the shell is
 * disposed.
 */
package com.galrodor.map.geomap.app.MapVizard;

import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * SWT helpers of MapVizard: the images of the resources directory beside usage.txt (loaded once
 * per device), the number format of coordinates and the parsing of position strings.
 */
public class Utils
{
  /**
   * A class-path path relative to the class loader root, so it has no leading slash.
   */
  static final String RESOURCE_PATH = "com/galrodor/map/geomap/app/MapVizard/resources/";

  /** US format with up to 6 fraction digits and no grouping, e.g. "8.123457" */
  public static final NumberFormat format_6_us = NumberFormat.getInstance(Locale.US);
  static
  {
    format_6_us.setMaximumFractionDigits(6);
    format_6_us.setGroupingUsed(false);
  }

  /**
   * The single instance that getUtils returns; it is created when the class loads.
   */
  static Utils utils = new Utils();

  /**
   * Must be set through setDevice before images are loaded, because new images are created on this
   * device.
   */
  Device device = null;
  /**
   * Maps a resource name to its Image. Disposed entries are reloaded on the next request.
   */
  Hashtable images = new Hashtable();

  public static Utils getUtils()
  {
    return utils;
  }

  /** Images loaded for an earlier device are dropped. */
  public void setDevice(Device device)
  {
    this.device = device;
    // Only the map is emptied. The old images themselves are not disposed here.
    images.clear();
  }

  /** Returns null when the resource does not exist. */
  public Image getResourceImage(String name)
  {
    Image image = (Image)images.get(name);
    // A cached image that has been disposed in the meantime is loaded again rather than returned.
    if (image == null || image.isDisposed())
    {
      InputStream in = Utils.class.getClassLoader().getResourceAsStream(RESOURCE_PATH + name);
      if (in == null)
        return null;
      try
      {
        image = new Image(device, in);
        // The stream is closed only after a successful read. An IOException skips the close and
        // leaves the entry as created.
        in.close();
      }
      catch (java.io.IOException e)
      {
      }
      images.put(name, image);
    }
    return image;
  }

  /**
   * Splits at ';', ',', blanks and tabs, as in the "lon;lat size" of the navigation panel. The
   * result has at least 4 entries, "" for the parts not given.
   */
  public static String[] getPositions(String text)
  {
    Vector parts = new Vector();
    // Delimiters are single characters and runs of them count as one, so "8.5; 49.1" yields the
    // two tokens "8.5" and "49.1".
    StringTokenizer tokenizer = new StringTokenizer(text, ";, \t");
    while (tokenizer.hasMoreTokens())
      parts.addElement(tokenizer.nextToken());
    // Pads short input. "8.5;49.1 12" gives ["8.5", "49.1", "12", ""], and an empty text gives
    // four empty strings. Input with more than four parts keeps all of them.
    while (parts.size() < 4)
      parts.addElement("");
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }

  /**
   * Keeps texts up to max_length characters; a longer one keeps its first head characters and its
   * end, joined by "...", max_length in all: clipString("abcdefghij", 2, 7) gives "ab...ij".
   */
  public static String clipString(String text, int head, int max_length)
  {
    if (text.length() <= max_length)
      return text;
    // The tail keeps max_length - head - 3 characters. For clipString("abcdefghijkl", 3, 10) the
    // tail length is 10 - 3 - 3 = 4, which gives "abc...ijkl". This assumes head + 3 <=
    // max_length.
    return text.substring(0, head) + "..." + text.substring(text.length() - (max_length - head - 3));
  }

  /** A push button with the text that closes the shell. */
  public static Button closeButton(final Shell shell, String text)
  {
    Button button = new Button(shell, SWT.PUSH);
    button.setText(text);
    button.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e)
        {
          // close() disposes the shell, which ends the loop in runDialog.
          shell.close();
        }
      });
    return button;
  }

  /** Opens the dialog shell with its default button and blocks until it is closed. */
  public static void runDialog(Shell shell, Button default_button)
  {
    shell.setDefaultButton(default_button);
    // Packs before opening so the shell takes the preferred size of its children.
    shell.pack();
    shell.open();
    Display display = shell.getDisplay();
    // A nested event loop: the rest of the UI keeps processing events while the caller waits here
    // until the shell is disposed.
    while (!shell.isDisposed())
      if (!display.readAndDispatch())
        display.sleep();
  }
}
