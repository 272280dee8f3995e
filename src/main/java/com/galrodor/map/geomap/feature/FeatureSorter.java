/*
 * Computes one numeric key per feature, sorts an array of input indices by those keys, then copies
 * the features into the output buffer in that index order. Keys are computed once up front rather
 * than inside the comparator. NaN stands for a missing or unparsable value, so the comparator can
 * push such features to the end whichever direction is chosen.
 */
package com.galrodor.map.geomap.feature;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Orders features for labeling. Type 1 sorts by an integer property, 2 by a floating point
 * property, 3 by the area of the bounding box; anything else keeps the order. Features without a
 * parsable value come last. Sorting is descending unless up is set.
 */
public class FeatureSorter
{
    protected String property;
    protected int type;
    protected boolean up;

    public FeatureSorter(String property, int type, boolean up)
    {
        this.property = property;
        this.type = type;
        this.up = up;
    }

    /** Replaces the content of out by the features of in, sorted; the sort is stable. */
    public void sort(ObjectBuffer in, ObjectBuffer out)
    {
        // keys and order are both indexed by input position. Sorting Integer objects with
        // Arrays.sort keeps equal keys in input order, which is what makes the sort stable.
        final double[] keys = new double[in.size];
        Integer[] order = new Integer[in.size];
        BoundingBox bb = new BoundingBox();
        for(int i = 0; i < in.size; i++)
        {
            order[i] = Integer.valueOf(i);
            keys[i] = getKey((Feature)in.obj[i], bb);
        }
        if(type >= 1 && type <= 3)
        {
            Arrays.sort(order, new Comparator()
            {
                public int compare(Object a, Object b)
                {
                    double ka = keys[((Integer)a).intValue()];
                    double kb = keys[((Integer)b).intValue()];
                    // NaN always goes last, whatever up says: keys [3, NaN, 5] sorted descending
                    // give the order 2, 0, 1.
                    if(Double.isNaN(ka) || Double.isNaN(kb))
                    { return(Double.isNaN(ka) ? (Double.isNaN(kb) ? 0 : 1) : -1); }
                    return(up ? Double.compare(ka, kb) : Double.compare(kb, ka));
                }
            });
        }
        out.clear();
        for(int i = 0; i < order.length; i++)
        { out.addObject(in.obj[order[i].intValue()]); }
    }

    /** NaN when the feature has no usable value. */
    protected double getKey(Feature f, BoundingBox bb)
    {
        if(type == 3)
        {
            // Type 3 ignores the property. The one bb passed in is refilled for every feature
            // instead of allocating a new one each time.
            f.shape.getBoundingBox(bb);
            return(bb.dx * bb.dy);
        }
        Object o = (property == null) ? null : f.properties.getProperty(property);
        if(o == null)
        { return(Double.NaN); }
        // Type 1 accepts only whole numbers, so "12.5" yields NaN for type 1 but 12.5 for type 2.
        try
        { return((type == 1) ? Long.parseLong(o.toString().trim()) : Double.parseDouble(o.toString().trim())); }
        catch(NumberFormatException e)
        { return(Double.NaN); }
    }
}
