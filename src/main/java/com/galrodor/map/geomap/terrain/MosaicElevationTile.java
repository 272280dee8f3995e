/*
 * Plain holder with public fields and no behaviour.
 */
package com.galrodor.map.geomap.terrain;

/**
 * One loaded elevation tile: heights with a border of 2 cells, gradients (angles in degrees) with
 * a border of 1 cell, filled by MosaicTileLoader.
 */
public class MosaicElevationTile {
	public int level, x, y;
	public short[][] data;
	public byte[][] grad_x, grad_y;
}
