/*
 * Carries a single int code from an elevation source to its listeners; the code is set by the
 * constructor.
 */
package com.galrodor.map.geomap.terrain;

/**
 * Sent to ElevationDatabaseListeners; the type tells what happened (MosaicTileLoader sends 1 when
 * a tile was loaded and 2 when no more tiles are pending).
 */
public class ElevationDatabaseEvent {
	public int type;

	public ElevationDatabaseEvent(int type) {
		this.type = type;
	}
}
