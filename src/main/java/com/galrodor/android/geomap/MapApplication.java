/*
 * Application-wide holder for the map component, guidance module and location producer, plus a
 * table of named objects that all activities can share. Each getter creates its object on first
 * use through a protected create method that a subclass can override. getGuidanceModule also pulls
 * in the other two, because the module is built on getMapComponent and wired to
 * getLocationProducer. cleanup releases everything and clears the tags, and the next get builds
 * fresh instances.
 */
package com.galrodor.android.geomap;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;

import com.galrodor.android.app.AppUtils;
import com.galrodor.android.geomap.routing.LocationProducerAndroid;
import com.galrodor.android.geomap.util.AndroidLogWriter;
import com.galrodor.android.util.MultiLocationListener;
import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.gui.guidance.GuidanceModule;

import java.util.Hashtable;

public class MapApplication extends Application
{
	protected AndroidLogWriter logWriter = null;
	protected MapComponentAndroid mapComponent = null;
	protected GuidanceModule guidanceModule = null;
	protected LocationProducerAndroid locationProducer = null;
	protected Hashtable<String,Object> appTags = new Hashtable<String,Object>();
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		boolean debug = AppUtils.isDebug(this);
		
		logWriter = new AndroidLogWriter();
		logWriter.enableMemoryLog(50000);
		// The memory log is always on; the Android log is on only when AppUtils.isDebug reports a
		// debug build.
		logWriter.enableAndroidLog(debug);
		Debug.setWriter(logWriter);
	}

	@Override
	public void onTerminate()
	{
		cleanup();
	}
	
	public void cleanup()
	{
		Debug.output("MapApplication.cleanup()");
		
		appTags.clear();
		
		// The guidance module, which holds both of the others, is released first, before the
		// location producer is disabled and the map component is disposed.
		if(guidanceModule != null)
		{
			guidanceModule.dispose();
			guidanceModule = null;
		}
		if(locationProducer != null)
		{
			locationProducer.enable(false);
			locationProducer = null;
		}
		if(mapComponent != null)
		{
			mapComponent.dispose();
			mapComponent = null;
		}
	}
	
	protected MapComponentAndroid createMapComponent()
	{
		Debug.output("MapApplication.createMapComponent()");
		return new MapComponentAndroid();
	}

	protected GuidanceModule createGuidanceModule()
	{
		return new GuidanceModule(getMapComponent());
	}
	
	protected LocationProducerAndroid createLocationProducer()
	{
		LocationProducerAndroid locationProducer = new LocationProducerAndroid();
		LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		locationProducer.setLocationManager(lm, MultiLocationListener.LOCATION_PROVIDERS_ALL);

		SensorManager sm = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		// Only the orientation sensor is passed; getDefaultSensor returns null on a device without
		// one.
		Sensor[] sensors = {sm.getDefaultSensor(Sensor.TYPE_ORIENTATION)};
		locationProducer.setSensorManager(sm, sensors);
		
		return locationProducer;
	}

	public MapComponentAndroid getMapComponent()
	{
		if(mapComponent == null)
			mapComponent = createMapComponent();
		
		return mapComponent;
	}
	
	public GuidanceModule getGuidanceModule()
	{
		if(guidanceModule == null)
		{
			guidanceModule = createGuidanceModule();
			guidanceModule.setLocationProducer(getLocationProducer());
		}
		return guidanceModule;
	}
	
	public LocationProducerAndroid getLocationProducer()
	{
		if(locationProducer == null)
			locationProducer = createLocationProducer();
		
		return locationProducer;
	}
	
	public void putAppTag(String name, Object obj)
	{
		// appTags is a Hashtable, so a null name or object throws NullPointerException.
		appTags.put(name, obj);
	}
	
	public Object getAppTag(String name)
	{
		return appTags.get(name);
	}
}
