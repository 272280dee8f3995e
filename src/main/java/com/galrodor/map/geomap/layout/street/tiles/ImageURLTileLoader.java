/*
 * Fetches a tile image by building its URL with the subclass's getTileURL and asking the image
 * locator for it, turning a null result into an exception that names the URL.
 */
package com.galrodor.map.geomap.layout.street.tiles;

import com.galrodor.map.geomap.render.RenderImage;

abstract public class ImageURLTileLoader extends ImageTileLoader {
	RenderImage getTileImage(int level, int x, int y) throws Exception {
		String url = getTileURL(level, x, y);
		RenderImage image = imageLocator.getImage(url);
		if(image == null) throw new Exception("could not load image from url " + url);
		return image;
	}
	
	abstract String getTileURL(int level, int x, int y);
}
