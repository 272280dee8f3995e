/*
 * Output record that GeometryUtils.getPolylineDistance and getPolylinePosition fill; callers
 * allocate it and read the fields afterwards.
 */
package com.galrodor.map.geomap.geo;

/**
 * Where a position lies on a polyline: the point (posX, posY), the index of the point starting its
 * segment, and its distance from the polyline start along the polyline.
 */
public class PolylineMatchInfo
{
	public double posX;
	public double posY;
	public int prevIndex;
	public double fullMatchDistance;
}
