/*
 * Walks row by row over the tile coordinates covering a bounding box at the level the loader picks
 * for a given pixels-per-unit value. reset converts the box corners into pixel positions in the
 * level's whole mosaic, widens them by 10 pixels, turns them into tile columns and rows clamped to
 * the grid, and puts x one before the first column. Each nextTile call advances x, wraps to the
 * next row, and returns false once past the last row or when the level lies outside the loader's
 * range.
 */
package com.galrodor.map.geomap.layout.street.tiles;

import com.galrodor.map.geomap.geo.BoundingBox;

public class TileCoordEnumerator {
	TileLoader loader;
	public int x, y, level, tile_num_x, tile_num_y;
	int start_tile_x, end_tile_x, start_tile_y, end_tile_y;
	
	public TileCoordEnumerator() {}
	
	public TileCoordEnumerator(TileLoader loader, BoundingBox bounds, double ppu) {
		this.loader = loader;
		reset(bounds, ppu);
	}
	public void reset(BoundingBox bounds, double ppu) {
		// With a zero tile size the range stays at its defaults; for a new enumerator nextTile
		// then returns false on its first call.
		if (loader.tile_width == 0 || loader.tile_height == 0) return;

		level = loader.getLevel(ppu);
		
		tile_num_x = loader.getTileNumX(level);
		tile_num_y = loader.getTileNumY(level);
		
		// map corner coordinates to pixel coordinates
		long start_pos_x = (long) ((bounds.x - loader.map_min_x) / (loader.map_max_x - loader.map_min_x) * loader.tile_width * tile_num_x);
		// The start row uses the box's top edge against map_max_y, because pixel rows count
		// downward from the top of the map.
		long start_pos_y = (long) ((bounds.y + bounds.dy - loader.map_max_y) / (loader.map_min_y - loader.map_max_y) * loader.tile_height * tile_num_y);

		long end_pos_x = (long) ((bounds.x + bounds.dx - loader.map_min_x) / (loader.map_max_x - loader.map_min_x) * loader.tile_width * tile_num_x);
		long end_pos_y = (long) ((bounds.y - loader.map_max_y) / (loader.map_min_y - loader.map_max_y) * loader.tile_height * tile_num_y);

		// widen the pixel range by a small margin
		start_pos_x -= 10;
		start_pos_y -= 10;
		end_pos_x += 10;
		end_pos_y += 10;
		
		// and now map to tiles to only get those tiles we need
		start_tile_x = (int) (start_pos_x / loader.tile_width);
		start_tile_y = (int) (start_pos_y / loader.tile_height);
		if (start_tile_x < 0) start_tile_x = 0;
		if (start_tile_y < 0) start_tile_y = 0;
		
		end_tile_x = (int) (end_pos_x / loader.tile_width);
		end_tile_y = (int) (end_pos_y / loader.tile_height);
		if (end_tile_x >= tile_num_x) end_tile_x = tile_num_x - 1;
		if (end_tile_y >= tile_num_y) end_tile_y = tile_num_y - 1;
		
		// x starts one column early so the first nextTile call lands on start_tile_x.
		x = start_tile_x - 1;
		y = start_tile_y;
	}
	
	public boolean nextTile() {
		if (level < loader.level_min || level > loader.level_max) {
			return false;
		}
		
		x++;
		if (x > end_tile_x) {
			x = start_tile_x;
			y++;
		}
		
		return y <= end_tile_y;
	}
}
