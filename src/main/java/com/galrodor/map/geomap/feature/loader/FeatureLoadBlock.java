/*
 * Merges several FeatureLoadRequests into one block. The constructor walks the requests once,
 * adding every bounding box to a single region and widening the ppu range, so a loader can serve
 * them all together. object_ids starts null and neither constructor sets it.
 */
package com.galrodor.map.geomap.feature.loader;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;

/**
 * Requests that are loaded together. region is the union of the requests' regions and
 * min_ppu/max_ppu the range of their pixel_per_unit. When object_ids is set, only the features
 * with these ids are asked for, wherever they are.
 */
public class FeatureLoadBlock
{
    /** Stands for a request without bounding boxes, which selects everything. */
    static final double UNBOUNDED = 1e100;

    public FeatureLoadRequest[] requests;
    public long[] object_ids = null;
    public BoundingRegion region = new BoundingRegion();
    public double min_ppu = Double.MAX_VALUE;
    public double max_ppu = -Double.MAX_VALUE;

    public FeatureLoadBlock(FeatureLoadRequest request)
    { this(new FeatureLoadRequest[] { request }); }

    public FeatureLoadBlock(FeatureLoadRequest[] requests)
    {
        this.requests = requests;
        for(int i = 0; i < requests.length; i++)
        {
            BoundingRegion r = requests[i].bounding_boxes;
            // A request without boxes adds a box spanning -1e100 to 1e100 on both axes, so the
            // union covers everything.
            if(r == null)
            { region.addBoundingBox(-UNBOUNDED, -UNBOUNDED, 2 * UNBOUNDED, 2 * UNBOUNDED); }
            else
            {
                for(int j = 0; j < r.getBoundingBoxNum(); j++)
                {
                    BoundingBox bb = r.getBoundingBoxAt(j);
                    region.addBoundingBox(bb.x, bb.y, bb.dx, bb.dy);
                }
            }
            // min_ppu starts at Double.MAX_VALUE and max_ppu at its negative, so after one request
            // both equal that request's pixel_per_unit. With an empty array they keep their start
            // values, min above max.
            min_ppu = Math.min(min_ppu, requests[i].pixel_per_unit);
            max_ppu = Math.max(max_ppu, requests[i].pixel_per_unit);
        }
    }

    public String toString()
    {
        String s = "";
        for(int i = 0; i < requests.length; i++)
        { s += "request " + i + ":\n" + requests[i]; }
        if(object_ids != null)
        { s += "object ids: " + object_ids.length + "\n"; }
        return(s);
    }
}
