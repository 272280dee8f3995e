/*
 * Reads elevation tiles from an SQLite file through JDBC. Initialization opens the file named by
 * the "file" setting and reads the mapinfo property/value rows. From them it sets the bounding
 * box, level range, tile size, level-zero tile counts, tile format and an optional height
 * multiplier. Each tile is then fetched from the bigtile table by id, decoded according to
 * tileFormat and scaled by heightPrecision, and the connection stays open until dispose.
 */
package com.galrodor.map.geomap.terrain;

import com.galrodor.jni.MicroMap.GeoMapDirect;
import com.galrodor.map.geomap.util.locator.FileLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.imageio.ImageIO;

/**
* elevation data stored in an SQLite database.
*/
public class MosaicElevationSQLite
	extends MosaicElevation
	{
	Connection database = null;
	String tileFormat = null;
	/**
	 * The multiplier applied to every decoded sample; it stays 1 when mapinfo has no
	 * heightPrecision row.
	 */
	short heightPrecision = 1;

	/**
	* initialize all TileLoader specific data
	*/
	protected void initTileLoaderData(SDFNode nd, StreamLocator locator)
		throws Exception
		{
		// Loads the SQLite JDBC driver class so that DriverManager can resolve the jdbc:sqlite
		// URL.
		Class.forName("org.sqlite.JDBC");

		String file = nd.getString("file");
		// The locator has to be a FileLocator, otherwise this cast throws ClassCastException.
		File loc = ((FileLocator)locator).getFile(file);

		if (loc == null)
			throw new Exception("elevation file "+file+" not found");

		database = DriverManager.getConnection("jdbc:sqlite:"+loc.getAbsolutePath());

		Statement tm_query_st = database.createStatement();
		String tm_query_str = "SELECT property,value FROM mapinfo;";
		ResultSet rs = tm_query_st.executeQuery(tm_query_str);

		// All mapinfo rows are gathered first, and a later row with the same property replaces an
		// earlier one.
		Hashtable h = new Hashtable();

		while (rs.isAfterLast() == false)
			{
			String prop = rs.getString(1);
			String value = rs.getString(2);
			h.put(prop, value);
			rs.next();
			}
		rs.close();

		// Every key read below except heightPrecision is required, since a missing key makes the
		// parse call throw. dx and dy are spans, computed as maximum minus minimum.
		bb.x = Double.parseDouble((String)h.get("minLongitude"));
		bb.y = Double.parseDouble((String)h.get("minLatitude"));
		bb.dx = Double.parseDouble((String)h.get("maxLongitude")) - bb.x;
		bb.dy = Double.parseDouble((String)h.get("maxLatitude")) - bb.y;
		levelMin = Integer.parseInt((String)h.get("minZoomLevel"));
		levelMax = Integer.parseInt((String)h.get("maxZoomLevel"));
		tileWidth = Integer.parseInt((String)h.get("tileWidth"));
		tileHeight = Integer.parseInt((String)h.get("tileHeight"));
		levelZeroTileNumX = Integer.parseInt((String)h.get("zeroTileNumX"));
		levelZeroTileNumY = Integer.parseInt((String)h.get("zeroTileNumY"));
		tileFormat = (String)h.get("tileFormat");
		String pres = (String)h.get("heightPrecision");
		if (pres != null)
			{
			heightPrecision = Short.parseShort(pres);
			}
		}

	/**
	* load an elevation data tile from the database
	*/
	protected short[] loadElevationData(long id)
		throws Exception
		{
		String st = "SELECT tile FROM bigtile WHERE id = "+id+";";
		Statement stat = database.createStatement();
		try
			{

		ResultSet rs = stat.executeQuery(st);
		// A missing row for this id is reported as an exception, which MosaicElevationComposite
		// treats as a tile that part does not have.
		if (rs.isAfterLast() == true)
			{
			rs.close();
			throw new Exception("tile at index "+id+" not found in database");
			}

		byte[] tileData = rs.getBytes(1);

		short[] data = null;
		// The lzma, raw and oed paths decode into a tileWidth × tileHeight array. The png path
		// uses the image's own raster, so the image must decode to 16-bit unsigned samples for the
		// DataBufferUShort cast. Any other format leaves data null.
		if (tileFormat.equals("lzma") == true)
			{
			data = new short[tileWidth * tileHeight];
			GeoMapDirect.getElevationTile(tileData, data);
			}
		else if (tileFormat.equals("png") == true)
			{
			BufferedImage bi = ImageIO.read(new ByteArrayInputStream(tileData));
			data = ((DataBufferUShort)bi.getData().getDataBuffer()).getData();
			}
		else if (tileFormat.equals("raw") == true)
			{
			data = new short[tileWidth * tileHeight];
			// little endian 16 bit values
			for (int i = 0, index = 0; i < data.length; ++i)
				{
				// Each sample is two bytes, low byte first, so bytes 0x34, 0x12 give 0x1234 =
				// 4660.
				int h = tileData[index++] & 0xff;
				h |= (tileData[index++] & 0xff) << 8;
				data[i] = (short)h;
				}
			}
		else if (tileFormat.equals("oed") == true)
			{
			data = new short[tileWidth * tileHeight];
			OEDDecoder.decode(tileData, data);
			}
		rs.close();

		// Products are narrowed back to short: with heightPrecision 10 a stored 300 becomes 3000,
		// but results over 32767 wrap around.
		if (heightPrecision != 1)
			{
			// scale the stored values by heightPrecision
			short f = heightPrecision;
			for (int i = 0; i < data.length; ++i) data[i] *= f;
			}
		return data;
			}
		finally
			{
			// Runs on every path, including the not-found exception.
			stat.close();
			}
		}

	/**
	* clears all resources
	*/
	public void dispose()
		{
		// The tile loader is disposed before the connection closes, and a close failure is printed
		// rather than thrown.
		super.dispose();
		try	{ database.close(); }
		catch (SQLException s) { s.printStackTrace(); }
		}
	}
