/*
 * Holds one name and one value to compare; copyFrom overwrites both fields with another pattern's.
 */
package com.galrodor.map.geomap.feature.props;

/**
 * One name=value condition of a FeaturePattern.
 */
public class PropertyPattern
{
    public String name = null;
    public String value = null;

    public void copyFrom(PropertyPattern p)
    {
        name = p.name;
        value = p.value;
    }
}
