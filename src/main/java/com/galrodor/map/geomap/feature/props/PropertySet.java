/*
 * Declares how a feature's named values are read, written and removed, and how their names are
 * listed.
 */
package com.galrodor.map.geomap.feature.props;

import java.util.Enumeration;

/**
 * The named values of a feature. Values are usually Strings, but layers and loaders also keep
 * other objects (IntHolder, DoublePoint, RenderImage, ...) here.
 */
public interface PropertySet
{
    /** Returns null when the property is not set. */
    public Object getProperty(String name);

    /**
     * ArrayPropertySet treats a null value as removal; EmptyPropertySet ignores every write.
     */
    public void setProperty(String name, Object value);

    public void removeProperty(String name);

    /** Enumerates the names as Strings. */
    public Enumeration getPropertyNames();
}
