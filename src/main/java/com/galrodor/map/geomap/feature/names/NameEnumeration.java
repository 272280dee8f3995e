package com.galrodor.map.geomap.feature.names;

/**
 * Results of a name search.
 */
public interface NameEnumeration
{
    /** Fills name with the next result; returns false at the end. */
    public boolean nextName(Name name);
}
