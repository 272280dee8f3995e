/*
 * When tracking is on, this listener recentres the map once the current position moves too far
 * from the middle of the view. Every fix is first passed to the guidance module, and it is checked
 * against the view only while trackPosition is set.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.MapNavigator;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;

class ShowPositionLocationListener implements LocationListener
{
	/**
	 * Limit in the scaled coordinates below: 0.5 means halfway from the centre to an edge.
	 */
	static final double LOCATION_OFFSET = 0.5;

	GuidanceModule guidanceModule = null;
	/**
	 * Scratch point reused on every update; transform overwrites it with view coordinates.
	 */
	DoublePoint p = new DoublePoint();

	public ShowPositionLocationListener(GuidanceModule guidanceModule)
	{
		this.guidanceModule = guidanceModule;
	}

	public void onLocationChanged(Location location)
	{
		guidanceModule.updateLocation(location);

		if(guidanceModule.trackPosition)
		{
			double lon = location.posX;
			double lat = location.posY;

			MapNavigator nav = guidanceModule.mapComponent.getMapNavigator();
			DrawPointTransformation t = nav.getTransformation();

			p.x = lon;
			p.y = lat;

			// position relative to the view center, scaled so the view edges are at +/-1
			double rel_dx = Double.MAX_VALUE;
			double rel_dy = Double.MAX_VALUE;
			// If the transformation is invalid or cannot map the point, both values stay at
			// MAX_VALUE and the map is always recentred.
			if(t.isValid() && t.transform(p))
			{
				BoundingBox b = t.getTargetBoundingBox();
				double dx_half = b.dx/2;
				double dy_half = b.dy/2;

				// With b.x 0, b.dx 200 and p.x 160, dx_half is 100 and rel_dx is 0.6, which
				// exceeds the limit and forces a recentre.
				rel_dx = (p.x - (b.x+dx_half))/dx_half;
				rel_dy = (p.y - (b.y+dy_half))/dy_half;
			}

			if(Math.abs(rel_dx) >= LOCATION_OFFSET || Math.abs(rel_dy) >= LOCATION_OFFSET)
			{
				t.setPosition(lon, lat);
				// Animation is switched off only around setTransformation, so the jump to the new
				// centre is applied directly.
				nav.enableAnimation(false);
				nav.setTransformation(t);
				nav.enableAnimation(true);
			}
		}
	}
}
