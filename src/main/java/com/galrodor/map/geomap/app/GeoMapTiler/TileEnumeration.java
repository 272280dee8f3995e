package com.galrodor.map.geomap.app.GeoMapTiler;

import com.galrodor.map.geomap.geo.BoundingBox;

import java.io.OutputStream;

/** The tiles of a render pack, one after the other (see GeoMapTiler.getTilePack). */
public interface TileEnumeration {
	/**
	 * Writes the next tile's image to out, sets bb to its source bounding box and returns its id;
	 * returns -1 when no tile is left.
	 */
	long nextTile(OutputStream out, BoundingBox bb) throws Exception;
}
