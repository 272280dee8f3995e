/*
 * Reads all track points and metadata tags up front with a pull parser, then replays them one per
 * run call. Each run emits the point at index and schedules itself through asyncExec with the gap
 * to the next point's time. The replay is therefore a chain of single-shot calls. index and
 * listener are shared between run and dispose under the object's monitor.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.gui.MapComponent;

import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Instant;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Replays the track points of a GPX file as locations, with the time gaps of the file, on the map
 * component's thread (asyncExec). The replay starts with the first listener. Direction and speed
 * come from the neighbouring points; the time stamps are those of the replay.
 */
public class GPXSimulator extends LocationSimulator
{
  /**
   * Locations in file order; each keeps the file's time stamp, which spaces out the replay.
   */
  protected Vector points = new Vector();
  protected Hashtable tags = null;
  /**
   * The next point to emit; once it equals points.size(), the replay has ended.
   */
  protected int index = 0;

  public GPXSimulator(MapComponent map_component, String filename) throws Exception
  {
    super(map_component);
    InputStream in = new FileInputStream(filename);
    try
    {
      XmlPullParser parser = new KXmlParser();
      parser.setInput(in, null);
      Location point = null;
      boolean metadata = false, extensions = false;
      // Only start and end tags matter; the text is read with nextText inside the start-tag
      // branch.
      for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
      {
        String name = parser.getName();
        if (event == XmlPullParser.START_TAG)
        {
          // A trkpt starts a location; ele and time apply only inside one, because point is null
          // otherwise.
          if (name.equals("trkpt"))
          {
            point = new Location();
            point.posY = Double.parseDouble(parser.getAttributeValue(null, "lat"));
            point.posX = Double.parseDouble(parser.getAttributeValue(null, "lon"));
            points.addElement(point);
          }
          else if (point != null && name.equals("ele"))
            point.altitude = Double.parseDouble(parser.nextText().trim());
          else if (point != null && name.equals("time"))
            point.timeStamp = Instant.parse(parser.nextText().trim()).toEpochMilli();
          else if (name.equals("metadata"))
            metadata = true;
          else if (metadata && name.equals("extensions"))
            extensions = true;
          else if (extensions)
          {
            // Every start tag inside metadata/extensions becomes a tag keyed by its element name;
            // a repeated name keeps the last value.
            if (tags == null)
              tags = new Hashtable();
            tags.put(name, parser.nextText());
          }
        }
        else if (event == XmlPullParser.END_TAG)
        {
          if (name.equals("trkpt"))
            point = null;
          else if (name.equals("metadata"))
            metadata = extensions = false;
        }
      }
    }
    finally
    {
      // Closed even when parsing throws.
      in.close();
    }
  }

  /** The metadata tags of the file (see GPXLogger.start) or null. */
  public Hashtable getTags()
  { return tags; }

  /** Skips the first offset track points. */
  public void setStartOffset(int offset)
  { index = Math.min(offset, points.size()); }

  public synchronized void dispose()
  {
    listener = null;
    // Moving index to the end makes a run that is already scheduled return without emitting
    // anything.
    index = points.size();
  }

  public void run()
  {
    Location l;
    LocationListener current;
    synchronized (this)
    {
      if (index >= points.size())
        return;
      Location p = (Location)points.elementAt(index);
      // Direction and speed use the segment from the previous point, and the first point uses the
      // segment to the second. With a single point, both ends are that point.
      Location from = index > 0 ? (Location)points.elementAt(index - 1) : p;
      Location to = index > 0 ? p : (Location)points.elementAt(Math.min(1, points.size() - 1));
      l = new Location(p);
      setDirection(l, to.posX - from.posX, to.posY - from.posY);
      // Speed is set only for a positive time gap, which avoids dividing by zero; otherwise it
      // keeps the copied value.
      if (to.timeStamp > from.timeStamp)
        l.speed = GeometryUtils.sphereDistanceDeg(from.posX, from.posY, to.posX, to.posY)
                  * GeometryUtils.EARTH_RADIUS * 1000.0 / (to.timeStamp - from.timeStamp);
      // The file's time stamp is replaced by the wall-clock time of the replay.
      l.timeStamp = System.currentTimeMillis();
      index++;
      if (index < points.size())
        map_component.asyncExec(this, (int)Math.max(0, ((Location)points.elementAt(index)).timeStamp - p.timeStamp));
      current = listener;
    }
    // The listener is called outside the lock, after the next run has already been scheduled.
    if (current != null)
      current.onLocationChanged(l);
  }
}
