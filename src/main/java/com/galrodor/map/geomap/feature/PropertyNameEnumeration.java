/*
 * Walks the pattern's property_names array from the start, returning one name per nextElement
 * call. It throws NoSuchElementException once the array is exhausted.
 */
package com.galrodor.map.geomap.feature;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the property names a FeatureWildcardPattern tests, in pattern order. The type is not
 * a property and is not enumerated.
 */
public class PropertyNameEnumeration implements Enumeration
{
    String[] names;
    int pos = 0;

    public PropertyNameEnumeration(FeatureWildcardPattern pattern)
    { names = pattern.property_names; }

    public boolean hasMoreElements()
    { return(names != null && pos < names.length); }

    public Object nextElement()
    {
        if(!hasMoreElements())
        { throw new NoSuchElementException(); }
        return(names[pos++]);
    }
}
