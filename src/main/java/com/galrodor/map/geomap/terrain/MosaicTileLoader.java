/*
 * Loads elevation tiles from a MosaicElevation source into the cache of its TileLoader base, and
 * samples heights and gradients from them. Each loaded tile keeps its samples in a grid with a
 * two-cell border. fillBorders fills that border from any cached neighbour of the same level, in
 * both directions, or copies the edge values outward where no neighbour exists, then recomputes
 * the byte gradients of the touched cells. Queries turn a map position into a global pixel
 * position with 8 bits of sub-pixel precision, derive the tile id from it and blend the four
 * surrounding cells bilinearly. When a tile fails to load and parent tiles are enabled, the
 * parent's tile object is cached under the child's index, and the field queries rescale positions
 * to read it.
 */
package com.galrodor.map.geomap.terrain;

import com.galrodor.debug.Profiler;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.layout.street.tiles.TileLoader;
import com.galrodor.map.geomap.util.buffer.DoubleBuffer;
import com.galrodor.sdf.SDFNode;

class MosaicTileLoader extends TileLoader {

	/**
	 * Gives the map bounds, level range, tile layout, raw tile data, height scaling, lookup tables
	 * and event dispatch used by every method here.
	 */
	MosaicElevation elevation;

	/**
	 * One-tile cache for getHeight: the id and padded data of the tile it last read, kept across
	 * calls; -1 and null until a lookup first finds a tile.
	 */
	long lastId = -1;
	short[][] lastData = null;

	public MosaicTileLoader(MosaicElevation elevation) {
		this.elevation = elevation;
	}

	/**
	 * Copies the grid layout from elevation into the base class fields, so tile indices and map
	 * coordinates here follow the source's bounding box and level-zero tile counts.
	 */
	protected void initTiles(SDFNode node) throws Exception {
		setDetailShift(node.getDouble("detailShift", 0.));
		map_min_x = elevation.bb.x;
		map_min_y = elevation.bb.y;
		map_max_x = elevation.bb.x + elevation.bb.dx;
		map_max_y = elevation.bb.y + elevation.bb.dy;
		level_min = elevation.levelMin;
		level_max = elevation.levelMax;
		tile_width = elevation.tileWidth;
		tile_height = elevation.tileHeight;
		levelzero_tile_num_x = elevation.levelZeroTileNumX;
		levelzero_tile_num_y = elevation.levelZeroTileNumY;
		// A base of 2 is what loadTileIntoDatabase relies on when it halves x and y to find a
		// parent tile.
		tile_num_base = 2;
	}

	/**
	 * Returns null when the source has no data for the index. Otherwise it returns a tile of
	 * (tile_height + 4) rows of (tile_width + 4) shorts, with the source samples in the interior,
	 * its border already filled and its gradients computed.
	 */
	protected Object loadTile(int level, int x, int y) throws Exception {
		long st1 = System.currentTimeMillis();
		long index = getTileIndex(level, x, y);
		short[] image_data = elevation.loadElevationData(index);
		if (image_data != null) {
			// Border of cs cells around the tile data, filled from the neighbour tiles.
			int cs = 2;
			// For a 256 x 256 tile this makes 260 rows of 260 cells, and interior cell (i, j)
			// lives at data[i + 2][j + 2].
			short[][] data = new short[tile_height + cs * 2][];
			for (int i = 0; i < data.length; i++)
				data[i] = new short[tile_width + cs * 2];
			// c walks the flat source array row by row, so the source must hold at least
			// tile_width * tile_height samples in row-major order.
			for (int i = 0, c = 0; i < tile_height; i++) {
				short[] row = data[i + cs];
				for (int j = 0; j < tile_width; j++, c++) {
					short value = image_data[c];
					// Negative samples are replaced, so the interior holds no negative values
					// unless default_height is itself negative.
					if (value < 0)
						value = elevation.default_height;
					row[j + cs] = value;
				}
			}
			MosaicElevationTile tile = new MosaicElevationTile();
			tile.level = level;
			tile.x = x;
			tile.y = y;
			tile.data = data;
			// tile.data must be set first, because fillBorders both reads and writes it and also
			// creates the tile's gradient arrays.
			fillBorders(tile);
			Profiler.output("tileLoad", System.currentTimeMillis() - st1, "tile (" + level + "," + x + "," + y + ")");
			return tile;
		} else
			return null;
	}

	/**
	 * getTile can return a parent tile stored under a child's index, so only a tile whose level
	 * matches counts as an exact neighbour for border sharing.
	 */
	protected MosaicElevationTile getExactTile(int level, int x, int y) {
		MosaicElevationTile result = (MosaicElevationTile) getTile(level, x, y);
		return (result != null && result.level == level) ? result : null;
	}

	/**
	 * Handles the four edges and then the four corners. For each one, it either exchanges data
	 * with a cached neighbour of the same level or pads from the tile's own edge. It finishes by
	 * computing gradients over the whole gradient grid of this tile.
	 */
	protected void fillBorders(MosaicElevationTile tile) {
		int level = tile.level;
		int x = tile.x;
		int y = tile.y;
		int tile_num_x = getTileNumX(level);
		int tile_num_y = getTileNumY(level);
		int cs = 2;
		MosaicElevationTile o_tile;
		// Left neighbour: its last two interior columns (data columns tile_width and tile_width +
		// 1) become this tile's border columns 0 and 1. This tile's first two interior columns
		// become the neighbour's right border, so the neighbour's last column can now be
		// interpolated.
		if (x > 0)
			o_tile = getExactTile(level, x - 1, y);
		else
			o_tile = null;
		if (o_tile != null) {
			copyRect(tile, cs, cs, o_tile, tile_width + cs, cs, cs, tile_height);
			copyRect(o_tile, tile_width, cs, tile, 0, cs, cs, tile_height);
			// Gradient columns tile_width - 1 to tile_width + 1 map to data columns tile_width to
			// tile_width + 2. These are the neighbour cells whose central differences changed with
			// its new right border.
			updateGradients(o_tile, tile_width - 1, 0, cs + 1, tile_height + cs);
		} else {
			// With no left neighbour, interior column 2 is copied into border columns 0 and 1, so
			// interpolation at the left edge repeats the edge value.
			copyRect(tile, cs, cs, tile, 0, cs, 1, tile_height);
			copyRect(tile, cs, cs, tile, cs - 1, cs, 1, tile_height);
		}
		if (x < tile_num_x - 1)
			o_tile = getExactTile(level, x + 1, y);
		else
			o_tile = null;
		if (o_tile != null) {
			copyRect(tile, tile_width, cs, o_tile, 0, cs, cs, tile_height);
			copyRect(o_tile, cs, cs, tile, tile_width + cs, cs, cs, tile_height);
			updateGradients(o_tile, 0, 0, cs + 1, tile_height + cs);
		} else {
			copyRect(tile, tile_width + cs - 1, cs, tile, tile_width + cs, cs, 1, tile_height);
			copyRect(tile, tile_width + cs - 1, cs, tile, tile_width + cs + 1, cs, 1, tile_height);
		}
		if (y > 0)
			o_tile = getExactTile(level, x, y - 1);
		else
			o_tile = null;
		if (o_tile != null) {
			copyRect(tile, cs, cs, o_tile, cs, tile_height + cs, tile_width, cs);
			copyRect(o_tile, cs, tile_height, tile, cs, 0, tile_width, cs);
			updateGradients(o_tile, 0, tile_height - 1, tile_width + cs, cs + 1);
		} else {
			copyRect(tile, cs, cs, tile, cs, 0, tile_width, 1);
			copyRect(tile, cs, cs, tile, cs, cs - 1, tile_width, 1);
		}
		if (y < tile_num_y - 1)
			o_tile = getExactTile(level, x, y + 1);
		else
			o_tile = null;
		if (o_tile != null) {
			copyRect(tile, cs, tile_height, o_tile, cs, 0, tile_width, cs);
			copyRect(o_tile, cs, cs, tile, cs, tile_height + cs, tile_width, cs);
			updateGradients(o_tile, 0, 0, tile_width + cs, cs + 1);
		} else {
			copyRect(tile, cs, tile_height + cs - 1, tile, cs, tile_height + cs, tile_width, 1);
			copyRect(tile, cs, tile_height + cs - 1, tile, cs, tile_height + cs + 1, tile_width, 1);
		}
		// Corners are handled after the edges and exchange 2 x 2 blocks. A missing diagonal
		// neighbour is padded with the nearest interior corner value, here data[2][2].
		if (x > 0 && y > 0)
			o_tile = getExactTile(level, x - 1, y - 1);
		else
			o_tile = null;
		if (o_tile != null) {
			copyRect(tile, cs, cs, o_tile, tile_width + cs, tile_height + cs, cs, cs);
			copyRect(o_tile, tile_width, tile_height, tile, 0, 0, cs, cs);
			updateGradients(o_tile, tile_width - 1, tile_height - 1, cs + 1, cs + 1);
		} else
			fillRect(tile, 0, 0, cs, cs, tile.data[cs][cs]);
		if (x < tile_num_x - 1 && y > 0)
			o_tile = getExactTile(level, x + 1, y - 1);
		else
			o_tile = null;
		if (o_tile != null) {
			copyRect(tile, tile_width, cs, o_tile, 0, tile_height + cs, cs, cs);
			copyRect(o_tile, cs, tile_height, tile, tile_width + cs, 0, cs, cs);
			updateGradients(o_tile, 0, tile_height - 1, cs + 1, cs + 1);
		} else
			fillRect(tile, cs + tile_width, 0, cs, cs, tile.data[cs][tile_width + cs - 1]);
		if (x > 0 && y < tile_num_y - 1)
			o_tile = getExactTile(level, x - 1, y + 1);
		else
			o_tile = null;
		if (o_tile != null) {
			copyRect(tile, cs, tile_height, o_tile, tile_width + cs, 0, cs, cs);
			copyRect(o_tile, tile_width, cs, tile, 0, cs + tile_height, cs, cs);
			updateGradients(o_tile, tile_width - 1, 0, cs + 1, cs + 1);
		} else
			fillRect(tile, 0, cs + tile_height, cs, cs, tile.data[cs + tile_height - 1][cs]);
		if (x < tile_num_x - 1 && y < tile_num_y - 1)
			o_tile = getExactTile(level, x + 1, y + 1);
		else
			o_tile = null;
		if (o_tile != null) {
			copyRect(tile, tile_width, tile_height, o_tile, 0, 0, cs, cs);
			copyRect(o_tile, cs, cs, tile, tile_width + cs, tile_height + cs, cs, cs);
			updateGradients(o_tile, 0, 0, cs + 1, cs + 1);
		} else
			fillRect(tile, tile_width + cs, tile_height + cs, cs, cs, tile.data[cs + tile_height - 1][cs + tile_width - 1]);
		// Gradient cells 0 to tile_width + 1 map to data cells 1 to tile_width + 2, so the tile's
		// whole gradient grid is computed only after every border is filled.
		updateGradients(tile, 0, 0, tile_width + cs, tile_height + cs);
	}

	/**
	 * Copies a width x height block cell by cell with no bounds checks. Both rectangles must lie
	 * inside the padded arrays, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	protected void copyRect(MosaicElevationTile source_tile, int source_x, int source_y, MosaicElevationTile target_tile,
			int target_x, int target_y, int width, int height) {
		short[][] source_data = source_tile.data;
		short[][] target_data = target_tile.data;
		for (int i = 0; i < height; i++) {
			short[] source_row = source_data[source_y + i];
			short[] target_row = target_data[target_y + i];
			for (int j = 0; j < width; j++)
				target_row[target_x + j] = source_row[source_x + j];
		}
	}

	protected void fillRect(MosaicElevationTile target_tile, int target_x, int target_y, int width, int height, short value) {
		short[][] target_data = target_tile.data;
		for (int i = 0; i < height; i++) {
			short[] target_row = target_data[target_y + i];
			for (int j = 0; j < width; j++)
				target_row[target_x + j] = value;
		}
	}

	protected void onTileLoaded() {
		// 1: a tile was loaded, 2: no more tiles pending
		elevation.fireElevationDatabaseEvent(new ElevationDatabaseEvent(1));
		// Event 2 fires only once the base reports no pending loads, after event 1 for the same
		// tile.
		if (!hasTileLoadPending())
			elevation.fireElevationDatabaseEvent(new ElevationDatabaseEvent(2));
	}

	/**
	 * If the load throws, parent tiles are enabled and the level is above level_min, the parent
	 * tile is cached under this tile's index instead. Otherwise the exception is rethrown.
	 */
	protected void loadTileIntoDatabase(int level, int x, int y) throws Exception {
		try {
			super.loadTileIntoDatabase(level, x, y);
			onTileLoaded();
		} catch (Exception exc) {
			if (elevation.useParentTiles && level > level_min) {
				// Fall back to the parent tile of the lower level.
				int parent_level = level - 1;
				// With base 2, a failed tile (5, 13, 6) falls back to parent (4, 6, 3).
				int parent_x = x / tile_num_base;
				int parent_y = y / tile_num_base;
				MosaicElevationTile tile = (MosaicElevationTile) getTile(parent_level, parent_x, parent_y);
				// The recursive call may fall back again, so the stored object can come from
				// several levels up. At level_min the parent's failure is rethrown out of this
				// catch block.
				if (tile == null)
					loadTileIntoDatabase(parent_level, parent_x, parent_y);
				tile = (MosaicElevationTile) getTile(parent_level, parent_x, parent_y);
				// If the parent ends up missing or still the loading placeholder, the exception is
				// dropped and nothing is stored or fired.
				if (tile != null && tile != loading_tile) {
					synchronized (tiles) {
						tiles.put(getTileIndex(level, x, y), tile);
					}
					onTileLoaded();
				}
			} else
				throw exc;
		}
	}

	/**
	 * Bilinear height at a map position, scaled by height_scale. Returns 0 outside the map or when
	 * the tile is not cached. It reuses lastData while the position stays in the same tile.
	 */
	public double getHeight(double x, double y) {
		int level_pixnum_x = elevation.level_tilenum_x * tile_width;
		int level_pixnum_y = elevation.level_tilenum_y * tile_height;
		int cs = 2;
		short[][] data;
		double d_col = (x - map_min_x) / (map_max_x - map_min_x) * level_pixnum_x;
		// Rows count downward from map_max_y, so a larger y gives a smaller row.
		double d_row = (map_max_y - y) / (map_max_y - map_min_y) * level_pixnum_y;
		if (d_col < 0 || d_col >= level_pixnum_x || d_row < 0 || d_row >= level_pixnum_y)
			return 0;
		// Fixed point position with 8 bits of sub-pixel precision.
		int full_col = (int)(256. * d_col);
		int full_row = (int)(256. * d_row);
		int col_sub = full_col & 0xff;
		int row_sub = full_row & 0xff;
		int col = full_col >>> 8;
		int row = full_row >>> 8;
		// Tiles are numbered row-major from id_offset. With level_tilenum_x = 4 and tile_width =
		// tile_height = 256, pixel (col 600, row 300) lies in tile id_offset + 2 + 1 * 4.
		long id = elevation.id_offset + col / tile_width + (row / tile_height) * elevation.level_tilenum_x;
		data = lastData;
		// A miss returns before lastId is updated, so the next call looks the tile up again.
		if (id != lastId) {
			MosaicElevationTile tile = (MosaicElevationTile)getTile(id);
			if (tile != null)
				data = tile.data;
			else
				data = null;
			if (data == null) {
				// No data for this tile.
				return 0;
			}
			lastId = id;
			lastData = data;
		}
		// The +2 skips the border. Reading row + 1 and col + 1 at a tile's last pixel lands in the
		// border, which is why fillBorders must fill it.
		row = row % tile_height + cs;
		col = col % tile_width + cs;
		// Each cell is weighted by the opposite sub-pixel fractions. For example, col_sub 64 and
		// row_sub 0 give 255*191 to data[row][col] and 255*64 to data[row][col+1].
		int rev_col_sub = 255 - col_sub;
		int rev_row_sub = 255 - row_sub;
		return (rev_row_sub * rev_col_sub * data[row][col] + row_sub * rev_col_sub * data[row + 1][col] + rev_row_sub * col_sub
			* data[row][col + 1] + row_sub * col_sub * data[row + 1][col + 1]) * elevation.height_scale / 65535.;
	}

	/**
	 * Writes one raw interpolated height per point into field, which needs at least points.size
	 * entries. Points off the map, in uncached or still-loading tiles get Short.MIN_VALUE.
	 */
	public void getHeightField(DoublePointBuffer points, short[] field) {
		int level_pixnum_x = elevation.level_tilenum_x * tile_width;
		int level_pixnum_y = elevation.level_tilenum_y * tile_height;
		// The factor 256 is folded into the scale, so d_col is already in 8-bit fixed point.
		double x_fac = level_pixnum_x / (map_max_x - map_min_x) * 256.;
		double y_fac = level_pixnum_y / (map_max_y - map_min_y) * 256.;
		int cs = 2;
		double max_x = level_pixnum_x * 256;
		double max_y = level_pixnum_y * 256;
		short[][] data = null;
		long cur_id = -1;
		int level_div = 1;
		for (int i = 0; i < points.size; i++) {
			double d_col = (points.x[i] - map_min_x) * x_fac;
			double d_row = (map_max_y - points.y[i]) * y_fac;
			if (d_col < 0 || d_col >= max_x || d_row < 0 || d_row >= max_y) {
				field[i] = Short.MIN_VALUE;
				continue;
			}
			int full_col = (int)d_col;
			int full_row = (int)d_row;
			int col_sub = full_col & 0xff;
			int row_sub = full_row & 0xff;
			int col = full_col >>> 8;
			int row = full_row >>> 8;
			long id = elevation.id_offset + col / tile_width + (row / tile_height) * elevation.level_tilenum_x;
			// The tile is looked up only when a point falls into a different tile than the point
			// before it.
			if (id != cur_id) {
				MosaicElevationTile tile = (MosaicElevationTile)getTile(id);
				if (tile != null && tile != loading_tile) {
					data = tile.data;
					level_div = 1;
					// level_div is tile_num_base raised to the number of levels between the
					// requested level and the tile actually stored, for example 4 when a
					// grandparent stands in.
					for (int l = tile.level; l < elevation.level; l++)
						level_div *= tile_num_base;
				} else
					data = null;
				cur_id = id;
			}
			if (data == null) {
				// No data for this tile.
				field[i] = Short.MIN_VALUE;
				continue;
			}
			// A parent tile of a lower level stands in for the missing tile.
			if (level_div != 1) {
				// Dividing the fixed-point position moves it onto the coarser level's pixel grid.
				// For example, full_col 256128 (pixel 1000, sub 128) with level_div 2 becomes
				// 128064, which is pixel 500, sub 64.
				full_col /= level_div;
				full_row /= level_div;
				col_sub = full_col & 0xff;
				row_sub = full_row & 0xff;
				col = full_col >>> 8;
				row = full_row >>> 8;
			}
			row = row % tile_height + cs;
			col = col % tile_width + cs;
			int rev_col_sub = 255 - col_sub;
			int rev_row_sub = 255 - row_sub;
			// + binds tighter than >>>, so the whole weighted sum is shifted down by 16 bits
			// before the cast.
			field[i] = (short)(rev_row_sub * rev_col_sub * data[row][col] + row_sub * rev_col_sub * data[row + 1][col]
				+ rev_row_sub * col_sub * data[row][col + 1] + row_sub * col_sub * data[row + 1][col + 1] >>> 16);
		}
	}

	/**
	 * Like getHeightField, but blends the byte gradient grids and packs the x and y results into
	 * one short per point, with the same Short.MIN_VALUE marking for points that have no data.
	 */
	public void getGradientField(DoublePointBuffer points, short[] field) {
		int level_pixnum_x = elevation.level_tilenum_x * tile_width;
		int level_pixnum_y = elevation.level_tilenum_y * tile_height;
		double x_fac = level_pixnum_x / (map_max_x - map_min_x) * 256.;
		double y_fac = level_pixnum_y / (map_max_y - map_min_y) * 256.;
		double max_x = level_pixnum_x * 256;
		double max_y = level_pixnum_y * 256;
		byte[][] grad_x = null;
		byte[][] grad_y = null;
		long cur_id = -1;
		int level_div = 1;
		for (int i = 0; i < points.size; i++) {
			double d_col = (points.x[i] - map_min_x) * x_fac;
			double d_row = (map_max_y - points.y[i]) * y_fac;
			if (d_col < 0 || d_col >= max_x || d_row < 0 || d_row >= max_y) {
				field[i] = Short.MIN_VALUE;
				continue;
			}
			int full_col = (int)d_col;
			int full_row = (int)d_row;
			int col_sub = full_col & 0xff;
			int row_sub = full_row & 0xff;
			int col = full_col >>> 8;
			int row = full_row >>> 8;
			long id = elevation.id_offset + col / tile_width + (row / tile_height) * elevation.level_tilenum_x;
			if (id != cur_id) {
				MosaicElevationTile tile = (MosaicElevationTile)getTile(id);
				if (tile != null && tile != loading_tile) {
					grad_x = tile.grad_x;
					grad_y = tile.grad_y;
					level_div = 1;
					for (int l = tile.level; l < elevation.level; l++)
						level_div *= tile_num_base;
				} else
					grad_x = null;
				cur_id = id;
			}
			if (grad_x == null) {
				// No data for this tile.
				field[i] = Short.MIN_VALUE;
				continue;
			}
			if (level_div != 1) {
				full_col /= level_div;
				full_row /= level_div;
				col_sub = full_col & 0xff;
				row_sub = full_row & 0xff;
				col = full_col >>> 8;
				row = full_row >>> 8;
			}
			// Gradient grids carry a one-cell ring where the data grid has two, so the offset here
			// is 1.
			row = row % tile_height + 1;
			col = col % tile_width + 1;
			int rev_col_sub = 255 - col_sub;
			int rev_row_sub = 255 - row_sub;
			int a = rev_row_sub * rev_col_sub * grad_x[row][col] + row_sub * rev_col_sub * grad_x[row + 1][col]
				+ rev_row_sub * col_sub * grad_x[row][col + 1]
				+ row_sub * col_sub * grad_x[row + 1][col + 1] >>> 16;
			int b = rev_row_sub * rev_col_sub * grad_y[row][col] + row_sub * rev_col_sub * grad_y[row + 1][col]
				+ rev_row_sub * col_sub * grad_y[row][col + 1]
				+ row_sub * col_sub * grad_y[row + 1][col + 1] >>> 16;
			// x gradient in the high byte, y gradient in the low byte
			field[i] = (short)(((a & 0xff) << 8) | (b & 0xff));
		}
	}

	/**
	 * Samples heights on whole pixels, not interpolated, over a grid that covers bb. The grid
	 * reaches one pixel further up and right. Points are written row by row into result, and the
	 * return value is the number of points per row.
	 */
	public int getHeightField(BoundingBox bb, boolean widthGradients, DoubleBuffer result) {
		int level_pixnum_x = elevation.level_tilenum_x * tile_width;
		int level_pixnum_y = elevation.level_tilenum_y * tile_height;
		double x_fac = level_pixnum_x / (map_max_x - map_min_x);
		double y_fac = level_pixnum_y / (map_max_y - map_min_y);
		int minX = (int)((bb.x - map_min_x) * x_fac);
		// The y range is derived from the top of bb, since rows grow downward. The extra pixel of
		// margin is taken off minY and added to maxX.
		int minY = (int)((map_max_y - bb.y - bb.dy) * y_fac) - 1;
		int maxX = (int)((bb.x + bb.dx - map_min_x) * x_fac) + 1;
		int maxY = (int)((map_max_y - bb.y) * y_fac);
		long lastId = -1;
		short[][] height = null;
		byte[][] gradX = null;
		byte[][] gradY = null;
		int resultSize;
		// Per point: x, y, height and optionally the two gradients.
		resultSize = (maxX - minX + 1) * (maxY - minY + 1) * (widthGradients ? 5 : 3);
		result.setSize(resultSize);
		double[] buffer = result.val;
		int bufferIndex = 0;
		// From here on the factors give map units per pixel, used to turn the grid back into map
		// coordinates.
		x_fac = 1. / x_fac;
		y_fac = 1. / y_fac;
		for (int y = minY; y <= maxY; y++) {
			for (int x = minX; x <= maxX; x++) {
				// This local lastId shadows the field, so this method keeps its own tile lookup
				// per call.
				if (x >= 0 && x < level_pixnum_x && y >= 0 && y <= level_pixnum_y) {
					long id = elevation.id_offset + x / tile_width + (y / tile_height) * elevation.level_tilenum_x;
					if (id != lastId) {
						MosaicElevationTile tile = (MosaicElevationTile)getTile(id);
						if (tile != null) {
							height = tile.data;
							gradX = tile.grad_x;
							gradY = tile.grad_y;
						} else
							height = null;
						lastId = id;
					}
				} else {
					// Off-grid points reset lastId, so the next in-range point always fetches its
					// tile again.
					height = null;
					lastId = -1;
				}
				int col = x % tile_width;
				int row = y % tile_height;
				buffer[bufferIndex++] = map_min_x + x * x_fac; 
				buffer[bufferIndex++] = map_max_y - y * y_fac;
				if (height != null) {
					// Heights are read at data cell +2 and gradients at gradient cell +1, both
					// pointing at the same interior pixel. Gradients are converted through
					// gradient_table.
					buffer[bufferIndex++] = elevation.height_scale * height[row + 2][col + 2];
					if (widthGradients) {
						buffer[bufferIndex++] = MosaicElevation.gradient_table[gradX[row + 1][col + 1] + 89];
						buffer[bufferIndex++] = MosaicElevation.gradient_table[gradY[row + 1][col + 1] + 89];
					}
				} else {
					buffer[bufferIndex++] = 0.; 
					if (widthGradients) {
						buffer[bufferIndex++] = 0.;
						buffer[bufferIndex++] = 0.;
					}
				}
			}					
		}
		// Callers need this row length to index the flat result by grid position.
		return (maxX - minX + 1);
	}

	/**
	 * Computes byte gradients for the given block of gradient cells. Each gradient cell (row, col)
	 * corresponds to data cell (row + 1, col + 1), and the callers' ranges keep the neighbour
	 * reads inside the padded data array.
	 */
	protected void updateGradients(MosaicElevationTile tile, int x, int y, int width, int height) {
		short[][] data = tile.data;
		byte[][] grad_x = tile.grad_x;
		byte[][] grad_y = tile.grad_y;
		if (grad_x == null) {
			// Created on first use, with one more cell on each side than the interior.
			grad_x = new byte [tile_height + 2][];
			grad_y = new byte [tile_height + 2][];
			for (int i = 0; i < grad_x.length; i++) {
				grad_x[i] = new byte[tile_width + 2];
				grad_y[i] = new byte[tile_width + 2];
			}
			tile.grad_x = grad_x;
			tile.grad_y = grad_y;
		}
		double col_step = (map_max_x - map_min_x) / (getTileNumX(tile.level) * tile_width);
		double grad_fac = elevation.height_scale / (0.01 * col_step);
		for (int row = y; row < y + height; row++)
			for (int col = x; col < x + width; col++) {
				// Gradient cells are offset by one against the data cells.
				int data_row = row + 1;
				int data_col = col + 1;
				// Cells holding Short.MIN_VALUE get zero gradients. Neighbours holding it are left
				// out of the difference.
				if (data[data_row][data_col] == Short.MIN_VALUE) {
					grad_x[row][col] = 0;
					grad_y[row][col] = 0;
				} else {
					int index_1 = data_col - 1;
					int index_2 = data_col + 1;
					// If one neighbour is missing, the difference becomes one-sided over a
					// distance of 1 instead of 2. For example, left 100 and right 120 give 20 *
					// grad_fac / 2, which is then mapped through atan_tab offset by 2048.
					if (data[data_row][index_1] == Short.MIN_VALUE)
						index_1 = data_col;
					if (data[data_row][index_2] == Short.MIN_VALUE)
						index_2 = data_col;
					double grad;
					if (index_1 != index_2) {
						grad = (data[data_row][index_2] - data[data_row][index_1]) * grad_fac / (index_2 - index_1);
						grad_x[row][col] = MosaicElevation.atan_tab[(int)grad + 2048];
					}
					index_1 = data_row - 1;
					index_2 = data_row + 1;
					if (data[index_1][data_col] == Short.MIN_VALUE)
						index_1 = data_row;
					if (data[index_2][data_col] == Short.MIN_VALUE)
						index_2 = data_row;
					// With both vertical neighbours missing, grad_y is set to 0. The x branch
					// above writes nothing in that case, so grad_x keeps its previous value.
					if (index_1 == index_2) 
						grad_y[row][col] = 0;
					else {
						grad = (data[index_2][data_col] - data[index_1][data_col]) * grad_fac / (index_2 - index_1);
						grad_y[row][col] = MosaicElevation.atan_tab[(int)grad + 2048];
					}
				}
			}
	}
}
