/*
 * Writes a GPX file in three steps. start opens the file and writes the header, optional metadata
 * and the opening track tags. addLocation appends one trkpt per call, and stop writes the closing
 * tags and closes the file. All three are synchronized on the logger, so locations from several
 * threads come out as whole lines.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.navigation.Location;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Writes locations as one GPX 1.1 track. The tags of start go to metadata/extensions as elements
 * named after their keys, where GPXSimulator.getTags reads them back.
 */
public class GPXLogger
{
  /**
   * Null whenever no track is open, and addLocation then drops its location.
   */
  protected PrintWriter out = null;
  protected SimpleDateFormat time_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

  /**
   * Times are formatted in UTC so that the literal Z suffix in the pattern is correct.
   */
  public GPXLogger()
  { time_format.setTimeZone(TimeZone.getTimeZone("UTC")); }

  /**
   * & is replaced first so the entities added afterwards are not escaped again: a < becomes &lt;,
   * not &amp;lt;.
   */
  static String escape(Object text)
  { return text.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

  /** Ends a running track and starts a new file; tags may be null. Errors are only logged. */
  public synchronized void start(File file, Hashtable tags)
  {
    // A track that is still open is closed properly before the new file replaces it.
    stop();
    try
    {
      out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
    }
    catch (Exception e)
    {
      Debug.error("cannot write gpx file " + file + ": " + e);
      return;
    }
    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    out.println("<gpx version=\"1.1\" creator=\"galrodor\" xmlns=\"http://www.topografix.com/GPX/1/1\">");
    if (tags != null && !tags.isEmpty())
    {
      out.println("<metadata><extensions>");
      // Hashtable keys come out in no set order.
      for (Enumeration keys = tags.keys(); keys.hasMoreElements();)
      {
        String key = (String)keys.nextElement();
        out.println("<" + key + ">" + escape(tags.get(key)) + "</" + key + ">");
      }
      out.println("</extensions></metadata>");
    }
    out.println("<trk><trkseg>");
  }

  public synchronized void addLocation(Location l)
  {
    // posY is written as lat and posX as lon.
    if (out != null)
      out.println("<trkpt lat=\"" + l.posY + "\" lon=\"" + l.posX + "\"><ele>" + l.altitude +
                  "</ele><time>" + time_format.format(new Date(l.timeStamp)) + "</time></trkpt>");
  }

  public synchronized void stop()
  {
    if (out != null)
    {
      out.println("</trkseg></trk>");
      out.println("</gpx>");
      out.close();
      out = null;
    }
  }
}
