/*
 * Splits a pattern once into alternating literal texts and property names, then fills in a
 * feature's property values on each getString call. The list of distinct names tells callers which
 * properties a feature needs for the text.
 */
package com.galrodor.map.geomap.feature;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Builds a text from feature properties with a pattern such as "${name} (${ref})".
 */
public class FeatureStringFactory
{
    /** texts and property names alternate, starting with a text */
    protected String[] parts;
    protected Vector property_names = new Vector();

    /** Throws IllegalArgumentException for a "${" without closing "}". */
    public FeatureStringFactory(String pattern)
    {
        Vector vec = new Vector();
        int pos = 0;
        int open;
        // Each pass takes the text before "${" and the name up to the next "}". For example
        // "${name} (${ref})" gives the parts "", "name", " (", "ref", ")". So parts always has an
        // odd length, with names at the odd indices.
        while((open = pattern.indexOf("${", pos)) >= 0)
        {
            int close = pattern.indexOf('}', open);
            if(close < 0)
            { throw new IllegalArgumentException("missing '}' in '" + pattern + "'"); }
            String name = pattern.substring(open + 2, close);
            vec.addElement(pattern.substring(pos, open));
            vec.addElement(name);
            if(!property_names.contains(name))
            { property_names.addElement(name); }
            pos = close + 1;
        }
        vec.addElement(pattern.substring(pos));
        parts = new String[vec.size()];
        vec.copyInto(parts);
    }

    /** Returns null when the feature lacks one of the properties. */
    public String getString(Feature feature)
    {
        StringBuffer sb = new StringBuffer(parts[0]);
        // Steps over name/text pairs and relies on the odd length, so parts[i + 1] always exists.
        // Any missing property gives up on the whole string.
        for(int i = 1; i < parts.length; i += 2)
        {
            Object value = feature.properties.getProperty(parts[i]);
            if(value == null)
            { return(null); }
            sb.append(value).append(parts[i + 1]);
        }
        return(sb.toString());
    }

    /** The names of the properties used, each once. */
    public Enumeration getProperties()
    { return(property_names.elements()); }
}
