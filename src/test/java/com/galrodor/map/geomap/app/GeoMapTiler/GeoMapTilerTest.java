/*
 * Tests GeoMapTiler and its tile browser on an SMD map with one named primary road, built once per
 * class together with its config files in a shared temporary folder. run() always passes the
 * config and the temporary folder as the resource directory, then the test's own options, to
 * GeoMapTiler.writeTiles. Tiles go to file patterns or SQLite databases; query() and tile() read
 * them back over JDBC. The browser tests feed the same output to GeoMapTileComponent through
 * files, SQLite and a local tile server. Tests share the folder, so each writes to its own file
 * names.
 */
package com.galrodor.map.geomap.app.GeoMapTiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.smd.SMDBuilder;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.sdf.parser.SDFParser;
import com.galrodor.sdf.util.CommandLineArgs;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.imageio.ImageIO;
import javax.media.jai.operator.ColorQuantizerDescriptor;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import tileserver.GeoMapTileServer;

/** GeoMapTiler on one road of an SMD map, levels 0 and 1 of 64x48 tiles, and its tile browser. */
public class GeoMapTilerTest {

  static { System.setProperty("java.awt.headless", "true"); }

  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Tiles of 64×48 at levels 0 and 1. The bounds are the road's two end points, which gives one
   * tile at level 0 and four at level 1, indexed 0 to 4.
   */
  static final String CONFIG = "tileWidth 64\ntileHeight 48\nlevelMin 0\nlevelMax 1\n"
      + "theme \"theme_osm.cfg,proj_mercator.cfg,city.cfg\"\nmapMinX 13.39\nmapMinY 52.49\nmapMaxX 13.41\nmapMaxY 52.51\n";

  @BeforeClass
  public static void map() throws Exception {
    SMDBuilder builder = SMDBuilder.createSMDBuilder();
    builder.setFile(new File(tmp.getRoot(), "city.smd"));
    // The name index is built on the "name" property, which the road carries as "Main Street".
    builder.setNameIndexConfig(new SDFParser().parseString("default { property \"name\" }"));
    builder.startBuildup();
    DoubleGeometryShape road = new DoubleGeometryShape();
    road.newLine(13.39, 52.49);
    road.addLinearCurve(13.41, 52.51);
    builder.addFeature(new Feature(-1, "road", road, new ArrayPropertySet(new String[] { "name", "Main Street", "highway", "primary" })));
    builder.finishBuildup(null);
    // city.cfg names city.smd as its feature source; the theme list includes city.cfg, and both
    // are found through --resourcedir.
    write("city.cfg", "map { featureSources { city { type \"smdFile\" file \"city.smd\" } } }\n");
    // tiler.cfg is CONFIG plus the tileFormat key, which bad.cfg leaves out on purpose.
    write("tiler.cfg", CONFIG + "tileFormat \"png\"\n");
  }

  static void write(String name, String text) throws Exception {
    FileWriter out = new FileWriter(path(name));
    out.write(text);
    out.close();
  }

  static String path(String name) {
    return new File(tmp.getRoot(), name).getPath();
  }

  static void run(String config, String... args) throws Exception {
    List<String> all = new ArrayList<String>(Arrays.asList("--config", path(config), "--resourcedir", tmp.getRoot().getPath()));
    all.addAll(Arrays.asList(args));
    GeoMapTiler.writeTiles(new CommandLineArgs(all.toArray(new String[0])));
  }

  /** the files below dir, relative and sorted */
  static List<String> files(String dir) throws Exception {
    List<String> names = new ArrayList<String>();
    // The paths are relative to dir and use the platform separator, so the expected names use "/"
    // only where that is the separator.
    for (Object p : Files.walk(new File(path(dir)).toPath()).filter(Files::isRegularFile).toArray())
      names.add(new File(path(dir)).toPath().relativize((java.nio.file.Path) p).toString());
    Collections.sort(names);
    return names;
  }

  static List<String> query(String db, String sql) throws Exception {
    Connection connection = DriverManager.getConnection("jdbc:sqlite:" + path(db));
    ResultSet result = connection.createStatement().executeQuery(sql);
    List<String> values = new ArrayList<String>();
    while (result.next()) values.add(result.getString(1));
    connection.close();
    return values;
  }

  static BufferedImage tile(String db, long id) throws Exception {
    Connection connection = DriverManager.getConnection("jdbc:sqlite:" + path(db));
    PreparedStatement statement = connection.prepareStatement("SELECT tile FROM map WHERE id=?");
    statement.setLong(1, id);
    ResultSet result = statement.executeQuery();
    // The id must exist; the test reads the first row without checking it.
    result.next();
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(result.getBytes(1)));
    connection.close();
    return image;
  }

  @Test
  public void filesAreNamedByIndexAndKeptUnlessClean() throws Exception {
    // The placeholders {level}, {x}, {y}, {index} and {format} make one file per tile.
    String pattern = path("t") + "/{level}/{x}_{y}-{index}.{format}";
    run("tiler.cfg", "--outputfile", pattern, "--header", path("h.txt"));
    // Level 0 has index 0. At level 1, x runs first: (0,0)=1, (1,0)=2, (0,1)=3, (1,1)=4.
    assertEquals(Arrays.asList("0/0_0-0.png", "1/0_0-1.png", "1/0_1-3.png", "1/1_0-2.png", "1/1_1-4.png"), files("t"));
    File tile = new File(path("t/1/1_0-2.png"));
    assertEquals(48, ImageIO.read(tile).getHeight());
    assertEquals(64, ImageIO.read(tile).getWidth());
    String header = new String(Files.readAllBytes(new File(path("h.txt")).toPath()), "UTF-8");
    assertTrue(header, header.contains("tileHeight \"48\"\n") && header.contains("levelMax \"1\"\n"));

    // The tile is overwritten with a 1×1 image. A run without --clean leaves existing files alone,
    // and a run with --clean writes the tile again at 64 wide.
    ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", tile);
    run("tiler.cfg", "--outputfile", pattern);
    assertEquals(1, ImageIO.read(tile).getWidth());
    run("tiler.cfg", "--outputfile", pattern, "--clean");
    assertEquals(64, ImageIO.read(tile).getWidth());
  }

  @Test
  public void partialRunWritesItsShareOfThePacks() throws Exception {
    run("tiler.cfg", "--outputfile", path("p") + "/{index}.{format}", "--partial", "2:2");
    // The second share of two holds indices 3 and 4.
    assertEquals(Arrays.asList("3.png", "4.png"), files("p"));
    try {
      // Share 3 of 2 does not exist, so the options are rejected with this message.
      run("tiler.cfg", "--nooutput", "--partial", "3:2");
      fail();
    } catch (Exception e) {
      assertEquals("malformed partial option: 3:2", e.getMessage());
    }
  }

  @Test
  public void nooutputStoresNothingAndAMissingKeyFails() throws Exception {
    // --nooutput writes no header either.
    run("tiler.cfg", "--nooutput", "--header", path("n.txt"));
    assertFalse(new File(path("n.txt")).exists());
    // CONFIG alone has no tileFormat, and the run must fail naming that key.
    write("bad.cfg", CONFIG);
    try {
      run("bad.cfg", "--nooutput");
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains("'tileFormat' not found"));
    }
  }

  @Test
  public void databasesHoldTilesByIdAndConvertToIndexedColours() throws Exception {
    String dbs = path("a.db") + "," + path("b.db");
    run("tiler.cfg", "--outputdb", dbs);
    // With two databases, the even ids go to the first and the odd ids to the second. mapinfo
    // stores header properties such as tileHeight.
    assertEquals(Arrays.asList("0", "2", "4"), query("a.db", "SELECT id FROM map ORDER BY id"));
    assertEquals(Arrays.asList("1", "3"), query("b.db", "SELECT id FROM map ORDER BY id"));
    assertEquals(Arrays.asList("48"), query("b.db", "SELECT value FROM mapinfo WHERE property='tileHeight'"));
    assertEquals(64, tile("b.db", 3).getWidth());

    // --convert rewrites the tiles already stored as indexed-colour images and keeps their ids.
    run("tiler.cfg", "--outputdb", dbs, "--convert", "--tileColorIndexed", "true");
    assertEquals(Arrays.asList("1", "3"), query("b.db", "SELECT id FROM map ORDER BY id"));
    BufferedImage indexed = tile("b.db", 3);
    assertTrue(indexed.getColorModel() instanceof IndexColorModel);
    assertEquals(48, indexed.getHeight());
  }

  @Test
  public void quantizerKeepsAtMostTheGivenColours() throws Exception {
    BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
    for (int x = 0; x < 64; x++)
      for (int y = 0; y < 48; y++) image.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8 | 128);
    // NeuQuant reduces the image to a 16-entry palette, and every channel of every pixel must stay
    // within 40 of the original.
    BufferedImage result = (BufferedImage) ColorQuantizerDescriptor.create(image, ColorQuantizerDescriptor.NEUQUANT,
        Integer.valueOf(16), null, null, null, null, null);
    assertEquals(16, ((IndexColorModel) result.getColorModel()).getMapSize());
    for (int x = 0; x < 64; x++)
      for (int y = 0; y < 48; y++) {
        int a = image.getRGB(x, y), b = result.getRGB(x, y);
        for (int shift = 0; shift < 24; shift += 8)
          assertTrue(Math.abs((a >> shift & 255) - (b >> shift & 255)) < 40);
      }
  }

  @Test
  public void browserLoadsPacksFromTheStubServer() throws Exception {
    run("tiler.cfg", "--outputdb", path("c.db"));
    GeoMapTileServer server = new GeoMapTileServer(path("c.db"), 2);
    // Port 0 lets each server pick a free port, which startSCGI and startHTTP return.
    String[][] options = { { "--browse-scgi", "127.0.0.1:" + server.startSCGI(0) },
        { "--browse-http-geomap", "http://127.0.0.1:" + server.startHTTP(0) } };
    for (String[] option : options) {
      GeoMapTileComponent browser = new GeoMapTileComponent(new CommandLineArgs(new String[] { option[0], option[1], "--config", path("tiler.cfg") }));
      // getLevelMax must be 1, the levelMax from the config.
      assertEquals(1, browser.getLevelMax());
      // Loading tile x=1, y=1 at level 1 fills all four level-1 tiles; the map is keyed by index,
      // so 3 is (0,1).
      browser.tile_loader.loadTile(1, 1, 1);
      assertEquals(4, browser.tiles.size());
      assertEquals(48, browser.tiles.get(Long.valueOf(3)).images[0].getHeight(null));
    }
  }

  @Test
  public void browserReadsFilesAndDatabasesAndMovesByKeysAndClicks() throws Exception {
    run("tiler.cfg", "--outputfile", path("v") + "/{level}/{x}_{y}.{format}", "--header", path("hv.txt"));
    run("tiler.cfg", "--outputdb", path("v.db"));
    for (String[] option : new String[][] { { "--browse-files", path("hv.txt") }, { "--browse-sqlite", path("v.db") } }) {
      // headless: the window's painting is left out, its listeners get the events
      GeoMapTileComponent browser = new GeoMapTileComponent(new CommandLineArgs(option)) {
        // The empty paintTiles keeps drawing out of the headless run.
        public synchronized void paintTiles() {}
      };
      // Level 1, x=1, y=0 is index 2, as in the file 1/1_0-2.
      browser.tile_loader.loadTile(1, 1, 0);
      assertEquals(48, browser.tiles.get(Long.valueOf(2)).images[0].getHeight(null));
      // A 64×48 size gives the listeners a window the size of one tile.
      browser.setSize(64, 48);
      double x = browser.pos_x, y = browser.pos_y;
      // VK_ADD moves to level 1, and VK_RIGHT must raise pos_x only.
      browser.getKeyListeners()[0].keyPressed(new KeyEvent(browser, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ADD, KeyEvent.CHAR_UNDEFINED));
      browser.getKeyListeners()[0].keyPressed(new KeyEvent(browser, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED));
      assertEquals(1, browser.level);
      assertTrue(browser.pos_x > x && browser.pos_y == y);
      x = browser.pos_x;
      // A press at (32,0) is at the top centre of the window, so it must change pos_y only.
      browser.getMouseListeners()[0].mousePressed(new MouseEvent(browser, MouseEvent.MOUSE_PRESSED, 0, 0, 32, 0, 1, false, MouseEvent.BUTTON1));
      assertTrue(browser.pos_x == x && browser.pos_y > y);
    }
  }
}
