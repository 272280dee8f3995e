/*
 * Writes a small GDF text file of nodes, edges, faces, a name and three feature records, loads it
 * with the gdfLoadConfig section of /load_config.cfg, and checks the point, line and area built
 * from it. The loader exports into the collection before load, which is what makes the loaded
 * features appear in c.
 */
package com.galrodor.map.geomap.feature.gdf;

import static org.junit.Assert.assertEquals;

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

public class GDFFeatureLoaderTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void featuresAreBuiltFromNodesEdgesAndFaces() throws Exception {
    File file = tmp.newFile("city.gdf");
    // Coordinates are stored as integers scaled by one million, so 8070000 becomes 8.07 and
    // 50100000 becomes 50.1, as the assertions check.
    Files.write(file.toPath(), ("01 volume header\n"
        + "23 1 1 8000000 50000000 0\n23 2 1 8100000 50000000 0\n23 3 1 8100000 50100000 0\n"
        + "23 4 2 8050000 50010000 0\n00 8070000 50020000 0\n"
        + "25 1 1\n25 2 2\n25 3 3\n"
        + "24 1 4 1 2\n24 2 0 3 2\n24 3 0 3 1\n"
        + "29 1 3 1 -2 3\n"
        + "44 7 ON Main Street\n"
        + "51 5 7321 3\n52 7 4110 2 1 -2\n53 8 7120 1 1\n").getBytes("ISO-8859-1"));
    // The section is cloned so the put below changes a copy rather than the parsed tree.
    SDFNode props = new SDFParser().parseStream(getClass().getResourceAsStream("/load_config.cfg"))
        .getSDFNode("gdfLoadConfig").cloneSDFNode();
    props.put("gdfFile", file.getPath());
    GDFFeatureLoader loader = new GDFFeatureLoader(file.getPath());
    loader.init(props, null);
    FeatureCollection c = new FeatureCollection("t");
    loader.exportFeatures(c);
    loader.load(new FeatureLoadBlock(new FeatureLoadRequest()));

    assertEquals(3, c.getSize());
    Feature point = c.getFeature(0), road = c.getFeature(1), area = c.getFeature(2);
    assertEquals("7321", point.type);
    assertEquals(50.1, ((DoubleGeometryShape)point.shape).y[0], 1e-9);
    assertEquals("road", road.type);
    assertEquals("Main Street", road.properties.getProperty("name"));
    DoubleGeometryShape geo = (DoubleGeometryShape)road.shape;
    // Edge 1 gives four points, with 8.07 third. Edge -2 is edge 2 reversed and adds only node 3
    // at (8.1,50.1), because the shared node is counted once.
    assertEquals(5, geo.size);
    assertEquals(8.07, geo.x[2], 1e-9);
    assertEquals(50.1, geo.y[4], 1e-9);
    assertEquals("7120", area.type);
    geo = (DoubleGeometryShape)area.shape;
    assertEquals(DoubleGeometry.AREA, geo.types[0]);
    // The area ring takes edge 1's four points, node 3 from edge -2, and node 1 from edge 3,
    // closing it at six points.
    assertEquals(6, geo.size);
  }
}
