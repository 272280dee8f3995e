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
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.util.locator.ClasspathResourceLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTSDFLoader;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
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

  final StringBuffer log = new StringBuffer();
  File data;

  @Before
  public void setUp() throws Exception {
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
    assertEquals(10, log.toString().split("< matches >").length - 1);
    assertTrue(log.indexOf(">xTestx< does not match >?te*t?<") >= 0);

    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      TestRendering.main(new String[] { "theme_osm.cfg,proj_mercator.cfg," + data.getPath() });
    } finally {
      System.setOut(out);
    }
    assertTrue(printed.toString().startsWith("transform1: MercatorTransformation, position=(13.4, 52.5)"));
    assertTrue(printed.toString().endsWith("done\n"));
    assertTrue(log.indexOf("render: geometry 2 points") >= 0);
  }

  @org.junit.Test
  public void mapGeneratorWritesTheViewAsImage() throws Exception {
    AWTSDFLoader loader = new AWTSDFLoader();
    loader.appendResourceLocator(new ClasspathResourceLocator());
    loader.appendResourcePath(tmp.getRoot().getPath());
    MapGenerator generator = new MapGenerator();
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
    assertNotEquals(image.getRGB(2, 2), image.getRGB((int)road.x, (int)road.y));
    try {
      generator.setEncoder("pdf", parameters);
      assertTrue(false);
    } catch (Exception e) {
      assertEquals("unknown encoder 'pdf'", e.getMessage());
    }
  }
}
