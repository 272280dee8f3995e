package com.galrodor.map.geomap.layout.street.tiles;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.util.table.LOHashtable;

/**
 * class to load tiles
 */
public abstract class TileLoader 
{
	/**
	 * number of tiles in the zero level of the 
	 * map (in X direction), usually 1
	 */
	public int levelzero_tile_num_x = 1;
	/**
	 * number of tiles in the zero level of the 
	 * map (in Y direction), usually 1
	 */
	public int levelzero_tile_num_y = 1;

	/**
	 * number base for the number of tiles belonging to every level, usually 2
	 */
	public int tile_num_base = 2;

	/**
	 * width of a tile
	 */
	public int tile_width = 256;

	/**
	 * height of a tile
	 */
	public int tile_height = 256;

	/**
	 * minimum tile level, usually 0
	 */
	public int level_min = 0;
	
	/**
	 * maximum tile level, usually 32
	 */
	public int level_max = 32;

	/**
	 * shift the level (ie. one additional level for shift = 1.0)
	 */
	public double detail_shift = 0.0;

	/**
	 * minimum x map coordinate
	 */
	public double map_min_x;

	/**
	 * minimum y map coordinate
	 */
	public double map_min_y;

	/**
	 * maximum x map coordinate
	 */
	public double map_max_x;

	/**
	 * maximum y map coordinate
	 */
	public double map_max_y;

	/**
	 * set base of tile numbers for a level 
	 */
	public void setTileNumBase( int b ) {
		tile_num_base = b;
	}

	/**
	 * set size of a tile (in pixels)
	 */
	public void setTileSize( int w, int h ) {
		tile_width = w;
		tile_height = h;
	}

	/**
	 * set minimum and maximum levels to be used for the tile calculation
	 */
	public void setLevelInterval( int min, int max ) {
		level_min = min;
		level_max = max;
	}

	/**
	 * set number of tiles for the level zero of the map
	 */
	public void setLevelZeroTileNum( int x, int y ) {
		levelzero_tile_num_x = x;
		levelzero_tile_num_y = y;
	}

	/**
	 * set shift that is added to the computed level
	 */
	public void setDetailShift( double s ) {
		detail_shift = s;
	}

	/**
	 * set map view area
	 */
	public void setMapArea( double min_x, double min_y, double max_x, double max_y ) {
		map_min_x = min_x;
		map_min_y = min_y;
		map_max_x = max_x;
		map_max_y = max_y;
	}

	/**
	 * Level at which one tile pixel roughly matches one screen pixel. It is log base tile_num_base
	 * of the map width in pixels at ppu over the width of level zero in tile pixels, using the X
	 * axis only. Example: a 1x1 level zero, 256-pixel tiles and a map 1024 pixels wide give
	 * log2(4) = 2.
	 */
	public final int getLevel( double ppu ) {
		double dlevel = Math.log( ppu / ( levelzero_tile_num_x * tile_width ) * ( map_max_x - map_min_x ) ) / Math.log( tile_num_base );
		dlevel += detail_shift;

		// The cast truncates toward zero and the result is clamped to level_min..level_max. A ppu
		// of zero gives -Infinity, which casts to Integer.MIN_VALUE and clamps to level_min.
		int level = (int) dlevel;
		if ( level < level_min ) level = level_min;
		if ( level > level_max ) level = level_max;
		return level;
	}

	/**
	 * determine number of tiles used for a level in x-direction
	 */
	public final int getTileNumX( int level ) {
		// This is levelzero_tile_num_x * tile_num_base^level in int arithmetic, which wraps once
		// the product passes Integer.MAX_VALUE.
		int num = levelzero_tile_num_x;
		for ( int i = 0; i < level; i++ ) {
			num *= tile_num_base;
		}
		return num;
	}

	/**
	 * determine number of tiles used for a level in y-direction
	 */
	public final int getTileNumY( int level ) {
		int num = levelzero_tile_num_y;
		for ( int i = 0; i < level; i++ ) {
			num *= tile_num_base;
		}
		return num;
	}

	/**
	 * determine index of tile
	 */
	public final long getTileIndex( int level, int x, int y ) {
		int num_x = getTileNumX( level );
		int num_y = getTileNumY( level );

		// The index is row-major within the level, then offset by the tile count of all lower
		// levels, the geometric sum (num_x*num_y - level-zero tiles) / (base^2 - 1). Example: base
		// 2, 1x1 level zero, level 2 gives (16 - 1) / 3 = 5 = 1 + 4, so tile (1, 2) gets 1 + 2*4 +
		// 5 = 14. A base of 1 makes the divisor zero.
		long idx = x + (long)y * num_x;
		
		// add start index of this level
		idx += ( (long) num_x * num_y - (long) levelzero_tile_num_x * levelzero_tile_num_y ) / ( tile_num_base * tile_num_base - 1 );

		return idx;
	}

	/**
	 * determine tile coordinates from tile index
	 */
	public final TileCoords getTileCoordinates( long idx ) {
		TileCoords result = new TileCoords();

		// first determine level and start index of this level
		result.level = 0;
		// Level sizes here start at one tile and stay square (num*num per level), regardless of
		// levelzero_tile_num_x/y.
		long num = 1;
		long start_idx = 0;
		while ( start_idx <= idx ) {
			result.level++;
			start_idx += num * num;
			num *= tile_num_base;
		}
		// The loop stops one level past the one holding idx, so these lines step back. Example,
		// base 2, idx 14: start indices 0, 1, 5, 21 end the loop at 21, giving level 2, num 4,
		// start 5. The within-level index 9 then yields x 1, y 2.
		result.level--;
		num /= tile_num_base;
		start_idx -= num * num;

		// calculate within-level-index
		idx -= start_idx;

		// determine number of tiles per axis
		result.tile_num = (int)num;

		// set returned tile coordinates
		result.tile_x = (int)( idx % num );
		result.tile_y = (int)( idx / num );

		return result;
	}

	/**
	 * get tile specified by coordinates, null if not loaded
	 */
	public Object getTile( int level, int x, int y ) {		
		long idx = getTileIndex( level, x, y );
		Object tile = tiles.get( idx );
		// A tile still being loaded reads the same as an absent one.
		if ( tile == loading_tile ) tile = null;	// Tile loading
		return tile;
	}

	/**
	 * get tile specified by index, null if not loaded
	 */
	public Object getTile( long idx ) {
		Object tile;
		synchronized( tiles ) {
			tile = tiles.get( idx );
		}
		if ( tile == loading_tile ) tile = null;	// Tile loading
		return tile;
	}
	
	/**
	 * Enumerates over the whole source bounding box of the transform at its ppu.
	 */
	public TileCoordEnumerator getTileCoordEnumerator( DrawPointTransformation transform ) {
		BoundingBox bb = new BoundingBox();
		transform.getSourceBoundingBoxes().getBoundingBox( bb );
		return getTileCoordEnumerator( bb, transform.readonly_ppu );
	}

	public TileCoordEnumerator getTileCoordEnumerator( BoundingBox bb, double ppu ) {
		return new SpiralTileCoordEnumerator( this, bb, ppu );
	}

	public void getTileBoundingBox( int level, int x, int y, BoundingBox bb ) {
		int num_x = getTileNumX( level );
		int num_y = getTileNumY( level );

		// Rows count down from map_max_y, so row 0 is the top strip and bb.y is the tile's lower
		// edge. Example: with num_y 2, y 0 covers the upper half.
		bb.x = map_min_x + (double) x / num_x * ( map_max_x - map_min_x );
		bb.y = map_max_y - (double) (y+1) / num_y * ( map_max_y - map_min_y );
		bb.dx = ( map_max_x - map_min_x ) / num_x;
		bb.dy = ( map_max_y - map_min_y ) / num_y;
	}

	/**
	 * all tiles
	 */
	protected LOHashtable tiles = new LOHashtable();

	/**
	 * used to mark tiles that are currently being loaded
	 */
	protected Object loading_tile = new Object();

	/**
	 * request loading of tiles asynchronously
	 */
	public void requestLoad( BoundingBox bb, double ppu ) {
		// The load thread is created on the first asynchronous request.
		if ( tile_load_thread == null ) {
			tile_load_thread = new TileLoadThread( this );
			tile_load_thread.start();
		}

		SpiralTileCoordEnumerator tile_enum = new SpiralTileCoordEnumerator( this, bb, ppu );
		// Marking and queueing happen under one lock, with the marker stored first, so a tile is
		// queued at most once while its entry stays in the table.
		synchronized( tiles ) {
			while ( tile_enum.nextTile() ) {
				long idx = getTileIndex( tile_enum.level, tile_enum.x, tile_enum.y );
				if ( tiles.get( idx ) == null ) {
					tiles.put( idx, loading_tile );
					tile_load_thread.queueForLoading( tile_enum.level, tile_enum.x, tile_enum.y );
				}
			}
		}
	}

	/**
	 * load all tiles synchronously
	 */
	public void load( BoundingBox bb, double ppu ) throws Exception {
		TileCoordEnumerator tile_enum = new TileCoordEnumerator( this, bb, ppu );
		while ( tile_enum.nextTile() ) {
			loadTileIntoDatabase( tile_enum.level, tile_enum.x, tile_enum.y );
		}
	}

	/**
	 * load one tile
	 */
	protected void loadTileIntoDatabase( int level, int x, int y ) throws Exception {
		long idx = getTileIndex( level, x, y );
		Object tile = tiles.get( idx );

		// Already loaded tiles are skipped; a tile marked as loading is loaded here as well.
		if ( tile == null || tile == loading_tile ) {
			if ( tile == null ) tiles.put( idx, loading_tile );

			tile = loadTile( level, x, y );
			// On failure the loading marker stays, so getTile keeps returning null and requestLoad
			// does not queue this tile again until memory is cleared.
			if ( tile == null ) throw new Exception( "could not load tile (" + level + "," + x + "," + y + ")" );

			synchronized( tiles ) {
				tiles.put( idx, tile );
			}
		}
	}

	protected abstract Object loadTile( int level, int x, int y ) throws Exception;

	protected TileLoadThread tile_load_thread = null;

	public boolean hasTileLoadPending() {
		// False until the first requestLoad creates the thread.
		return ( tile_load_thread == null ) ? false : !tile_load_thread.tasks.isEmpty();
	}

	public void abortLoad() {
		if ( tile_load_thread != null ) tile_load_thread.abort();
	}

	/**
	 * dispose of all tiles that are not visible
	 */
	public void clearMemory( BoundingBox bb, double ppu ) {
		// Keeps only the entries the enumerator yields for this view, loading markers included.
		// Everything else is dropped and would be requested again later.
		LOHashtable new_tiles = new LOHashtable();
		
		synchronized( tiles ) {
			TileCoordEnumerator tile_enum = new TileCoordEnumerator( this, bb, ppu );
			while ( tile_enum.nextTile() ) {
				long id = getTileIndex( tile_enum.level, tile_enum.x, tile_enum.y );
				Object tile = tiles.get( id );
				if ( tile != null ) new_tiles.put( id, tile );
			}

			Debug.output( "TileLoader.clearMemory(): " + tiles.size() + " -> " + new_tiles.size() );

			tiles = new_tiles;
		}
	}
	
	/**
	 * clear memory completely
	 */
	public void clearMemory() {
		tiles = new LOHashtable();
	}

	/**
	 * Only interrupts; the thread reference is kept.
	 */
	public void dispose() {
		if ( tile_load_thread != null ) tile_load_thread.interrupt();
	}
}
