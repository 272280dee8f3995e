/*
 * Matches GPX tracks one file at a time. matchFiles calls matchFile for each file and turns its
 * exceptions into log entries and, while a shell is set, error boxes, so one failing file does not
 * stop the others. The URL, dataset, model and flags set beforehand are shared by every request.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Sends GPX files to the route-matching service: each file (gunzipped when compressed) is POSTed
 * to the URL with the query dataset, model, debug and realtime, and a 200 answer is written as
 * "NAME-matched.gpx" beside it. The system property "routeMatcherURL", when set, replaces every
 * URL given, e.g. to reach the stand-in service of stubs/routematcher on 127.0.0.1.
 */
public class GPXRouteMatcher
{
  Shell shell;
  String url = null;
  String dataset = null;
  String model = null;
  boolean debug = false;
  boolean realtime = false;

  /** Failures are shown in a message box over shell; with a null shell they are only logged. */
  public GPXRouteMatcher(Shell shell)
  { this.shell = shell; }

  /**
   * The property wins over the argument; the argument is used only when the property is unset.
   */
  public void setURL(String url)
  { this.url = System.getProperty("routeMatcherURL", url); }

  public void setDataset(String dataset)
  { this.dataset = dataset; }

  public void setModel(String model)
  { this.model = model; }

  public void enableDebug(boolean value)
  { debug = value; }

  public void enableRealtime(boolean value)
  { realtime = value; }

  /** The matched file of each file, null where matching failed. */
  public File[] matchFiles(File[] files)
  {
    // Same length and order as files, so result[i] belongs to files[i].
    File[] result = new File[files.length];
    for (int i = 0; i < files.length; i++)
    {
      try
      {
        result[i] = matchFile(files[i]);
      }
      catch (Exception e)
      {
        Debug.error("route matching of " + files[i] + " failed: " + e);
        if (shell != null)
        {
          MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
          box.setText("Route Matching");
          box.setMessage(files[i].getName() + ": " + e.getMessage());
          box.open();
        }
      }
    }
    return result;
  }

  File matchFile(File file)
  throws Exception
  {
    InputStream in = new FileInputStream(file);
    ByteArrayOutputStream gpx = new ByteArrayOutputStream();
    Utils.copyStream(in, gpx);
    in.close();
    byte[] body = gpx.toByteArray();
    // Gzip data starts with the bytes 0x1f 0x8b. Such a file is read a second time through a
    // decompressor, and the plain text is what gets sent.
    if (body.length > 1 && body[0] == (byte)0x1f && body[1] == (byte)0x8b)
    {
      gpx.reset();
      Utils.copyStream(new GZIPInputStream(new FileInputStream(file)), gpx);
      body = gpx.toByteArray();
    }
    // A null dataset or model is sent as the text 'null'. The query looks like
    // URL?dataset=d&model=m&debug=false&realtime=false.
    HttpURLConnection connection = (HttpURLConnection)new URL(url + "?dataset=" + URLEncoder.encode("" + dataset, "UTF-8") +
      "&model=" + URLEncoder.encode("" + model, "UTF-8") + "&debug=" + debug + "&realtime=" + realtime).openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/gpx+xml");
    OutputStream out = connection.getOutputStream();
    out.write(body);
    out.close();
    // Any status other than 200 becomes an exception that matchFiles reports, and no output file
    // is written.
    if (connection.getResponseCode() != 200)
      throw new Exception("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
    // Strips one known extension: 'trip.gpx.gz' and 'trip.gpx' both give 'trip'. Any other name
    // keeps its extension, so 'trip.xml' becomes 'trip.xml-matched.gpx'.
    String name = file.getName().replaceFirst("(\\.gpx|\\.gpx\\.gz|\\.gpz|\\.gpc)$", "");
    // The absolute path gives a parent directory even for a bare file name.
    File result = new File(file.getAbsoluteFile().getParentFile(), name + "-matched.gpx");
    in = connection.getInputStream();
    out = new FileOutputStream(result);
    Utils.copyStream(in, out);
    out.close();
    in.close();
    return result;
  }

  /**
   * After this, failures are only logged.
   */
  public void dispose()
  { shell = null; }
}
