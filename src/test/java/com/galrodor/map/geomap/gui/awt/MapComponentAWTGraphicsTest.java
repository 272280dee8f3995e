/*
 * Builds a small SMD map in a temporary folder and writes a data config that adds it as a feature
 * source, with tooltips. From these and the theme and projection configs it initialises a
 * MapComponentAWTGraphics on a 300x200 canvas, painted headless into one BufferedImage. The tests
 * drive the component through dispatched mouse and wheel events, direct key handling and navigator
 * commands. They check positions with screenToMap and mapToScreen round trips and detect tooltips
 * by counting pixels of one colour. Asynchronous name, feature and address answers are collected
 * through a one-slot queue. Each test gets a fresh map from setUp, and tearDown disposes it.
 */
package com.galrodor.map.geomap.gui.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.names.Name;
import com.galrodor.map.geomap.feature.names.NameTask;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.smd.SMDBuilder;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.gui.MapNavigator;
import com.galrodor.map.geomap.gui.OnFeaturesListener;
import com.galrodor.map.geomap.gui.OnNamesListener;
import com.galrodor.map.geomap.gui.OnPostalAddressListener;
import com.galrodor.map.geomap.gui.PostalAddress;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.util.locator.ClasspathResourceLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTSDFLoader;
import com.galrodor.sdf.parser.SDFParser;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The shipped OSM theme on a small SMD map, drawn headless into an image of 300x200.
 */
public class MapComponentAWTGraphicsTest {

  static { System.setProperty("java.awt.headless", "true"); }

  /**
   * The folder holds city.smd and green.png and is also the resource path the loader searches, so
   * "city.smd" and the poi's "{img}" resolve inside it.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  MapComponentAWTGraphics map;
  Component canvas;
  /**
   * Every paint goes into this one image, so pixel checks read whatever the last paint left there.
   */
  BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);

  /**
   * Builds a two-point line from (x1, y1) to (x2, y2); props alternates keys and values, such as
   * "name", "Main Street".
   */
  static Feature line(String type, double x1, double y1, double x2, double y2, String... props) {
    DoubleGeometryShape shape = new DoubleGeometryShape();
    shape.newLine(x1, y1);
    shape.addLinearCurve(x2, y2);
    return new Feature(-1, type, shape, new ArrayPropertySet(props));
  }

  @Before
  public void setUp() throws Exception {
    SMDBuilder builder = SMDBuilder.createSMDBuilder();
    builder.setFile(new File(tmp.getRoot(), "city.smd"));
    // Names are indexed from the "name" property only, which is what findNames later searches when
    // "mi" is answered with "Mitte".
    builder.setNameIndexConfig(new SDFParser().parseString("default { property \"name\" }"));
    builder.startBuildup();
    builder.addFeature(line("road", 13.39, 52.49, 13.41, 52.51, "name", "Main Street", "highway", "primary"));
    builder.addFeature(new Feature(-1, "place", new DoublePointShape(13.405, 52.495), new ArrayPropertySet(new String[] { "name", "Mitte" })));
    builder.addFeature(new Feature(-1, "poi", new DoublePointShape(13.394, 52.503), new ArrayPropertySet(new String[] { "name", "Cafe", "kind", "cafe", "img", "green.png" })));
    // This line keeps its street under "Strassenname" and "Gemeinde" instead of "name";
    // findAddress reads it back as "Hauptstrasse, Mitte", while findAddressSMD answers "Main
    // Street" from the road.
    builder.addFeature(line("31011010", 13.391, 52.491, 13.392, 52.4925, "Strassenname", "Hauptstrasse", "Gemeinde", "Mitte"));
    builder.finishBuildup(null);

    BufferedImage green = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
    // Sets all 144 pixels (x = i % 12, y = i / 12) to pure green, so the poi's image tooltip can
    // be found by counting 0x00ff00 pixels.
    for (int i = 0; i < 144; i++) green.setRGB(i % 12, i / 12, 0x00ff00);
    ImageIO.write(green, "png", tmp.newFile("green.png"));

    FileWriter data = new FileWriter(tmp.newFile("data.cfg"));
    // Opens the view at (13.4, 52.5) with size 0.02 and loads "img" for poi features, so the
    // tooltip url "{img}" can be filled in. Tooltips get a 10 ms delay and a default fill of "200
    // 0 200", which is 0xc800c8 in the image.
    data.write("map { featureSources { EBMDFiles { type \"smdFile\" file \"city.smd\" } }\n"
        + "  displayTransformation { initPosX 13.4 initPosY 52.5 initSize \"0.02\" }\n"
        + "  layers { poi { features { loadProperties \"img\" } } } }\n"
        + "tooltip { delay 10 default { fillColor \"200 0 200\" }\n"
        + "  poi { type \"image\" features \"type=poi\" url \"{img}\" } }\n");
    data.close();

    AWTSDFLoader loader = new AWTSDFLoader();
    // The temporary folder supplies data.cfg, city.smd and green.png; the classpath locator
    // supplies the theme and projection configs.
    loader.appendResourcePath(tmp.getRoot().getPath());
    loader.appendResourceLocator(new ClasspathResourceLocator());
    map = new MapComponentAWTGraphics();
    map.init(loader.getSDFNode(new String[] { "theme_osm.cfg", "proj_mercator.cfg", "data.cfg" }),
        loader.getDefaultResourceLocator());
    // With animation off, commands and events set the transformation at once, so each assertion
    // right after them sees the final view.
    map.getMapNavigator().enableAnimation(false);
    canvas = map.getAWTComponent();
    // The size has to be set before the first paint, because screen and map conversions and
    // navigator moves work on the 300x200 area.
    canvas.setSize(300, 200);
    paint();
  }

  @After
  public void tearDown() { map.dispose(); }

  /** Paints once the loads asked for are done. */
  void paint() throws Exception {
    canvas.paint(image.getGraphics());
    // The first paint asks for the loads and the worker thread is waited on until idle; only the
    // second paint then draws the loaded features.
    map.getFeatureDatabase().getWorkerThread().waitForIdle();
    canvas.paint(image.getGraphics());
  }

  DoublePoint map(double x, double y) {
    DoublePoint p = new DoublePoint(x, y);
    // screenToMap converts in place, so the returned object is the one passed in, now holding map
    // coordinates.
    map.screenToMap(p);
    return p;
  }

  DoublePoint screen(double lon, double lat) {
    DoublePoint p = new DoublePoint(lon, lat);
    map.mapToScreen(p);
    return p;
  }

  static void assertNear(DoublePoint expected, DoublePoint actual) {
    assertEquals(expected.x, actual.x, 1e-6);
    assertEquals(expected.y, actual.y, 1e-6);
  }

  /**
   * The event has modifiers 0, a click count of 1 and is no popup trigger; only the id, position
   * and button vary.
   */
  void mouse(int id, int x, int y, int button) { canvas.dispatchEvent(new MouseEvent(canvas, id, 0, 0, x, y, 1, false, button)); }

  /** Key events go to the focus owner, which a headless canvas never is, so they are handed over. */
  void key(int code) {
    map.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
  }

  /**
   * Masking drops the alpha byte that getRGB returns, so rgb must be given as 0xRRGGBB.
   */
  int count(int rgb) {
    int n = 0;
    for (int y = 0; y < image.getHeight(); y++)
      for (int x = 0; x < image.getWidth(); x++)
        if ((image.getRGB(x, y) & 0xffffff) == rgb) n++;
    return n;
  }

  @Test
  public void mapIsDrawnAndFollowsDragWheelAndKeys() throws Exception {
    // Only three features are counted in the database although four were added to the builder.
    assertEquals(3, map.getFeatureDatabase().getSize());
    // The corner pixel at (5, 5) serves as the background colour the road pixel must differ from.
    int background = image.getRGB(5, 5);
    DoublePoint road = screen(13.40, 52.50);
    // (13.40, 52.50) is the midpoint of the road from (13.39, 52.49) to (13.41, 52.51) and the
    // initial view centre, (150, 100) on screen.
    assertNotEquals(background, image.getRGB((int)road.x, (int)road.y));

    // with drag-to-move on (off by default, as MapVizard's Navigate panel shows) the map point
    // grabbed at (150,100) follows the pointer to (100,120)
    map.getControllerInteraction().enableDragToMove(true);
    // The grabbed point is taken before the drag, which moves it by -50 in x and +20 in y.
    DoublePoint grabbed = map(150, 100);
    mouse(MouseEvent.MOUSE_PRESSED, 150, 100, MouseEvent.BUTTON1);
    mouse(MouseEvent.MOUSE_DRAGGED, 120, 110, MouseEvent.BUTTON1);
    mouse(MouseEvent.MOUSE_DRAGGED, 100, 120, MouseEvent.BUTTON1);
    mouse(MouseEvent.MOUSE_RELEASED, 100, 120, MouseEvent.BUTTON1);
    assertNear(grabbed, map(100, 120));

    // one wheel step away from the user zooms in by 2 around the pointer
    DoublePoint under = map(200, 50);
    double size = map.getMapNavigator().getTransformation().getSize();
    canvas.dispatchEvent(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, 0, 0, 200, 50, 0, false,
        MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
    assertEquals(size / 2, map.getMapNavigator().getTransformation().getSize(), 1e-12);
    // The map point under (200, 50) has not moved, so the zoom keeps the point under the pointer
    // fixed.
    assertNear(under, map(200, 50));

    // arrow up (theme key mapping) shows what was half the height above the centre
    DoublePoint above = map(150, 0);
    key(KeyEvent.VK_UP);
    assertNear(above, map(150, 100));
    // Q turns the view by pi/4 and N sets the rotation back to 0.
    key(KeyEvent.VK_Q);
    assertEquals(Math.PI / 4, map.getMapNavigator().getTransformation().getRotation(), 1e-12);
    key(KeyEvent.VK_N);
    assertEquals(0, map.getMapNavigator().getTransformation().getRotation(), 1e-12);

    // home fits the map's bounding box into the view (here its height fills it)
    map.getMapNavigator().navigateCommand(MapNavigator.NAV_HOME);
    BoundingBox bb = new BoundingBox();
    map.getFeatureDatabase().getBoundingBox(bb);
    // Half a pixel of slack on each side allows for rounding at a box edge that exactly fills the
    // view.
    for (DoublePoint corner : new DoublePoint[] { screen(bb.x, bb.y), screen(bb.x + bb.dx, bb.y + bb.dy) })
      assertTrue(corner.toString(), corner.x > -0.5 && corner.x < 300.5 && corner.y > -0.5 && corner.y < 200.5);
    // The view has changed since the last paint, so the database is painted and waited on again
    // before the road pixel is read.
    paint();
    road = screen(13.40, 52.50);
    assertNotEquals(background, image.getRGB((int)road.x, (int)road.y));
  }

  @Test
  public void navigatorCommandsFollowTheirRules() {
    MapNavigator navigator = map.getMapNavigator();
    // start is never changed; every move and rule starts from a clone of it, so no step carries
    // over into the next.
    DrawPointTransformation start = navigator.getTransformation();
    // moves: the screen point that becomes the centre (min(300,200)/2 = 100 pixels away)
    int[][] moves = { { 1, 150, 0 }, { 2, 250, 0 }, { 3, 250, 100 }, { 4, 250, 200 },
                      { 5, 150, 200 }, { 6, 50, 200 }, { 7, 50, 100 }, { 8, 50, 0 } };
    for (int[] move : moves) {
      navigator.setTransformation(start.cloneTransform());
      // The target is taken before the command, so it is the point that should then lie under the
      // screen centre (150, 100).
      DoublePoint target = map(move[1], move[2]);
      navigator.navigateCommand(move[0]);
      assertNear(target, map(150, 100));
    }
    // Each row is a command, the expected size factor and the rotation added: 9 halves the size,
    // 10 doubles it, 12 adds pi/4, 13 subtracts pi/4 and 11 sets the rotation to 0. None of them
    // moves the centre.
    double[][] rules = { { 9, 0.5, 0 }, { 10, 2, 0 }, { 12, 1, Math.PI / 4 }, { 13, 1, -Math.PI / 4 }, { 11, 1, 0 } };
    for (double[] rule : rules) {
      DrawPointTransformation t = start.cloneTransform();
      // Starting at rotation 0.1 tells an added or subtracted turn apart from a reset to 0.
      t.setRotation(0.1);
      navigator.setTransformation(t);
      navigator.navigateCommand((int)rule[0]);
      t = navigator.getTransformation();
      assertEquals(start.getSize() * rule[1], t.getSize(), 1e-12);
      assertEquals(rule[0] == 11 ? 0 : 0.1 + rule[2], t.getRotation(), 1e-12);
      assertNear(start.getPosition(), t.getPosition());
    }
  }

  /** Rests the pointer on the map point and waits up to 2 s for pixels of the colour. */
  boolean tooltipShows(double lon, double lat, int rgb) throws Exception {
    // Up to 20 rounds of 100 ms. The empty invokeAndWait returns only after the event thread has
    // handled what was queued before it, and a repaint then shows any tooltip; the first matching
    // pixel ends the wait.
    DoublePoint p = screen(lon, lat);
    mouse(MouseEvent.MOUSE_MOVED, (int)p.x, (int)p.y, MouseEvent.NOBUTTON);
    for (int i = 0; i < 20; i++) {
      Thread.sleep(100);
      EventQueue.invokeAndWait(new Runnable() { public void run() {} });
      canvas.paint(image.getGraphics());
      if (count(rgb) > 0) return true;
    }
    return false;
  }

  @Test
  public void featureUnderThePointerShowsItsTooltip() throws Exception {
    // No tooltip is drawn right after setUp.
    assertEquals(0, count(0xffffe1));
    assertTrue(tooltipShows(13.405, 52.495, 0xffffe1));   // text of the place
    assertTrue(tooltipShows(13.394, 52.503, 0x00ff00));   // image of the poi
    // The place's tooltip is gone once the pointer rests on the poi.
    assertEquals(0, count(0xffffe1));
    assertTrue(tooltipShows(13.40, 52.50, 0xc800c8));     // table of the road
    // The poi's image is gone once the pointer rests on the road.
    assertEquals(0, count(0x00ff00));
    // nothing is hit beside the road, and the table is gone as the pointer moves there
    DoublePoint beside = screen(13.40, 52.506);
    assertNull(map.getFeatureAt(beside.x, beside.y, 0));
    mouse(MouseEvent.MOUSE_MOVED, (int)beside.x, (int)beside.y, MouseEvent.NOBUTTON);
    canvas.paint(image.getGraphics());
    assertEquals(0, count(0xc800c8));
  }

  <T> T answer(BlockingQueue<Object> answers) throws Exception {
    // Waits up to 5 s and gives null on timeout. ArrayBlockingQueue rejects null elements, so a
    // null answer is queued as the queue itself and mapped back to null here.
    Object o = answers.poll(5, TimeUnit.SECONDS);
    return (T)(o == answers ? null : o);
  }

  @Test
  public void findNamesFeaturesAndAddressesAnswerThroughListeners() throws Exception {
    // With capacity 1 each answer must be taken before the next request, or a second add would
    // throw IllegalStateException.
    final BlockingQueue<Object> answers = new ArrayBlockingQueue<Object>(1);
    NameTask task = new NameTask();
    task.value = "mi";
    task.maxNames = 10;
    map.findNames(task, new OnNamesListener() {
      public void onNames(Name[] names) { answers.add(names); }
    });
    Name[] names = answer(answers);
    assertEquals(1, names.length);
    assertEquals("Mitte", names[0].value);

    map.findFeatures(names[0], 5, new OnFeaturesListener() {
      public void onFeatures(Feature[] features) { answers.add(features); }
    });
    Feature[] features = answer(answers);
    assertEquals(1, features.length);
    assertEquals("place", features[0].type);

    OnPostalAddressListener address = new OnPostalAddressListener() {
      public void onPostalAddress(PostalAddress a) { answers.add(a == null ? answers : a); }
    };
    // (13.392, 52.492) lies beside the start of the road and on the line with "Strassenname".
    map.findAddressSMD(13.392, 52.492, address);
    PostalAddress smd = answer(answers);
    assertEquals("Main Street", smd.road);
    map.findAddress(13.392, 52.492, address);
    PostalAddress ebmd = answer(answers);
    assertEquals("Hauptstrasse, Mitte", ebmd.toString());
    // A point far from every feature is answered with null through the listener.
    map.findAddressSMD(-60, -40, address);
    assertNull(answer(answers));
  }
}
