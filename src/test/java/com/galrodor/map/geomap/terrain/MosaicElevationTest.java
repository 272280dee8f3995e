/*
 * Checks that MosaicElevation reads heights from a SQLite file in each tile format. open writes
 * the mapinfo metadata and one bigtile row, then builds the database through SDFUtil and the
 * elevation type mappings. assertHeights loads level 0 and reads the four samples, a bilinear
 * midpoint and a point outside the data. Further tests pass LZMA tiles to the native library and
 * answer a level-1 request from level 0.
 */
package com.galrodor.map.geomap.terrain;

import static org.junit.Assert.*;

import com.galrodor.jni.MicroMap.MicroMapAPI;
import com.galrodor.jni.MicroMap.MicroMapLoader;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.gui.TypeMappings;
import com.galrodor.map.geomap.util.locator.FileResourceLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Heights from an elevation SQLite file (as MapComponent creates it, by the type "sqlite") over
 * lon 0..2, lat 0..2: one level-0 tile of 2 x 2 heights, rows from the north. getHeight gives
 * heights in earth radii.
 */
public class MosaicElevationTest {
	/**
	 * Row-major from the north: 100 and 120 lie at latitude 2, and 1000 and 980 at latitude 1, at
	 * longitudes 0 and 1.
	 */
	static final short[] HEIGHTS = { 100, 120, 1000, 980 };
	/**
	 * Metres per earth radius; multiplying getHeight's result by it gives metres.
	 */
	static final double R = 6371009;
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	MosaicElevation open(String format, byte[] tile) throws Exception {
		Connection db = DriverManager.getConnection("jdbc:sqlite:" + tmp.getRoot() + "/" + format + ".db");
		db.createStatement().executeUpdate("CREATE TABLE mapinfo(property text primary key, value text)");
		db.createStatement().executeUpdate("CREATE TABLE bigtile(id integer primary key, tile blob)");
		PreparedStatement info = db.prepareStatement("INSERT INTO mapinfo VALUES (?,?)");
		String[] keys = { "minLongitude", "0", "minLatitude", "0", "maxLongitude", "2", "maxLatitude", "2", "minZoomLevel", "0", "maxZoomLevel", "1",
			"tileWidth", "2", "tileHeight", "2", "zeroTileNumX", "1", "zeroTileNumY", "1", "tileFormat", format };
		for (int i = 0; i < keys.length; i += 2) {
			info.setString(1, keys[i]);
			info.setString(2, keys[i + 1]);
			info.executeUpdate();
		}
		// The only level-0 tile, stored under id 0.
		PreparedStatement insert = db.prepareStatement("INSERT INTO bigtile VALUES (0,?)");
		insert.setBytes(1, tile);
		insert.executeUpdate();
		db.close();
		SDFNode props = new SDFNode();
		props.setString("type", "sqlite");
		props.setString("file", format + ".db");
		// The cast succeeds only if the type "sqlite" is mapped to MosaicElevation.
		return (MosaicElevation) SDFUtil.getInstance(props, new FileResourceLocator(tmp.getRoot().getPath()), ElevationDatabase.class, TypeMappings.elevationTypes);
	}

	static void assertHeights(MosaicElevation elevation) throws Exception {
		// 1.5 pixels per degree: level 0
		elevation.setPrecision(1.5);
		elevation.load(new BoundingBox(0, 0, 2, 2), 1.5);
		assertEquals(100, R * elevation.getHeight(0, 2), 1);
		assertEquals(120, R * elevation.getHeight(1, 2), 2);
		assertEquals(1000, R * elevation.getHeight(0, 1), 10);
		assertEquals(980, R * elevation.getHeight(1, 1), 10);
		// between the four, bilinear
		assertEquals(550, R * elevation.getHeight(0.5, 1.5), 5);
		// Longitude 3 lies outside the 0..2 box, and the height there is exactly 0.
		assertEquals(0, R * elevation.getHeight(3, 1), 0);
	}

	@Test public void heightsFromRawTile() throws Exception {
		byte[] raw = new byte[8];
		for (int i = 0; i < 4; i++) {
			// Little-endian 16-bit: 1000 = 0x03e8 is stored as 0xe8 then 0x03.
			raw[2 * i] = (byte) HEIGHTS[i];
			raw[2 * i + 1] = (byte) (HEIGHTS[i] >> 8);
		}
		assertHeights(open("raw", raw));
	}

	@Test public void heightsFromPngTile() throws Exception {
		BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_USHORT_GRAY);
		for (int i = 0; i < 4; i++)
			image.getRaster().setSample(i % 2, i / 2, 0, HEIGHTS[i]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 16-bit grey PNG holds the samples unchanged up to 65535.
		ImageIO.write(image, "png", out);
		assertHeights(open("png", out.toByteArray()));
	}

	/**
	 * The running sums are 100, 100 + 20 = 120, then 1000 in full and 1000 - 20 = 980, matching
	 * HEIGHTS.
	 */
	@Test public void heightsFromOedTile() throws Exception {
		// differences 100 and 20, then the height 1000 in full (escape -128, 0x03e8 low byte first), -20
		assertHeights(open("oed", new byte[] { 100, 20, -128, (byte) 0xe8, 0x03, -20 }));
	}

	@Test public void lzmaTilesGoThroughTheNativeDecoder() throws Exception {
		// the stand-in library (stubs/micromap) decodes no elevation tile: its heights stay 0 and it
		// logs the call (into a temporary file rather than MicroMapLoader's ./MicroMap.log)
		MicroMapLoader.loadLibrary();
		File log = tmp.newFile("MicroMap.log");
		MicroMapAPI.logOpen(log.getPath(), MicroMapLoader.LOG_INFO);
		// These bytes are the raw little-endian heights, yet the test expects 0, so the result
		// depends on the native decoder rather than on the bytes.
		MosaicElevation elevation = open("lzma", new byte[] { 100, 0, 120, 0, (byte) 0xe8, 3, (byte) 0xd4, 3 });
		elevation.setPrecision(1.5);
		elevation.load(new BoundingBox(0, 0, 2, 2), 1.5);
		// The log is closed before its file is read back.
		MicroMapAPI.logClose();
		assertEquals(0, R * elevation.getHeight(0, 1), 0);
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("elevation tiles are not decoded"));
	}

	@Test public void missingTilesFallBackToTheParentLevel() throws Exception {
		// Little-endian heights 100, 120, 1000 and 980 (980 = 0x03d4), stored as the level-0 tile.
		MosaicElevation elevation = open("raw", new byte[] { 100, 0, 120, 0, (byte) 0xe8, 3, (byte) 0xd4, 3 });
		// 3 pixels per degree: level 1, whose tiles are not in the file
		elevation.setPrecision(3);
		elevation.load(new BoundingBox(0, 0, 2, 2), 3);
		DoublePointBuffer points = new DoublePointBuffer();
		points.addPoint(0, 2);
		points.addPoint(1, 1);
		points.addPoint(5, 5);
		short[] heights = new short[3];
		// Fills one height in metres per point. The point (5, 5) lies outside the data and gets
		// NO_HEIGHT_SHORT.
		elevation.getHeightField(points, heights);
		assertEquals(100, heights[0], 1);
		assertEquals(980, heights[1], 10);
		assertEquals(ElevationDatabase.NO_HEIGHT_SHORT, heights[2]);
	}
}
