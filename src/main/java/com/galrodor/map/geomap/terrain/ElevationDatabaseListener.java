/*
 * Callback that hands each ElevationDatabaseEvent to the listener.
 */
package com.galrodor.map.geomap.terrain;

public interface ElevationDatabaseListener {
	public void handleElevationDatabaseEvent(ElevationDatabaseEvent evt);
}
