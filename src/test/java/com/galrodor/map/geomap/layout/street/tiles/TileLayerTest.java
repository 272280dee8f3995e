/*
 * Exercises StreetMapLayerTiles and the OSM, WorldWind, mosaic and SQLite tile sources against a
 * local HttpServer that records each request's path and query and answers with a PNG filled with a
 * colour computed from that key, or with mosaic_json for keys ending in /-2. Loaders with fixed
 * hosts are routed to it through the http.proxyHost and http.proxyPort system properties, which
 * stopServer clears again. paint draws a layer through a LinearPointTransformation, and
 * assertTileAt maps a longitude and latitude to a pixel and compares its colour with colour(key),
 * so each check names the tile that must cover that point. The SQLite case builds a tiles file
 * with JDBC and reads it through a file locator.
 */
package com.galrodor.map.geomap.layout.street.tiles;

import static org.junit.Assert.*;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.layout.street.MapLayer;
import com.galrodor.map.geomap.layout.street.MapLayerChangedListener;
import com.galrodor.map.geomap.layout.street.transform.LinearPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;
import com.galrodor.map.geomap.util.locator.CombinedResourceLocator;
import com.galrodor.map.geomap.util.locator.FileResourceLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTHttpResourceLocator;
import com.galrodor.sdf.SDFNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tile layers load from a server on 127.0.0.1 (the fixed OSM and WorldWind hosts are reached
 * through it as an HTTP proxy) or from a SQLite file. Each tile is a plain colour derived from
 * its path, so the painted map shows which tile landed where.
 */
public class TileLayerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	HttpServer server;
	String base;
	/**
	 * Vector is synchronized, so the server thread can add requests while the test thread reads
	 * them.
	 */
	Vector requests = new Vector();
	String mosaic_json = "[]";
	/**
	 * Side length of each tile PNG the server sends; a test changes it before loading when its
	 * layer expects other tile sizes.
	 */
	int tile_size = 256;

	@Before public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the actual port once the
		// server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				URI uri = ex.getRequestURI();
				// The query is part of the key, so loaders that put tile coordinates in the query,
				// as WorldWind does, still get distinct tiles and recorded requests.
				String key = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
				requests.add(key);
				// Keys ending in /-2 are answered with the mosaic list as UTF-8 JSON; every other
				// key gets a one-colour tile.
				byte[] body = key.endsWith("/-2") ? mosaic_json.getBytes("UTF-8") : png(key, tile_size);
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After public void stopServer() {
		server.stop(0);
		// The proxy properties are JVM-wide, so they are cleared after each test to keep them from
		// reaching the next.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	static int colour(String key) {
		// Multiplies the key's hash in int arithmetic, keeps the upper 24 bits as the colour by an
		// unsigned shift of 8, and forces alpha to 0xff, so distinct keys usually give distinct
		// colours.
		return 0xff000000 | (key.hashCode() * 0x9e3779b1 >>> 8);
	}

	/**
	 * PNG is lossless, so the decoded tile keeps exactly the colour of its key.
	 */
	static byte[] png(String key, int size) throws IOException {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(new Color(colour(key)));
		g.fillRect(0, 0, size, size);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static LinearPointTransformation view(int width, int height, double lon, double lat, double size) {
		LinearPointTransformation t = new LinearPointTransformation();
		t.setTargetBoundingBox(0, 0, width, height);
		t.setDisplayArea(lon, lat, size);
		return t;
	}

	static StreetMapLayerTiles layer(SDFNode props, StreamLocator locator) throws Exception {
		StreetMapLayerTiles layer = new StreetMapLayerTiles();
		layer.init(props, locator);
		return layer;
	}

	static BufferedImage paint(StreetMapLayerTiles layer, LinearPointTransformation t) {
		// ARGB, so pixels no tile covers stay at alpha 0 and fail the alpha comparison in
		// assertTileAt.
		BufferedImage image = new BufferedImage((int) t.getTargetBoundingBox().dx, (int) t.getTargetBoundingBox().dy, BufferedImage.TYPE_INT_ARGB);
		RenderEngineGraphics2D engine = new RenderEngineGraphics2D();
		engine.setGraphics(image.getGraphics(), image.getWidth(), image.getHeight());
		layer.paint(new RenderContext(), engine, t);
		return image;
	}

	static void assertTileAt(BufferedImage image, LinearPointTransformation t, double lon, double lat, String key) {
		DoublePoint p = new DoublePoint(lon, lat);
		t.transform(p);
		// The transformed point is truncated to a whole pixel.
		int found = image.getRGB((int) p.x, (int) p.y);
		int expected = colour(key);
		// Compares all four bytes, alpha included, each allowing 3 either way.
		for (int shift = 0; shift < 32; shift += 8)
			assertEquals(key + " at " + lon + "," + lat, (expected >>> shift) & 0xff, (found >>> shift) & 0xff, 3);
	}

	@Test public void genericLayerPaintsTilesFromUrlPattern() throws Exception {
		SDFNode props = new SDFNode();
		props.setString("urlPattern", base + "/{tileLevel}/{tileX}/{tileY}.png");
		props.setString("mapMinX", "-180");
		props.setString("mapMinY", "-90");
		props.setString("mapMaxX", "180");
		props.setString("mapMaxY", "90");
		props.setInteger("levelZeroTileNumX", 2);
		props.setInteger("tileWidth", 16);
		props.setInteger("tileHeight", 16);
		// Matches the 16x16 tiles declared in props.
		tile_size = 16;
		StreetMapLayerTiles layer = layer(props, new AWTHttpResourceLocator());
		// 64 pixels for 340 degrees: level 1, a grid of 4 x 2 tiles of 90 degrees
		LinearPointTransformation t = view(64, 32, 0, 0, 170);
		layer.load(t);
		// Exactly 8 requests means every tile of the level is fetched once and no other level is
		// touched.
		assertEquals(8, requests.size());
		BufferedImage image = paint(layer, t);
		// (-45, 45) lies in column (-45 + 180) / 90 = 1 and, counting rows from the north, row (90
		// - 45) / 90 = 0.
		assertTileAt(image, t, -45, 45, "/1/1/0.png");
		assertTileAt(image, t, 45, -45, "/1/2/1.png");
		assertTileAt(image, t, 135, -45, "/1/3/1.png");
	}

	@Test public void osmLayerPlacesMercatorTiles() throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		SDFNode props = new SDFNode();
		props.setBoolean("osmServer", true);
		StreetMapLayerTiles layer = layer(props, new AWTHttpResourceLocator());
		// level 2: 4 x 4 tiles; row 0 reaches down to 66.5 degrees north
		LinearPointTransformation t = view(320, 320, 0, 40, 110);
		layer.load(t);
		assertTrue(requests.contains("/2/1/0.png"));
		BufferedImage image = paint(layer, t);
		assertTileAt(image, t, -30, 70, "/2/1/0.png");
		assertTileAt(image, t, -30, 55, "/2/1/1.png");
		assertTileAt(image, t, 30, 10, "/2/2/1.png");
		// at street level the tiles of the levels above come first: (4^16 - 1) / 3 of them before level 16
		assertEquals(1431655765L, new OSMLoader().getTileIndex(16, 0, 0));
	}

	@Test public void worldWindLoaderAsksForFlippedRow() throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		WorldWindLoader loader = new WorldWindLoader();
		loader.init(new SDFNode(), new AWTHttpResourceLocator());
		// inside tile (84, 30) of level 0 (2.25 degree tiles counted from the north-west)
		loader.load(new BoundingBox(10, 21, 0.2, 0.2), 300);
		assertEquals("[/tile/tile.aspx?T=105&L=0&X=84&Y=49]", requests.toString());
		// The tile is kept under its north-based row 30, not the requested 49.
		assertNotNull(loader.getTile(0, 84, 30));
	}

	@Test public void mosaicLayerLoadsInBackgroundByTileIndex() throws Exception {
		// Only the entry named m matches mapName; it covers 0 to 40 degrees in both directions and
		// zoom 0 to 3.
		mosaic_json = "[{\"Name\":\"other\",\"BaseURL\":\"/x\"},"
			+ "{\"Name\":\"m\",\"BaseURL\":\"/m\",\"LongitudeMin\":0,\"LatitudeMin\":0,\"LongitudeMax\":40,\"LatitudeMax\":40,\"MinZoom\":0,\"MaxZoom\":3}]";
		SDFNode props = new SDFNode();
		props.setString("mosaicServer", base + "/mosaic");
		props.setString("mapName", "m");
		StreetMapLayerTiles layer = layer(props, new AWTHttpResourceLocator());
		final Vector changes = new Vector();
		layer.addStreetMapLayerLayerChangedListener(new MapLayerChangedListener() {
			public void mapLayerChanged(MapLayer l) {
				changes.add(l);
			}
		});
		// level 1: 2 x 2 tiles with the indices 1 to 4
		layer.requestLoad(view(512, 512, 20, 20, 35));
		// Waits up to 500 times 10 ms for the four tile notifications from the background load.
		for (int i = 0; i < 500 && changes.size() < 4; i++)
			Thread.sleep(10);
		assertEquals(4, changes.size());
		// /mosaic/-2 fetches the mosaic list, after which tiles are fetched by index under the
		// entry's BaseURL /m.
		assertTrue(requests.containsAll(java.util.Arrays.asList(new String[] { "/mosaic/-2", "/mosaic/m/1", "/mosaic/m/2", "/mosaic/m/3", "/mosaic/m/4" })));
		assertNotNull(layer.getImage(1, 1, 1));
		layer.dispose();
	}

	@Test public void sqliteLayerPaintsTilesFromDatabase() throws Exception {
		sqliteLayerPaintsTiles("tiles.db", "mapMinX", "-180", "mapMinY", "-90", "mapMaxX", "180", "mapMaxY", "90");
		// the bounds under their longitude and latitude names
		sqliteLayerPaintsTiles("lonlat.db", "minLongitude", "-180", "minLatitude", "-90", "maxLongitude", "180", "maxLatitude", "90");
	}

	void sqliteLayerPaintsTiles(String file, String... bounds) throws Exception {
		// The file lies in the test's folder and is later found by its bare name through the
		// FileResourceLocator rooted there.
		Connection db = DriverManager.getConnection("jdbc:sqlite:" + tmp.getRoot() + "/" + file);
		db.createStatement().executeUpdate("CREATE TABLE map(id integer primary key, tile blob)");
		db.createStatement().executeUpdate("CREATE TABLE mapinfo(property text primary key, value blob)");
		PreparedStatement info = db.prepareStatement("INSERT INTO mapinfo VALUES (?,?)");
		// Alternating property names and values; bounds supply the four map limits under whichever
		// names the caller chose.
		String[] keys = { "levelMin", "0", "levelMax", "2", bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5], bounds[6], bounds[7], "tileWidth", "32", "tileHeight", "32" };
		for (int i = 0; i < keys.length; i += 2) {
			info.setString(1, keys[i]);
			info.setString(2, keys[i + 1]);
			info.executeUpdate();
		}
		// level 1 of a 1 x 1 level zero holds the indices 1 to 4
		PreparedStatement tile = db.prepareStatement("INSERT INTO map VALUES (?,?)");
		// Level 1 of a 1x1 level zero is 2x2 tiles with indices 1 to 4; each tile's colour comes
		// from its key, "sqlite " plus the index.
		for (int id = 1; id <= 4; id++) {
			tile.setInt(1, id);
			tile.setBytes(2, png("sqlite " + id, 32));
			tile.executeUpdate();
		}
		db.close();
		CombinedResourceLocator locator = new CombinedResourceLocator();
		locator.append(new FileResourceLocator(tmp.getRoot().getPath()));
		locator.append(new AWTHttpResourceLocator());
		SDFNode props = new SDFNode();
		props.setString("sqliteFile", file);
		StreetMapLayerTiles layer = layer(props, locator);
		LinearPointTransformation t = view(64, 32, 0, 0, 170);
		layer.load(t);
		BufferedImage image = paint(layer, t);
		// Same 64x32 view as the generic test: the north-west tile is index 1 and the south-east
		// tile index 4.
		assertTileAt(image, t, -90, 45, "sqlite 1");
		assertTileAt(image, t, 90, -45, "sqlite 4");
	}
}
