package com.galrodor.map.geomap.app.MapVizard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrodor.sdf.util.CommandLineArgs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The MapVizard window (Harlowe edition, on an Xvfb of its own) and the SWT helpers. */
public class MapVizardTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void positions()
  {
    assertArrayEquals(new String[] { "9.18", "48.78", "0.5", "" }, Utils.getPositions("9.18;48.78 0.5"));
    assertArrayEquals(new String[] { "1", "2", "3", "4", "5" }, Utils.getPositions("1,2\t3  4;5"));
    assertArrayEquals(new String[] { "", "", "", "" }, Utils.getPositions(""));
    assertEquals("ab...ij", Utils.clipString("abcdefghij", 2, 7));
  }

  /**
   * Runs main in a second JVM whose DISPLAY is a new Xvfb: the window opens an SMD file with a
   * lake and reports its title, menus and how many map pixels show the theme's water colour.
   */
  @Test
  public void harloweWindowDrawsSMD() throws Exception
  {
    File lake = new File(tmp.getRoot(), "lake.pff"), smd = new File(tmp.getRoot(), "lake.smd");
    Files.write(lake.toPath(), ShellCommandsTest.LAKE.getBytes("UTF-8"));
    ShellCommands.runShellCommands(new CommandLineArgs(new String[] {
      "--convert", "--source", lake.getPath(), "--target", smd.getPath() }));

    Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "800x600x24", "-nolisten", "tcp")
      .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    try
    {
      String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
      ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), MapVizardTest.class.getName(), smd.getPath());
      builder.environment().put("DISPLAY", ":" + display.trim());
      builder.directory(tmp.getRoot());
      builder.redirectErrorStream(true);
      Process window = builder.start();
      BufferedReader in = new BufferedReader(new InputStreamReader(window.getInputStream()));
      String output = "", result = null;
      for (String line = in.readLine(); line != null; line = in.readLine())
      {
        output += line + "\n";
        if (line.startsWith("RESULT "))
          result = line;
      }
      window.waitFor(60, TimeUnit.SECONDS);
      assertTrue(output, result != null);
      String[] fields = result.split(";");
      assertEquals("RESULT MapVizard - Harlowe Edition", fields[0]);
      assertEquals("&File,View,Tools,Help", fields[1]);
      assertTrue(result, Integer.parseInt(fields[2]) > 1000);
    }
    finally
    {
      xvfb.destroy();
    }
  }

  /** The window side of harloweWindowDrawsSMD: prints "RESULT title;menus;water pixels". */
  public static void main(String[] args) throws Exception
  {
    MapVizardSiemens map_vizard = new MapVizardSiemens();
    map_vizard.init(new CommandLineArgs(new String[0]));
    map_vizard.shell.open();
    map_vizard.openFiles(null, args);
    String menus = "";
    MenuItem[] items = map_vizard.shell.getMenuBar().getItems();
    for (int i = 0; i < items.length; ++i)
      menus += (i > 0 ? "," : "") + items[i].getText();
    int water = 0;
    for (long end = System.currentTimeMillis() + 30000; water < 1000 && System.currentTimeMillis() < end;)
    {
      if (!map_vizard.display.readAndDispatch())
        Thread.sleep(50);
      water = countPixels(map_vizard.map_panel.getControl(), new RGB(170, 211, 223));
    }
    System.out.println("RESULT " + map_vizard.shell.getText() + ";" + menus + ";" + water);
    System.exit(0);
  }

  /** Pixels of the colour in the control as it is on the screen. */
  static int countPixels(Control control, RGB rgb)
  {
    Point size = control.getSize();
    if (size.x <= 0 || size.y <= 0)
      return 0;
    Point origin = control.toDisplay(0, 0);
    Image image = new Image(control.getDisplay(), size.x, size.y);
    GC gc = new GC(control.getDisplay());
    gc.copyArea(image, origin.x, origin.y);
    gc.dispose();
    ImageData data = image.getImageData();
    image.dispose();
    int count = 0;
    for (int y = 0; y < data.height; ++y)
      for (int x = 0; x < data.width; ++x)
        if (data.palette.getRGB(data.getPixel(x, y)).equals(rgb))
          count++;
    return count;
  }
}
