/*
 * Adds compass headings to a GPS producer. onLocationUpdate stores each new location and
 * onSensorChanged remembers the azimuth; both pass the newest location through turn before handing
 * it to the listener. Every state change (sensor manager, enable, listeners) calls start or stop,
 * and start acts only when the producer is enabled and a listener exists.
 */
package com.galrodor.android.geomap.routing;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.gui.guidance.LocationListener;

/**
 * Locations of the LocationManager's providers, turned to the compass heading once the orientation
 * sensor has given one (else they point along the bearing). A new heading is passed on with the
 * last location. The providers and sensors are used only while the producer is enabled and has
 * listeners.
 */
public class LocationProducerAndroid extends GPSLocationProducer implements SensorEventListener
{
	SensorManager sensorManager = null;
	Sensor[] sensors = null;
	boolean enabled = true;

	/** The last azimuth in degrees clockwise from north, NaN before the first. */
	float azimuth = Float.NaN;

	/** sensors may hold null for sensors the device lacks. */
	public void setSensorManager(SensorManager sm, Sensor[] sensors)
	{
		// Unregisters from the old manager before swapping, then registers with the new sensors if
		// start allows it.
		stop();
		sensorManager = sm;
		this.sensors = sensors;
		start();
	}

	public void enable(boolean value)
	{
		enabled = value;
		if (value)
			start();
		else
			stop();
	}

	public void addLocationListener(LocationListener listener)
	{
		super.addLocationListener(listener);
		start();
	}

	public void removeLocationListener(LocationListener listener)
	{
		super.removeLocationListener(listener);
		// Stops only when the inherited listener field has become null.
		if (this.listener == null)
			stop();
	}

	public void start()
	{
		if (enabled && listener != null)
		{
			super.start();
			// Without a manager the location providers still start. Null slots for sensors the
			// device lacks are skipped.
			for (int i = 0; sensorManager != null && i < sensors.length; i++)
			{
				if (sensors[i] != null)
					sensorManager.registerListener(this, sensors[i], SensorManager.SENSOR_DELAY_UI);
			}
		}
	}

	public void stop()
	{
		super.stop();
		if (sensorManager != null)
			sensorManager.unregisterListener(this);
	}

	public void onLocationUpdate(android.location.Location location)
	{
		Location nl = insertLocation(location);
		turn(nl);
		if (listener != null)
			listener.onLocationChanged(nl);
	}

	public void onSensorChanged(SensorEvent event)
	{
		// Any registered sensor's first value overwrites the azimuth.
		azimuth = event.values[0];
		// With no stored location yet, a heading alone is not reported.
		if (listener != null && locationNum > 0)
		{
			Location nl = locations[locationNum - 1];
			turn(nl);
			listener.onLocationChanged(nl);
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	void turn(Location location)
	{
		if (!Float.isNaN(azimuth))
		{
			double phi = Math.toRadians(azimuth);
			// Clockwise from north gives x = sin and y = cos; e.g. 90 degrees (east) gives dirX 1
			// and dirY 0.
			location.dirX = Math.sin(phi);
			location.dirY = Math.cos(phi);
		}
	}
}
