/*
 * Reads a GDF sequential file in two passes. The first pass gathers every line into records keyed
 * by "type:id" and keeps the feature (5x) and attribute (44) records in file order. The second
 * pass builds each feature's shape by following the node, edge, face and coordinate records
 * through that table, with addNode and addEdge doing the lookups and scaling by factor. Attributes
 * are attached last through a map from the GDF feature id to the new Feature, so an attribute may
 * appear anywhere in the file.
 */
package com.galrodor.map.geomap.feature.gdf;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.loader.FileFeatureLoader;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The topology and feature records of a GDF 3.0 sequential (ASCII) file ("gdfFile" key, plain or
 * gzipped). A record is a line: a two-digit record type, then fields separated by blanks; a line of
 * type 00 continues the record before it. Records read (others are skipped):
 * <pre>
 * 23 xyzId n x y z ...          coordinates, times the config's "coordinateFactor" (default 1e-6)
 * 25 nodeId xyzId               node
 * 24 edgeId xyzId fromNode toNode   edge: from node, the xyz points, to node (xyzId 0: none)
 * 29 faceId n edgeId ...        face, a ring of edges (a negative id runs the edge backwards)
 * 51 featureId code nodeId      point feature
 * 52 featureId code n edgeId ...   line feature
 * 53 featureId code n faceId ...   area feature, one ring per face
 * 44 featureId attrCode value   attribute; the value is the rest of the line
 * </pre>
 * The feature class code is the typecode unless a "types" rule of the load config matches (e.g.
 * pattern "type=41*"). Attribute codes are the property names, renamed by the config's
 * "attributes" node (e.g. ON "name").
 */
public class GDFFeatureLoader extends FileFeatureLoader
{
  /**
   * Every raw x and y is multiplied by this; init replaces it with the "coordinateFactor" config
   * value.
   */
  double factor = 1e-6;
  /**
   * Maps attribute codes to property names; while the node is empty, the codes themselves are
   * used.
   */
  SDFNode attribute_names = new SDFNode();

  public GDFFeatureLoader(String file_name)
  { super(file_name, "gdfFile"); }

  public GDFFeatureLoader()
  { this(null); }

  public void init(SDFNode props, StreamLocator locator)
  throws Exception
  {
    super.init(props, locator);
    factor = props.getDouble("coordinateFactor", 1e-6);
    attribute_names = props.getSDFNode("attributes", attribute_names);
  }

  protected void readFeatures()
  throws Exception
  {
    // Keyed "type:firstField", e.g. "24:17" for edge 17, so an id only has to be unique within its
    // record type.
    Hashtable records = new Hashtable();
    Vector feature_records = new Vector();
    Vector attributes = new Vector();
    // ISO-8859-1 maps every byte to one char, so any byte content decodes.
    BufferedReader in = new BufferedReader(new InputStreamReader(openInput(file_name), "ISO-8859-1"));
    try
    {
      Vector record = null;
      for (String line; (line = in.readLine()) != null;)
      {
        // A line shorter than two chars has no record type and is skipped.
        if (line.length() < 2)
          continue;
        String type = line.substring(0, 2);
        StringTokenizer fields = new StringTokenizer(line.substring(2));
        // A 00 line keeps the record from the line before, so its fields are appended to that
        // record.
        if (!type.equals("00"))
        {
          record = new Vector();
          record.addElement(type);
          // The attribute value keeps its inner blanks: nextToken("") has no delimiters and
          // returns the rest of the line. For example, "44 7 ON Main Street" gives id "7", code
          // "ON" and value "Main Street".
          if (type.equals("44"))
          {
            record.addElement(fields.nextToken());
            record.addElement(fields.nextToken());
            record.addElement(fields.hasMoreTokens() ? fields.nextToken("").trim() : "");
          }
          // Every type starting with 5 is kept here, but only 51, 52 and 53 produce features in
          // the second pass.
          if (type.startsWith("5"))
            feature_records.addElement(record);
          else if (type.equals("44"))
            attributes.addElement(record);
        }
        // The remaining fields, including those of continuation lines, are appended as strings. A
        // 00 line that comes before any record has nothing to join and is dropped.
        while (record != null && fields.hasMoreTokens())
          record.addElement(fields.nextToken());
        // The record is put again after each of its lines under the same key. A record holding
        // only its type has no id and isn't stored, and a later record with the same type and id
        // replaces an earlier one.
        if (record != null && record.size() > 1)
          records.put(record.elementAt(0) + ":" + record.elementAt(1), record);
      }
    }
    finally
    {
      in.close();
    }

    // Maps the GDF feature id string to the Feature built from it, so attributes can be attached
    // afterwards.
    Hashtable by_id = new Hashtable();
    for (int i = 0; i < feature_records.size(); i++)
    {
      Vector record = (Vector)feature_records.elementAt(i);
      String type = (String)record.elementAt(0);
      DoubleGeometryShape shape = new DoubleGeometryShape();
      // Field positions: 1 is the feature id and 2 the code. Field 3 is the node id for a point,
      // or the count n for lines and areas, with the n ids following from field 4.
      if (type.equals("51"))
        addNode(shape, records, (String)record.elementAt(3), DoubleGeometry.POINT);
      else if (type.equals("52") || type.equals("53"))
      {
        int n = Integer.parseInt((String)record.elementAt(3));
        for (int j = 0; j < n; j++)
        {
          String id = (String)record.elementAt(4 + j);
          // The first edge starts the line and later edges continue it, so all edges of one line
          // feature form a single line.
          if (type.equals("52"))
            addEdge(shape, records, id, (j == 0) ? DoubleGeometry.LINE : DoubleGeometry.LINEAR);
          else
          {
            // Field 2 of a face is its edge count, and the edge ids follow from field 3.
            Vector face = (Vector)records.get("29:" + id);
            int m = Integer.parseInt((String)face.elementAt(2));
            // Each face becomes a ring. Only its first edge starts the ring: as AREA for the
            // feature's first face, AREA_PART for later faces. For example, faces A and B with two
            // edges each give the first types AREA, LINEAR, AREA_PART, LINEAR.
            for (int k = 0; k < m; k++)
              addEdge(shape, records, (String)face.elementAt(3 + k),
                      (k > 0) ? DoubleGeometry.LINEAR : (j == 0) ? DoubleGeometry.AREA : DoubleGeometry.AREA_PART);
          }
        }
      }
      else
        continue;
      // The id is the feature's position in features, so ids run from 0 in file order. The type
      // starts as the GDF code, and the rules may replace it.
      Feature feature = new Feature(features.size(), (String)record.elementAt(2), shape, new ArrayPropertySet());
      applyTypeRules(feature);
      features.addElement(feature);
      by_id.put(record.elementAt(1), feature);
    }
    // Attributes are applied only after all features exist; those whose id has no feature are
    // ignored.
    for (int i = 0; i < attributes.size(); i++)
    {
      Vector record = (Vector)attributes.elementAt(i);
      Feature feature = (Feature)by_id.get(record.elementAt(1));
      String code = (String)record.elementAt(2);
      // The code is looked up in attribute_names and used as it stands when absent.
      if (feature != null)
        feature.properties.setProperty(attribute_names.getString(code, code), record.elementAt(3));
    }
  }

  /** Appends the points of an edge; the first gets first_type, a point equal to the last is left out. */
  void addEdge(DoubleGeometryShape shape, Hashtable records, String id, byte first_type)
  {
    // A leading minus selects the edge named without it and reverses its point order.
    boolean backwards = id.startsWith("-");
    Vector edge = (Vector)records.get("24:" + (backwards ? id.substring(1) : id));
    DoubleGeometry points = new DoubleGeometry();
    // The points are collected into a temporary geometry, from-node first, then the xyz points,
    // then the to-node, so they can be walked in either direction.
    addNode(points, records, (String)edge.elementAt(3), DoubleGeometry.LINEAR);
    Vector xyz = (Vector)records.get("23:" + edge.elementAt(2));
    // Coordinates sit in x y z triples from field 3, and z is skipped. An xyz id with no record,
    // such as 0, adds no intermediate points.
    for (int i = 0; xyz != null && i < Integer.parseInt((String)xyz.elementAt(2)); i++)
      points.addPoint(DoubleGeometry.LINEAR, factor * Double.parseDouble((String)xyz.elementAt(3 + 3 * i)),
                      factor * Double.parseDouble((String)xyz.elementAt(4 + 3 * i)));
    addNode(points, records, (String)edge.elementAt(4), DoubleGeometry.LINEAR);
    for (int i = 0; i < points.size; i++)
    {
      int p = backwards ? points.size - 1 - i : i;
      // When the edge continues the shape and its first point equals the shape's last point, that
      // point is skipped, so chained edges share one point. An edge that starts a part (LINE,
      // AREA, AREA_PART) always keeps its first point.
      if (i == 0 && first_type == DoubleGeometry.LINEAR && shape.size > 0 &&
          shape.x[shape.size - 1] == points.x[p] && shape.y[shape.size - 1] == points.y[p])
        continue;
      shape.addPoint((i == 0) ? first_type : DoubleGeometry.LINEAR, points.x[p], points.y[p]);
    }
  }

  void addNode(DoubleGeometry geometry, Hashtable records, String id, byte point_type)
  {
    Vector node = (Vector)records.get("25:" + id);
    // Field 2 of the node names its coordinate record; only the first x and y of that record are
    // used, scaled by factor.
    Vector xyz = (Vector)records.get("23:" + node.elementAt(2));
    geometry.addPoint(point_type, factor * Double.parseDouble((String)xyz.elementAt(3)),
                      factor * Double.parseDouble((String)xyz.elementAt(4)));
  }
}
