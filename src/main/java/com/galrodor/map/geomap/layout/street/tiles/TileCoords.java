/*
 * A plain holder of four public ints, with no checks of its own.
 */
package com.galrodor.map.geomap.layout.street.tiles;

/**
 * Level, position and per-axis tile count of one tile, as worked out from a tile index.
 */
public class TileCoords {
	public int level;
	public int tile_x;
	public int tile_y;
	public int tile_num;
}
