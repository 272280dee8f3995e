/*
 * Runs one worker thread per enable, and that thread's identity is its stop token.
 * setEnabled(false) only clears the field and closes the connection; the old thread then notices
 * through isRunning and ends after its current step. open supplies the lines, parseRMC turns them
 * into locations and handleLocation passes them to the map's thread; subclasses replace open and
 * handleLocation. reader and socket are shared with close, which any thread may call, so they are
 * set and cleared under the object's lock.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.sdf.SDFNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Follows a gpsd server: while enabled, a thread connects to host:port, asks gpsd for NMEA
 * (?WATCH={"enable":true,"nmea":true}) and centres the map on each valid RMC fix. A lost
 * connection is tried again every second. Host and port are kept in the ini under the config
 * prefix ("gpsdTrackerHost", "gpsdTrackerPort").
 */
public class GPSDClientTracker implements Runnable
{
  protected MapComponent map_component = null;
  protected String config_prefix = "gpsdTracker";
  String host = "127.0.0.1";
  int port = 2947;
  /**
   * The worker that is currently allowed to run, or null when disabled.
   */
  Thread thread = null;
  Reader reader = null;
  Socket socket = null;

  public GPSDClientTracker(MapComponent map_component)
  {
    this.map_component = map_component;
  }

  public void readConfig(SDFNode ini) throws Exception
  {
    host = ini.getString(config_prefix + "Host", host);
    port = ini.getInteger(config_prefix + "Port", port);
  }

  public void writeConfig(SDFNode ini)
  {
    ini.setString(config_prefix + "Host", host);
    ini.setInteger(config_prefix + "Port", port);
  }

  public String getHost() { return host; }
  public void setHost(String host) { this.host = host; }
  public int getPort() { return port; }
  public void setPort(int port) { this.port = port; }

  public synchronized boolean isEnabled()
  {
    return thread != null;
  }

  /**
   * Disabling clears the field before closing, so a worker blocked in readLine wakes with an error
   * and then finds it is no longer running.
   */
  public synchronized void setEnabled(boolean value)
  {
    if (value && thread == null)
    {
      thread = new Thread(this, config_prefix);
      thread.setDaemon(true);
      thread.start();
    }
    else if (!value && thread != null)
    {
      thread = null;
      close();
    }
  }

  public void dispose()
  {
    setEnabled(false);
  }

  synchronized boolean isRunning(Thread current)
  {
    return thread == current;
  }

  synchronized void close()
  {
    try
    {
      // the socket first: closing the reader waits for a readLine blocked on a silent gpsd
      if (socket != null)
        socket.close();
      if (reader != null)
        reader.close();
    }
    catch (IOException e)
    {
    }
    reader = null;
    socket = null;
  }

  /** The NMEA source; gpsd here. */
  protected BufferedReader open() throws IOException
  {
    // The socket is registered before connecting, so close can reach it while connect is still
    // waiting.
    Socket socket = new Socket();
    synchronized (this)
    {
      this.socket = socket;
    }
    socket.connect(new InetSocketAddress(host, port), 5000);
    socket.getOutputStream().write("?WATCH={\"enable\":true,\"nmea\":true}\n".getBytes("US-ASCII"));
    return new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
  }

  public void run()
  {
    Thread current = Thread.currentThread();
    while (isRunning(current))
    {
      try
      {
        BufferedReader in = open();
        synchronized (this)
        {
          reader = in;
        }
        // If the client was disabled between open and storing the reader, the close in setEnabled
        // missed the reader; closing here keeps that connection from staying open.
        if (!isRunning(current))
          close();
        Debug.output("gpsd client connected to " + host + ":" + port);
        String line;
        while (isRunning(current) && (line = in.readLine()) != null)
        {
          Location location = parseRMC(line);
          if (location != null)
            handleLocation(location);
        }
      }
      catch (Exception e)
      {
        // Errors that come after disabling are caused by the close, so they are not reported.
        if (isRunning(current))
          Debug.warning("gpsd client: " + e);
      }
      // A disabled worker leaves the shared fields alone, because a newer worker may already have
      // stored its own connection in them.
      if (isRunning(current))
        close();
      // This is the retry delay after a lost connection or the end of the data.
      sleep(1000);
    }
  }

  static void sleep(long ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch (InterruptedException e)
    {
    }
  }

  /**
   * A valid $..RMC sentence as a location (degrees, speed in m/s, direction from the course), or
   * null: "$GPRMC,120000,A,4846.000,N,00911.000,E,10.0,90.0,010124,,*hh" is at 9.1833E 48.7667N.
   */
  static Location parseRMC(String line)
  {
    String[] fields = line.split(",");
    // The fields are: 0 talker and type, 2 status (A is valid), 3 and 4 latitude and hemisphere, 5
    // and 6 longitude and hemisphere, 7 speed in knots, and 8 course in degrees. split drops
    // trailing empty fields, which is why the length is checked.
    if (!line.startsWith("$") || fields.length < 9 || !fields[0].endsWith("RMC") || !fields[2].equals("A"))
      return null;
    Location location = new Location();
    location.posY = degrees(fields[3], fields[4].equals("S"));
    location.posX = degrees(fields[5], fields[6].equals("W"));
    // Converts knots to m/s: 10 kn is 10 * 1852 / 3600 = 5.14 m/s.
    location.speed = fields[7].length() == 0 ? 0.0 : Double.parseDouble(fields[7]) * 1852.0 / 3600.0;
    if (fields[8].length() > 0)
    {
      double course = Math.toRadians(Double.parseDouble(fields[8]));
      // The course runs clockwise from north, so dirX is the east component and dirY the north
      // component: 90 gives (1, 0).
      location.dirX = Math.sin(course);
      location.dirY = Math.cos(course);
    }
    // This is the local clock in seconds at parsing time, not the fix time in the sentence.
    location.timeStamp = System.currentTimeMillis() / 1000;
    return location;
  }

  /** "dddmm.mmm" to degrees */
  static double degrees(String value, boolean negative)
  {
    double v = Double.parseDouble(value);
    // The hundreds are degrees and the rest is minutes: 4846.000 is 48 + 46 / 60 = 48.7667.
    double deg = Math.floor(v / 100.0) + (v % 100.0) / 60.0;
    return negative ? -deg : deg;
  }

  /** Centres the map on the location, on the map's thread. */
  protected void handleLocation(final Location location)
  {
    map_component.asyncExec(new Runnable() {
        public void run()
        {
          // The job can run after the window has been closed.
          if (!map_component.isDisposed())
            map_component.getMapNavigator().setPosition(location.posX, location.posY);
        }
      });
  }
}
