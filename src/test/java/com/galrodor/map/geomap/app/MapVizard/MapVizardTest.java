/*
 * Tests MapVizard's windows, GPS tracking and the position and string helpers. Each window test
 * starts a second JVM with this class's main() on an Xvfb display of its own, and parses the last
 * line that begins with "RESULT ". On the window side, openWindow drives SWT widgets directly. It
 * sets text or a selection and then calls notifyListeners, because setting them from code sends no
 * events. Between steps it pumps the display with pump(), which must run on the thread that owns
 * the display. countPixels copies the control's area from the screen, so the window has to be open
 * and visible for the counts to mean anything.
 */
package com.galrodor.map.geomap.app.MapVizard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrodor.map.geomap.feature.ebmd.EBMDTest;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.awt.MapComponentAWTGraphics;
import com.galrodor.sdf.util.CommandLineArgs;

import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The MapVizard windows (Harlowe and Quillmark, each on an Xvfb of its own), GPS tracking and the SWT helpers. */
public class MapVizardTest
{
  /**
   * Each test gets a fresh folder, which is also the working directory of the second JVM.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void positions()
  {
    // getPositions splits on semicolons, commas, tabs and runs of spaces, and pads to at least
    // four fields. Here three values give a fourth empty field, five values stay five, and an
    // empty string gives four empty fields.
    assertArrayEquals(new String[] { "9.18", "48.78", "0.5", "" }, Utils.getPositions("9.18;48.78 0.5"));
    assertArrayEquals(new String[] { "1", "2", "3", "4", "5" }, Utils.getPositions("1,2\t3  4;5"));
    assertArrayEquals(new String[] { "", "", "", "" }, Utils.getPositions(""));
    // The result is 7 characters long: the first 2 are kept, then "...", then the last 2.
    assertEquals("ab...ij", Utils.clipString("abcdefghij", 2, 7));
  }

  /** The RESULT line of main run with the arguments in a second JVM whose DISPLAY is a new Xvfb. */
  String window(String... args) throws Exception
  {
    return window(MapVizardTest.class, "1000x1000x24", tmp.getRoot(), null, args);
  }

  /** The RESULT line of main's main() run in the folder, with a JVM option (or null) and the
   * arguments, in a second JVM whose DISPLAY is a new Xvfb of the screen size. */
  static String window(Class main, String screen, File folder, String option, String... args) throws Exception
  {
    // -displayfd 1 makes Xvfb write its display number to its standard output once it is ready.
    // Reading that line therefore also waits for the server to start.
    Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", screen, "-nolisten", "tcp")
      .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    try
    {
      // This readLine blocks until Xvfb has printed its display number. If Xvfb exits without
      // printing one, display is null and the trim below throws.
      String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
      java.util.List<String> command = new java.util.ArrayList<String>();
      // Uses the same Java installation and class path as this JVM, so the child can find this
      // class and SWT.
      command.add(System.getProperty("java.home") + "/bin/java");
      if (option != null)
        command.add(option);
      command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), main.getName()));
      command.addAll(Arrays.asList(args));
      ProcessBuilder builder = new ProcessBuilder(command);
      // Xvfb prints only the number, so the colon is added here to form a DISPLAY value such as
      // ":5".
      builder.environment().put("DISPLAY", ":" + display.trim());
      builder.directory(folder);
      // Merging stderr into stdout lets a single reader drain the child without blocking. It also
      // puts any error output into the assertion message below.
      builder.redirectErrorStream(true);
      Process window = builder.start();
      BufferedReader in = new BufferedReader(new InputStreamReader(window.getInputStream()));
      String output = "", result = null;
      // The loop reads until end of stream, which comes when main() calls System.exit. The last
      // RESULT line wins.
      for (String line = in.readLine(); line != null; line = in.readLine())
      {
        output += line + "\n";
        if (line.startsWith("RESULT "))
          result = line;
      }
      // By this point the output has already ended, so this only waits for the process to exit,
      // for at most 60 s.
      window.waitFor(60, TimeUnit.SECONDS);
      // On failure, the child's whole output, including any stack trace, becomes the assertion
      // message.
      assertTrue(output, result != null);
      return result;
    }
    finally
    {
      // Runs whether or not the child succeeded, so no Xvfb is left running behind a failed
      // assertion.
      xvfb.destroy();
    }
  }

  /** lake.smd in the temporary folder, with name indexes "default" and "region" of the places */
  String smd() throws Exception
  {
    File lake = new File(tmp.getRoot(), "lake.pff"), csv = new File(tmp.getRoot(), "place.csv");
    File names = new File(tmp.getRoot(), "names.cfg"), smd = new File(tmp.getRoot(), "lake.smd");
    // Reuses the lake and the three places from ShellCommandsTest. The lake covers 9.0 to 9.5 E
    // and 48.5 to 48.9 N, and Ulm lies at 9.99, 48.40.
    Files.write(lake.toPath(), ShellCommandsTest.LAKE.getBytes("UTF-8"));
    Files.write(csv.toPath(), ShellCommandsTest.PLACES.getBytes("UTF-8"));
    // Both indexes take the name property, giving the Quillmark search panels a default index and
    // a region index to list.
    Files.write(names.toPath(), "default { property \"name\" } region { property \"name\" }".getBytes("UTF-8"));
    ShellCommands.runShellCommands(new CommandLineArgs(new String[] {
      "--convert", "--source", lake.getPath(), csv.getPath(), "--target", smd.getPath(), "--name-index", names.getPath() }));
    return smd.getPath();
  }

  /**
   * The Harlowe window opens an SMD file with a lake and reports its title, menus, the map pixels
   * of the theme's water colour, those of a raster export, of the night theme, of the night theme
   * with the water layer switched off in the Layers panel, the position that the Navigate
   * panel's position field sets, that position after a wheel zoom with the Debug panel's Rendering
   * unticked, and whether an EBMD file from another folder is read.
   */
  @Test
  public void harloweWindowDrawsSMD() throws Exception
  {
    // The fields are title, menus, water pixels, exported pixels, night water pixels, hidden
    // pixels, the set position, the position after zooming, and the width of the EBMD box, in the
    // order openWindow prints them.
    String[] fields = window("harlowe", smd()).split(";");
    assertEquals("RESULT MapVizard - Harlowe Edition", fields[0]);
    assertEquals("&File,View,Tools,Help", fields[1]);
    // More than 1000 pixels rules out a few stray pixels of the same colour. waitForPixels uses
    // the same threshold.
    assertTrue(fields[2], Integer.parseInt(fields[2]) > 1000);
    assertTrue(fields[3], Integer.parseInt(fields[3]) > 1000);
    assertTrue(fields[4], Integer.parseInt(fields[4]) > 1000);
    // Zero night-water pixels remain once the water layer is unticked.
    assertEquals("0", fields[5]);
    // The position field "9.99;48.4 0.2" sets exactly longitude 9.99 and latitude 48.4. The values
    // are printed unrounded.
    assertEquals("9.99 48.4", fields[6]);
    // A wheel step with the pointer in the middle leaves the centre where it was, once rounded to
    // two decimals.
    assertEquals("9.99 48.4", fields[7]);
    assertEquals("180.0", fields[8]);
  }

  /** Quillmark's Single Line and Address (region) Search list, and draw, the names of the SMD's indexes. */
  @Test
  public void quillmarkSearchPanelsListNames() throws Exception
  {
    String result = window("quillmark", smd());
    // Both panels must list exactly [Ulm] for "Ul" and draw at least one dark pixel, which shows
    // that the list rendered its text.
    assertTrue(result, result.matches("RESULT \\[Ulm\\] [1-9][0-9]*;\\[Ulm\\] [1-9][0-9]*"));
  }

  /**
   * Quillmark's Address Search with steps typed in full: a click on the list after a typed region,
   * whether the settlement field is editable after picking Aldmark (Aldmark Ost begins with it), the
   * streets of a typed settlement, the map position that a picked street and number move to, and
   * the settlements of a typed region.
   */
  @Test
  public void quillmarkAddressSearchTypedSteps() throws Exception
  {
    File names = new File(tmp.getRoot(), "names.cfg"), smd = new File(tmp.getRoot(), "address.smd");
    // Each level nests inside the one before: region, then settlement, then street, then number.
    // Only the number level adds a property, "number", so the numbers can be picked as "7".
    Files.write(names.toPath(), ("region { typecodes [ \"region\" ] settlement { typecodes [ \"settlement\" ] street {"
      + " typecodes [ \"street\" ] number { property \"number\" typecodes [ \"address\" ] } } } }").getBytes("UTF-8"));
    // Pairs of file name and CSV content. Each file name matches a typecode in names.cfg, and each
    // child row names its parents by column.
    String[] csv = { "region", "longitude,latitude,name\n9,48,Aldmark\n10,49,Brennland\n11,50,Aldmark Ost\n",
      "settlement", "longitude,latitude,name,region\n9.1,48.1,Ashford,Aldmark\n9.2,48.2,Birchwick,Aldmark\n"
                    + "10.1,49.1,Coldharbour,Brennland\n",
      "street", "longitude,latitude,name,region,settlement\n9.11,48.11,Mill Lane,Aldmark,Ashford\n"
                + "9.12,48.12,Market Street,Aldmark,Ashford\n10.11,49.11,Mill Road,Brennland,Coldharbour\n",
      "address", "longitude,latitude,name,region,settlement,street,number\n9.111,48.111,Mill Lane 7,Aldmark,Ashford,Mill Lane,7\n" };
    java.util.List<String> args = new java.util.ArrayList<String>(Arrays.asList("--convert", "--source"));
    // Steps by two through the name and content pairs, adding one source file per pair.
    for (int i = 0; i < csv.length; i += 2)
    {
      File file = new File(tmp.getRoot(), csv[i] + ".csv");
      Files.write(file.toPath(), csv[i + 1].getBytes("UTF-8"));
      args.add(file.getPath());
    }
    args.addAll(Arrays.asList("--target", smd.getPath(), "--name-index", names.getPath()));
    ShellCommands.runShellCommands(new CommandLineArgs(args.toArray(new String[0])));
    // Expected results: the settlement field is editable, Ashford's streets starting with "M" are
    // listed, the picked number moves the map to 9.111 48.111, and Brennland's settlements
    // starting with "C" are listed. Mill Road is not listed because it lies in Coldharbour.
    assertEquals("RESULT true;[Market Street, Mill Lane];9.111 48.111;[Coldharbour]", window("address", smd.getPath()));
  }

  /** Track GPS: the tracker asks a gpsd on 127.0.0.1 for NMEA and centres the map on its fix. */
  @Test(timeout = 30000)
  public void gpsTrackerFollowsGpsd() throws Exception
  {
    // A backlog of 1 on the loopback address is enough for the single tracker connection. Port 0
    // picks a free port.
    ServerSocket gpsd = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    MapComponentAWTGraphics map = new MapComponentAWTGraphics();
    // With animation and loading off, the navigator can jump straight to the fix without animating
    // or loading map data.
    map.getMapNavigator().enableAnimation(false);
    map.getMapNavigator().enableLoading(false);
    GPSDClientTracker tracker = new GPSDClientTracker(map);
    tracker.setPort(gpsd.getLocalPort());
    tracker.setEnabled(true);
    // accept() blocks until the tracker connects. The 30 s timeout ends the test if it never does.
    Socket client = gpsd.accept();
    // The tracker's first line must be a ?WATCH= request before any data is sent.
    assertTrue(new BufferedReader(new InputStreamReader(client.getInputStream())).readLine().startsWith("?WATCH="));
    // The GGA line has no usable fields, so the position must come from the RMC sentence. Its
    // ddmm.mmm fields give 48 + 46/60 = 48.7666... N and 9 + 11/60 = 9.1833... E.
    client.getOutputStream().write("$GPGGA,x\r\n$GPRMC,120000,A,4846.000,N,00911.000,E,10.0,90.0,010124,,*00\r\n".getBytes("US-ASCII"));
    DoublePoint p = map.getMapNavigator().getTransformation().getPosition();
    // Polls every 50 ms for up to 10 s until the latitude equals the exact double of 48 + 46/60.
    // If the fix never comes, the last position read is the one asserted.
    for (long end = System.currentTimeMillis() + 10000; p.y != 48.766666666666666 && System.currentTimeMillis() < end; Thread.sleep(50))
      p = map.getMapNavigator().getTransformation().getPosition();
    // The tracker and sockets are closed before the assertions, so a failed assertion leaves
    // nothing open.
    tracker.setEnabled(false);
    client.close();
    gpsd.close();
    assertEquals(9.183333, p.x, 1e-6);
    assertEquals(48.766667, p.y, 1e-6);
  }

  static void pump(MapVizardBase map_vizard, long ms) throws Exception
  {
    // readAndDispatch returns false when the queue is empty, and the 20 ms sleep then avoids a
    // busy loop. Events are handled for the whole time, not only until the queue first empties.
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;)
      if (!map_vizard.display.readAndDispatch())
        Thread.sleep(20);
  }

  /** Pumps events until the map shows more than 1000 pixels of the colour, 30 s at most. */
  static int waitForPixels(MapVizardBase map_vizard, RGB rgb) throws Exception
  {
    int count = 0;
    // Stops as soon as the count passes 1000 or 30 s have gone. Callers must check the count
    // themselves, because a timeout returns the low value.
    for (long end = System.currentTimeMillis() + 30000; count <= 1000 && System.currentTimeMillis() < end;)
    {
      pump(map_vizard, 50);
      count = countPixels(map_vizard.map_panel.getControl(), rgb);
    }
    return count;
  }

  /** The first child of the composite of the class. */
  static Control child(Composite composite, Class type)
  {
    Control[] children = composite.getChildren();
    for (int i = 0; i < children.length; ++i)
      if (type.isInstance(children[i]))
        return children[i];
    // Null when no child has that class. Callers cast the result without checking it.
    return null;
  }

  /** Types the text into the search field of the panel's expand item and returns "items dark-pixels" of its list. */
  static String search(MapVizardBase map_vizard, int item, String text) throws Exception
  {
    ExpandBar bar = map_vizard.control_panel.expand_bar;
    // Expands only the requested item and collapses the others, so the panel being measured has
    // its full height.
    for (int i = 0; i < bar.getItemCount(); ++i)
      bar.getItem(i).setExpanded(i == item);
    // The 2 s pump lets the expand bar lay out the panel before its children are used.
    pump(map_vizard, 2000);
    Composite panel = (Composite)bar.getItem(item).getControl();
    ((Text)child(panel, Text.class)).setText(text);
    pump(map_vizard, 1000);
    List list = (List)child(panel, List.class);
    // Returns the list items followed by the dark-pixel count of the list, for example "[Ulm] 57".
    return Arrays.toString(list.getItems()) + " " + countPixels(list, null);
  }

  static void type(MapVizardBase map_vizard, Text field, String text) throws Exception
  {
    field.setText(text);
    // The 500 ms pump lets the field's modify listeners refresh the list before the next step.
    pump(map_vizard, 500);
  }

  /** Clicks the list's row of the text. */
  static void pick(MapVizardBase map_vizard, List list, String text) throws Exception
  {
    list.select(list.indexOf(text));
    list.notifyListeners(SWT.Selection, new Event());
    pump(map_vizard, 1000);
  }

  /** The window side: prints "RESULT ..." for the edition named by args[0], with the SMD file args[1]. */
  public static void main(String[] args)
  {
    try
    {
      // Every error, even one from SWT setup, ends up in the catch, so the child always exits.
      openWindow(args);
    }
    catch (Throwable e)
    {
      // The trace goes to stdout, which the parent reads, and it shows up in the parent's
      // assertion message.
      e.printStackTrace(System.out);
    }
    // An explicit exit ends the JVM even while the SWT display and other threads are still alive.
    // Without it, the parent's read loop would never reach end of stream.
    System.exit(0);
  }

  static void openWindow(String[] args) throws Exception
  {
    MapVizardBase map_vizard = args[0].equals("harlowe") ? new MapVizardSiemens() : new MapVizardXplova();
    // --debug-panel is needed because the Harlowe branch later unticks Rendering in the Debug
    // panel.
    map_vizard.init(new CommandLineArgs(new String[] { "--debug-panel" }));
    map_vizard.shell.open();
    map_vizard.openFiles(null, new String[] { args[1] });
    if (args[0].equals("address"))
    {
      // The shell is sized to 800 x 1000 so that the expanded search panel and its list have room
      // on the 1000 x 1000 screen.
      map_vizard.shell.setSize(800, 1000);
      // An empty search only expands item 2, the Address Search, and waits for its layout.
      search(map_vizard, 2, "");
      Composite panel = (Composite)map_vizard.control_panel.expand_bar.getItem(2).getControl();
      java.util.List<Text> fields = new java.util.ArrayList<Text>();
      // The text fields are collected in child order. They are used as region, settlement, street
      // and number, in that order.
      for (Control c : panel.getChildren())
        if (c instanceof Text)
          fields.add((Text)c);
      List list = (List)child(panel, List.class);
      // Brennland is typed and picked before Aldmark, so this is a list click after a typed
      // region. That is the first step the test documents.
      type(map_vizard, fields.get(0), "Brennland");
      pick(map_vizard, list, "Brennland");
      type(map_vizard, fields.get(0), "Aldmark");
      pick(map_vizard, list, "Aldmark");
      // Checked right after picking Aldmark, whose name is also the start of "Aldmark Ost".
      boolean editable = fields.get(1).getEditable();
      type(map_vizard, fields.get(1), "Ashford");
      type(map_vizard, fields.get(2), "M");
      // Captured before the pick below, while the list still shows the streets that match "M".
      String streets = Arrays.toString(list.getItems());
      pick(map_vizard, list, "Mill Lane");
      type(map_vizard, fields.get(3), "7");
      pick(map_vizard, list, "7");
      DoublePoint p = map_vizard.map_panel.getMapNavigator().getTransformation().getPosition();
      type(map_vizard, fields.get(0), "Brennland");
      type(map_vizard, fields.get(1), "C");
      // Rounding to three decimals keeps small floating-point noise out of the comparison, so
      // 9.111 is printed as 9.111.
      System.out.println("RESULT " + editable + ";" + streets + ";" + Math.round(p.x * 1000) / 1000.0 + " "
                         + Math.round(p.y * 1000) / 1000.0 + ";" + Arrays.toString(list.getItems()));
      return;
    }
    if (map_vizard instanceof MapVizardXplova)
    {
      map_vizard.shell.setSize(800, 1000);
      // Item 1 is Single Line Search and item 2 is Address Search (region). Both are searched for
      // "Ul".
      System.out.println("RESULT " + search(map_vizard, 1, "Ul") + ";" + search(map_vizard, 2, "Ul"));
      return;
    }
    String menus = "";
    MenuItem[] items = map_vizard.shell.getMenuBar().getItems();
    // Joins the menu texts with commas and keeps SWT mnemonic markers, which is why "&File"
    // appears in the expected result.
    for (int i = 0; i < items.length; ++i)
      menus += (i > 0 ? "," : "") + items[i].getText();
    // 170 211 223 is the OSM theme's water colour. The same colour appears as 0xaad3df in the
    // export check below.
    int water = waitForPixels(map_vizard, new RGB(170, 211, 223));

    BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
    // paintMap draws the panel's current view into a 200 x 150 image. Only exact water-coloured
    // pixels are counted, with the alpha byte masked off.
    DialogExportRasterImage.paintMap(map_vizard.map_panel, image.createGraphics(), 200, 150);
    int exported = 0;
    for (int y = 0; y < 150; ++y)
      for (int x = 0; x < 200; ++x)
        if ((image.getRGB(x, y) & 0xffffff) == 0xaad3df)
          exported++;

    // View > Theme > OSM Night; SWT then tells the item left (OSM) too, which must not act
    MenuItem[] themes = map_vizard.themeMenu.getItems();
    // Runs from index 1 down to 0: it ticks Night and then sends the event to OSM while OSM is
    // unticked.
    for (int i = 1; i >= 0; --i)
    {
      themes[i].setSelection(i == 1);
      themes[i].notifyListeners(SWT.Selection, new Event());
    }
    RGB night = new RGB(20, 45, 80);
    int night_water = waitForPixels(map_vizard, night);
    Control[] layers = map_vizard.control_panel.layer_panel.list.getChildren();
    Button water_layer = null;
    for (int i = 0; i < layers.length; ++i)
      if (((Button)layers[i]).getText().equals("water") && layers[i].getSize().x > 0)
        water_layer = (Button)layers[i];
    water_layer.setSelection(false);
    water_layer.notifyListeners(SWT.Selection, new Event());
    pump(map_vizard, 1000);
    // Counts right away after the pump, with no waiting. A count of 0 means that the water is no
    // longer drawn.
    int hidden = countPixels(map_vizard.map_panel.getControl(), night);

    Text position = map_vizard.control_panel.navigation_panel.pos_text;
    // The field takes longitude, latitude and a third value, split the way getPositions splits
    // them.
    position.setText("9.99;48.4 0.2");
    Event enter = new Event();
    enter.character = SWT.CR;
    // A KeyDown event whose character is CR applies the field, as pressing Enter would.
    position.notifyListeners(SWT.KeyDown, enter);
    DoublePoint p = map_vizard.map_panel.getMapNavigator().getTransformation().getPosition();
    String position_set = p.x + " " + p.y;

    // Debug panel: with Rendering unticked a wheel step zooms around the pointer in the middle
    Control[] debug = map_vizard.control_panel.debug_panel.getComposite().getChildren();
    // Every checkbox labelled Rendering is unticked, and each gets its own selection event.
    for (int i = 0; i < debug.length; ++i)
      if (debug[i] instanceof Button && ((Button)debug[i]).getText().equals("Rendering"))
      {
        ((Button)debug[i]).setSelection(false);
        debug[i].notifyListeners(SWT.Selection, new Event());
      }
    java.awt.Component canvas = map_vizard.map_panel.map_component.getAWTComponent();
    // A single unit scroll of -1 with the pointer at the canvas centre. Zooming around the middle
    // should leave the centre where it was.
    map_vizard.map_panel.map_component.mouseWheelMoved(new MouseWheelEvent(canvas, MouseWheelEvent.MOUSE_WHEEL, 0, 0,
      canvas.getWidth() / 2, canvas.getHeight() / 2, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
    pump(map_vizard, 1000);
    p = map_vizard.map_panel.getMapNavigator().getTransformation().getPosition();

    // File > Open of an EBMD file in another folder
    EBMDTest maps = new EBMDTest();
    // The TemporaryFolder rule is created by hand because JUnit does not run rules on this
    // instance. The EBMD file therefore lies outside the window's working directory.
    maps.tmp.create();
    String ebmd = maps.ebmd(6).getCanonicalPath();
    map_vizard.openFiles(null, new String[] { ebmd });
    BoundingBox ebmd_box = new BoundingBox();
    // The box is taken from the loader registered under the same canonical path that was opened.
    map_vizard.map_panel.getFeatureDatabase().getFeatureLoader(ebmd).getBoundingBox(ebmd_box);
    System.out.println("RESULT " + map_vizard.shell.getText() + ";" + menus + ";" + water + ";" + exported + ";"
                       + night_water + ";" + hidden + ";" + position_set + ";" + Math.round(p.x * 100) / 100.0 + " "
                       + Math.round(p.y * 100) / 100.0 + ";" + ebmd_box.dx);
  }

  /** Pixels of the colour (null: dark ones, as of text) in the control as it is on the screen. */
  static int countPixels(Control control, RGB rgb)
  {
    Point size = control.getSize();
    // A collapsed or hidden control has no area to copy, so it counts as zero.
    if (size.x <= 0 || size.y <= 0)
      return 0;
    Point origin = control.toDisplay(0, 0);
    Image image = new Image(control.getDisplay(), size.x, size.y);
    GC gc = new GC(control.getDisplay());
    // Copies from the display at the control's screen position, so anything drawn over the control
    // is counted as well.
    gc.copyArea(image, origin.x, origin.y);
    gc.dispose();
    ImageData data = image.getImageData();
    image.dispose();
    int count = 0;
    for (int y = 0; y < data.height; ++y)
      for (int x = 0; x < data.width; ++x)
      {
        // Going through the palette works for both direct and indexed image data.
        RGB pixel = data.palette.getRGB(data.getPixel(x, y));
        // Without a colour, a pixel counts as dark when red + green + blue is below 200, as text
        // would be. Otherwise only an exact colour match counts.
        if (rgb == null ? pixel.red + pixel.green + pixel.blue < 200 : pixel.equals(rgb))
          count++;
      }
    return count;
  }
}
