package com.galrodor.map.geomap.layout.street.tiles;

import com.galrodor.map.geomap.render.BufferedRenderImage;
import com.galrodor.map.geomap.render.RenderImage;

/**
 * One tile's grid position at a zoom level, plus its image.
 */
public class Tile {
	public int level = 0;
	public int x = 0;
	public int y = 0;
	public double min_lon = 0, min_lat = 0, max_lon = 0, max_lat = 0;
	RenderImage image = null;
	
	public Tile() {}
	public Tile(int _level, int _x, int _y) {
		level = _level;
		x = _x;
		y = _y;
	}
	public Tile(int _level, int _x, int _y, RenderImage _image) {
		level = _level;
		x = _x;
		y = _y;
		image = _image;
	}
	
	public void setImage(RenderImage image) {
		this.image = image;
	}
	
	/**
	 * Replaces the image with a pixel-backed copy after waiting for it to load. On any exception
	 * the trace is printed and the image, whose pixels can't be read, is dropped.
	 */
	public void convertToBufferedRenderImage() {
		if (!(image instanceof BufferedRenderImage)) {
			try {
				image.waitForLoaded();
				int width = image.getWidth();
				int height = image.getHeight();
				image = new BufferedRenderImage(width, height, image.getPixels());
			} catch (Exception e) {
				e.printStackTrace();
				image = null;
			}
		}
	}
}
