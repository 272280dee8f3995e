/*
 * Adapts image loading to spherical Mercator tiles that span minus pi to pi on both axes, with
 * 256-pixel tiles and base 2. Degree positions, bounding boxes and ppu are converted into Mercator
 * units before tiles are looked up.
 */
package com.galrodor.map.geomap.layout.street.tiles;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

abstract public class MercatorLoader extends ImageURLTileLoader {
	public void init(SDFNode conf, StreamLocator locator) throws Exception {
		super.init(conf, locator);
		
		map_min_x = -Math.PI;
		map_min_y = -Math.PI;
		map_max_x = Math.PI;
		map_max_y = Math.PI;
		
		tile_width = 256;
		tile_height = 256;
		
		tile_num_base = 2;
	}
	
	public boolean transformPosition(DoublePoint p) {
		p.x *=	Math.PI/180.0;
		// Latitude in degrees becomes ln(tan(pi/4 + lat/2)), so latitude 0 maps to 0.
		p.y = Math.log(Math.tan(Math.PI/4.0+p.y*(Math.PI/180.0)/2.0));
		return true;
	}	
	public boolean inverseTransformPosition(DoublePoint p) {
		p.x *= 180.0/Math.PI;
		p.y = (Math.atan(Math.exp(p.y))-Math.PI/4.0)*(180.0/Math.PI)*2.0;
		return true;
	}
	
	public boolean transformBoundingBox(BoundingBox bb) {
		double min_x = bb.x*(Math.PI/180.0);
		double min_y = Math.PI/4.0+bb.y*(Math.PI/180.0)/2.0;
		// Arguments near 0 or near pi/2 are the poles, where the logarithm is unbounded, so the
		// edge is pinned to the map limit of minus or plus pi.
		if(min_y < 1.0e-10) 
			min_y = -Math.PI;
		else if(min_y > 1.5707963266948965)
			min_y = Math.PI;
		else
			min_y = Math.log(Math.tan(min_y));
		
		double max_x = (bb.x+bb.dx)*(Math.PI/180.0);
		double max_y = Math.PI/4.0+(bb.y+bb.dy)*(Math.PI/180.0)/2.0;
		if(max_y < 1.0e-10)
			max_y = -Math.PI;
		else if(max_y > 1.5707963266948965)
			max_y = Math.PI;
		else
			max_y = Math.log(Math.tan(max_y));
		
		bb.x = min_x;
		bb.y = min_y;
		bb.dx = max_x-min_x;
		bb.dy = max_y-min_y;
		return true;
	}
	
	/**
	 * Units change from degrees to radians, so pixels per unit grow by 180/pi, about 57.3.
	 */
	double  transformPPU(double ppu)   { return ppu*(180.0/Math.PI); }		
}
