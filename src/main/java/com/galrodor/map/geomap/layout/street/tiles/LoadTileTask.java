/*
 * Holds one tile address, a level with column and row, each starting at zero.
 */
package com.galrodor.map.geomap.layout.street.tiles;

class LoadTileTask {
	public int level = 0;
	public int x = 0;
	public int y = 0;
}
