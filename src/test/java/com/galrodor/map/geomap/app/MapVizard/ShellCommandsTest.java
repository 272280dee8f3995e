package com.galrodor.map.geomap.app.MapVizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.names.Name;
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

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MapVizard's shell commands (no window), each run as from the command line. */
public class ShellCommandsTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static final String PLACES = "longitude,latitude,name\n9.18,48.78,Stuttgart\n8.40,49.01,Karlsruhe\n9.99,48.40,Ulm\n";
  /** a lake from 9.0,48.5 to 9.5,48.9 */
  static final String LAKE = "water\nlake\n  9.0 48.5\n  9.5 48.5\n  9.5 48.9\n  9.0 48.9\nEND\nEND\n";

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
    return ShellCommands.runShellCommands(new CommandLineArgs(args));
  }

  /** "type name" of each feature of the SMD file, sorted */
  TreeSet<String> features(String smd) throws Exception
  {
    ShellCommands commands = new ShellCommands();
    FeatureLoader loader = commands.getFeatureLoader(smd);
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
    assertTrue(run("--convert", "--source", file("place.csv", PLACES), file("lake.pff", LAKE), "--target", smd));
    return smd;
  }

  @Test
  public void convert() throws Exception
  {
    assertEquals("[place Karlsruhe, place Stuttgart, place Ulm, water null]", features(smd()).toString());

    // --clip-file loads all of its source (ShellCommands.loadAllFeatures) as the clip polygon
    String clipped = new File(tmp.getRoot(), "clipped.smd").getPath();
    run("--convert", "--source", "csv:" + new File(tmp.getRoot(), "place.csv"), "smd:" + smd(), "--target", clipped,
        "--clip-file", file("clip.pff", "clip\narea\n  8.9 48.6\n  9.6 48.6\n  9.6 49.1\n  8.9 49.1\nEND\nEND\n"));
    assertEquals("[place Stuttgart, water null]", features(clipped).toString());

    String places = new File(tmp.getRoot(), "places.smd").getPath();
    run("--convert", "--source", smd(), "--target", places, "--clip", "9,48,10,49", "--include-type", "place",
        "--convert-features", "convertFeatures [ { pattern \"name=Ulm\" type \"city\" } ]",
        "--name-index", file("names.cfg", "default { property \"name\" }"));
    assertEquals("[city Ulm, place Stuttgart]", features(places).toString());
    NameTask task = new NameTask();
    task.value = "Ul";
    Name name = new Name();
    assertTrue(((NameFeatureLoader)new ShellCommands().getFeatureLoader(places)).getNames(task).nextName(name));
    assertEquals("Ulm", name.value);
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

  @Test
  public void svg2png() throws Exception
  {
    String svg = file("dot.svg", "<svg width=\"20\" height=\"10\" viewBox=\"0 0 20 10\">"
                                 + "<rect x=\"0\" y=\"0\" width=\"20\" height=\"10\" style=\"fill:#ff0000\"/></svg>");
    String png = new File(tmp.getRoot(), "dot.png").getPath();
    assertTrue(run("--svg2png", "--source", svg, "--target", png, "--size", "40"));
    BufferedImage image = ImageIO.read(new File(png));
    assertEquals(40, image.getWidth());
    // 20 x 10 fitted into 40 x 40 and centred: red rows 10..29, transparent above
    assertEquals(0xffff0000, image.getRGB(20, 20));
    assertEquals(0, image.getRGB(20, 5) >>> 24);
  }

  @Test
  public void convertElevation() throws Exception
  {
    // 3 x 3 heights of the degree 9..10 E, 48..49 N, rows from north
    File hgt = new File(tmp.getRoot(), "N48E009.hgt");
    DataOutputStream out = new DataOutputStream(new FileOutputStream(hgt));
    for (int i = 0; i < 9; ++i)
      out.writeShort(100 * i);
    out.close();
    String db = new File(tmp.getRoot(), "elev.db").getPath();
    assertTrue(run("--convert-elevation", "--source", hgt.getPath(), "--target", db, "--tile-size", "2"));

    Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db);
    ResultSet info = connection.createStatement().executeQuery(
      "SELECT value FROM mapinfo WHERE property IN ('minLongitude', 'maxLatitude', 'maxZoomLevel', 'tileFormat')");
    String values = "";
    while (info.next())
      values += info.getString(1) + " ";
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
    for (int row = 0; row < 65; ++row)
      for (int col = 0; col < 65; ++col)
        out.writeShort((int)(3000 * Math.exp(-(Math.pow(col / 64.0 - 0.5, 2) + Math.pow(row / 64.0 - 0.5, 2)) / 0.02)));
    out.close();
    assertTrue(run("--convert-elevation", "--source", hgt.getPath(), "--target", new File(tmp.getRoot(), "elev.db").getPath(),
                   "--tile-size", "64"));
    file("elev.cfg", "map { elevation { type \"sqlite\" file \"elev.db\" } }");

    // blue of the flat corner, of the north-west flank (facing the light) and of the south-east flank
    String[] themes = { "theme_mountain.cfg,proj_mercator.cfg,elev.cfg", "theme_mountain.cfg,proj_mercator.cfg" };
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
    assertTrue(shades, blue[0][0] == 218 && blue[0][1] > 221 && blue[0][2] < 190);
    assertEquals("[218, 218, 218]", java.util.Arrays.toString(blue[1]));
  }

  @Test
  public void help() throws Exception
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try
    {
      new MapVizardSiemens().run(new String[] { "--help" });
    }
    finally
    {
      System.setOut(out);
    }
    assertTrue(buffer.toString(), buffer.toString().contains("--convert-elevation --source"));
    assertEquals(false, run("--file", "x.smd"));
  }
}
