/*
 * Everything happens in the constructor: it reads the properties file, registers a test provider
 * under the configured name, enables it and pushes one location built from the other keys. The
 * object holds no state after the constructor returns.
 */
package com.galrodor.android.util;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Puts a fixed location from a properties file into a test provider of the LocationManager, to try
 * location features without a fix. Keys: provider (default gps), longitude, latitude, and
 * optionally altitude, bearing and accuracy (in metres, default 10).
 */
public class TestLocationProvider
{
	public TestLocationProvider(File propertiesFile, LocationManager lm) throws IOException
	{
		Properties props = new Properties();
		FileInputStream in = new FileInputStream(propertiesFile);
		try
		{
			props.load(in);
		}
		finally
		{
			// The stream is closed in finally, so it is released even when load throws.
			in.close();
		}
		String provider = props.getProperty("provider", LocationManager.GPS_PROVIDER);
		lm.addTestProvider(provider, false, false, false, false, true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
		lm.setTestProviderEnabled(provider, true);

		Location location = new Location(provider);
		// Each value goes through Double.parseDouble or Float.parseFloat. A key that is present
		// but holds non-numeric text therefore throws NumberFormatException out of the
		// constructor, after the test provider has already been added and enabled.
		location.setLongitude(Double.parseDouble(props.getProperty("longitude", "0")));
		location.setLatitude(Double.parseDouble(props.getProperty("latitude", "0")));
		location.setAltitude(Double.parseDouble(props.getProperty("altitude", "0")));
		location.setBearing(Float.parseFloat(props.getProperty("bearing", "0")));
		location.setAccuracy(Float.parseFloat(props.getProperty("accuracy", "10")));
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		lm.setTestProviderLocation(provider, location);
	}
}
