/*
 * A name search result with no names; INSTANCE holds no state, so it can be shared.
 */
package com.galrodor.map.geomap.feature.names;

public class EmptyNameEnumeration implements NameEnumeration
{
    public static final NameEnumeration INSTANCE = new EmptyNameEnumeration();

    public boolean nextName(Name name)
    { return(false); }
}
