/*
 * Holds a bitmask of allowed edits; GRANT_ALL has both bits set.
 */
package com.galrodor.map.geomap.feature.edit;

/**
 * The edits a FeatureCollection records, as bits: updating and removing features.
 */
public class EditGrantVector
{
    public static final int GRANT_UPDATE = 1;
    public static final int GRANT_REMOVE = 2;

    public static final EditGrantVector GRANT_ALL = new EditGrantVector(GRANT_UPDATE | GRANT_REMOVE);

    protected final int grants;

    public EditGrantVector(int grants)
    { this.grants = grants; }

    /**
     * Every bit of grant must be set, so isGranted(3) is true only when both update and remove are
     * granted.
     */
    public boolean isGranted(int grant)
    { return((grants & grant) == grant); }
}
