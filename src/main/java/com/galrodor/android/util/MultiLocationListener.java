/*
 * Subclasses implement onLocationUpdate, and every onLocationChanged from the platform goes
 * straight to it, while the status and provider callbacks do nothing. setLocationManager is the
 * usual entry point: it unregisters from the old manager, stores the new manager and provider
 * list, then registers again. locationManager and providers are the state that start and stop
 * read. getLastKnownLocation works only on its own arguments, not on these fields.
 */
package com.galrodor.android.util;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Listens to several providers of a LocationManager at once and hands every location to
 * onLocationUpdate, on the main thread.
 */
public abstract class MultiLocationListener implements LocationListener
{
	/** GPS and network location. */
	public static final String[] LOCATION_PROVIDERS_ALL = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	protected LocationManager locationManager = null;
	protected String[] providers = null;

	/** Stops listening to the former manager and starts with these providers of lm. */
	public void setLocationManager(LocationManager lm, String[] providers)
	{
		stop();
		locationManager = lm;
		this.providers = providers;
		start();
	}

	/** Asks each provider the manager has for a location every second. */
	public void start()
	{
		if (locationManager != null)
		{
			for (int i = 0; i < providers.length; i++)
			{
				// Providers the manager does not know are skipped rather than requested, so a list
				// naming an absent provider still registers the others.
				if (locationManager.getAllProviders().contains(providers[i]))
					locationManager.requestLocationUpdates(providers[i], 1000, 0, this, Looper.getMainLooper());
			}
		}
	}

	public void stop()
	{
		if (locationManager != null)
			locationManager.removeUpdates(this);
	}

	/** The newest of the providers' last known locations, or null. */
	public android.location.Location getLastKnownLocation(LocationManager lm, String[] providers)
	{
		Location result = null;
		for (int i = 0; i < providers.length; i++)
		{
			Location location = lm.getAllProviders().contains(providers[i]) ? lm.getLastKnownLocation(providers[i]) : null;
			// Keeps the fix with the largest getTime. For example, gps at time 5000 and network at
			// 7000 gives the network fix. On a tie the earlier provider in the array stays,
			// because only a strictly greater time replaces it.
			if (location != null && (result == null || location.getTime() > result.getTime()))
				result = location;
		}
		return result;
	}

	public abstract void onLocationUpdate(Location location);

	public void onLocationChanged(Location location)
	{
		onLocationUpdate(location);
	}

	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	public void onProviderEnabled(String provider)
	{
	}

	public void onProviderDisabled(String provider)
	{
	}
}
