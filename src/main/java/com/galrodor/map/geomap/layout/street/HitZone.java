/*
 * The zone is its own geometry, since it extends DoubleGeometry; item and hit_string start null.
 */
package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.geo.DoubleGeometry;

/**
 * A screen area (in target coordinates) that belongs to a drawn feature, with the text to show
 * when it is hit.
 */
public class HitZone extends DoubleGeometry
{
	public Feature item = null;
	public String hit_string = null;
}
