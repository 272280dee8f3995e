/*
 * Extends FeatureSelector with what to load, and the copy constructor carries those settings over.
 * The constructor taking a plain FeatureSelector keeps the defaults: shapes on, all properties.
 */
package com.galrodor.map.geomap.feature.loader;

import com.galrodor.map.geomap.feature.FeatureSelector;

/**
 * A selector that also tells the loader what to load: the shapes, and which properties (null means
 * all of them).
 */
public class FeatureLoadRequest extends FeatureSelector
{
    public boolean load_shape = true;
    public String[] load_properties = null;

    public FeatureLoadRequest()
    {}

    public FeatureLoadRequest(FeatureSelector fs)
    { super(fs); }

    public FeatureLoadRequest(FeatureLoadRequest r)
    {
        super(r);
        load_shape = r.load_shape;
        // The array is shared with r, not copied, so changing its elements affects both requests.
        load_properties = r.load_properties;
    }

    public String toString()
    {
        String s = super.toString() + "load_shape = " + load_shape + "\nload_properties =";
        for(int i = 0; load_properties != null && i < load_properties.length; i++)
        { s += " " + load_properties[i]; }
        return(s + "\n");
    }
}
