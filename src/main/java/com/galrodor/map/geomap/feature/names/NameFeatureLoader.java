/*
 * Loader capability: returns the results of a NameTask as a NameEnumeration.
 */
package com.galrodor.map.geomap.feature.names;

/**
 * A loader that can search the names of its features.
 */
public interface NameFeatureLoader
{
    public NameEnumeration getNames(NameTask task);
}
