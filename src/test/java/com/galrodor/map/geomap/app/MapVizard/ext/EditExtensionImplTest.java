/*
 * Drives the edit extension through synthetic mouse events on a headless map component that paints
 * into an off-screen 300x200 image. The test builds a view from a temporary config file plus class
 * path themes and points a GPX loader at a file that does not exist yet. It then adds two points,
 * drags the second, checks the drawn track and the unmoved view, saves, and reads the GPX back to
 * compare coordinates. The helpers share the map, canvas and image fields, and canvas is only set
 * inside the test, so mouse and paint may only run after map.init and getAWTComponent.
 */
package com.galrodor.map.geomap.app.MapVizard.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.gpx.GPXFeatureLoader;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.gui.awt.MapComponentAWTGraphics;
import com.galrodor.map.geomap.util.locator.ClasspathResourceLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTSDFLoader;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Larkspur's editing on a headless map of the OSM theme, 300x200 pixels. */
public class EditExtensionImplTest {
  static { System.setProperty("java.awt.headless", "true"); }

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  MapComponentAWTGraphics map = new MapComponentAWTGraphics();
  Component canvas;
  BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);

  @After
  public void tearDown() { map.dispose(); }

  /**
   * Component.dispatchEvent delivers the button-1 event, with click count 1, straight to the
   * component, so the extension's listeners run on the calling thread before this returns.
   */
  void mouse(int id, int x, int y) { canvas.dispatchEvent(new MouseEvent(canvas, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1)); }

  /**
   * The conversion works in place on a fresh point, so each call gives an independent result;
   * before the edits it records where the clicks should land on the map.
   */
  DoublePoint map(double x, double y) {
    DoublePoint p = new DoublePoint(x, y);
    map.screenToMap(p);
    return p;
  }

  /**
   * Paints, waits until the feature database's worker thread is idle, then paints again, so the
   * image shows whatever the worker produced in between.
   */
  void paint() throws Exception {
    canvas.paint(image.getGraphics());
    map.getFeatureDatabase().getWorkerThread().waitForIdle();
    canvas.paint(image.getGraphics());
  }

  @Test
  public void newGpxIsEditedDrawnAndSaved() throws Exception {
    FileWriter view = new FileWriter(tmp.newFile("view.cfg"));
    view.write("map { displayTransformation { initPosX 8.0 initPosY 50.0 initSize \"0.02\" } }\n");
    view.close();
    AWTSDFLoader sdf = new AWTSDFLoader();
    sdf.appendResourcePath(tmp.getRoot().getPath());
    sdf.appendResourceLocator(new ClasspathResourceLocator());
    // view.cfg is found in the temporary folder appended first; the other two names come through
    // the class path locator.
    map.init(sdf.getSDFNode(new String[] { "theme_osm.cfg", "proj_mercator.cfg", "view.cfg" }), sdf.getDefaultResourceLocator());
    map.getMapNavigator().enableAnimation(false);
    canvas = map.getAWTComponent();
    canvas.setSize(300, 200);
    File file = new File(tmp.getRoot(), "new.gpx");
    // The GPX file does not exist yet; saveAll later writes into this path, which the read-back
    // below relies on.
    map.getFeatureDatabase().replaceFeatureLoader(new GPXFeatureLoader(file.getPath()));
    paint();

    EditExtensionImpl ext = new EditExtensionImpl();
    ext.map_component = map;
    ext.initTheme();
    ext.setMode(EditExtensionImpl.ADD_POINTS);
    DoublePoint a = map(50, 50), b = map(250, 150);
    mouse(MouseEvent.MOUSE_PRESSED, 50, 50);
    mouse(MouseEvent.MOUSE_RELEASED, 50, 50);
    // The second click is at (250,100), not at b (250,150); the move below drags it there.
    mouse(MouseEvent.MOUSE_PRESSED, 250, 100);
    mouse(MouseEvent.MOUSE_RELEASED, 250, 100);
    ext.setMode(EditExtensionImpl.MOVE_POINTS);
    // The press lands 3 and 2 pixels off the second point, yet the saved result shows that point
    // moved to b, so the move mode picks a nearby point rather than needing an exact hit.
    mouse(MouseEvent.MOUSE_PRESSED, 253, 102);
    mouse(MouseEvent.MOUSE_DRAGGED, 250, 130);
    mouse(MouseEvent.MOUSE_DRAGGED, 250, 150);
    mouse(MouseEvent.MOUSE_RELEASED, 250, 150);
    paint();
    int track = 0;
    // The segment from (50,50) to (250,150) has slope 0.5 and crosses row 100 at x=150, so some
    // pixels of that row must carry the track colour.
    for (int x = 0; x < 300; x++) if ((image.getRGB(x, 100) & 0xffffff) == 0xc800a0) track++;
    assertTrue(track > 0);
    // A fresh conversion of (50,50) must still equal a, showing that neither the edits nor the
    // repaint moved the view.
    DoublePoint still = map(50, 50);
    assertEquals(a.x, still.x, 1e-9);

    ext.saveAll();
    // A new loader exports into c before load, so the features it reads land in that collection.
    GPXFeatureLoader back = new GPXFeatureLoader(file.getPath());
    FeatureCollection c = new FeatureCollection("t");
    back.exportFeatures(c);
    back.load(new FeatureLoadBlock(new FeatureLoadRequest()));
    DoubleGeometryShape geo = (DoubleGeometryShape)c.getFeature(0).shape;
    // Exactly two points shows the drag moved the second point instead of adding a third.
    assertEquals(2, geo.size);
    assertEquals(a.x, geo.x[0], 1e-7);
    assertEquals(a.y, geo.y[0], 1e-7);
    assertEquals(b.x, geo.x[1], 1e-7);
    assertEquals(b.y, geo.y[1], 1e-7);
    ext.dispose();
  }
}
