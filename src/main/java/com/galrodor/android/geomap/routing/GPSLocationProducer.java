/*
 * Adapts location fixes into the map's own Location type, keeps the five most recent in a buffer,
 * and forwards each new fix to the registered listeners. A location manager set through
 * setLocationManager clears the history and seeds it with the last known fix, if there is one.
 * Each update from onLocationUpdate is stored first and then passed to the listener chain built by
 * addLocationListener and removeLocationListener.
 */
package com.galrodor.android.geomap.routing;

import android.location.LocationManager;

import com.galrodor.android.util.MultiLocationListener;
import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.gui.guidance.LocationListener;
import com.galrodor.map.geomap.gui.guidance.LocationListenerChain;
import com.galrodor.map.geomap.gui.guidance.LocationProducer;

public class GPSLocationProducer extends MultiLocationListener implements LocationProducer
{
	/**
	 * Slots are created once and reused, ordered oldest to newest, so the object handed to
	 * listeners is overwritten by later fixes.
	 */
	Location[] locations = null;
	/**
	 * Number of filled slots, from 0 to locations.length; the newest fix is at locationNum-1.
	 */
	int locationNum = 0;

	LocationListener listener = null;

	public GPSLocationProducer()
	{
		super();
		locations = new Location[5];
		for(int i=0; i<locations.length; i++)
			locations[i] = new Location();
	}

	@Override
	public void addLocationListener(LocationListener listener)
	{
		this.listener = LocationListenerChain.concat(this.listener, listener);
	}

	@Override
	public void removeLocationListener(LocationListener listener)
	{
		this.listener = LocationListenerChain.remove(this.listener, listener);
	}

	public void setLocationManager(LocationManager lm)
	{
		setLocationManager(lm, new String[]{ LocationManager.GPS_PROVIDER });
	}

	public void setLocationManager(LocationManager lm, String[] providers)
	{
		super.setLocationManager(lm, providers);
		// Only the count is reset, so old slot contents become invisible rather than cleared.
		locationNum = 0;

		if(lm != null)
		{
			android.location.Location location = getLastKnownLocation(lm, providers);
			if(location != null)
				insertLocation(location);
		}
	}

	public boolean getLastLocation(Location dest)
	{
		if(locationNum >= 1)
		{
			dest.copyFrom(locations[locationNum-1]);
			return true;
		}

		return false;
	}

	/**
	 * Copies the newest entries, oldest first, into dest, whose elements must already exist; with
	 * 5 stored and dest.length 3, shift is 2 and slots 2 to 4 are copied.
	 */
	public int getLastLocations(Location[] dest)
	{
		int num = Math.min(locationNum, dest.length);
		int shift = locationNum - num;
		for(int i=0; i<num; i++)
			dest[i].copyFrom(locations[i + shift]);
		return num;
	}

	public static void convertLocation(android.location.Location androidLocation, Location dest)
	{
		dest.posX = androidLocation.getLongitude();
		dest.posY = androidLocation.getLatitude();

		// Bearing is in degrees clockwise from north; 0 gives dir (0, 1) and 90 gives about (1, 0).
		double phi = androidLocation.getBearing() * (Math.PI / 180);

		dest.dirX = Math.sin(phi);
		dest.dirY = Math.cos(phi);

		dest.accuracy = androidLocation.getAccuracy();

		dest.timeStamp = androidLocation.getTime();

		dest.altitude = androidLocation.getAltitude();
	}

	protected Location insertLocation(android.location.Location loc)
	{
		Location nl;
		if(locationNum >= locations.length)
		{
			// buffer full: drop the oldest entry and reuse the last slot
			for(int i=0; i<locations.length-1; i++)
				locations[i].copyFrom(locations[i+1]);
			nl = locations[locations.length-1];
		}
		else
		{
			// Not full yet: take the next free slot and grow the count.
			nl = locations[locationNum++];
		}

		convertLocation(loc, nl);
		return nl;
	}

	public void onLocationUpdate(android.location.Location location)
	{
		// Storing before notifying lets a listener call getLastLocation and get this same fix.
		Location nl = insertLocation(location);

		if(listener != null)
			listener.onLocationChanged(nl);
	}

	@Override
	public void dispose()
	{
		stop();
	}
}
