/*
 * Runs a GPX route-matcher extension end to end against a local HTTP server from
 * RouteMatcherServer and reads back the file it writes. The server's URL reaches the extension
 * only through the routeMatcherURL system property, and stop() clears that property after each
 * test. The test gzips a two-point track, matches it together with a missing file, and then loads
 * the result with GPXFeatureLoader to check the matched track and the raw track. It ends by
 * pointing a GPXRouteMatcher at an altered path and checking that the failed match comes back as
 * null.
 */
package com.galrodor.map.geomap.app.MapVizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galrodor.map.geomap.app.MapVizard.ext.GPXRouteMatcherExtensionImpl;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.gpx.GPXFeatureLoader;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import routematcher.RouteMatcherServer;

public class GPXRouteMatcherTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Set by the test only after the server has started, so stop() has to allow null when start
   * failed before the assignment.
   */
  HttpServer server;

  @After
  public void stop() {
    // Clearing the property keeps the URL from leaking into later tests in the same JVM, because
    // system properties outlive the test instance.
    System.clearProperty("routeMatcherURL");
    if (server != null) server.stop(0);
  }

  @Test
  public void veltronaExtensionMatchesThroughTheStandInService() throws Exception {
    server = RouteMatcherServer.start(0);
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/Matcher.matchGPX";
    System.setProperty("routeMatcherURL", url);
    // The .gpx.gz suffix makes the input gzipped. The output name asserted below,
    // drive-matched.gpx, drops both suffixes.
    File gpx = tmp.newFile("drive.gpx.gz");
    OutputStream out = new GZIPOutputStream(new FileOutputStream(gpx));
    out.write(("<gpx version=\"1.1\"><trk><name>D</name><trkseg><trkpt lat=\"50.0104\" lon=\"8.0003\"/>"
        + "<trkpt lat=\"50.0111\" lon=\"8.0052\"/></trkseg></trk></gpx>").getBytes("UTF-8"));
    // The stream has to be closed before matching starts, so that the gzip trailer is written and
    // the file can be read in full.
    out.close();

    GPXRouteMatcherExtensionImpl ext = new GPXRouteMatcherExtensionImpl();
    ext.init(null);
    ext.setDataset("OSM");
    ext.setModel("car_rgps");
    ext.enableDebug(true);
    ext.enableRealtime(false);
    // The second entry names a file that does not exist. The result array keeps input order, with
    // one slot per input file.
    File[] result = ext.matchFiles(new File[] { gpx, new File(tmp.getRoot(), "missing.gpx") });
    // A file that cannot be read gives a null slot rather than an exception, and the other files
    // are still matched.
    assertNull(result[1]);
    assertEquals(new File(tmp.getRoot(), "drive-matched.gpx"), result[0]);

    GPXFeatureLoader loader = new GPXFeatureLoader(result[0].getPath());
    FeatureCollection c = new FeatureCollection("t");
    // exportFeatures must come before load so that the loaded features land in collection c.
    loader.exportFeatures(c);
    loader.load(new FeatureLoadBlock(new FeatureLoadRequest()));
    // The matched track comes first and the raw input track second.
    assertEquals(2, c.getSize());
    Feature matched = c.getFeature(0), raw = c.getFeature(1);
    assertEquals("matched: dataset OSM, model car_rgps, realtime false", matched.properties.getProperty("desc"));
    DoubleGeometryShape geo = (DoubleGeometryShape)matched.shape;
    // The matched points are not the raw ones: the first longitude 8.0003 comes back as 8.0, and
    // the second latitude 50.0111 comes back as 50.011.
    assertEquals(8.0, geo.x[0], 1e-9);
    assertEquals(50.0104, geo.y[0], 1e-9);
    assertEquals(8.0052, geo.x[1], 1e-9);
    assertEquals(50.011, geo.y[1], 1e-9);
    assertEquals("raw", raw.properties.getProperty("name"));
    // The raw feature keeps the input coordinates unchanged, here its first latitude of 50.0104.
    assertEquals(50.0104, ((DoubleGeometryShape)raw.shape).y[0], 1e-9);

    GPXRouteMatcher matcher = new GPXRouteMatcher(null);
    // With the property cleared, the only URL this matcher has is the one set next.
    System.clearProperty("routeMatcherURL");
    // The replace gives the path /api/Nothing.matchGPX instead of the one used above.
    matcher.setURL(url.replace("Matcher", "Nothing"));
    // A failed request shows up as a null slot, just like the missing file did.
    assertNull(matcher.matchFiles(new File[] { gpx })[0]);
  }
}
