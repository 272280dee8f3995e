/*
 * Checks the loader for a text geometry file with a companion attribute file. Objects are read in
 * order and paired with the attribute row at the same position, and that position is also the
 * feature id. The load helper puts the file path into the given config, builds the loader with the
 * same path, then runs init, exportFeatures and a load with an unbounded request. One test uses
 * the mifLoadConfig section from the test resources, and the other uses an empty config.
 */
package com.galrodor.map.geomap.feature.mapinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.parser.SDFParser;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MifFeatureLoaderTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  File write(String name, String text) throws Exception {
    File f = tmp.newFile(name);
    Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
    return f;
  }

  /** The features of the whole file, loaded with props as the loader's config. */
  static FeatureCollection load(File mif, SDFNode props) throws Exception {
    props.put("file", mif.getPath());
    MifFeatureLoader loader = new MifFeatureLoader(mif.getPath());
    loader.init(props, null);
    FeatureCollection c = new FeatureCollection("t");
    loader.exportFeatures(c);
    loader.load(new FeatureLoadBlock(new FeatureLoadRequest()));
    return c;
  }

  @Test
  public void objectsGetTheirMidRowAndTheFileType() throws Exception {
    // The upper-case extension checks that road.MIF still finds road.MID and gives the type road.
    File mif = write("road.MIF", "Version 300\nCharset \"WindowsLatin1\"\nDelimiter \",\"\n"
        + "CoordSys Earth Projection 1, 104\nColumns 2\n  Name Char(20)\n  Lanes Integer\nData\n\n"
        + "Point 8.5 50.5\n    Symbol (35,0,12)\n"
        + "Text\n    \"label\"\n    8 50 9 51\n"
        + "Pline Multiple 2\n  2\n8.0 50.0\n8.1 50.0\n  2\n8.2 50.0 8.3 50.1\n    Pen (1,2,0)\n"
        + "Region 2\n  3\n0 0\n1 0\n1 1\n  3\n0.2 0.2\n0.5 0.2\n0.5 0.5\n    Brush (2,16777215,16777215)\n");
    // Row n belongs to object n: Stop goes to the Point, Label to the Text, Main, Street to the
    // Pline, and Park to the Region. The comma inside the quotes stays part of the field.
    write("road.MID", "\"Stop\",0\n\"Label\",0\n\"Main, Street\",2\n\"Park\",0\n");
    SDFNode props = new SDFParser().parseStream(getClass().getResourceAsStream("/load_config.cfg"))
        .getSDFNode("mifLoadConfig").cloneSDFNode();
    FeatureCollection c = load(mif, props);

    // There are four objects but only three features: the Text at position 1 gives none, so id 1
    // is missing while ids 0, 2 and 3 exist.
    assertEquals(3, c.getSize());
    assertNull(c.getFeature(1));
    Feature point = c.getFeature(0), pline = c.getFeature(2), region = c.getFeature(3);
    assertEquals("road", pline.type);
    assertEquals("Stop", point.properties.getProperty("Name"));
    assertEquals(DoubleGeometry.POINT, ((DoubleGeometryShape)point.shape).types[0]);
    assertEquals("Main, Street", pline.properties.getProperty("Name"));
    // The Integer column comes back as the string 2.
    assertEquals("2", pline.properties.getProperty("Lanes"));
    DoubleGeometryShape geo = (DoubleGeometryShape)pline.shape;
    // Two sections of two points each give 4 entries, and entry 2 opens the second section as a
    // LINE. That section's two points were given on a single text line, and its last y is still
    // read as 50.1.
    assertEquals(4, geo.size);
    assertEquals(DoubleGeometry.LINE, geo.types[2]);
    assertEquals(50.1, geo.y[3], 0);
    geo = (DoubleGeometryShape)region.shape;
    // Two rings of three points: the first starts as AREA at entry 0, the second as AREA_PART at
    // entry 3.
    assertEquals(6, geo.size);
    assertEquals(DoubleGeometry.AREA, geo.types[0]);
    assertEquals(DoubleGeometry.AREA_PART, geo.types[3]);
  }

  @Test
  public void collectionIsOneObjectAndASingleMultipleSectionLoads() throws Exception {
    // The Collection of a Region and a Pline counts as one object: it uses MID row 0, Group, but
    // yields no feature. The Pline Multiple with one section after it is object 1, takes Road, and
    // gives 2 entries.
    File mif = write("c.mif", "Version 300\nColumns 1\n  Name Char(20)\nData\n"
        + "Collection 2\n  Region 1\n  3\n0 0\n1 0\n1 1\n  Pline 2\n0 0\n1 1\n"
        + "Pline Multiple 1\n  2\n8.0 50.0\n8.1 50.0\n");
    write("c.mid", "\"Group\"\n\"Road\"\n");
    FeatureCollection c = load(mif, new SDFNode());

    assertEquals(1, c.getSize());
    assertEquals("Road", c.getFeature(1).properties.getProperty("Name"));
    assertEquals(2, ((DoubleGeometryShape)c.getFeature(1).shape).size);
  }
}
