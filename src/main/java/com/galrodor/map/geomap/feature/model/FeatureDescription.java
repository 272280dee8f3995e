/*
 * Builds the description of one feature type from an SDF node. init takes the type from the node's
 * name and creates one PropertyDescription per key of the "properties" sub node, in the order
 * getKeys yields them, each with the same locator.
 */
package com.galrodor.map.geomap.feature.model;

import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Describes one feature type: the node name is the typecode and each entry of the "properties"
 * node is one PropertyDescription.
 */
public class FeatureDescription implements Initializable
{
    protected String type = null;
    protected PropertyDescription[] properties = new PropertyDescription[0];

    public void init(SDFNode props, StreamLocator locator) throws Exception
    {
        type = props.getName();
        // Without a properties node the type gets an empty, non-null array.
        SDFNode props_node = props.getSDFNode("properties", null);
        Vector vec = new Vector();
        if(props_node != null)
        {
            for(Enumeration keys = props_node.getKeys(); keys.hasMoreElements();)
            {
                PropertyDescription pd = new PropertyDescription();
                pd.init(props_node.getSDFNode((String)keys.nextElement()), locator);
                vec.addElement(pd);
            }
        }
        // Replaced on each init; getPropertyDescriptions returns this array itself.
        properties = new PropertyDescription[vec.size()];
        vec.copyInto(properties);
    }

    public String getType()
    { return(type); }

    public PropertyDescription[] getPropertyDescriptions()
    { return(properties); }
}
