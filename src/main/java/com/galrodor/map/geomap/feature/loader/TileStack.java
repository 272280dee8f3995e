/*
 * Keeps the finished load requests of one loader and tells whether a new request is already
 * served. filterRequest checks a new request against every stored entry with covers.
 * addFinishedRequest stores a copy and drops the entries that copy supersedes. clearUpTo shrinks
 * the stored regions when loaded data outside a region is discarded. All three are synchronized on
 * the stack, so the list is never read while another thread changes it.
 */
package com.galrodor.map.geomap.feature.loader;

import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;

/**
 * The requests a loader finished for one type pattern. A new request is dropped when a finished
 * one already covers its region with at least its detail and properties.
 */
public class TileStack
{
    /**
     * Holds the FeatureLoadRequest objects made by addFinishedRequest; clearUpTo changes their
     * regions in place.
     */
    protected ObjectBuffer finished = new ObjectBuffer();

    /** Returns null when nothing is left to load, else the request itself. */
    public synchronized FeatureLoadRequest filterRequest(FeatureLoadRequest request)
    {
        for(int i = 0; i < finished.size; i++)
        {
            // One covering entry is enough; a request is never split into covered and uncovered
            // parts.
            if(covers((FeatureLoadRequest)finished.obj[i], request))
            { return(null); }
        }
        return(request);
    }

    /** Keeps a copy; older entries the new one covers are dropped. */
    public synchronized void addFinishedRequest(FeatureLoadRequest request)
    {
        FeatureLoadRequest copy = new FeatureLoadRequest(request);
        // Walks from the end, so removing by index does not disturb the entries still to be
        // checked.
        for(int i = finished.size - 1; i >= 0; i--)
        {
            if(covers(copy, (FeatureLoadRequest)finished.obj[i]))
            { finished.removeObject(i); }
        }
        // Added only after pruning, so the new copy is never tested against itself.
        finished.addObject(copy);
    }

    /**
     * The loaded features outside the selector's region are about to be cleared, so each finished
     * region shrinks to its part inside it. The selector is returned unchanged.
     */
    public synchronized FeatureSelector clearUpTo(FeatureSelector selector)
    {
        if(selector.bounding_boxes != null)
        {
            for(int i = 0; i < finished.size; i++)
            {
                FeatureLoadRequest r = (FeatureLoadRequest)finished.obj[i];
                // A null region stands for the whole plane, so it becomes the selector's region.
                if(r.bounding_boxes == null)
                { r.setBoundingBoxes(selector.bounding_boxes); }
                else
                { r.bounding_boxes.clip(selector.bounding_boxes); }
            }
        }
        return(selector);
    }

    /**
     * f covers r when it has at least r's detail, loads shapes whenever r does, has the same id
     * string, loads every property r asks for and spans r's region. At least r's detail means a
     * pixel_per_unit as high or higher and minimum box sizes no larger. Example: f at 4 pixels per
     * unit with min_bb_width 10 passes the detail test for r at 2 with 20.
     */
    static boolean covers(FeatureLoadRequest f, FeatureLoadRequest r)
    {
        if(f.pixel_per_unit < r.pixel_per_unit || f.min_bb_width > r.min_bb_width
           || f.min_bb_height > r.min_bb_height || (r.load_shape && !f.load_shape)
           || !f.getIdString().equals(r.getIdString()))
        { return(false); }
        // A null list on f skips this check, so f accepts any r; a null list on r against a
        // non-null one on f fails.
        if(f.load_properties != null)
        {
            if(r.load_properties == null)
            { return(false); }
            // Each of r's properties must equal one of f's; order and repeats do not matter.
            for(int i = 0; i < r.load_properties.length; i++)
            {
                int j = 0;
                while(j < f.load_properties.length && !f.load_properties[j].equals(r.load_properties[i]))
                { j++; }
                if(j == f.load_properties.length)
                { return(false); }
            }
        }
        return(contains(f.bounding_boxes, r.bounding_boxes));
    }

    /** True when every box of inner lies in one box of outer; null is the whole plane. */
    static boolean contains(BoundingRegion outer, BoundingRegion inner)
    {
        if(outer == null)
        { return(true); }
        if(inner == null)
        { return(false); }
        // An inner region with no boxes is contained in anything. Each inner box must fit whole
        // into a single outer box, so a box straddling two adjacent outer boxes fails even when
        // their union covers it.
        for(int i = 0; i < inner.getBoundingBoxNum(); i++)
        {
            BoundingBox bb = inner.getBoundingBoxAt(i);
            int j = 0;
            while(j < outer.getBoundingBoxNum() && !outer.getBoundingBoxAt(j).contains(bb))
            { j++; }
            if(j == outer.getBoundingBoxNum())
            { return(false); }
        }
        return(true);
    }
}
