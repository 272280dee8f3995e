/*
 * Covers two paths to EBMD map data. The native loaders built on MicroMapLoader are checked for
 * loading the library, logging by level, and giving empty answers for names, vicinity, routing and
 * location when the map file holds no data. EBMDFeatureLoader is checked on files built bit by
 * bit: Bits packs fields most significant bit first, and ebmd writes a header of key/value
 * strings, a name block from version 5 on, a root tile and one sub tile. The BeforeClass step
 * loads the library and opens the log once, before any test runs.
 */
package com.galrodor.map.geomap.feature.ebmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galrodor.jni.MicroMap.GeoMapDirect;
import com.galrodor.jni.MicroMap.MicroMapAPI;
import com.galrodor.jni.MicroMap.MicroMapLoader;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.RequestEvent;
import com.galrodor.map.geomap.feature.loader.RequestListener;
import com.galrodor.map.geomap.feature.names.Name;
import com.galrodor.map.geomap.feature.names.NameTask;
import com.galrodor.map.geomap.feature.navigation.LocationTask;
import com.galrodor.map.geomap.feature.navigation.LocationTaskListener;
import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.feature.navigation.RoutingTask;
import com.galrodor.map.geomap.feature.navigation.RoutingTaskListener;
import com.galrodor.map.geomap.feature.vicinity.WGS84VicinityMeasure;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.util.locator.FileResourceLocator;
import com.galrodor.sdf.SDFNode;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The native EBMD loaders on the stand-in library (stubs/micromap) and the pure-Java EBMD reader. */
public class EBMDTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** MicroMapLoader opens ./MicroMap.log; the tests log into a temporary file instead. */
  @BeforeClass
  public static void logToTemporaryFile() throws Exception {
    MicroMapLoader.loadLibrary();
    File log = File.createTempFile("MicroMap", ".log");
    // The log file is removed when the JVM exits.
    log.deleteOnExit();
    MicroMapAPI.logOpen(log.getPath(), MicroMapLoader.LOG_INFO);
  }

  /** The library comes from the class path through MicroMapLoader; its log is written. */
  @Test
  public void standInLoadsAndLogs() throws Exception {
    assertTrue(GeoMapDirect.isValidLibrary(GeoMapDirect.ID));
    File log = new File(tmp.getRoot(), "MicroMap.log");
    // Reopens the log to a per-test file at info level, so the trace line is filtered and the info
    // line is kept; logClose ends it before the text is read back.
    MicroMapAPI.logOpen(log.getPath(), MicroMapLoader.LOG_INFO);
    MicroMapLoader.logTrace("hidden");
    MicroMapLoader.logInfo("shown");
    assertEquals(-1, GeoMapDirect.getElevationTile(new byte[8], new short[4]));
    MicroMapAPI.logClose();
    String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
    assertTrue(text.contains("shown"));
    assertFalse(text.contains("hidden"));
  }

  /**
   * The two finished overloads differ only in parameter type: a route result increments finished,
   * a location result sets located.
   */
  static class Routing implements RoutingTaskListener, LocationTaskListener {
    float progress = -1;
    int finished = 0;
    Boolean located = null;
    public void progress(float p) { progress = p; }
    public void finished(RouteFeature route) { finished++; }
    public void finished(boolean success) { located = success; }
  }

  /** The five native loaders in a FeatureDatabase: loading, names, vicinity, routing, location. */
  @Test
  public void nativeLoadersAnswerWithoutMapData() throws Exception {
    File map = tmp.newFile("city.ebmd");
    EBMDNativeMapFeatureLoader[] loaders = {
        new EBMDNativeMapFeatureLoader("map", 1 << 20), new EBMDNativeVicinityFeatureLoader("vicinity", 1 << 20),
        new EBMDNativeNameFeatureLoader("names", 1 << 20), new EBMDNativeRoutingFeatureLoader("routing", 1 << 20),
        new EBMDNativeGuidanceFeatureLoader("guidance", 1 << 20) };
    FeatureDatabase db = new FeatureDatabase();
    for (int i = 0; i < loaders.length; i++) {
      // addMap accepts the empty file and rejects a path that does not exist.
      assertTrue(loaders[i].addMap(map.getPath()));
      db.addFeatureLoader(loaders[i]);
    }
    assertFalse(loaders[0].addMap(new File(tmp.getRoot(), "missing.ebmd").getPath()));
    assertEquals(map.getPath(), loaders[0].getMapNames().elementAt(0));

    final Vector finished = new Vector();
    db.requestLoading(new FeatureLoadBlock(new FeatureLoadRequest()), new RequestListener() {
      public void handleRequestEvent(RequestEvent event) { if (event.type == 3) finished.add(event); }
    });
    // No latch here, so the loop polls for up to 200 x 25 ms = 5 s until every loader has sent its
    // type 3 event.
    for (int i = 0; i < 200 && finished.size() < loaders.length; i++)
      Thread.sleep(25);
    assertEquals(loaders.length, finished.size());
    assertEquals(0, db.getSize());

    NameTask names = new NameTask();
    names.value = "Main Street";
    names.maxNames = 10;
    assertFalse(db.getNameElements(names).nextName(new Name()));
    // A null result from nextFeature means nothing was found near the point.
    assertNull(db.loadFeaturesInVicinity(new String[] { "31011010" }, new WGS84VicinityMeasure(13.4, 52.5)).nextFeature(null));

    RoutingTask task = new RoutingTask();
    task.source = new DoublePoint(13.40, 52.52);
    task.target = new DoublePoint(13.45, 52.50);
    Routing routing = new Routing();
    // Routing fails without map data, yet progress still reaches 100 and no route is ever
    // reported.
    assertFalse(((EBMDNativeRoutingFeatureLoader)loaders[3]).calculateRoute(task, routing));
    assertEquals(100f, routing.progress, 0);
    EBMDNativeGuidanceFeatureLoader guidance = (EBMDNativeGuidanceFeatureLoader)loaders[4];
    task.source = null;
    Routing rerouting = new Routing();
    assertFalse(guidance.calculateRoute(task, rerouting));
    assertEquals(100f, rerouting.progress, 0);
    assertEquals(0, routing.finished + rerouting.finished);
    // The location result comes back through finished(boolean) as false.
    guidance.getLocation(new LocationTask(), routing);
    assertEquals(Boolean.FALSE, routing.located);
    db.dispose();
  }

  /** Bits, most significant first, as BitReader reads them. */
  static class Bits {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int cur, num;
    Bits put(long value, int bits) {
      // Takes the low bits of value, so a negative value such as -2 in 4 bits is written as its
      // two's-complement form 1110.
      for (int i = bits - 1; i >= 0; i--) {
        cur = (cur << 1) | (int)((value >> i) & 1);
        if (++num == 8) { out.write(cur); cur = num = 0; }
      }
      return this;
    }
    /**
     * The byte length goes into lengthBits bits, then the UTF-8 bytes follow; with lengthBits 0 no
     * length is written, which the raw name text relies on.
     */
    Bits str(String s, int lengthBits) throws Exception {
      byte[] b = s.getBytes("UTF-8");
      put(b.length, lengthBits);
      for (int i = 0; i < b.length; i++) put(b[i] & 0xff, 8);
      return this;
    }
  }

  /**
   * An EBMD file of version 0.minor in the world box (-180, -90, 180, 90) with 8-bit coordinates. Its
   * root tile holds a point of interest at (200, 100); its north-east tile a road from (140, 150) by
   * (+3, -2) and (+1, +1) with lengths 10 and 6, named "Main Road" from 0.5 on. The other sub tiles
   * point past the end of the file, so reading them fails.
   */
  public File ebmd(int minor) throws Exception {
    String[] header = { "Version.Major", "0", "Version.Minor", "" + minor, "BB.AnchorX", "0", "BB.AnchorY", "0",
        "BB.BitSize", "1", "Size.CoordinateX", "8", "Size.CoordinateY", "8", "Size.TypeCode", "4",
        "Size.NodeBits", "4", "Size.EdgeNodeBits", "4", "Size.EdgeLength", "8", "Size.EdgeLengthDimension", "2",
        "Size.EdgeLengthValue", "4", "Length.Unit", "0.5", "UseAttribute.Length", "true", "Size.MaxTileDepth", "1",
        "Size.SubTileAddress", "32", "Size.NameTypeBits", "1", "Block.NameFeatureIndex", "true",
        "TypeCode.road", "1|0|Line", "TypeCode.poi", "2|0|Point" };
    // The header starts with the pair count in 32 bits (21 here), then each key and value as a
    // string with a 16-bit length.
    Bits b = new Bits().put(header.length / 2, 32);
    for (int i = 0; i < header.length; i++) b.str(header[i], 16);
    // Files below version 5 get no name block, so their road carries no name.
    if (minor >= 5) {
      // one name type with names "Mill" and "Main Road": index bytes 0, 4, 13
      b.put(1, 32).put(3, 32).put(13, 32).str("Name", 8).put(8, 8).put(0, 32).put(24, 32).put(0, 32).put(13, 32);
      b.put(0, 8).put(4, 8).put(13, 8).str("MillMain Road", 0);
    }
    // Root tile: one feature with type code 2, matching TypeCode.poi, then the next 4-bit field,
    // then coordinates 200 and 100 in 8 bits each.
    b.put(1, 32).put(2, 4).put(0, 4).put(200, 8).put(100, 8);
    if (minor >= 5) b.put(0, 1);
    // The sub tile begins after the four 32-bit addresses written next: bytes so far times 8, plus
    // the bits still pending in num, plus 4 x 32.
    long subTile = b.out.size() * 8L + b.num + 4 * 32;
    b.put(1 << 30, 32).put(1 << 30, 32).put(1 << 30, 32).put(subTile, 32);
    // Sub tile: one feature with type code 1 (road) starting at (140,150); the node steps below
    // move it to (143,148) and then (144,149).
    b.put(1, 32).put(1, 4).put(2, 4).put(140, 8).put(150, 8).put(4, 4).put(4, 4);
    // Each row holds dx, dy, a shift and a value. Version 6 writes the shift in 2 bits and the
    // value in 4; the others write the 8-bit product, 5 << 1 = 10 and 6 << 0 = 6.
    int[][] nodes = { { 3, -2, 1, 5 }, { 1, 1, 0, 6 } };
    for (int i = 0; i < 2; i++) {
      b.put(nodes[i][0], 4).put(nodes[i][1], 4);
      if (minor == 6) b.put(nodes[i][2], 2).put(nodes[i][3], 4);
      else b.put(nodes[i][3] << nodes[i][2], 8);
    }
    if (minor >= 5) b.put(1, 1).put(0, 1).put(1, 1);
    // Pads to a whole byte; (8 - num) % 8 writes nothing when num is already 0, so the last byte
    // is not lost.
    b.put(0, (8 - b.num) % 8);
    File f = new File(tmp.getRoot(), "v" + minor + ".ebmd");
    FileOutputStream out = new FileOutputStream(f);
    out.write(b.out.toByteArray());
    out.close();
    return f;
  }

  /**
   * EBMDFeatureLoader picks the handler by version and skips a file of an unknown version; only the
   * tiles that meet the request are read.
   */
  @Test
  public void ebmdFilesByVersion() throws Exception {
    Vector files = new Vector();
    // Minor 9 is the unknown version the loader must skip.
    int[] minors = { 4, 5, 6, 9 };
    for (int i = 0; i < minors.length; i++) files.add(ebmd(minors[i]).getName());
    SDFNode props = new SDFNode();
    props.put("files", files);
    EBMDFeatureLoader loader = new EBMDFeatureLoader("ebmd");
    loader.init(props, new FileResourceLocator(tmp.getRoot().getPath()));
    FeatureDatabase db = new FeatureDatabase();
    db.addFeatureLoader(loader);

    FeatureLoadRequest request = new FeatureLoadRequest();
    // In the scale the assertions use, x = -180 + v * 180/256, the road's x values 140 to 144 map
    // to about -81.6 to -78.8, inside this box, while the point's x of 200 maps to about -39.4,
    // outside it, so only roads are loaded.
    request.setBoundingBoxes(new BoundingRegion(-85, -40, 20, 20));
    db.load(new FeatureLoadBlock(request));

    FeatureEnumeration features = loader.getFeatureCollection().getFeatures();
    int roads = 0, named = 0;
    for (Feature f = features.nextFeature(); f != null; f = features.nextFeature()) {
      assertEquals("road", f.type);
      DoubleGeometryShape shape = (DoubleGeometryShape)f.shape;
      assertEquals(3, shape.size);
      assertEquals(-180 + 144 * 180 / 256.0, shape.x[2], 1e-9);
      assertEquals(-90 + 148 * 90 / 256.0, shape.y[1], 1e-9);
      // Matches the edge lengths 10 + 6 = 16 times the length unit of 0.5.
      assertEquals("8.0", f.properties.getProperty("length"));
      roads++;
      if ("Main Road".equals(f.properties.getProperty("Name"))) named++;
    }
    // Three roads come from versions 4, 5 and 6, since version 9 is skipped; only the two files
    // with a name block give the name.
    assertEquals(3, roads);
    assertEquals(2, named);
    db.dispose();
  }
}
