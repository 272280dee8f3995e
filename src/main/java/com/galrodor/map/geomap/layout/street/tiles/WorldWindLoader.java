/*
 * Configures a fixed global tile grid for an image tile server and builds each tile's request
 * address, flipping the row index because the server numbers rows from the opposite edge.
 */
package com.galrodor.map.geomap.layout.street.tiles;

import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

/**
 * load worldwind images from server
 */
public class WorldWindLoader extends ImageURLTileLoader
{
	/**
	 * Runs after super.init so these grid values override any set there: 160 by 80 level-zero
	 * tiles over 360 by 180 degrees gives 2.25 degrees per tile, and level 4 has 2560 columns.
	 */
	public void init( SDFNode props, StreamLocator locator ) throws Exception {
		super.init( props, locator );

		levelzero_tile_num_x = 160;
		levelzero_tile_num_y = 80;
		map_min_x = -180;
		map_min_y = -90;
		map_max_x = 180;
		map_max_y = 90;
		level_min = 0;
		level_max = 4;
		tile_width = 512;
		tile_height = 512;
		tile_num_base = 2;
	}

	String getTileURL( int level, int x, int y ) {
		int num_y = getTileNumY( level );
		// Example: at level 0, num_y is 80, so row 0 is requested as 79.
		return "http://worldwind25.arc.nasa.gov/tile/tile.aspx?T=105&L=" + level + "&X=" + x + "&Y=" + (num_y-y-1);
	}
}
