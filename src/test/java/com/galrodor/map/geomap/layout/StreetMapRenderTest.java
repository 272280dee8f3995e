/*
 * Builds small feature databases by writing features to an SMD file in the test's temporary folder
 * and loading them back, then draws them with StreetMapRenderable using theme and projection
 * configs found by an SDFLoader, and checks chosen pixels of the resulting images. The render
 * helpers paint through a RenderEngineGraphics2D into a BufferedImage; the three-argument render
 * also sets the view around (9, 48) and disposes both map and database afterwards. Each test
 * builds its own loader, config node and map, so tests share no render state beyond the JUnit rule
 * that owns the files.
 */
package com.galrodor.map.geomap.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.smd.SMDBuilder;
import com.galrodor.map.geomap.feature.smd.SMDFeatureLoaderFile;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.geo.shape.Shape;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.top.CompassLayer;
import com.galrodor.map.geomap.layout.street.width.WidthFunctionFactory;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;
import com.galrodor.map.geomap.util.locator.FileResourceLocator;
import com.galrodor.map.geomap.util.locator.SDFLoader;
import com.galrodor.map.geomap.util.locator.awt.AWTHttpResourceLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Enumeration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Themes and projections from src/main/resources drawn by StreetMapRenderable into images. */
public class StreetMapRenderTest {

  /**
   * JUnit gives each test a fresh folder and deletes it afterwards, so map.smd and img.png from
   * one test never reach another.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Properties come as alternating names and values, as in every call in this class; each feature
   * built here gets the id -1.
   */
  static Feature feature(String type, Shape shape, String... properties) {
    return new Feature(-1, type, shape, new ArrayPropertySet(properties));
  }

  /** A small SMD map around (9, 48): a lake, a nearly vertical road, a poi and a town. */
  FeatureDatabase database() throws Exception {
    return database("residential");
  }

  /**
   * The same four features as database(), with the road's highway value chosen by the caller so a
   * test can pick which road style applies.
   */
  FeatureDatabase database(String highway) throws Exception {
    DoubleGeometryShape lake = new DoubleGeometryShape();
    lake.newArea(8.992, 47.994);
    lake.addLinearCurve(8.998, 47.994);
    lake.addLinearCurve(8.998, 47.998);
    lake.addLinearCurve(8.992, 47.998);
    DoubleGeometryShape road = new DoubleGeometryShape();
    road.newLine(9.004, 47.993);
    road.addLinearCurve(9.0042, 48.007);
    // At 20000 pixels per degree around (9, 48) in a 400x300 image, the lake covers x 40..160, y
    // 190..270, the road runs from about x 280 at the bottom to x 284 at the top, the poi lands on
    // (320, 50) and the town on (100, 70); for the poi, 200 + 0.006 * 20000 = 320 and 150 - 0.005
    // * 20000 = 50.
    return smdDatabase(feature("water", lake, "name", "Lake"), feature("road", road, "highway", highway),
        feature("poi", new DoublePointShape(9.006, 48.005), "kind", "fuel", "name", "Fuel"),
        feature("place", new DoublePointShape(8.995, 48.004), "name", "Town"));
  }

  /** The features written to an SMD file and loaded from it. */
  FeatureDatabase smdDatabase(Feature... features) throws Exception {
    // Every call within one test uses this same path.
    File smd = new File(tmp.getRoot(), "map.smd");
    SMDBuilder builder = SMDBuilder.createSMDBuilder();
    builder.setFile(smd);
    // Features may only be added between startBuildup and finishBuildup, and the file is read only
    // after finishBuildup has returned.
    builder.startBuildup();
    for (Feature feature : features)
      builder.addFeature(feature);
    builder.finishBuildup(null);
    SMDFeatureLoaderFile loader = new SMDFeatureLoaderFile("map");
    // The loader is configured by an SDF node whose file entry points at the SMD just written,
    // resolved through a FileResourceLocator.
    SDFNode props = new SDFNode();
    props.put("file", smd.getPath());
    loader.init(props, new FileResourceLocator());
    FeatureDatabase db = new FeatureDatabase();
    // The database reads its features from this loader alone; the caller owns the database and
    // must dispose it.
    db.addFeatureLoader(loader);
    return db;
  }

  static SDFLoader sdfLoader() {
    SDFLoader loader = new SDFLoader();
    // The tests pass bare names such as theme_osm.cfg and symbols/poi.svg, which are looked up
    // through these default locators.
    loader.appendDefaultResourceLocators();
    return loader;
  }

  static BufferedImage render(StreetMapRenderable map, int width, int height) {
    // TYPE_INT_RGB has no alpha channel, yet getRGB reports alpha 0xff, which is why every check
    // masks pixels with 0xffffff.
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    RenderEngineGraphics2D engine = new RenderEngineGraphics2D();
    engine.setGraphics(image.getGraphics(), width, height);
    map.performRendering(new RenderContext(), engine);
    return image;
  }

  /** The map of db drawn 400x300 around (9, 48), 20000 pixels per degree; map and db are disposed. */
  static BufferedImage render(FeatureDatabase db, SDFNode props, SDFLoader loader) throws Exception {
    StreetMapRenderable map = new StreetMapRenderable();
    map.setFeatureDatabase(db);
    // Set before init, as in every test here that paints features.
    map.enableSynchronousLoad(true);
    map.init(props, loader.getDefaultResourceLocator());
    // The 0.015 degrees span the 300-pixel height, which is where the 20000 pixels per degree come
    // from (300 / 0.015); the 400-pixel width then spans 0.02 degrees.
    map.getTransformation().setDisplayArea(9.0, 48.0, 0.015);
    BufferedImage image = render(map, 400, 300);
    // After these two calls the caller must not use db again; the returned image stays usable
    // because it is a separate BufferedImage.
    map.dispose();
    db.dispose();
    return image;
  }

  /**
   * Packs 8-bit channels into the 0xRRGGBB form the masked pixels are compared with, e.g. rgb(170,
   * 211, 223) is 0xAAD3DF; there is no range check, so a value above 255 would spill into the next
   * channel.
   */
  static int rgb(int r, int g, int b) {
    return (r << 16) | (g << 8) | b;
  }

  static int rgb(RenderColor c) {
    // Each float channel is multiplied by 255 and rounded, so 0.5 gives Math.round(127.5f) = 128.
    return rgb(Math.round(c.r * 255), Math.round(c.g * 255), Math.round(c.b * 255));
  }

  @Test
  public void smdMapIsDrawnWithThemeAndProjection() throws Exception {
    SDFLoader loader = sdfLoader();
    // Both configs are read into one node from a comma-separated list; the renderer is given only
    // its map sub node.
    SDFNode props = loader.getSDFNode("theme_osm.cfg,proj_equirectangular.cfg");
    BufferedImage image = render(database(), props.getSDFNode("map"), loader);

    int background = rgb(242, 239, 233);
    // The top-left corner lies away from every feature, so it must show the theme's background.
    assertEquals(background, image.getRGB(5, 5) & 0xffffff);
    // the lake fills x 40..160, y 190..270
    assertEquals(rgb(170, 211, 223), image.getRGB(60, 200) & 0xffffff);
    // x 30 is left of the lake's edge at 40, so background there bounds the lake on the left.
    assertEquals(background, image.getRGB(30, 200) & 0xffffff);
    // the road runs down near x 282: white with a border, as wide as the width function says
    int row = 40, left = 400, right = -1;
    // Keeps the leftmost and rightmost non-background pixels of row 40 between x 250 and 319;
    // starting at 400 and -1 makes any hit replace them, and no hit at all gives a width of -1 -
    // 400 + 1 = -400, which fails the check.
    for (int x = 250; x < 320; x++) {
      if ((image.getRGB(x, row) & 0xffffff) != background) {
        left = Math.min(left, x);
        right = Math.max(right, x);
      }
    }
    // The width function built from this string, taken at 20000 pixels per degree and multiplied
    // by 1.4, gives the expected road width, allowed to differ by 2 pixels.
    double width = WidthFunctionFactory.getWidthFunction("100,1 10000,4 100000,16").getWidth(20000) * 1.4;
    assertEquals(width, right - left + 1, 2.0);
    // The middle of the span is the road's white fill; the border lies at its edges.
    assertEquals(rgb(255, 255, 255), image.getRGB((left + right) / 2, row) & 0xffffff);
    // the poi symbol (symbols/poi.svg) is centred on (320, 50)
    assertEquals(rgb(0x30, 0x60, 0xa0), image.getRGB(320, 50) & 0xffffff);
    // the town name is written just above its symbol at (100, 70)
    int dark = 0;
    // Counts pixels whose blue channel is below 100 in the 40x14 box x 80..119, y 50..63 above the
    // town at (100, 70); more than 40 of them means the name was written there.
    for (int x = 80; x < 120; x++)
      for (int y = 50; y < 64; y++)
        if ((image.getRGB(x, y) & 0xff) < 100) dark++;
    assertTrue(dark > 40);
  }

  @Test
  public void everyThemeBuildsItsLayersAndColours() throws Exception {
    // Eleven themes; the last is given by a path rather than a bare name.
    String[] themes = { "theme_osm", "theme_osm_night", "theme_osm_outdoor", "theme_osm_google", "theme_osm_motorola",
        "theme_osm_blackwhite", "theme_stuttgart", "theme_mountain", "theme_ikinokta", "theme_micro", "themes/theme-osm" };
    String[] projections = { "proj_equirectangular", "proj_mercator", "proj_orthographic" };
    // One database serves every map in the loop and is disposed only after the loop ends.
    FeatureDatabase db = database();
    for (int i = 0; i < themes.length; i++) {
      SDFLoader loader = sdfLoader();
      // i % 3 cycles the three projections, so over 11 themes equirectangular is used 4 times,
      // mercator 4 and orthographic 3.
      SDFNode props = loader.getSDFNode(themes[i] + ".cfg," + projections[i % 3] + ".cfg").getSDFNode("map");
      StreetMapRenderable map = new StreetMapRenderable();
      map.setFeatureDatabase(db);
      map.enableSynchronousLoad(true);
      map.init(props, loader.getDefaultResourceLocator());
      int layers = 0;
      // Counts the layers by walking the enumeration; the theme's layers node must hold exactly as
      // many entries.
      for (Enumeration e = map.getMapLayers(); e.hasMoreElements(); e.nextElement()) layers++;
      assertEquals(themes[i], props.getSDFNode("layers").getSize(), layers);
      map.getTransformation().setDisplayArea(9.0, 48.0, 0.015);
      // The corner of a 40x30 render of the same area must show the configured background colour,
      // converted through rgb(RenderColor).
      assertEquals(themes[i], rgb(SDFUtil.getColor(props, "background")), render(map, 40, 30).getRGB(0, 0) & 0xffffff);
      map.dispose();
    }
    db.dispose();
  }

  /** Styles start at the first paint, after the first load; the next load brings the properties they ask for. */
  @Test
  public void roadVariationSeesItsPropertyAfterTheFirstLoad() throws Exception {
    SDFLoader loader = sdfLoader();
    FeatureDatabase db = database("primary");
    StreetMapRenderable map = new StreetMapRenderable();
    map.setFeatureDatabase(db);
    map.enableSynchronousLoad(true);
    map.init(loader.getSDFNode("theme_osm.cfg,proj_equirectangular.cfg").getSDFNode("map"), loader.getDefaultResourceLocator());
    map.getTransformation().setDisplayArea(9.0, 48.0, 0.015);
    // This first image is thrown away: it is the render at whose paint the styles start, so that
    // the next load brings the highway property.
    render(map, 400, 300);
    BufferedImage image = render(map, 400, 300);
    map.dispose();
    db.dispose();
    // x 283 on row 40 lies on the road, whose centre there works out to about 283.6.
    assertEquals(rgb(252, 214, 164), image.getRGB(283, 40) & 0xffffff);  // colors.primary, not colors.road
  }

  /** An area drawn with a symbol gets its label beside the symbol, in pixels, each beside its own. */
  @Test
  public void areaSymbolsAreLabeledBesideTheirOwnSymbol() throws Exception {
    Feature[] lakes = new Feature[2];
    // The second lake is shifted by 0.01 in longitude and 0.008 in latitude; its centre (9.005,
    // 48.004) maps to 200 + 0.005 * 20000 = 300 and 150 - 0.004 * 20000 = 70, and the first centre
    // (8.995, 47.996) to (100, 230).
    for (int i = 0; i < 2; i++) {  // centred on (100, 230) and (300, 70)
      DoubleGeometryShape lake = new DoubleGeometryShape();
      lake.newArea(8.992 + i * 0.01, 47.994 + i * 0.008);
      lake.addLinearCurve(8.998 + i * 0.01, 47.994 + i * 0.008);
      lake.addLinearCurve(8.998 + i * 0.01, 47.998 + i * 0.008);
      lake.addLinearCurve(8.992 + i * 0.01, 47.998 + i * 0.008);
      lakes[i] = feature("water", lake, "name", "Lake");
    }
    FeatureDatabase db = smdDatabase(lakes);
    SDFLoader loader = sdfLoader();
    SDFNode props = loader.getSDFNode("theme_osm.cfg,proj_equirectangular.cfg").getSDFNode("map");
    // The water layer borrows the poi layer's symbol node, so each lake is drawn with a symbol
    // that its label is placed against.
    props.put("layers.water.symbol", props.getSDFNode("layers.poi.symbol"));
    // The checks below look for each label in a band 8 to 23 pixels below its lake's centre.
    props.put("labelGenerator.area.positioning", "0 2 south 0 2 north");
    BufferedImage image = render(db, props, loader);
    // x, y pairs of the two lake centres.
    int[] centres = { 100, 230, 300, 70 };
    for (int i = 0; i < 4; i += 2) {
      int text = 0;
      for (int x = centres[i] - 20; x < centres[i] + 20; x++)
        for (int y = centres[i + 1] + 8; y < centres[i + 1] + 24; y++)
          if ((image.getRGB(x, y) & 0xffffff) == rgb(40, 90, 150)) text++;
      // Each lake needs more than 10 such pixels under its own centre, so putting both labels at
      // one lake fails the check for the other.
      assertTrue("label below symbol " + i / 2 + ": " + text, text > 10);
    }
  }

  /** A road name's border stays visible over its background band. */
  @Test
  public void roadLabelBorderIsDrawnOverItsBand() throws Exception {
    // A horizontal road along latitude 48 from 8.994 to 9.006, drawn at y 150 from x 80 to 320.
    DoubleGeometryShape road = new DoubleGeometryShape();
    road.newLine(8.994, 48.0);
    road.addLinearCurve(9.006, 48.0);
    FeatureDatabase db = smdDatabase(feature("road", road, "highway", "residential", "name", "Main Street"));
    SDFLoader loader = sdfLoader();
    SDFNode props = loader.getSDFNode("theme_osm.cfg,proj_equirectangular.cfg").getSDFNode("map");
    // A pure red band cannot be mistaken for the white border, the road or the background.
    props.put("labelGenerator.road.backgroundColor", "255 0 0");
    BufferedImage image = render(db, props, loader);
    int border = 0, band = 0;
    for (int x = 170; x < 230; x++)  // along the name, where the band hides the road
      for (int y = 140; y < 160; y++) {
        int pixel = image.getRGB(x, y) & 0xffffff;
        if (pixel == rgb(255, 255, 255)) border++;
        if (pixel == rgb(255, 0, 0)) band++;
      }
    // Both counts must exceed 100, so the red band and the white border have to be visible side by
    // side in the same box.
    assertTrue("band " + band + ", border " + border, band > 100 && border > 100);
  }

  /** A compass hidden while the map faces north leaves the matrix for the layers after it. */
  @Test
  public void hiddenCompassKeepsTheMatrix() throws Exception {
    SDFNode props = new SDFNode();
    props.put("file", "symbols/poi.svg");
    // With showIfNorth false, the compass is expected to draw nothing while the view faces north.
    props.put("showIfNorth", "false");
    CompassLayer compass = new CompassLayer();
    compass.init(props, sdfLoader().getDefaultResourceLocator());
    RenderEngineGraphics2D engine = new RenderEngineGraphics2D();
    engine.setGraphics(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB).getGraphics(), 40, 30);
    PerspectiveMatrix matrix = new PerspectiveMatrix();
    engine.setMatrix(matrix);
    StreetMapRenderable map = new StreetMapRenderable();
    // The fresh map's transformation is given only the 40x30 target box before it is used as the
    // view passed to paintTop.
    map.getTransformation().setTargetBoundingBox(0, 0, 40, 30);
    compass.paintTop(new RenderContext(), engine, map.getTransformation());
    // assertSame demands the very same matrix object back after paintTop, not just an equal one.
    assertSame(matrix, engine.getMatrix());
  }

  /** Each reference point ties a source pixel to a map point; here 10 pixels a source unit, y down. */
  @Test
  public void affineImageLandsOnItsReferencePoints() throws Exception {
    BufferedImage source = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics g = source.getGraphics();
    g.setColor(java.awt.Color.BLUE);
    g.fillRect(10, 0, 10, 10);  // left half black, right half blue
    // The PNG is written to the test's folder and then referenced by its file URI, which the
    // AWTHttpResourceLocator given to addMapLayer loads.
    File png = new File(tmp.getRoot(), "img.png");
    javax.imageio.ImageIO.write(source, "png", png);
    SDFNode layer = new SDFNode();
    layer.put("class", "com.galrodor.map.geomap.layout.street.StreetMapLayerAffineImage");
    layer.put("image", png.toURI().toString());
    // Each value is source x, source y, longitude, latitude; the 20 source columns then span 200
    // pixels (100 to 300) and the 10 source rows span 200 pixels (50 to 250).
    layer.put("refPoint1", "0,0,8.995,48.005");  // to the pixel (100, 50)
    layer.put("refPoint2", "20,0,9.005,48.005");  // (300, 50)
    layer.put("refPoint3", "0,10,8.995,47.995");  // (100, 250)
    SDFLoader loader = sdfLoader();
    StreetMapRenderable map = new StreetMapRenderable();
    // An empty database, since only the image layer is drawn here.
    map.setFeatureDatabase(new FeatureDatabase());
    map.init(loader.getSDFNode("theme_osm.cfg,proj_equirectangular.cfg").getSDFNode("map"), loader.getDefaultResourceLocator());
    map.addMapLayer("image", layer, new AWTHttpResourceLocator());
    map.getTransformation().setDisplayArea(9.0, 48.0, 0.015);
    BufferedImage image = render(map, 400, 300);
    map.dispose();
    // (120, 230) falls in source column (120 - 100) / 10 = 2, the black left half, and (250, 70)
    // in column 15, the blue right half.
    assertEquals(0, image.getRGB(120, 230) & 0xffffff);
    assertEquals(rgb(0, 0, 255), image.getRGB(250, 70) & 0xffffff);
  }
}
