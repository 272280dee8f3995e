package routematcher;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.gpx.GPXFeatureLoader;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.util.Utils;
import com.galrodor.sdf.util.CommandLineArgs;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Stand-in for the route-matching service, which cannot be had. It answers MapVizard's request on
 * 127.0.0.1: POST /api/Matcher.matchGPX?dataset=..&model=..&debug=..&realtime=.. with a GPX body;
 * the answer is the GPX with every track and route point matched to the nearest road of a square
 * grid of roads GRID degrees apart, each line's "desc" telling dataset, model and realtime, and with
 * debug=true the posted lines added as "raw" tracks. Errors answer 400 with the message.
 * Usage: RouteMatcherServer [--port port] (0 or none: a free port)
 */
public class RouteMatcherServer
{
  public static final double GRID = 0.001;

  /** Serves on 127.0.0.1:port (0: a free port) until stop() is called on the returned server. */
  public static HttpServer start(int port) throws Exception
  {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    server.createContext("/api/Matcher.matchGPX", new HttpHandler() {
      public void handle(HttpExchange exchange) throws java.io.IOException
      {
        byte[] body;
        int status = 200;
        try
        {
          body = match(exchange);
        }
        catch (Exception e)
        {
          status = 400;
          body = e.toString().getBytes("UTF-8");
        }
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      }
    });
    server.start();
    return server;
  }

  static byte[] match(HttpExchange exchange) throws Exception
  {
    if (!exchange.getRequestMethod().equals("POST"))
      throw new Exception("POST a GPX file");
    Hashtable params = new Hashtable();
    String query = exchange.getRequestURI().getRawQuery();
    for (StringTokenizer st = new StringTokenizer((query != null) ? query : "", "&"); st.hasMoreTokens();)
    {
      String param = st.nextToken();
      int eq = param.indexOf('=');
      if (eq > 0)
        params.put(param.substring(0, eq), URLDecoder.decode(param.substring(eq + 1), "UTF-8"));
    }
    File file = File.createTempFile("routematcher", ".gpx");
    try
    {
      OutputStream out = new FileOutputStream(file);
      Utils.copyStream(exchange.getRequestBody(), out);
      out.close();
      GPXFeatureLoader loader = new GPXFeatureLoader(file.getPath());
      FeatureCollection collection = new FeatureCollection("matched");
      loader.exportFeatures(collection);
      loader.load(new FeatureLoadBlock(new FeatureLoadRequest()));
      String desc = "matched: dataset " + params.get("dataset") + ", model " + params.get("model") +
                    ", realtime " + "true".equals(params.get("realtime"));
      for (int id = 0, n = collection.getSize(); id < n; id++)
      {
        Feature feature = collection.getFeature(id);
        if (feature.type.equals(GPXFeatureLoader.WAYPOINT))
          continue;
        DoubleGeometryShape geo = (DoubleGeometryShape)feature.shape;
        if ("true".equals(params.get("debug")))
        {
          Feature raw = new Feature(Feature.NO_ID, GPXFeatureLoader.TRACK, new DoubleGeometryShape(geo), new ArrayPropertySet());
          raw.properties.setProperty("name", "raw");
          loader.editAddFeature(raw);
        }
        for (int i = 0; i < geo.size; i++)
          snap(geo, i);
        feature.type = GPXFeatureLoader.TRACK;
        feature.properties.setProperty("desc", desc);
        loader.editUpdateFeature(feature);
      }
      loader.editSave();
      return Files.readAllBytes(file.toPath());
    }
    finally
    {
      file.delete();
    }
  }

  /** Moves point i onto the nearest grid road: the nearer of its x and y gets rounded to the grid. */
  static void snap(DoubleGeometryShape geo, int i)
  {
    double x = Math.round(geo.x[i] / GRID) * GRID, y = Math.round(geo.y[i] / GRID) * GRID;
    if (Math.abs(geo.x[i] - x) < Math.abs(geo.y[i] - y))
      geo.x[i] = x;
    else
      geo.y[i] = y;
  }

  public static void main(String[] args) throws Exception
  {
    CommandLineArgs cmd_args = new CommandLineArgs(args);
    int port = cmd_args.isParamSet("port") ? cmd_args.getParamValueInteger("port") : 0;
    System.out.println("route matcher on http://127.0.0.1:" + start(port).getAddress().getPort() + "/api/Matcher.matchGPX");
  }
}
