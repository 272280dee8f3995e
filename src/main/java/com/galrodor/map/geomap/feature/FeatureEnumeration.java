/*
 * Pull-style iteration over features, where a null return ends the sequence instead of a separate
 * test.
 */
package com.galrodor.map.geomap.feature;

/**
 * Enumerates features; nextFeature() returns null at the end.
 */
public interface FeatureEnumeration
{
    public Feature nextFeature();
}
