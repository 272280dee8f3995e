/*
 * Streams an OSM XML file with a pull parser and builds features at each node and way end tag.
 * Every node's position is remembered by id, tagged or not, so ways can later look up their
 * points. The element being read collects its tags, and for ways its node refs, until its end tag
 * decides through applyTypeRules whether it is kept. Elements that match no rule or end up without
 * a shape are dropped.
 */
package com.galrodor.map.geomap.feature.osm;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.loader.FileFeatureLoader;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Nodes and ways of an OSM XML file (.osm, .osm.gz, .osm.bz2; the "osmFile" key). Tags become
 * properties; a node or way becomes a feature only when a "types" rule of the load config matches
 * its tags. A closed way whose rule says "area true" is an area, any other way a line. Relations
 * are skipped.
 */
public class OSMFeatureLoaderFile extends FileFeatureLoader
{
  public OSMFeatureLoaderFile(String file_name)
  { super(file_name, "osmFile"); }

  public OSMFeatureLoaderFile()
  { this(null); }

  protected void readFeatures()
  throws Exception
  {
    // Maps the id of every node read so far to its point; a way finds only nodes that appear
    // before its end tag.
    Hashtable nodes = new Hashtable();
    InputStream in = openInput(file_name);
    try
    {
      XmlPullParser parser = new KXmlParser();
      // A null encoding lets the parser determine the input encoding itself.
      parser.setInput(in, null);
      // The node or way being read; it is null outside them, so nd and tag elements of relations
      // are ignored.
      Feature element = null;
      Vector refs = new Vector();
      for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
      {
        // Null for text events; it is used only on tag events.
        String name = parser.getName();
        if (event == XmlPullParser.START_TAG)
        {
          if (name.equals("node"))
          {
            DoublePointShape point = new DoublePointShape(Double.parseDouble(parser.getAttributeValue(null, "lon")),
                                                          Double.parseDouble(parser.getAttributeValue(null, "lat")));
            nodes.put(parser.getAttributeValue(null, "id"), point);
            // The id is the position the feature would take in features; rejected elements leave
            // no gap, so the next element reuses that number.
            element = new Feature(features.size(), null, point, new ArrayPropertySet());
          }
          else if (name.equals("way"))
          {
            element = new Feature(features.size(), null, null, new ArrayPropertySet());
            // Cleared for each way so refs from an earlier way never carry over.
            refs.removeAllElements();
          }
          else if (name.equals("nd") && element != null)
            refs.addElement(parser.getAttributeValue(null, "ref"));
          else if (name.equals("tag") && element != null)
            element.properties.setProperty(parser.getAttributeValue(null, "k"), parser.getAttributeValue(null, "v"));
        }
        else if (event == XmlPullParser.END_TAG && (name.equals("node") || name.equals("way")))
        {
          // A negative result means no rule matched; the rule index also selects the area flag for
          // ways.
          int rule = applyTypeRules(element);
          if (rule >= 0 && name.equals("way"))
            element.shape = getWayShape(refs, nodes, type_areas[rule]);
          if (rule >= 0 && element.shape != null)
            features.addElement(element);
          element = null;
        }
      }
    }
    finally
    {
      in.close();
    }
  }

  /** Null when fewer than two of the referenced nodes are in the file. */
  static DoubleGeometryShape getWayShape(Vector refs, Hashtable nodes, boolean area)
  {
    DoubleGeometryShape shape = new DoubleGeometryShape();
    // Closed needs more than three refs with the same first and last, e.g. a, b, c, a; the refs a,
    // b, a count as an open line.
    boolean closed = refs.size() > 3 && refs.firstElement().equals(refs.lastElement());
    // An area leaves out the repeated last ref, so each corner appears once.
    int n = closed && area ? refs.size() - 1 : refs.size();
    for (int i = 0; i < n; i++)
    {
      DoublePoint point = (DoublePoint)nodes.get(refs.elementAt(i));
      // Refs to nodes missing from the file are skipped, and the first node found opens the shape.
      if (point == null)
        continue;
      if (shape.size == 0)
      {
        if (closed && area)
          shape.newArea(point.x, point.y);
        else
          shape.newLine(point.x, point.y);
      }
      else
        shape.addLinearCurve(point.x, point.y);
    }
    return (shape.size >= 2) ? shape : null;
  }
}
