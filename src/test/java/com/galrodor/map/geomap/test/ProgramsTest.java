/*
 * Runs the command-line programs Test and TestRendering, the JUnit 3 cases and MapGenerator
 * against a small map built in setUp. setUp writes an SMD file with one road and a data.cfg whose
 * feature source points at it and whose view is centred on it. Debug output is captured in log so
 * the tests can assert on messages, and tearDown sends it back to stderr. One test also starts a
 * separate JVM to run CaseMapComponent from a folder layout it creates.
 */
package com.galrodor.map.geomap.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.galrodor.debug.Debug;
import com.galrodor.debug.LogWriter;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.smd.SMDBuilder;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.gui.awt.raster.MapGenerator;
import com.galrodor.map.geomap.junit.CaseCSV;
import com.galrodor.map.geomap.junit.CaseMapComponent;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.util.locator.ClasspathResourceLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTSDFLoader;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Hashtable;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * The programs Test and TestRendering, and MapGenerator behind Test.generateMap, on a map made here:
 * one diagonal road through 13.4, 52.5.
 */
public class ProgramsTest {

  static { System.setProperty("java.awt.headless", "true"); }

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * StringBuffer is synchronized, so appends from other threads are kept intact.
   */
  final StringBuffer log = new StringBuffer();
  File data;

  @Before
  public void setUp() throws Exception {
    // Installed before the SMD file is built, so messages from building are captured too.
    Debug.setWriter(new LogWriter() {
      public void log(int level, String msg, Throwable e) { log.append(msg).append('\n'); }
    });
    File smd = new File(tmp.getRoot(), "road.smd");
    SMDBuilder builder = SMDBuilder.createSMDBuilder();
    builder.setFile(smd);
    builder.startBuildup();
    DoubleGeometryShape line = new DoubleGeometryShape();
    line.newLine(13.39, 52.49);
    line.addLinearCurve(13.41, 52.51);
    builder.addFeature(new Feature(-1, "road", line, new ArrayPropertySet(new String[] { "name", "Main Street" })));
    // The SMD file is written only by finishBuildup; data.cfg below refers to it by absolute path.
    builder.finishBuildup(null);
    data = tmp.newFile("data.cfg");
    FileWriter w = new FileWriter(data);
    w.write("map { featureSources { road { type \"smdFile\" file \"" + smd.getPath() + "\" } }\n"
        + "  displayTransformation { initPosX 13.4 initPosY 52.5 initSize \"0.02\" } }\n");
    w.close();
  }

  @After
  public void tearDown() {
    Debug.setWriter(new LogWriter() {
      public void log(int level, String msg, Throwable e) {
        System.err.println(msg);
        if (e != null) e.printStackTrace();
      }
    });
  }

  @org.junit.Test
  public void testProgramsCheckWildcardsAndRenderTheMap() throws Exception {
    Test.main(new String[0]);
    // split yields one more piece than there are "< matches >" occurrences. This count holds
    // because every message ends with a newline, so split never drops a trailing empty piece after
    // a match.
    assertEquals(10, log.toString().split("< matches >").length - 1);
    assertTrue(log.indexOf(">xTestx< does not match >?te*t?<") >= 0);

    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Redirects standard output with auto-flush into a buffer; the finally block restores the
    // original even if the program throws.
    System.setOut(new PrintStream(printed, true));
    try {
      // A comma-separated list: theme and projection come from the classpath, and the map data
      // from the temporary file's absolute path.
      TestRendering.main(new String[] { "theme_osm.cfg,proj_mercator.cfg," + data.getPath() });
    } finally {
      System.setOut(out);
    }
    assertTrue(printed.toString().startsWith("transform1: MercatorTransformation, position=(13.4, 52.5)"));
    assertTrue(printed.toString().endsWith("done\n"));
    assertTrue(log.indexOf("render: geometry 2 points") >= 0);
  }

  /** The JUnit 3 cases as the README runs them; CaseMapComponent from a folder laid out as it says. */
  @org.junit.Test
  public void junit3CasesRunFromTheReadmeLayout() throws Exception {
    assertTrue(junit.textui.TestRunner.run(new junit.framework.TestSuite(CaseCSV.class, com.galrodor.map.geomap.junit.Test.class)).wasSuccessful());
    // Recreates the layout under the temporary root: configuration in GeoMapMobile/demo/shared,
    // map files in GeoMapData, and an empty working folder run.
    File shared = new File(tmp.getRoot(), "GeoMapMobile/demo/shared"), maps = tmp.newFolder("GeoMapData"), run = tmp.newFolder("run");
    shared.mkdirs();
    Files.copy(new File(tmp.getRoot(), "road.smd").toPath(), new File(maps, "road.smd").toPath());
    File resources = new File(getClass().getResource("/theme_osm.cfg").toURI()).getParentFile();
    // Every file from the folder holding theme_osm.cfg is linked into shared, which needs a file
    // system that supports symbolic links.
    for (File f : resources.listFiles()) Files.createSymbolicLink(new File(shared, f.getName()).toPath(), f.toPath());
    FileWriter w = new FileWriter(new File(shared, "oneillbox-no_render.cfg"));
    w.write("@include theme_osm.cfg@\n@include proj_mercator.cfg@\nmap { featureSources { road { type \"smdFile\" file \"road.smd\" } }\n"
        + "  displayTransformation { initPosX 13.4 initPosY 52.5 initSize \"0.02\" } }\n");
    w.close();
    // The child JVM uses this JVM's class path, runs headless with run as its working folder, and
    // merges its error output into standard output.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
        System.getProperty("java.class.path"), "junit.textui.TestRunner", CaseMapComponent.class.getName())
        .directory(run).redirectErrorStream(true).start();
    // All output is read before waitFor, so the child cannot block on a full pipe.
    String out = new String(p.getInputStream().readAllBytes());
    // The child's output is the assertion message, so a failure shows what went wrong in it.
    assertEquals(out, 0, p.waitFor());
    BufferedImage image = ImageIO.read(new File(run, "map_component.png"));
    assertNotEquals(image.getRGB(2, 2), image.getRGB(500, 500));  // the road crosses the middle
  }

  @org.junit.Test
  public void mapGeneratorWritesTheViewAsImage() throws Exception {
    AWTSDFLoader loader = new AWTSDFLoader();
    loader.appendResourceLocator(new ClasspathResourceLocator());
    loader.appendResourcePath(tmp.getRoot().getPath());
    MapGenerator generator = new MapGenerator();
    // theme_osm.cfg and proj_mercator.cfg come from the classpath locator, and data.cfg from the
    // appended temporary folder.
    generator.init(loader.getSDFNode("theme_osm.cfg,proj_mercator.cfg,data.cfg"), loader.getDefaultResourceLocator());
    DrawPointTransformation transform = generator.getDefaultTransform();
    transform.setTargetBoundingBox(0, 0, 120, 80);
    Hashtable parameters = new Hashtable();
    parameters.put("imageFormat", "png");
    generator.setEncoder("imageio", parameters);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    generator.writeMap(png, transform, 10000);

    BufferedImage image = ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
    assertEquals(120, image.getWidth());
    DoublePoint road = new DoublePoint(13.4, 52.5);
    transform.transform(road);
    // The pixel under the road's centre must differ from the corner's background.
    assertNotEquals(image.getRGB(2, 2), image.getRGB((int)road.x, (int)road.y));
    try {
      generator.setEncoder("pdf", parameters);
      // Reaching this line fails the test; setEncoder must throw for an unknown encoder name.
      assertTrue(false);
    } catch (Exception e) {
      assertEquals("unknown encoder 'pdf'", e.getMessage());
    }
  }
}
