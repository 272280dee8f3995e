/*
 * Reads an export file line by line. Origin, destination and config go into a routing task and a
 * navigation config, and every other line except the header is kept as a recorded crossing. It
 * then routes again with the loader, formats the new crossings with the same toCsv as the export,
 * and pairs recorded and new lines by position. Any failure is only logged.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.ebmd.EBMDNativeGuidanceFeatureLoader;
import com.galrodor.map.geomap.feature.navigation.NavigationConfig;
import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.feature.navigation.RoutingTask;
import com.galrodor.map.geomap.feature.navigation.RoutingTaskListener;
import com.galrodor.map.geomap.geo.DoublePoint;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Calculates the route of a file written by RouteCrossingCsvExport again with the loaded native
 * guidance maps and writes both crossing lists: each recorded crossing line with its new line
 * beside it, prefixed "same", "differs", "old only" or "new only".
 */
public class RouteCrossingCsvCompare
{
  public static void exportRouteToCsvCompare(String in_file, String out_file,
                                             EBMDNativeGuidanceFeatureLoader loader)
  {
    try
    {
      RoutingTask task = new RoutingTask();
      NavigationConfig config = new NavigationConfig();
      Vector old_lines = new Vector();
      BufferedReader in = new BufferedReader(new FileReader(in_file));
      String line;
      while ((line = in.readLine()) != null)
      {
        // Any line whose first field is not a keyword and that is not the header is kept as a
        // crossing.
        String[] fields = line.split(";");
        if (fields[0].equals("origin"))
          task.source = new DoublePoint(Double.parseDouble(fields[1]), Double.parseDouble(fields[2]));
        else if (fields[0].equals("destination"))
          task.target = new DoublePoint(Double.parseDouble(fields[1]), Double.parseDouble(fields[2]));
        else if (fields[0].equals("config"))
        {
          // Only the vehicle and optimisation types are restored; everything else stays at
          // NavigationConfig's defaults.
          config.vehicleType = Integer.parseInt(fields[1]);
          config.optType = Integer.parseInt(fields[2]);
        }
        else if (!line.equals(RouteCrossingCsvExport.HEADER))
          old_lines.addElement(line);
      }
      in.close();

      // A one-element array lets the anonymous listener hand the route back.
      final RouteFeature[] route = new RouteFeature[1];
      loader.setNavigationConfig(config);
      loader.calculateRoute(task, new RoutingTaskListener() {
          public void progress(float progress) {}
          public void finished(RouteFeature result) { route[0] = result; }
        });
      Vector new_lines = new Vector();
      // route[0] is read right after calculateRoute returns, so only a route delivered before then
      // counts. Without one, the new list is empty and every recorded line comes out 'old only'.
      for (int i = 0; route[0] != null && route[0].crossingDescription != null &&
                      i < route[0].crossingDescription.getNumOfItems(); ++i)
        new_lines.addElement(RouteCrossingCsvExport.toCsv(i, route[0].crossingDescription.getItem(i)));

      PrintWriter out = new PrintWriter(new FileWriter(out_file));
      out.println("result;" + RouteCrossingCsvExport.HEADER + ";" + RouteCrossingCsvExport.HEADER);
      // Lines are paired by position, not by content: one extra crossing early in either list
      // shifts every later pair to 'differs'.
      for (int i = 0; i < Math.max(old_lines.size(), new_lines.size()); ++i)
      {
        String old_line = i < old_lines.size() ? (String)old_lines.elementAt(i) : "";
        String new_line = i < new_lines.size() ? (String)new_lines.elementAt(i) : "";
        // An empty side decides first: 3 recorded lines against 5 new ones give two 'new only'
        // rows at the end.
        String result = old_line.length() == 0 ? "new only" : new_line.length() == 0 ? "old only" :
                        old_line.equals(new_line) ? "same" : "differs";
        out.println(result + ";" + old_line + ";" + new_line);
      }
      out.close();
    }
    catch (Exception e)
    {
      Debug.error("could not compare '" + in_file + "': " + e);
    }
  }
}
