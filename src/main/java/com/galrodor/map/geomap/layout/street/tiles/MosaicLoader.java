/*
 * Loads tiles from a mosaic server. init fetches the server's map list and picks the entry whose
 * Name matches the configured map name. It takes that entry's base path, longitude and latitude
 * extent and zoom range. Each tile URL is then that path followed by the tile's numeric index.
 */
package com.galrodor.map.geomap.layout.street.tiles;

import com.galrodor.map.geomap.util.Utils;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class MosaicLoader extends ImageURLTileLoader {
	String url = null;

	public void init(SDFNode props, StreamLocator locator) throws Exception {
		super.init(props, locator);
		
		url = props.getString("mosaicServer");
		String map_name = props.getString("mapName");
		
		// The map list is requested from the server URL with /-2 appended and parsed as a JSON
		// array of map objects.
		URLConnection conn = (new URL(url+"/-2")).openConnection();
		InputStream in = conn.getInputStream();
		String config = Utils.streamToString(in);
		JSONArray json_array = new JSONArray(config);
		
		JSONObject obj = null;
		for(int index = 0; index < json_array.length(); ++index) {
			JSONObject tmp = json_array.getJSONObject(index);
			if(tmp.getString("Name").equals(map_name)) {
				obj = tmp;
				break;
			}
		}
		
		if(obj == null) props.throwException("Unknown map name '" + map_name + "'");
				
		// The base path is appended to the server URL, so every tile request goes to server plus
		// base path.
		url += obj.getString("BaseURL");
		
		map_min_x = obj.getDouble("LongitudeMin");
		map_min_y = obj.getDouble("LatitudeMin");
		map_max_x = obj.getDouble("LongitudeMax");
		map_max_y = obj.getDouble("LatitudeMax");
		level_min = obj.getInt("MinZoom");
		level_max = obj.getInt("MaxZoom");
		
		tile_width = 256;
		tile_height = 256;
		
		tile_num_base = 2;
	}
	
	String getTileURL(int level, int x, int y) {
		long index = getTileIndex(level, x, y);
		return url + "/" + index;
	}
}
