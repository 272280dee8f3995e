/*
 * Runs each map window in its own JVM through MapVizardTest.window, passing the route matcher URL
 * as the system property routeMatcherURL, and checks the RESULT line that main prints together
 * with the files left in the temporary folder. main builds the window for its first argument and
 * opens the GPX file named by the second. One branch waits for the track and matches it through
 * the route matcher. The other adds two points with simulated clicks, runs toolbar item 4, closes
 * the files and reopens the same one. Both then wait until track-coloured pixels show and print
 * the number of features and the number of such pixels.
 */
package com.galrodor.map.geomap.app.MapVizard;

import static org.junit.Assert.assertTrue;

import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.gui.MouseEvent;
import com.galrodor.sdf.util.CommandLineArgs;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import routematcher.RouteMatcherServer;

/**
 * Veltrona's route matching and Larkspur's GPX editing on initialised windows (the tries begin
 * behind the expiry check), each window in a JVM of its own on a new Xvfb.
 */
public class ExtensionsWindowTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Runs main with the arguments on a new Xvfb and returns its RESULT line. */
  String window(String url, String... args) throws Exception
  {
    // Every window gets a 800×600 screen at 24 bits.
    return MapVizardTest.window(ExtensionsWindowTest.class, "800x600x24", tmp.getRoot(), "-DrouteMatcherURL=" + url, args);
  }

  @Test
  public void veltronaMatchesTheLoadedGpxAndOpensTheResult() throws Exception
  {
    File gpx = new File(tmp.getRoot(), "drive.gpx");
    Files.write(gpx.toPath(), ("<gpx version=\"1.1\"><trk><trkseg><trkpt lat=\"48.7704\" lon=\"9.1803\"/>"
      + "<trkpt lat=\"48.7801\" lon=\"9.1902\"/></trkseg></trk></gpx>").getBytes("UTF-8"));
    // Port 0 gives a free port, which is then read back for the URL.
    HttpServer server = RouteMatcherServer.start(0);
    try
    {
      String result = window("http://127.0.0.1:" + server.getAddress().getPort() + "/api/Matcher.matchGPX",
                             "veltrona", gpx.getPath());
      // Two features, the loaded and the matched track, and at least 10 pixels: the pattern needs
      // two or more digits with a nonzero first one.
      assertTrue(result, result.matches("RESULT 2 drawn [1-9][0-9]+"));
      assertTrue(new File(tmp.getRoot(), "drive-matched.gpx").exists());
    }
    finally
    {
      // The server stops even when an assertion fails.
      server.stop(0);
    }
  }

  @Test
  public void larkspurEditsANewGpxThatOpensAgain() throws Exception
  {
    File gpx = new File(tmp.getRoot(), "new.gpx");
    // The file does not exist yet, and the empty URL is passed because this branch never calls the
    // matcher.
    String result = window("", "larkspur", gpx.getPath());
    // After the reopen there is one feature, and the saved file holds at least one trkpt.
    assertTrue(result, result.matches("RESULT 1 drawn [1-9][0-9]+"));
    assertTrue(new String(Files.readAllBytes(gpx.toPath()), "UTF-8").contains("<trkpt"));
  }

  /** Pumps events until the loaders have features and the track colour shows, 30 s at most. */
  static int waitForTrack(MapVizardBase map_vizard, int loaders) throws Exception
  {
    FeatureDatabase database = map_vizard.map_panel.getFeatureDatabase();
    int pixels = 0;
    // Runs until the 30 s deadline; when readAndDispatch finds no event the loop sleeps 50 ms
    // instead of spinning.
    for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;)
    {
      if (!map_vizard.display.readAndDispatch())
        Thread.sleep(50);
      // Counts pixels of RGB 200,0,160 in the map control.
      pixels = MapVizardTest.countPixels(map_vizard.map_panel.getControl(), new RGB(200, 0, 160));
      // Stops once more than 10 such pixels show and the database holds at least `loaders`
      // loaders.
      if (pixels > 10 && database.getSize() >= loaders)
        break;
    }
    // On a timeout the last count is returned anyway, and the RESULT line then fails the test's
    // pattern.
    return pixels;
  }

  /** Runs the event loop for ms milliseconds; the map's mouse events come through it. */
  static void pump(MapVizardBase map_vizard, long ms) throws Exception
  {
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;)
      if (!map_vizard.display.readAndDispatch())
        Thread.sleep(20);
  }

  /** The window side: prints "RESULT features drawn pixels". */
  public static void main(String[] args) throws Exception
  {
    // Only "veltrona" selects MapVizardQfree; any other first argument gives MapVizardOsatek.
    MapVizardBase map_vizard = args[0].equals("veltrona") ? new MapVizardQfree() : new MapVizardOsatek();
    map_vizard.init(new CommandLineArgs(new String[0]));
    map_vizard.shell.open();
    map_vizard.openFiles(null, new String[] { args[1] });
    if (map_vizard instanceof MapVizardQfree)
    {
      // Matching starts only after the loaded track is drawn; afterwards two loaders are expected.
      waitForTrack(map_vizard, 1);
      map_vizard.matchGPXRoutes();
    }
    else
    {
      pump(map_vizard, 2000);
      // Pumping events for 2 s and then waiting for the worker thread lets the file finish loading
      // before editing starts.
      map_vizard.map_panel.getFeatureDatabase().getWorkerThread().waitForIdle();
      // setSelection alone does not fire listeners, so the selection event is sent by hand to
      // switch the add tool on.
      ToolItem add = map_vizard.editExtension.getToolbar().getItem(1);
      add.setSelection(true);
      add.notifyListeners(SWT.Selection, null);
      // The two clicks at 40,40 and 200,150 go straight to the map component.
      map_vizard.map_panel.getMapComponent().fireMouseEvent(new MouseEvent(1, 0, 40, 40, 1));
      map_vizard.map_panel.getMapComponent().fireMouseEvent(new MouseEvent(1, 0, 200, 150, 1));
      pump(map_vizard, 500);
      // Item 4's selection listeners run. The files are then closed and reopened from disk, so the
      // track counted afterwards is the one that was written.
      map_vizard.editExtension.getToolbar().getItem(4).notifyListeners(SWT.Selection, null);
      map_vizard.closeAllFiles();
      map_vizard.openFiles(null, new String[] { args[1] });
    }
    int pixels = waitForTrack(map_vizard, (map_vizard instanceof MapVizardQfree) ? 2 : 1);
    System.out.println("RESULT " + map_vizard.map_panel.getFeatureDatabase().getSize() + " drawn " + pixels);
    // System.exit ends the window's JVM once the line is printed.
    System.exit(0);
  }
}
