/*
 * Builds tile image URLs by filling a string template with the tile's level, column and row and
 * its corner coordinates in map units. init reads the template, tiling geometry, level range and
 * map extent from the configuration node, and getTileURL interpolates each tile's bounds across
 * that extent before applying the template.
 */
package com.galrodor.map.geomap.layout.street.tiles;

import com.galrodor.map.geomap.util.StringTemplate;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.util.Hashtable;

public class GenericLoader extends ImageURLTileLoader {
	StringTemplate url_pattern = null;
	boolean revert_y = false;
	/**
	 * Reused on every call, so each call overwrites the same seven keys before the template is
	 * applied.
	 */
	Hashtable params = new Hashtable();
		
	public void init(SDFNode props, StreamLocator locator) throws Exception {
		super.init(props, locator);
		
		url_pattern = new StringTemplate(props.getString("urlPattern"));
		
		tile_num_base = 2;
		levelzero_tile_num_x = props.getInteger("levelZeroTileNumX", 1);
		levelzero_tile_num_y = props.getInteger("levelZeroTileNumY", 1);
		tile_width = props.getInteger("tileWidth", 256);
		tile_height = props.getInteger("tileHeight", 256);
		
		level_min = props.getInteger("minLevel", 0);
		level_max = props.getInteger("maxLevel", 31);
		map_min_x = props.getDouble("mapMinX");
		map_min_y = props.getDouble("mapMinY");
		map_max_x = props.getDouble("mapMaxX");
		map_max_y = props.getDouble("mapMaxY");
		
		revert_y = props.getBoolean("revertY", false);
	}
	

	String getTileURL(int level, int x, int y) {
		int tile_num_x = getTileNumX(level);
		int tile_num_y = getTileNumY(level);
		
		// Counts rows from the opposite edge: with 4 rows, row 0 becomes 3. The flipped row feeds
		// both the template and the bounds below.
		if (revert_y) y = tile_num_y - y - 1;
		
		params.put("tileX", Integer.toString(x));
		params.put("tileY", Integer.toString(y));
		params.put("tileLevel", Integer.toString(level));
		
		// Linear interpolation across the extent: for an extent of 0..100 with 4 columns, tile 1
		// gets minX 25 and maxX 50.
		double min_x = (map_min_x * ((double) tile_num_x - x) + map_max_x * x) / tile_num_x;
		double min_y = (map_min_y * ((double) tile_num_y - y) + map_max_y * y) / tile_num_y;
		
		double max_x = (map_min_x * ((double) tile_num_x - x - 1.0) + map_max_x * (x + 1.0)) / tile_num_x;
		double max_y = (map_min_y * ((double) tile_num_y - y - 1.0) + map_max_y * (y + 1.0)) / tile_num_y;
		
		params.put("minX", Double.toString(min_x));
		params.put("minY", Double.toString(min_y));
		params.put("maxX", Double.toString(max_x));
		params.put("maxY", Double.toString(max_y));
		
		return url_pattern.apply(params);
	}
}
