/*
 * Feature filter that adds spatial tests to the exact attribute match. After the inherited match
 * passes, the feature's shape bounding box is computed into the reusable feature_bb and must meet
 * the minimum extent and, when a region is set, intersect it. setBoundingBoxes keeps its own
 * BoundingRegion; a null argument parks it in bounding_boxes_holder so a later non-null call can
 * reuse it rather than allocate. pixel_per_unit and precision are copied and printed but are not
 * read by matches.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;

public class FeatureSelector extends FeaturePattern
{
    protected BoundingRegion bounding_boxes_holder = null;
    public BoundingRegion bounding_boxes = null;
    public double min_bb_width = 0;
    public double min_bb_height = 0;
    public double pixel_per_unit = Double.MAX_VALUE;
    public double precision = Double.MAX_VALUE;

    /**
     * Scratch box, overwritten on each call to matches.
     */
    protected BoundingBox feature_bb = new BoundingBox();

    public FeatureSelector()
    {}

    public FeatureSelector(FeatureSelector fs)
    { this.copyFrom(fs); }

    /**
     * The region goes through setBoundingBoxes, so this selector keeps its own region object
     * rather than fs's reference.
     */
    public void copyFrom(FeatureSelector fs)
    {
        super.copyFrom(fs);
        this.setBoundingBoxes(fs.bounding_boxes);
        min_bb_width = fs.min_bb_width;
        min_bb_height = fs.min_bb_height;
        pixel_per_unit = fs.pixel_per_unit;
        precision = fs.precision;
    }

    /**
     * bb itself is never stored; the owned region is set to it with setTo. Null disables the
     * region test.
     */
    public void setBoundingBoxes(BoundingRegion bb)
    {
        if(bb == null)
        {
            bounding_boxes_holder = bounding_boxes;
            bounding_boxes = null;
            return;
        }

        if(bounding_boxes == null)
        {
            if(bounding_boxes_holder != null)
            { bounding_boxes = bounding_boxes_holder; }
            else
            { bounding_boxes = new BoundingRegion(); }
        }

        bounding_boxes.setTo(bb);
    }

    public boolean matches(Feature feature)
    {
        if(!super.matches(feature))
        { return(false); }

        feature.shape.getBoundingBox(feature_bb);

        // Features both narrower and lower than the minimum are rejected, so an exactly
        // horizontal or vertical line stays. The default of 0 lets any non-negative extent through.
        if(min_bb_width > feature_bb.dx && min_bb_height > feature_bb.dy)
        { return(false); }

        // A null region places no spatial limit on the feature.
        if(bounding_boxes != null)
        {
            if(!bounding_boxes.intersects(feature_bb))
            { return(false); }
        }

        return(true);
    }

    public String toString()
    {
        String s = super.toString();
        if(bounding_boxes == null)
        { s += "boundingbox = null\n"; }
        else
        { s += "boundingbox = " + bounding_boxes + "\n"; }
        s += "ppu = " + pixel_per_unit + "\n";
        s += "precision = " + precision + "\n";
        s += "min_bb_width = " + min_bb_width + "\n";
        s += "min_bb_height = " + min_bb_height + "\n";
        return(s);
    }
}
