/*
 * Reads a GPX file with a pull parser into the base class's features list and writes the whole
 * list back on save. While parsing, feature, props and points track the open element. props is
 * where text children go, switching from the trk or rte to a point's own set and back on the
 * point's end tag. point_properties links each line feature's id to its per-point property sets,
 * which writeLine pairs with the shape's points by index. Edits go through editAddFeature and
 * editUpdateFeature, which keep features, the collection and the bounding box in step before
 * editSave writes them out.
 */
package com.galrodor.map.geomap.feature.gpx;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.loader.FileFeatureLoader;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.props.PropertySet;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.geo.shape.Shape;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Tracks, routes and waypoints of a GPX 1.0 or 1.1 file, plain or gzipped (.gpx.gz, .gpz, .gpc).
 * Each trk is one line feature of type "gpxTrack" with a line part per trkseg, each rte one
 * "gpxRoute" and each wpt a point "gpxWaypoint". The text children of trk, rte and wpt become
 * properties; those of the track and route points are kept for saving. A missing file is a new,
 * empty one. The loader is editable: editSave writes GPX 1.1, gzipped unless the name ends with
 * ".gpx", once features were added or changed.
 */
public class GPXFeatureLoader extends FileFeatureLoader
{
  public static final String TRACK = "gpxTrack";
  public static final String ROUTE = "gpxRoute";
  public static final String WAYPOINT = "gpxWaypoint";

  /** Feature id to the Vector of its points' properties; points added by editing have none. */
  protected Hashtable point_properties = new Hashtable();

  public GPXFeatureLoader(String file_name)
  {
    super(file_name, "file");
    editable = true;
  }

  public GPXFeatureLoader()
  { this(null); }

  protected void readFeatures()
  throws Exception
  {
    // A missing file leaves features empty, so a new file can be built up by editing and then
    // saved.
    if (!new File(file_name).exists())
      return;
    InputStream in = openInput(file_name);
    try
    {
      XmlPullParser parser = new KXmlParser();
      // With namespaces on, getName gives the local name, so GPX 1.0 and 1.1 elements match alike.
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
      parser.setInput(in, null);
      Feature feature = null;
      Vector points = null;
      PropertySet props = null;
      // True until the first point after a trk, rte or trkseg start tag, so that point starts a
      // new line part.
      boolean new_part = false;
      for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
      {
        String name = parser.getName();
        if (event == XmlPullParser.START_TAG)
        {
          if (name.equals("trk") || name.equals("rte"))
          {
            feature = addFeature(name.equals("trk") ? TRACK : ROUTE, new DoubleGeometryShape());
            points = new Vector();
            // Registered before any point is read, keyed by the feature id as a Long.
            point_properties.put(Long.valueOf(feature.id), points);
            props = feature.properties;
            new_part = true;
          }
          else if (name.equals("trkseg"))
            new_part = true;
          else if (name.equals("wpt") || ((name.equals("trkpt") || name.equals("rtept")) && feature != null))
          {
            // A missing lat or lon makes parseDouble throw, which ends the whole read.
            double lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
            double lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
            if (name.equals("wpt"))
              props = addFeature(WAYPOINT, new DoublePointShape(lon, lat)).properties;
            else
            {
              DoubleGeometryShape shape = (DoubleGeometryShape)feature.shape;
              // The first point of each segment starts a line and the others extend it, so a trk
              // with two trkseg gives one shape with two parts.
              if (new_part)
                shape.newLine(lon, lat);
              else
                shape.addLinearCurve(lon, lat);
              new_part = false;
              // Each line point gets its own property set, at the same index in points as the
              // point has in the shape.
              props = new ArrayPropertySet();
              points.addElement(props);
            }
          }
          else if (props != null)
          {
            // readText consumes everything up to the element's own end tag, so nested children
            // never reach this loop. An element with child elements gives null and is left out.
            String text = readText(parser);
            if (text != null)
              props.setProperty(name, text);
          }
        }
        else if (event == XmlPullParser.END_TAG)
        {
          // After a point ends, text children belong to the enclosing trk or rte again.
          if (name.equals("trkpt") || name.equals("rtept"))
            props = (feature != null) ? feature.properties : null;
          else if (name.equals("trk") || name.equals("rte") || name.equals("wpt"))
          {
            // Ending a feature clears both, so elements between features add no properties.
            feature = null;
            props = null;
          }
        }
      }
    }
    finally
    {
      in.close();
    }
  }

  protected Feature addFeature(String type, Shape shape)
  {
    // Ids are positions in features, so they run 0 to n-1 in file order.
    Feature feature = new Feature(features.size(), type, shape, new ArrayPropertySet());
    features.addElement(feature);
    return feature;
  }

  /** The text of a text-only element, null for one with child elements; ends on its end tag. */
  static String readText(XmlPullParser parser)
  throws Exception
  {
    // The depth of the start tag just read. The loop stops at the end tag that returns to this
    // depth, which is the element's own.
    int depth = parser.getDepth();
    StringBuffer text = new StringBuffer();
    boolean simple = true;
    for (int event = parser.next(); event != XmlPullParser.END_TAG || parser.getDepth() != depth; event = parser.next())
    {
      if (event == XmlPullParser.START_TAG)
        simple = false;
      else if (event == XmlPullParser.TEXT)
        text.append(parser.getText());
    }
    // For example, <name> Trail </name> gives "Trail", while an element containing <text>x</text>
    // gives null.
    return simple ? text.toString().trim() : null;
  }

  /** Takes a feature made by the editor (a new id is given when it has none). */
  public void editAddFeature(Feature feature)
  throws Exception
  {
    // A feature with no id gets features.size(), which is its position once appended.
    if (feature.id == Feature.NO_ID)
      feature.id = features.size();
    features.addElement(feature);
    // Added to the live collection at once, so it is present without another load; then measured
    // through editUpdateFeature.
    getFeatureCollection().addFeature(feature);
    editUpdateFeature(feature);
  }

  /** To call after a feature's shape changed. */
  public void editUpdateFeature(Feature feature)
  throws Exception
  {
    super.editUpdateFeature(feature);
    // The cached box is reset so getBoundingBox measures the changed points.
    if (feature.shape instanceof DoubleGeometryShape)
      ((DoubleGeometryShape)feature.shape).resetBoundingBox();
    BoundingBox feature_bb = new BoundingBox();
    feature.shape.getBoundingBox(feature_bb);
    // The loader's box only grows: a feature that moves or shrinks leaves the box as large as
    // before.
    bb.addBoundingBox(feature_bb);
  }

  public void editSave()
  throws Exception
  {
    // Returns without touching the file while isModified is false.
    if (!isModified())
      return;
    OutputStream os = new FileOutputStream(file_name);
    // Any other name, such as .gpz or .gpx.gz, is written gzipped.
    if (!file_name.endsWith(".gpx"))
      os = new GZIPOutputStream(os);
    PrintWriter out = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    out.println("<gpx version=\"1.1\" creator=\"galrodor\" xmlns=\"http://www.topografix.com/GPX/1/1\">");
    // Features are written grouped by type: waypoints, then routes, then tracks, the element order
    // GPX 1.1 expects. Features of any other type are not written.
    String[] types = { WAYPOINT, ROUTE, TRACK };
    for (int t = 0; t < types.length; t++)
      for (int i = 0; i < features.size(); i++)
      {
        Feature feature = (Feature)features.elementAt(i);
        if (!feature.type.equals(types[t]))
          continue;
        // Pass t 0 handles waypoints, t 1 routes and t 2 tracks.
        if (t == 0)
          writePoint(out, "wpt", ((DoublePointShape)feature.shape).x, ((DoublePointShape)feature.shape).y, feature.properties);
        else
          writeLine(out, feature, t == 2);
      }
    out.println("</gpx>");
    out.close();
    // Cleared only after close, so a write that throws leaves the loader marked modified.
    modified = false;
  }

  void writeLine(PrintWriter out, Feature feature, boolean track)
  {
    out.println(track ? "<trk>" : "<rte>");
    writeProperties(out, feature.properties);
    // Null for features added by editing; their points are then written without properties.
    Vector points = (Vector)point_properties.get(Long.valueOf(feature.id));
    DoubleGeometry geo = (DoubleGeometry)feature.shape;
    for (int i = 0; i < geo.size; i++)
    {
      // Every point that starts a part opens a new trkseg and closes the one before. Routes have
      // no segments, so all of their parts become one rtept list.
      if (track && geo.types[i] != DoubleGeometry.LINEAR)
        out.println((i > 0) ? "</trkseg><trkseg>" : "<trkseg>");
      // Properties pair with points by index; points beyond the stored list get none.
      PropertySet props = (points != null && i < points.size()) ? (PropertySet)points.elementAt(i) : null;
      writePoint(out, track ? "trkpt" : "rtept", geo.x[i], geo.y[i], props);
    }
    if (track && geo.size > 0)
      out.println("</trkseg>");
    out.println(track ? "</trk>" : "</rte>");
  }

  static void writePoint(PrintWriter out, String tag, double lon, double lat, PropertySet props)
  {
    // Eight decimals with Locale.US, so the decimal separator is always a dot.
    out.print("<" + tag + " lat=\"" + String.format(Locale.US, "%.8f", lat) + "\" lon=\"" +
              String.format(Locale.US, "%.8f", lon) + "\">");
    writeProperties(out, props);
    out.println("</" + tag + ">");
  }

  /** Properties as text elements; internal ones (".variation") start with a dot and are left out. */
  static void writeProperties(PrintWriter out, PropertySet props)
  {
    if (props == null)
      return;
    for (Enumeration names = props.getPropertyNames(); names.hasMoreElements();)
    {
      String name = (String)names.nextElement();
      // Only & and < are escaped in the text; property names are written as they stand.
      if (!name.startsWith("."))
        out.print("<" + name + ">" + props.getProperty(name).toString().replace("&", "&amp;").replace("<", "&lt;") +
                  "</" + name + ">");
    }
  }
}
