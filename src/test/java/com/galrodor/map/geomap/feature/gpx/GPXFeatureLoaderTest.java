/*
 * Checks GPX reading and writing end to end: each test writes a file into a temporary folder, runs
 * it through the load helper and inspects the resulting FeatureCollection. The helper fixes the
 * call order the loader needs: init with a copy of the gpxLoadConfig section whose file entry
 * points at the test file, then exportFeatures to name the target collection, then load with a
 * request that has no region. The editing tests keep one loader instance through load,
 * editUpdateFeature or editAddFeature, and editSave. They then read the written file back through
 * a fresh loader.
 */
package com.galrodor.map.geomap.feature.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.parser.SDFParser;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GPXFeatureLoaderTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static FeatureCollection load(GPXFeatureLoader loader, File file) throws Exception {
    SDFNode props = new SDFParser().parseStream(GPXFeatureLoaderTest.class.getResourceAsStream("/load_config.cfg"))
        .getSDFNode("gpxLoadConfig").cloneSDFNode();
    props.put("file", file.getPath());
    loader.init(props, null);
    FeatureCollection collection = new FeatureCollection("t");
    // Features reach collection only through this export; load itself returns nothing, so
    // exportFeatures must come before it.
    loader.exportFeatures(collection);
    // A FeatureLoadRequest with no bounding boxes set, used here to get everything in the file.
    loader.load(new FeatureLoadBlock(new FeatureLoadRequest()));
    return collection;
  }

  @Test
  public void readsTracksRoutesAndWaypointsOfGzippedGpx10() throws Exception {
    // The .gpz name together with gzip-compressed bytes checks that compressed input is read; the
    // content is GPX 1.0.
    File file = tmp.newFile("tour.gpz");
    OutputStream out = new GZIPOutputStream(new FileOutputStream(file));
    out.write(("<gpx version=\"1.0\" xmlns=\"http://www.topografix.com/GPX/1/0\">"
        + "<wpt lat=\"52.5\" lon=\"13.4\"><name>Start</name><link href=\"x\"><text>t</text></link></wpt>"
        + "<rte><name>R</name><rtept lat=\"1\" lon=\"2\"/><rtept lat=\"3\" lon=\"4\"/></rte>"
        + "<trk><name>T</name><trkseg><trkpt lat=\"10\" lon=\"20\"><ele>5</ele></trkpt><trkpt lat=\"11\" lon=\"21\"/></trkseg>"
        + "<trkseg><trkpt lat=\"12\" lon=\"22\"/></trkseg></trk></gpx>").getBytes("UTF-8"));
    out.close();
    FeatureCollection c = load(new GPXFeatureLoader(), file);
    // One feature each for the waypoint, route and track, in file order, with ids 0, 1 and 2.
    assertEquals(3, c.getSize());
    Feature wpt = c.getFeature(0), rte = c.getFeature(1), trk = c.getFeature(2);
    assertEquals("gpxWaypoint", wpt.type);
    assertEquals("Start", wpt.properties.getProperty("name"));
    // Elements such as link and ele do not become properties; only name is expected to come
    // through.
    assertEquals(null, wpt.properties.getProperty("link"));
    // x holds the longitude, so lon=13.4 becomes x.
    assertEquals(13.4, ((DoublePointShape)wpt.shape).x, 0);
    assertEquals("gpxRoute", rte.type);
    assertEquals("R", rte.properties.getProperty("name"));
    assertEquals("gpxTrack", trk.type);
    DoubleGeometryShape geo = (DoubleGeometryShape)trk.shape;
    // The two track segments form one shape of 2 + 1 = 3 entries; entry 2 opens the second segment
    // as a new LINE at lon 22.
    assertEquals(3, geo.size);
    assertEquals(DoubleGeometry.LINE, geo.types[2]);
    assertEquals(22.0, geo.x[2], 0);
    assertEquals(null, trk.properties.getProperty("ele"));
  }

  @Test
  public void editedTrackIsSavedAndReadBack() throws Exception {
    // The name contains an escaped ampersand and the first point carries ele and time, so that
    // both can be checked after a save.
    File file = write("walk.gpx", "<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
        + "<trk><name>A &amp; B</name><trkseg><trkpt lat=\"50\" lon=\"8\"><ele>100</ele><time>2010-01-01T00:00:00Z</time></trkpt>"
        + "<trkpt lat=\"50.1\" lon=\"8.1\"/></trkseg></trk></gpx>");
    // Unlike the first test, this loader is built with the path, and the same instance is used for
    // editing and saving.
    GPXFeatureLoader loader = new GPXFeatureLoader(file.getPath());
    Feature trk = load(loader, file).getFeature(0);
    DoubleGeometryShape geo = (DoubleGeometryShape)trk.shape;
    // Move the second point to lon 8.2 and append a third at (8.3, 50.3), so the saved track
    // should have 3 points.
    geo.x[1] = 8.2;
    geo.addLinearCurve(8.3, 50.3);
    // The changed shape is handed back with editUpdateFeature before editSave writes the file.
    loader.editUpdateFeature(trk);
    loader.editSave();

    Feature back = load(new GPXFeatureLoader(file.getPath()), file).getFeature(0);
    geo = (DoubleGeometryShape)back.shape;
    assertEquals(3, geo.size);
    assertEquals(8.2, geo.x[1], 1e-9);
    assertEquals(50.3, geo.y[2], 1e-9);
    assertEquals("A & B", back.properties.getProperty("name"));
    // The untouched ele and time of the first point are written back in the same form in which
    // they were read.
    assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("<ele>100</ele><time>2010-01-01T00:00:00Z</time>"));
  }

  @Test
  public void newFileIsEmptyAndWrittenOnlyOnceChanged() throws Exception {
    // The file does not exist yet; the loader only gets its path.
    File file = new File(tmp.getRoot(), "new.gpx");
    GPXFeatureLoader loader = new GPXFeatureLoader(file.getPath());
    // A missing file loads as an empty collection instead of failing.
    assertEquals(0, load(loader, file).getSize());
    loader.editSave();
    // Saving with no edits does not create the file.
    assertFalse(file.exists());
    DoubleGeometryShape geo = new DoubleGeometryShape();
    geo.newLine(7, 47);
    geo.addLinearCurve(7.5, 47.5);
    // A new track with NO_ID and null properties; this save writes the file, and a loader built
    // without a path reads it back.
    loader.editAddFeature(new Feature(Feature.NO_ID, GPXFeatureLoader.TRACK, geo, null));
    loader.editSave();
    Feature back = load(new GPXFeatureLoader(), file).getFeature(0);
    assertEquals(GPXFeatureLoader.TRACK, back.type);
    assertEquals(7.5, ((DoubleGeometryShape)back.shape).x[1], 1e-9);
  }

  /**
   * Writes text as UTF-8 bytes into a new file in the temporary folder.
   */
  File write(String name, String text) throws Exception {
    File f = tmp.newFile(name);
    Files.write(f.toPath(), text.getBytes("UTF-8"));
    return f;
  }
}
