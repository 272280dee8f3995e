/*
 * Mercator loader for the public OpenStreetMap tile server, limited to levels 0 to 18, with tile
 * URLs of the form level/x/y.png.
 */
package com.galrodor.map.geomap.layout.street.tiles;

import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class OSMLoader extends MercatorLoader {
	public void init(SDFNode conf, StreamLocator locator) throws Exception {
		super.init(conf, locator);
		level_min = 0;
		level_max = 18;
	}
		
	String getTileURL(int level, int x, int y) {
		return "http://tile.openstreetmap.org/" + level + "/" + x + "/" + y + ".png";
	}
}
