/*
 * Holds a fixed array of locations whose slots start null; the capacity cannot change after
 * construction.
 */
package com.galrodor.android.geomap.util;

import com.galrodor.map.geomap.feature.navigation.Location;

/**
 * Room for the latest locations, up to a fixed number.
 */
public class LocationBuffer
{
	protected Location[] locations;

	public LocationBuffer(int capacity)
	{
		locations = new Location[capacity];
	}
}
