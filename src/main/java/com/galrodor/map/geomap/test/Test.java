/*
 * Command-line test drivers for the map library, each a static method that exercises one piece:
 * SDF lexing and preprocessing, URL parsing, wildcard matching, map image generation and spherical
 * bounding-box geometry. The SDF drivers share one start-up path: an SDFLoader supplies the
 * default StreamLocator, which resolves the theme file and is then handed to the lexer,
 * preprocessor or map generator. Results go to Debug.output or System.out and are not checked, so
 * each run has to be read by eye. Only the wildcard test is called from main.
 */
package com.galrodor.map.geomap.test;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.geo.PointBufferEnumeration;
import com.galrodor.map.geomap.geo.SphereBoundingBox;
import com.galrodor.map.geomap.gui.awt.raster.MapGenerator;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.util.URLParser;
import com.galrodor.map.geomap.util.locator.SDFLoader;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTSDFLoader;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.SDFPreprocess;
import com.galrodor.sdf.parser.Lexer;
import com.galrodor.sdf.parser.Token;
import com.galrodor.sdf.util.WildcardMatcher;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class Test
{
  //Konstruktor
  public Test()
  {
  };

  /**
   * Reads the SDF file named by args[0] token by token to see that the lexer gets through it; only
   * start and end markers are printed. A missing resource and any lexer error are caught below and
   * printed as a stack trace instead of ending the program.
   */
  public static void printStructProperties (String args[])
  {
    if (args.length == 0)
    {
      Debug.output("Usage: java <OPTIONS> Test [FILE]");
    }
    else
    {
      String file_name = args[0];
      try
      {
        SDFLoader sdf_loader = new SDFLoader();
        StreamLocator locator = sdf_loader.getDefaultResourceLocator();
        Debug.output("START READING TOKENS");
        InputStream in = locator.getStream(SDFLoader.getThemeName(file_name));
        if (in == null)
          throw new Exception("resource '" + file_name + "' not found");
        Lexer lexer = new Lexer(in, file_name, locator);
        Token t   = new Token();
        SDFNode p = new SDFNode();
        // The same SDFNode is passed for both node arguments; the body is empty because reading is
        // the whole test, and the loop ends when nextToken returns false.
        while (lexer.nextToken(t, p, p))
        {
        }
        Debug.output("READING TOKENS DONE");
        // Blocks until a byte arrives on standard input, so the process stays alive after lexing
        // until a key is pressed.
        System.in.read();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Writes the preprocessed form of the SDF file args[0] to System.out; with no arguments it
   * returns silently, and unlike printStructProperties it lets exceptions reach the caller.
   */
  public static void testPreprocess(String args[]) throws Exception
  {
    if (args.length != 0)
    {
      String file_name = args[0];

      SDFLoader sdf_loader = new SDFLoader();
      StreamLocator locator = sdf_loader.getDefaultResourceLocator();

      SDFPreprocess pp = new SDFPreprocess();
      pp.preprocess(SDFLoader.getThemeName(file_name), locator, System.out);
    }
  }

  public static void testURLParser()
  {
    try
    {
      // Fixed URL holding all four parts the getters below print: protocol, host, port 4711 and
      // path /d1/d2.
      String test_url = "http://host:4711/d1/d2";
      URLParser parser = new URLParser(test_url);
      Debug.output("url: " + test_url);
      Debug.output("prot: " + parser.getProtocol());
      Debug.output("host: " + parser.getHost());
      Debug.output("port: " + parser.getPort());
      Debug.output("path: " + parser.getPath());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Any exception from building or applying the matcher goes up to testWildcardMatcher, which
   * catches it and skips the remaining cases.
   */
  private static void doWildcardTest (String text, String wildcard_pattern) throws Exception
  {
    WildcardMatcher matcher = new WildcardMatcher(wildcard_pattern);
    if (matcher.matches(text))
      Debug.output(">" + text + "< matches >" + wildcard_pattern + "<");
    else
      Debug.output(">" + text + "< does not match >" + wildcard_pattern + "<");
  }

  /**
   * Cases vary one thing at a time: exact versus * patterns, ? for one leading and trailing
   * character, case (xTestx against lowercase te), multi-line text, and a pattern containing |.
   */
  public static void testWildcardMatcher ()
  {
    try
    {
      doWildcardTest("test",          "test");
      doWildcardTest("test",          "*test*");
      doWildcardTest("testx",         "test");
      doWildcardTest("testx",         "test*");

      doWildcardTest("xtestx",        "*test*");
      doWildcardTest("xtestx",        "?test?");

      doWildcardTest("xtetx",         "?te*t?");
      doWildcardTest("xtestx",        "?te*t?");
      doWildcardTest("xTestx",        "?te*t?");

      doWildcardTest("abc\ndef\nghi", "*abc*");
      doWildcardTest("abc\ndef\nghi", "*def*");
      doWildcardTest("abc\ndef\nghi", "def");

      doWildcardTest("EndStatus: negativ", "*negativ*");

      doWildcardTest("OSM_Europe_SouthernEurope_Spain_PaisVasco.ebmd", "OSM*.smd|OSM_World_Overview.smd");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Renders a theme to a file: args are theme, output file and encoder name, then optional width
   * and height defaulting to 200 by 200. A non-numeric width or height throws
   * NumberFormatException out of this method, and a finished run ends the JVM with System.exit(0).
   */
  public static void generateMap (String args[]) throws Exception
  {
    int  map_width  = 200;
    int  map_height = 200;
    if (args.length < 3)
    {
      Debug.output("Usage: java <OPTIONS> Test theme map_file encoder [width] [height] [params]");
    }
    else
    {
      String theme        = args[0];
      String file         = args[1];
      String encoderName  = args[2];

      if (args.length >= 4)
      {
        int map_width_pos = 3;
        map_width = Integer.parseInt(args[map_width_pos]);
      }
      if (args.length >= 5)
      {
        int map_height_pos = 4;
        map_height = Integer.parseInt(args[map_height_pos]);
      }

      // The format is the text after the last dot of the file name: out.pdf gives pdf, a name with
      // no dot keeps jpg. It picks the loader profile and is passed to the encoder as imageFormat.
      String mapFormat = "jpg";
      int point_pos = file.lastIndexOf(".");
      if (point_pos >= 0)
        mapFormat = file.substring(point_pos+1);
      Debug.output("generated map format: " + mapFormat);
      MapGenerator map_generator = new MapGenerator();

      AWTSDFLoader sdf_loader = new AWTSDFLoader();
      // Compared case-insensitively, so out.PDF also selects the PDF profile; it is set before the
      // locator and theme are requested from the same loader.
      if (mapFormat.equalsIgnoreCase("pdf"))
      {
        sdf_loader.setProfile("profile_pdf.cfg");
      }

      StreamLocator resourceLocator = sdf_loader.getDefaultResourceLocator();

      SDFNode theme_props = sdf_loader.getSDFNode(theme);

      map_generator.init(theme_props, resourceLocator);

      FileOutputStream map_file = new FileOutputStream(file);
      DrawPointTransformation transform = map_generator.getDefaultTransform();
      // The output area starts at the origin and has the requested size.
      transform.setTargetBoundingBox(0, 0, map_width, map_height);

      Hashtable parameter = new Hashtable();
      parameter.put("imageFormat", mapFormat);

      Debug.output("starting map generation");
      // Only setEncoder and writeMap are timed; theme loading and generator init happen earlier.
      // Example: 2350 ms prints as 2.35s.
      long start_time = System.currentTimeMillis();
      map_generator.setEncoder(encoderName, parameter);
      map_generator.writeMap(map_file, transform, 10000);
      long time_diff = System.currentTimeMillis() - start_time;
      Debug.output("writing map done (" + ((double)time_diff)/1000 + "s)");

      System.exit(0);
    }
  }

  /**
   * Prints degDistance for pairs on either side of the 0/360 and -180 lines, then tests a 20 by 20
   * sphere box starting at x=350, which reaches past 360, against a small and a large plain box at
   * (1,1).
   */
  public static void testSphereBoundingBox () throws Exception
  {
    double x, y;

    x = 350; y = 10;
    System.out.println("degree dist " + x + "->" + y + " : " + GeometryUtils.degDistance(x, y));
    x = 180; y = 210;
    System.out.println("degree dist " + x + "->" + y + " : " + GeometryUtils.degDistance(x, y));
    x = -180; y = -190;
    System.out.println("degree dist " + x + "->" + y + " : " + GeometryUtils.degDistance(x, y));

    x = 350; y = 0;
    BoundingBox sbb = new SphereBoundingBox(x, y, 20, 20);
    BoundingBox bb = new BoundingBox();

    x = 1; y = 1;
    // One BoundingBox object is reused; each case is printed before its fields are overwritten.
    bb.x  = x; bb.y  = y; bb.dx = 1; bb.dy = 1;
    System.out.println(sbb.toString() + " intersects " + bb + ": " + sbb.intersects(bb));
    x = 1; y = 1;
    bb.x  = x; bb.y  = y; bb.dx = 30; bb.dy = 30;
    System.out.println(sbb.toString() + " intersects " + bb + ": " + sbb.intersects(bb));
  }


  /**
   * Writes each point buffer as text followed by \n\r; one DoublePointBuffer is passed to every
   * nextPointBuffer call until that returns false.
   */
  protected static void printPoints(OutputStream out, PointBufferEnumeration buf_seq) throws Exception
  {
    DoublePointBuffer points = new DoublePointBuffer();
    while (buf_seq.nextPointBuffer(points))
    {
      out.write( points.toString().getBytes());
      out.write( "\n\r".getBytes());
    }
  }

  public static void main (String[] args)
  {
    try
    {
      testWildcardMatcher();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
