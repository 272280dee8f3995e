/*
 * Maps typecodes to FeatureDescriptions built from an SDF node, one per key; getFeatureDescription
 * looks them up by typecode.
 */
package com.galrodor.map.geomap.feature.model;

import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The feature types that can be edited: every sub node of the "typeModel" node is one
 * FeatureDescription, keyed by typecode.
 */
public class FeatureTypeModel implements Initializable
{
    protected Hashtable descriptions = new Hashtable();

    public void init(SDFNode props, StreamLocator locator) throws Exception
    {
        // Cleared first, so a second init drops types missing from the new node.
        descriptions.clear();
        for(Enumeration keys = props.getKeys(); keys.hasMoreElements();)
        {
            FeatureDescription fd = new FeatureDescription();
            fd.init(props.getSDFNode((String)keys.nextElement()), locator);
            // Keyed by the description's type; a later description with the same type replaces the
            // earlier one.
            descriptions.put(fd.getType(), fd);
        }
    }

    /** Returns null for a type the model does not describe. */
    public FeatureDescription getFeatureDescription(String type)
    { return((FeatureDescription)descriptions.get(type)); }
}
