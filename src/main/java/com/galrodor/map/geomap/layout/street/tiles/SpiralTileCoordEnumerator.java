/*
 * Enumerates the current tile range in an outward square spiral from the centre tile. Each
 * nextTile call steps, skips positions outside the range, and returns false once a position is
 * outside in both x and y.
 */
package com.galrodor.map.geomap.layout.street.tiles;

import com.galrodor.map.geomap.geo.BoundingBox;

public class SpiralTileCoordEnumerator extends TileCoordEnumerator {
	int edge_counter;
	int edge_size;
	
	public SpiralTileCoordEnumerator(TileLoader _loader, BoundingBox _bounds, double _ppu) {
		loader = _loader;
		reset(_bounds, _ppu);
	}
	
	public void reset(BoundingBox _bounds, double _ppu) {
		super.reset(_bounds, _ppu);
	
		edge_size = 1;
		edge_counter = 0;
	}
	
	public boolean nextTile() {
		boolean x_out, y_out;
		
		do {
			if(edge_counter == edge_size) {
				edge_counter = 0;
				edge_size += 2;
			}
		
			if(edge_size == 1) {
				// Integer midpoint: columns 2 to 5 give centre 3.
				x = (start_tile_x+end_tile_x)/2;
				y = (start_tile_y+end_tile_y)/2;
			}
			else {
				// From centre (c,c), size 3 visits (c+1,c), (c+1,c+1), (c,c+1), and size 5 then
				// steps x-1 once, y-1 twice and x+1 twice.
				if(edge_size%4 == 3) {
					if(edge_counter == 0) {
						x += 1;
					}
					else if(edge_counter <= edge_size/2)
						y += 1;
					else
						x -= 1;
				}
				else {
					if(edge_counter == 0)
						x -= 1;
					else if(edge_counter <= edge_size/2)
						y -= 1;
					else 
						x += 1;
				}
			}
			++edge_counter;
			
			x_out = (x < start_tile_x || x > end_tile_x);
			y_out = (y < start_tile_y || y > end_tile_y);
			
			if(x_out && y_out) return false;
		} while(x_out || y_out);
		
		return true;
	}
}
