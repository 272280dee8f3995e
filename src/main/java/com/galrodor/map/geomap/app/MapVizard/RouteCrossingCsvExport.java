/*
 * Writes one route's crossings with the route request in front, in a layout that
 * RouteCrossingCsvCompare reads back line by line. toCsv is shared by both classes, so any change
 * to it makes older exports compare as 'differs'.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.navigation.CrossingDescription;
import com.galrodor.map.geomap.feature.navigation.CrossingDescriptionItem;
import com.galrodor.map.geomap.feature.navigation.NavigationConfig;
import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.geo.DoublePoint;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the crossings of a route as CSV (';' separated): the lines "origin;x;y",
 * "destination;x;y" and "config;vehicleType;optType", then the header line and one line per
 * crossing. RouteCrossingCsvCompare reads it back.
 */
public class RouteCrossingCsvExport
{
  /**
   * The column order must match toCsv.
   */
  static final String HEADER = "index;longitude;latitude;distance;direction;street;number;type;branches";

  public static void exportRouteToCsv(RouteFeature route, NavigationConfig config, DoublePoint origin,
                                      DoublePoint destination, String file)
  {
    try
    {
      PrintWriter out = new PrintWriter(new FileWriter(file));
      out.println("origin;" + origin.x + ";" + origin.y);
      out.println("destination;" + destination.x + ";" + destination.y);
      out.println("config;" + config.vehicleType + ";" + config.optType);
      out.println(HEADER);
      // No prefix is used here; a route without crossings gets the header and nothing after it.
      writeCrossings(out, route.crossingDescription, "");
      out.close();
    }
    catch (IOException e)
    {
      Debug.error("could not write '" + file + "': " + e);
    }
  }

  /** One line per crossing, each starting with prefix. */
  static void writeCrossings(PrintWriter out, CrossingDescription crossings, String prefix)
  {
    for (int i = 0; crossings != null && i < crossings.getNumOfItems(); ++i)
      out.println(prefix + toCsv(i, crossings.getItem(i)));
  }

  static String toCsv(int index, CrossingDescriptionItem item)
  {
    // Distance and direction are cut to whole numbers toward zero (12.9 gives 12, -45.7 gives
    // -45). Null texts become empty fields, and the branches are joined with blanks.
    return index + ";" + item.longitude + ";" + item.latitude + ";" + (int)item.absoluteDistance + ";" +
           (int)item.relativeDirection + ";" + (item.streetName == null ? "" : item.streetName) + ";" +
           (item.streetNumber == null ? "" : item.streetNumber) + ";" +
           (item.typeCode == null ? "" : item.typeCode) + ";" + item.branchesToString(" ");
  }
}
