/*
 * Replays recorded NMEA or follows gpsd for the simulation, and passes every fix to the map
 * component before the tracker centres the map. A log file is read again from its start each time
 * the tracker's loop reopens the source after reaching the end of the file.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.gui.MapComponent;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * GPS input of the route simulation: each fix goes to the map component as a location (for
 * guidance) and centres the map. With a log file set, its NMEA sentences are replayed one fix per
 * second, over and over; without, gpsd is followed. Host and port are kept under
 * "gpsdSimulation".
 */
public class GPSDClientSimulation extends GPSDClientTracker
{
  String log_file = null;

  public GPSDClientSimulation(MapComponent map_component)
  {
    super(map_component);
    // Set before readConfig or writeConfig, so the simulation's host and port are stored apart
    // from the tracker's.
    config_prefix = "gpsdSimulation";
  }

  /** null follows gpsd */
  public void setLogFile(String log_file)
  {
    this.log_file = log_file;
  }

  protected BufferedReader open() throws IOException
  {
    // A file source leaves the tracker's socket unset, so close only closes the reader.
    return log_file == null ? super.open() : new BufferedReader(new FileReader(log_file));
  }

  protected void handleLocation(Location location)
  {
    map_component.addLocation(location);
    super.handleLocation(location);
    // The pause paces the replay at one fix per second; live fixes arrive at gpsd's own rate.
    if (log_file != null)
      sleep(1000);
  }
}
