/*
 * Checks that the OSM file loader reads a bzip2-compressed OSM XML file and turns tagged nodes and
 * ways into typed features, following the osmLoadConfig section of the test config. The file path
 * goes in as osmFile. Then init, exportFeatures and an unbounded load run in that order, and
 * afterwards the loader reports the bounding box of what it read.
 */
package com.galrodor.map.geomap.feature.osm;

import static org.junit.Assert.assertEquals;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.parser.SDFParser;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OSMFeatureLoaderFileTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void bzip2FileGivesTypedNodesAndWays() throws Exception {
    // The .bz2 name together with bzip2 bytes checks that compressed input is read.
    File file = tmp.newFile("town.osm.bz2");
    OutputStream out = new BZip2CompressorOutputStream(new FileOutputStream(file));
    // Node 3 is a tagged point and node 4 has only created_by. Way 10 lists the unknown node 99,
    // way 11 closes on node 1, way 12 has no tags, and the relation carries a highway tag.
    out.write(("<osm version=\"0.6\">"
        + "<node id=\"1\" lat=\"50.0\" lon=\"8.0\"/><node id=\"2\" lat=\"50.0\" lon=\"8.1\"/>"
        + "<node id=\"3\" lat=\"50.1\" lon=\"8.1\"><tag k=\"amenity\" v=\"cafe\"/><tag k=\"name\" v=\"Kaffee\"/></node>"
        + "<node id=\"4\" lat=\"50.1\" lon=\"8.0\"><tag k=\"created_by\" v=\"x\"/></node>"
        + "<way id=\"10\"><nd ref=\"1\"/><nd ref=\"2\"/><nd ref=\"99\"/><tag k=\"highway\" v=\"primary\"/><tag k=\"name\" v=\"Main\"/></way>"
        + "<way id=\"11\"><nd ref=\"1\"/><nd ref=\"2\"/><nd ref=\"3\"/><nd ref=\"4\"/><nd ref=\"1\"/><tag k=\"building\" v=\"yes\"/></way>"
        + "<way id=\"12\"><nd ref=\"1\"/><nd ref=\"3\"/></way>"
        + "<relation id=\"20\"><member type=\"way\" ref=\"10\"/><tag k=\"highway\" v=\"x\"/></relation></osm>").getBytes("UTF-8"));
    out.close();
    SDFNode props = new SDFParser().parseStream(getClass().getResourceAsStream("/load_config.cfg"))
        .getSDFNode("osmLoadConfig").cloneSDFNode();
    props.put("osmFile", file.getPath());
    OSMFeatureLoaderFile loader = new OSMFeatureLoaderFile();
    loader.init(props, null);
    FeatureCollection c = new FeatureCollection("t");
    loader.exportFeatures(c);
    loader.load(new FeatureLoadBlock(new FeatureLoadRequest()));

    // Only three features result: node 4, way 12 and the relation yield none, and untagged nodes
    // serve only as way points.
    assertEquals(3, c.getSize());
    // The ids count the features as they are produced, 0 to 2, not the OSM ids.
    Feature poi = c.getFeature(0), road = c.getFeature(1), building = c.getFeature(2);
    assertEquals("poi", poi.type);
    assertEquals("Kaffee", poi.properties.getProperty("name"));
    assertEquals("road", road.type);
    assertEquals("primary", road.properties.getProperty("highway"));
    DoubleGeometryShape line = (DoubleGeometryShape)road.shape;
    // Way 10 keeps its two known nodes; the reference to node 99 leaves no entry.
    assertEquals(2, line.size);
    assertEquals(DoubleGeometry.LINE, line.types[0]);
    DoubleGeometryShape area = (DoubleGeometryShape)building.shape;
    assertEquals("building", building.type);
    // Way 11 lists five nodes, but its closing repeat of node 1 is not stored, which leaves 4
    // entries starting with AREA.
    assertEquals(4, area.size);
    assertEquals(DoubleGeometry.AREA, area.types[0]);
    BoundingBox bb = new BoundingBox();
    loader.getBoundingBox(bb);
    // The nodes span lon 8.0 to 8.1, so dx is 0.1.
    assertEquals(0.1, bb.dx, 1e-9);
  }
}
