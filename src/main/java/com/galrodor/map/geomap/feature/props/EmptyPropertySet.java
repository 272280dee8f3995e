/*
 * Always reports no properties: lookups return null, writes and removals do nothing, and the name
 * enumeration is empty, so the single INSTANCE can be shared by any number of features.
 */
package com.galrodor.map.geomap.feature.props;

import java.util.Collections;
import java.util.Enumeration;

/**
 * A shared set without properties. Setting a property on it is ignored, so features that need
 * their own properties must replace it (see Feature.setLevel).
 */
public class EmptyPropertySet implements PropertySet
{
    public static final PropertySet INSTANCE = new EmptyPropertySet();

    public Object getProperty(String name)
    { return(null); }

    public void setProperty(String name, Object value)
    {}

    public void removeProperty(String name)
    {}

    public Enumeration getPropertyNames()
    { return(Collections.enumeration(Collections.EMPTY_LIST)); }

    public String toString()
    { return("{}"); }
}
