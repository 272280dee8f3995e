/*
 * Keeps a map file's features in memory. initializeFeatures calls the subclass's readFeatures once
 * and measures the total bounding box; every later request block then adds all of them to the
 * feature collection, ignoring the block's region. init must run before loading, since it fills in
 * the file name from the config when the constructor got none and builds the type rules that
 * subclasses apply through applyTypeRules. openInput lets subclasses read gzip or bzip2 files
 * without knowing which they have.
 */
package com.galrodor.map.geomap.feature.loader;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureWildcardPattern;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * A map file read whole on the first load; every load then hands out all its features. The file is
 * the constructor's name or the load config key given to the constructor ("file", "osmFile",
 * "gdfFile"). The optional "types" vector of the config renames features: each entry
 * { type "road" pattern "highway=*" [area true] } is a FeatureWildcardPattern over the feature's
 * type and properties, and the first match gives the typecode.
 */
abstract public class FileFeatureLoader extends WorkerThreadFeatureLoader
{
  protected String file_name;
  protected String file_key;
  protected Vector features = new Vector();
  protected BoundingBox bb = new BoundingBox();
  protected FeatureWildcardPattern[] type_patterns = new FeatureWildcardPattern[0];
  protected String[] type_names;
  protected boolean[] type_areas;

  public FileFeatureLoader(String file_name, String file_key)
  {
    super(file_name);
    this.file_name = file_name;
    this.file_key = file_key;
    export_possible = true;
  }

  public void init(SDFNode props, StreamLocator locator)
  throws Exception
  {
    super.init(props, locator);
    // A name given to the constructor wins; the config key is read only when it was null.
    if (file_name == null)
      file_name = props.getString(file_key);
    // The three arrays are parallel, one entry per rule in config order, so rule i's pattern, type
    // and area flag all sit at index i.
    Vector rules = props.getVector("types", new Vector());
    type_patterns = new FeatureWildcardPattern[rules.size()];
    type_names = new String[rules.size()];
    type_areas = new boolean[rules.size()];
    for (int i = 0; i < rules.size(); i++)
    {
      SDFNode rule = (SDFNode)rules.elementAt(i);
      type_patterns[i] = new FeatureWildcardPattern(rule.getString("pattern"));
      type_names[i] = rule.getString("type");
      type_areas[i] = rule.getBoolean("area", false);
    }
  }

  /** Sets the type of the first matching "types" rule and returns its index, -1 when none matches. */
  protected int applyTypeRules(Feature feature)
  {
    // Rules are tried in order and the first match wins. For example, with rules
    // "highway=motorway" then "highway=*", a motorway gets the first rule's type.
    for (int i = 0; i < type_patterns.length; i++)
      if (type_patterns[i].matches(feature))
      {
        feature.type = type_names[i];
        return i;
      }
    return -1;
  }

  /** The file, gunzipped or bunzipped when it starts with the magic bytes of gzip or bzip2. */
  protected InputStream openInput(String name)
  throws Exception
  {
    InputStream in = new BufferedInputStream(new FileInputStream(name));
    // Three bytes are peeked and the stream is rewound, so the decompressor or the caller sees the
    // file from its first byte. A file shorter than three bytes reads -1 for the missing ones and
    // is returned plain.
    in.mark(3);
    int b0 = in.read(), b1 = in.read(), b2 = in.read();
    in.reset();
    if (b0 == 0x1f && b1 == 0x8b)
      return new BufferedInputStream(new GZIPInputStream(in));
    if (b0 == 'B' && b1 == 'Z' && b2 == 'h')
      return new BufferedInputStream(new BZip2CompressorInputStream(in));
    return in;
  }

  /** Appends the features of the file to features (ids from 0); called once, before the first load. */
  abstract protected void readFeatures()
  throws Exception;

  protected void initializeFeatures()
  throws Exception
  {
    readFeatures();
    // Cleared first, so the box covers only the features just read.
    bb.clear();
    BoundingBox feature_bb = new BoundingBox();
    for (int i = 0; i < features.size(); i++)
    {
      ((Feature)features.elementAt(i)).shape.getBoundingBox(feature_bb);
      bb.addBoundingBox(feature_bb);
    }
  }

  protected void handleRequests(FeatureLoadBlock block)
  throws Exception
  {
    FeatureCollection collection = getFeatureCollection();
    // The same Feature objects are added to the collection on every load; the block's region and
    // ppu are not used.
    for (int i = 0; i < features.size(); i++)
      collection.addFeature((Feature)features.elementAt(i));
  }

  public boolean getBoundingBox(BoundingBox result)
  {
    // An empty box, such as for a file with no features, reports no bounds and leaves result as it
    // was.
    if (bb.isEmpty())
      return false;
    result.setTo(bb);
    return true;
  }
}
