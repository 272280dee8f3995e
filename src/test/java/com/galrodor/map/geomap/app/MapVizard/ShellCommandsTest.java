/*
 * Runs MapVizard's shell commands through runShellCommands, exactly as they would come from the
 * command line, and checks what they write. The helpers file() and run() write inputs to the
 * temporary folder and call the commands. features() and search() read converted SMD files back
 * through ShellCommands' feature loaders and a FeatureDatabase. The tests cover conversion with
 * clipping and name indexes, address search steps, rendering to PNG, SVG to PNG, elevation
 * conversion into SQLite with relief shading, and help output. PLACES and LAKE are shared with
 * MapVizardTest.
 */
package com.galrodor.map.geomap.app.MapVizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.names.Name;
import com.galrodor.map.geomap.feature.names.NameEnumeration;
import com.galrodor.map.geomap.feature.names.NameFeatureLoader;
import com.galrodor.map.geomap.feature.names.NameTask;
import com.galrodor.sdf.util.CommandLineArgs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MapVizard's shell commands (no window), each run as from the command line. */
public class ShellCommandsTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Three places. The clip areas and map areas below are chosen around their coordinates.
   */
  static final String PLACES = "longitude,latitude,name\n9.18,48.78,Stuttgart\n8.40,49.01,Karlsruhe\n9.99,48.40,Ulm\n";
  /** a lake from 9.0,48.5 to 9.5,48.9 */
  static final String LAKE = "water\nlake\n  9.0 48.5\n  9.5 48.5\n  9.5 48.9\n  9.0 48.9\nEND\nEND\n";

  /**
   * Writes the text as UTF-8 into the temporary folder and returns the path, ready to pass as a
   * command argument.
   */
  String file(String name, String text) throws Exception
  {
    File file = new File(tmp.getRoot(), name);
    FileOutputStream out = new FileOutputStream(file);
    out.write(text.getBytes("UTF-8"));
    out.close();
    return file.getPath();
  }

  boolean run(String... args) throws Exception
  {
    // The boolean result tells whether a shell command ran and succeeded. help() shows false for
    // arguments that only name a file.
    return ShellCommands.runShellCommands(new CommandLineArgs(args));
  }

  /** "type name" of each feature of the SMD file, sorted */
  TreeSet<String> features(String smd) throws Exception
  {
    ShellCommands commands = new ShellCommands();
    FeatureLoader loader = commands.getFeatureLoader(smd);
    // Every feature is loaded up front, so the enumeration below covers the whole file and not
    // just a loaded area.
    commands.loadAllFeatures(loader);
    TreeSet<String> result = new TreeSet<String>();
    FeatureEnumeration features = loader.getFeatureCollection().getFeatures();
    for (Feature f = features.nextFeature(); f != null; f = features.nextFeature())
      result.add(f.type + " " + f.properties.getProperty("name"));
    loader.dispose();
    return result;
  }

  String smd() throws Exception
  {
    String smd = new File(tmp.getRoot(), "all.smd").getPath();
    // Each call writes both source files again and rebuilds all.smd, so the tests can call it
    // several times.
    assertTrue(run("--convert", "--source", file("place.csv", PLACES), file("lake.pff", LAKE), "--target", smd));
    return smd;
  }

  @Test
  public void convert() throws Exception
  {
    assertEquals("[place Karlsruhe, place Stuttgart, place Ulm, water null]", features(smd()).toString());

    // --clip-file loads all of its source (ShellCommands.loadAllFeatures) as the clip polygon
    String clipped = new File(tmp.getRoot(), "clipped.smd").getPath();
    // The csv: and smd: prefixes name the source formats. The clip polygon spans 8.9 to 9.6 E and
    // 48.6 to 49.1 N.
    run("--convert", "--source", "csv:" + new File(tmp.getRoot(), "place.csv"), "smd:" + smd(), "--target", clipped,
        "--clip-file", file("clip.pff", "clip\narea\n  8.9 48.6\n  9.6 48.6\n  9.6 49.1\n  8.9 49.1\nEND\nEND\n"));
    // Only Stuttgart (9.18, 48.78) lies inside the clip. Karlsruhe at 8.40 E and Ulm at 48.40 N
    // fall outside it. The lake, 9.0 to 9.5 E and 48.5 to 48.9 N, overlaps the clip, so the water
    // is kept.
    assertEquals("[place Stuttgart, water null]", features(clipped).toString());

    String places = new File(tmp.getRoot(), "places.smd").getPath();
    // The box 9..10 E, 48..49 N drops Karlsruhe, --include-type drops the water, and the pattern
    // name=Ulm retypes Ulm as city.
    run("--convert", "--source", smd(), "--target", places, "--clip", "9,48,10,49", "--include-type", "place",
        "--convert-features", "convertFeatures [ { pattern \"name=Ulm\" type \"city\" } ]",
        "--name-index", file("names.cfg", "default { property \"name\" }"));
    assertEquals("[city Ulm, place Stuttgart]", features(places).toString());
    NameTask task = new NameTask();
    task.value = "Ul";
    Name name = new Name();
    // The name index finds "Ulm" for the prefix "Ul", even though the feature was retyped to city.
    assertTrue(((NameFeatureLoader)new ShellCommands().getFeatureLoader(places)).getNames(task).nextName(name));
    assertEquals("Ulm", name.value);
  }

  /** Address Search's steps: each answers only the names in the picked parents (the selectors) */
  @Test
  public void addressSearch() throws Exception
  {
    String smd = new File(tmp.getRoot(), "address.smd").getPath();
    // Altdorf exists twice, once in each region, so the selectors have to tell the two apart.
    assertTrue(run("--convert", "--source", file("region.csv", "longitude,latitude,name\n9,48,Aldenburg\n10,49,Brenntal\n"),
        file("settlement.csv", "longitude,latitude,name,region\n9.1,48.1,Altdorf,Aldenburg\n9.2,48.2,Aue,Aldenburg\n"
             + "10.1,49.1,Altdorf,Brenntal\n10.2,49.2,Brück,Brenntal\n"),
        file("street.csv", "longitude,latitude,name,region,settlement\n9.11,48.11,Mühlweg,Aldenburg,Altdorf\n"
             + "9.21,48.21,Marktplatz,Aldenburg,Aue\n10.11,49.11,Mühlgasse,Brenntal,Altdorf\n"),
        "--target", smd, "--name-index", file("names.cfg", "default { }\nregion { typecodes [ \"region\" ]\n"
             + "  settlement { typecodes [ \"settlement\" ] street { typecodes [ \"street\" ] } } }")));
    FeatureDatabase db = new FeatureDatabase();
    db.addFeatureLoader(new ShellCommands().getFeatureLoader(smd));
    NameTask task = new NameTask();
    Vector<Name> found = new Vector<Name>();
    // With no type, "a" matches names of every level, regardless of case.
    assertEquals("[Aldenburg, Altdorf, Aue]", search(db, task, null, "a", found));
    assertEquals("[Aldenburg]", search(db, task, "region", "Ald", found));
    task.selectors = new Name[] { found.get(0) };
    assertEquals("[Altdorf, Aue]", search(db, task, "settlement", "", found));
    task.selectors = new Name[] { task.selectors[0], found.get(0) };
    // Mühlweg is the only match. Marktplatz lies in Aue and Mühlgasse in Brenntal's Altdorf, so
    // the selectors exclude both.
    assertEquals("[Mühlweg]", search(db, task, "street", "m", found));
    db.dispose();
  }

  /** the values of the names found for type and value, the names themselves in found */
  String search(FeatureDatabase db, NameTask task, String type, String value, Vector<Name> found)
  {
    task.type = type;
    task.value = value;
    // found is cleared so it holds only this search's names, which the caller uses as selectors.
    found.clear();
    NameEnumeration names = db.getNameElements(task);
    // A new Name is created for every entry because found keeps references. Reusing one object
    // would leave every entry holding the last name.
    for (Name name = new Name(); names.nextName(name); name = new Name())
      found.add(name);
    Vector<String> values = new Vector<String>();
    for (Name name : found)
      values.add(name.value);
    return values.toString();
  }

  @Test
  public void render() throws Exception
  {
    String png = new File(tmp.getRoot(), "map.png").getPath();
    assertTrue(run("--render", "--source", smd(), "--target", png, "--map-area", "8.5,48,10,49.5",
                   "--image-size", "150,150", "--theme", "theme_osm.cfg,proj_equirectangular.cfg"));
    BufferedImage image = ImageIO.read(new File(png));
    // the lake (water 170 211 223) covers the middle, the theme background a corner
    assertEquals(0xaad3df, image.getRGB(80, 95) & 0xffffff);
    assertEquals(0xf2efe9, image.getRGB(5, 5) & 0xffffff);
  }

  /** An SMD of OSM ways, each "highway x1 y1 x2 y2 name", converted through an osmFile loader config. */
  String roads(String... ways) throws Exception
  {
    String osm = "<osm>\n";
    // Way i uses node ids 2i and 2i+1 for its two ends. The fields are split on single spaces, so
    // a road name must be one word.
    for (int i = 0; i < ways.length; i++)
    {
      String[] w = ways[i].split(" ");
      osm += "<node id=\"" + (2 * i) + "\" lon=\"" + w[1] + "\" lat=\"" + w[2] + "\"/>"
           + "<node id=\"" + (2 * i + 1) + "\" lon=\"" + w[3] + "\" lat=\"" + w[4] + "\"/>"
           + "<way id=\"" + i + "\"><nd ref=\"" + (2 * i) + "\"/><nd ref=\"" + (2 * i + 1) + "\"/>"
           + "<tag k=\"highway\" v=\"" + w[0] + "\"/><tag k=\"name\" v=\"" + w[5] + "\"/></way>\n";
    }
    // The loader config points at the OSM file by path and makes every way with any highway value
    // a road.
    String config = file("osm.cfg", "type \"osmFile\" osmFile \"" + file("town.osm", osm + "</osm>\n")
                                    + "\" types [ { type \"road\" pattern \"highway=*\" } ]");
    String smd = new File(tmp.getRoot(), "town.smd").getPath();
    assertTrue(run("--convert", "--source", config, "--target", smd));
    return smd;
  }

  /** Renders 9.10,48.69 - 9.16,48.73 at 10000 pixels per degree with the OSM theme. */
  BufferedImage renderTown(String smd) throws Exception
  {
    String png = new File(tmp.getRoot(), "town.png").getPath();
    // 600 x 400 pixels over 0.06 x 0.04 degrees gives 10000 pixels per degree on both axes.
    assertTrue(run("--render", "--source", smd, "--target", png, "--map-area", "9.10,48.69,9.16,48.73",
                   "--image-size", "600,400", "--theme", "theme_osm.cfg,proj_equirectangular.cfg"));
    return ImageIO.read(new File(png));
  }

  @Test
  public void renderDrawsRoadStylesOnTheFirstPaint() throws Exception
  {
    BufferedImage image = renderTown(roads("motorway 9.11 48.70 9.15 48.72 A8", "primary 9.11 48.72 9.15 48.70 Hauptstrasse"));
    // a quarter along each road: the motorway (232 146 162) and the primary (252 214 164) of theme_osm
    assertEquals(0xe892a2, image.getRGB(200, 250) & 0xffffff);
    // The primary runs the other way, from 48.72 down to 48.70, so a quarter along it lies at row
    // 150, 0.015 degrees below 48.73.
    assertEquals(0xfcd6a4, image.getRGB(200, 150) & 0xffffff);
  }

  @Test
  public void renderDrawsExactlyHorizontalAndVerticalRoads() throws Exception
  {
    BufferedImage image = renderTown(roads("residential 9.11 48.71 9.15 48.71 Querweg", "residential 9.14 48.695 9.14 48.725 Langweg"));
    // both white (the theme's plain road) on the background; the x axis is narrowed by the projection
    assertEquals(0xffffff, image.getRGB(200, 200) & 0xffffff);
    // Row 200 is latitude 48.71 (0.02 degrees below 48.73). Langweg at 9.14 lies 0.01 degrees east
    // of the centre longitude 9.13, yet it appears at column 366 instead of 400 because of the
    // narrowed x axis.
    assertEquals(0xffffff, image.getRGB(366, 250) & 0xffffff);
  }

  @Test
  public void svg2png() throws Exception
  {
    String svg = file("dot.svg", "<svg width=\"20\" height=\"10\" viewBox=\"0 0 20 10\">"
                                 + "<rect x=\"0\" y=\"0\" width=\"20\" height=\"10\" style=\"fill:#ff0000\"/></svg>");
    String png = new File(tmp.getRoot(), "dot.png").getPath();
    // --size 40 sets the larger side of the output. The 2:1 picture keeps its aspect inside a 40 x
    // 40 image.
    assertTrue(run("--svg2png", "--source", svg, "--target", png, "--size", "40"));
    BufferedImage image = ImageIO.read(new File(png));
    assertEquals(40, image.getWidth());
    // 20 x 10 fitted into 40 x 40 and centred: red rows 10..29, transparent above
    assertEquals(0xffff0000, image.getRGB(20, 20));
    // Shifting the pixel right by 24 bits leaves only its alpha, and 0 means fully transparent
    // above the red band.
    assertEquals(0, image.getRGB(20, 5) >>> 24);
  }

  @Test
  public void convertElevation() throws Exception
  {
    // 3 x 3 heights of the degree 9..10 E, 48..49 N, rows from north
    File hgt = new File(tmp.getRoot(), "N48E009.hgt");
    DataOutputStream out = new DataOutputStream(new FileOutputStream(hgt));
    // DataOutputStream writes big-endian shorts, so sample i holds height 100 * i, from 0 to 800.
    for (int i = 0; i < 9; ++i)
      out.writeShort(100 * i);
    out.close();
    String db = new File(tmp.getRoot(), "elev.db").getPath();
    // A tile size of 2 makes the 3 x 3 grid fit in a single 2 x 2 tile, id 0.
    assertTrue(run("--convert-elevation", "--source", hgt.getPath(), "--target", db, "--tile-size", "2"));

    Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db);
    ResultSet info = connection.createStatement().executeQuery(
      "SELECT value FROM mapinfo WHERE property IN ('minLongitude', 'maxLatitude', 'maxZoomLevel', 'tileFormat')");
    String values = "";
    while (info.next())
      values += info.getString(1) + " ";
    // The values are the west edge 9, the north edge 49, a single zoom level 0 and raw tiles.
    assertEquals("9 49 0 raw ", values);
    ResultSet tile = connection.createStatement().executeQuery("SELECT id, tile FROM bigtile");
    assertTrue(tile.next());
    assertEquals(0, tile.getInt(1));
    // pixel centres at 1/4 and 3/4 of the degree take the nearest samples 4, 5, 7, 8 (halves
    // round up), little endian
    assertEquals("[-112, 1, -12, 1, -68, 2, 32, 3]", java.util.Arrays.toString(tile.getBytes(2)));
    connection.close();
  }

  @Test
  public void renderShadesTheConvertedElevation() throws Exception
  {
    // a hill of 3000 m at 8.5 E, 47.5 N: 65 x 65 heights of the degree 8..9 E, 47..48 N, rows from north
    File hgt = new File(tmp.getRoot(), "N47E008.hgt");
    DataOutputStream out = new DataOutputStream(new FileOutputStream(hgt));
    // The height is 3000 * exp(-(dx² + dy²) / 0.02) with dx and dy measured from the grid centre.
    // At the corner (0, 0) the exponent is -(0.25 + 0.25) / 0.02 = -25, so the int cast gives 0
    // and the corner is flat.
    for (int row = 0; row < 65; ++row)
      for (int col = 0; col < 65; ++col)
        out.writeShort((int)(3000 * Math.exp(-(Math.pow(col / 64.0 - 0.5, 2) + Math.pow(row / 64.0 - 0.5, 2)) / 0.02)));
    out.close();
    assertTrue(run("--convert-elevation", "--source", hgt.getPath(), "--target", new File(tmp.getRoot(), "elev.db").getPath(),
                   "--tile-size", "64"));
    // The relief theme finds elev.cfg, and through it elev.db, because --resourcedir below points
    // at the temporary folder.
    file("elev.cfg", "map { elevation { type \"sqlite\" file \"elev.db\" } }");

    // blue of the flat corner, of the north-west flank (facing the light) and of the south-east flank
    String[] themes = { "theme_mountain.cfg,proj_mercator.cfg,elev.cfg", "theme_mountain.cfg,proj_mercator.cfg" };
    // blue[0] is rendered with the elevation config and blue[1] without it. Each holds the blue
    // byte at the corner, the north-west flank and the south-east flank.
    int[][] blue = new int[2][];
    for (int i = 0; i < 2; ++i)
    {
      String png = new File(tmp.getRoot(), "relief" + i + ".png").getPath();
      assertTrue(run("--render", "--source", file("place.csv", PLACES), "--target", png, "--map-area", "8,47,9,48",
                     "--image-size", "100,100", "--theme", themes[i], "--resourcedir", tmp.getRoot().getPath()));
      BufferedImage image = ImageIO.read(new File(png));
      blue[i] = new int[] { image.getRGB(5, 5) & 0xff, image.getRGB(44, 40) & 0xff, image.getRGB(54, 52) & 0xff };
    }
    // colors.background is 240 234 218
    String shades = java.util.Arrays.toString(blue[0]);
    // The flat corner keeps the background's 218. The lit flank is brighter than that and the
    // shaded flank darker.
    assertTrue(shades, blue[0][0] == 218 && blue[0][1] > 221 && blue[0][2] < 190);
    // Without elevation data, all three points show the plain background.
    assertEquals("[218, 218, 218]", java.util.Arrays.toString(blue[1]));
  }

  @Test
  public void help() throws Exception
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Help is printed to System.out, so the output is captured there. The finally block puts the
    // real stream back even if run throws.
    System.setOut(new PrintStream(buffer, true));
    try
    {
      // Uses the Harlowe edition's run, the same class that openWindow opens for "harlowe".
      new MapVizardSiemens().run(new String[] { "--help" });
    }
    finally
    {
      System.setOut(out);
    }
    assertTrue(buffer.toString(), buffer.toString().contains("--convert-elevation --source"));
    // With --file and no shell command, runShellCommands returns false.
    assertEquals(false, run("--file", "x.smd"));
  }
}
