package com.galrodor.map.geomap.gui.guidance;

/**
 * Sensor readings a location producer may pass on besides positions (see
 * LocationListener.onSensorChanged). No producer here reads sensors yet.
 */
public class SensorData
{
}
