/*
 * Initialises a headless map from a view config and writes a four-point GPX track heading east
 * along latitude 52.5. A GPXSimulator replays the track, feeding both a GuidanceModule with simple
 * tracking and a GPXLogger that writes log.gpx with target tags. Everything is wired on the event
 * thread, so the module and both listeners are in place before the replay's first location.
 * Afterwards the map centre is checked against the last point, and the log is read back through a
 * second GPXSimulator. Finally the log is replayed as a simulation, to check that the stored
 * destination becomes the route end marker.
 */
package com.galrodor.map.geomap.gui.guidance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.awt.MapComponentAWTGraphics;
import com.galrodor.map.geomap.util.locator.ClasspathResourceLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTSDFLoader;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GuidanceModuleTest {

  static { System.setProperty("java.awt.headless", "true"); }

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  File write(String name, String text) throws Exception {
    File f = tmp.newFile(name);
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
    return f;
  }

  @Test
  public void simpleTrackingFollowsAReplayedTrackThatIsLoggedAgain() throws Exception {
    write("view.cfg", "map { displayTransformation { initPosX 13.4 initPosY 52.5 initSize \"0.02\" } }");
    AWTSDFLoader loader = new AWTSDFLoader();
    loader.appendResourcePath(tmp.getRoot().getPath());
    loader.appendResourceLocator(new ClasspathResourceLocator());
    final MapComponentAWTGraphics map = new MapComponentAWTGraphics();
    map.init(loader.getSDFNode(new String[] { "theme_osm.cfg", "proj_mercator.cfg", "view.cfg" }),
        loader.getDefaultResourceLocator());
    map.getAWTComponent().setSize(300, 200);
    // The map is painted once at 300x200 before any location moves it.
    map.getAWTComponent().paint(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB).getGraphics());

    StringBuffer gpx = new StringBuffer("<gpx><trk><trkseg>\n");
    // Points sit at longitudes 13.40, 13.42, 13.44 and 13.46 with elevations 30 to 33; the time
    // fractions .050, .150, .250 and .350 come from "." + i + "50".
    for (int i = 0; i < 4; i++)
      gpx.append("<trkpt lat=\"52.5\" lon=\"" + (13.40 + i * 0.02) + "\"><ele>" + (30 + i)
          + "</ele><time>2024-05-01T10:00:00." + i + "50Z</time></trkpt>\n");
    File track = write("track.gpx", gpx.append("</trkseg></trk></gpx>").toString());

    final GuidanceModule module = new GuidanceModule(map);
    final GPXSimulator simulator = new GPXSimulator(map, track.getPath());
    final GPXLogger logger = new GPXLogger();
    final File log = new File(tmp.getRoot(), "log.gpx");
    // The tags are later compared with equals against what the log gives back, so keys and values
    // must survive the XML file unchanged, including the "&" in the label.
    final Hashtable tags = new Hashtable();
    tags.put(GuidanceModule.TAG_TARGET_LON, "13.5");
    tags.put(GuidanceModule.TAG_TARGET_LAT, "52.6");
    tags.put(GuidanceModule.TAG_TARGET_LABEL, "Home & Garden");
    // The latch opens only after all four replayed locations have reached the logger.
    final CountDownLatch replayed = new CountDownLatch(4);
    // the replay runs on the event thread; both listeners are there before its first location
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        module.setLocationProducer(simulator);
        module.enableSimpleTracker(true, false);
        module.setRunning(true);
        logger.start(log, tags);
        simulator.addLocationListener(new LocationListener() {
          public void onLocationChanged(Location location) {
            logger.addLocation(location);
            replayed.countDown();
          }
        });
      }
    });
    assertTrue(replayed.await(5, TimeUnit.SECONDS));
    // The logger is stopped on the event thread after the fourth location, so log.gpx is complete
    // before it is read.
    EventQueue.invokeAndWait(new Runnable() { public void run() { logger.stop(); } });

    // each location was far enough from the centre to recentre the map on it
    DoublePoint centre = map.getMapNavigator().getTransformation().getPosition();
    // 13.46 is the last point, 13.40 + 3 * 0.02, so the map was recentred on every location up to
    // the end.
    assertEquals(13.46, centre.x, 1e-9);
    assertEquals(52.5, centre.y, 1e-9);

    GPXSimulator logged = new GPXSimulator(map, log.getPath());
    assertEquals(tags, logged.getTags());
    assertEquals(4, logged.points.size());
    for (int i = 0; i < 4; i++) {
      Location l = (Location)logged.points.elementAt(i);
      assertEquals(13.40 + i * 0.02, l.posX, 1e-9);
      assertEquals(30 + i, l.altitude, 1e-9);
    }

    // a logged guidance replays towards its stored destination
    module.startGPXLogSimulation(log.getPath(), 0);
    // Guidance is on because the log carries the target tags written at logger.start.
    assertTrue(module.isGuidance());
    assertEquals("Home & Garden", module.getRouteEndMarker().getText());
    assertEquals(13.5, module.getRouteEndMarker().lon, 0);
    module.dispose();
    map.dispose();
  }
}
