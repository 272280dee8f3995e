/*
 * Reads tiles from an SQLite file. init opens the file through the locator and copies the
 * property/value rows of the mapinfo table into a map. From that map it overrides tile size, level
 * range, tile number base and map extent, keeping inherited values for absent keys. getTileImage
 * selects the map row whose id is the tile's index and decodes the row's second column as an
 * image.
 */
package com.galrodor.map.geomap.layout.street.tiles;

import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.locator.FileLocator;
import com.galrodor.map.geomap.util.locator.ImageLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

public class SQLiteLoader extends ImageTileLoader {
	Connection database = null;
	
	String tileFormat = null;
	/**
	 * This field, not the inherited one, is what init sets and getTileImage reads, since init does
	 * not call the superclass init.
	 */
	ImageLocator imageLocator = null;

	/**
	 * A missing key yields the default, and a present value that is not an integer throws
	 * NumberFormatException.
	 */
	protected int getInt(Hashtable<String, String> table, String key, int def) throws Exception {
		String value = table.get(key);
		if(value == null) return def;
		return Integer.parseInt(value);
	}
	
	protected double getDouble(Hashtable<String, String> table, String key, double def) throws Exception {
		String value = table.get(key);
		if(value == null) return def;
		return Double.parseDouble(value);
	}

	public void init(SDFNode props, StreamLocator locator) throws Exception {
		String filename = props.getString("sqliteFile");
		
		Class.forName("org.sqlite.JDBC");
		
		// The locator must be a FileLocator here and an ImageLocator further down.
		File file = ((FileLocator) locator).getFile(filename);
		if(file == null) throw new Exception("elevation file "+filename+" not found");
				
		database = DriverManager.getConnection("jdbc:sqlite:"+file.getAbsolutePath());
		
		ResultSet result = database.createStatement().executeQuery("SELECT property,value FROM mapinfo;");
		Hashtable<String, String> table = new Hashtable<String, String>();
		while(!result.isAfterLast()) {
			String key = result.getString(1);
			String value = result.getString(2);
			table.put(key, value);
			result.next();
		}
		result.close();
		
		tile_width = getInt(table, "tileWidth", tile_width);
		tile_height = getInt(table, "tileHeight", tile_height);
		
		// Each quantity accepts two key names, and when both are present the second lookup wins:
		// levelMin 2 and minZoomLevel 4 give 4.
		level_min = getInt(table, "levelMin", level_min);
		level_min = getInt(table, "minZoomLevel", level_min);
		
		level_max = getInt(table, "levelMax", level_max);
		level_max = getInt(table, "maxZoomLevel", level_max);
		
		tile_num_base = getInt(table, "tileNumBase", tile_num_base);
		
		map_min_x = getDouble(table, "mapMinX", map_min_x);
		map_min_x = getDouble(table, "minLongitude", map_min_x);
		
		map_max_x = getDouble(table, "mapMaxX", map_max_x);
		map_max_x = getDouble(table, "maxLongitude", map_max_x);
		
		map_min_y = getDouble(table, "mapMinY", map_min_y);
		map_min_y = getDouble(table, "minLatitude", map_min_y);
		
		map_max_y = getDouble(table, "mapMaxY", map_max_y);
		map_max_y = getDouble(table, "maxLatitude", map_max_y);
		
		imageLocator = (ImageLocator) locator;
	}
	
	RenderImage getTileImage(int level, int x, int y) throws Exception {
		long index = getTileIndex(level, x, y);
		String statement_str = "SELECT * FROM map WHERE id = " + index + ";";
		Statement statement = database.createStatement();
		try {
			ResultSet result = statement.executeQuery(statement_str);
			// An empty result means no row has that index, and it is reported with the index
			// before getBytes is reached.
			if(result.isAfterLast()) throw new Exception("tile at index " + index + " not found in database");
			
			byte[] data = result.getBytes(2);
			return imageLocator.getImage(data);	
		} finally {
			// The statement is released whether the image decodes or an exception is thrown.
			statement.close();
		}
	}
}
