package com.galrodor.map.geomap.feature.names;

/**
 * A single result from a search for names (e.g. location)
 */
public class Name
{
    /**
     * Marks lon/lat as unspecified. Compare against this value, not 0, because 0 is a real
     * coordinate.
     */
    public static final double INVALID_COORD = Double.MAX_VALUE;

    /**
     * The type string from definition of the feature type
     */
    public String type = null;

    /**
     * The symbolic name for this entry (this is the returned match for the query)
     */
    public String value = null;

    /**
     * A string which is appended to the name to specify a location like a city
     */
    public String extension = null;

    /**
     * The IDs of features to which this name refers.
     */
    public long[] featureIds = null;

    /**
     * The number of entries in the featureIds array that are valid
     */
    public int featureIdsNum = 0;

    /**
     * The geographical longitude for this name.
     * Unspecified if @a lon == @a INVALID_COORD.
     */
    public double lon = INVALID_COORD;

    /**
     * The geographical latitude for this name.
     * Unspecified if @a lat == @a INVALID_COORD.
     */
    public double lat = INVALID_COORD;

    /**
     * A user object that can be used to get the associated feature
     */
    public Object tag = null;

    public Name()
    {
    }

    /**
     * A shallow copy. The featureIds array and tag are shared with orig, so a change to their
     * contents shows in both objects.
     */
    public void copyFrom(final Name orig)
    {
        type = orig.type;
        value = orig.value;
        extension = orig.extension;
        featureIds = orig.featureIds;
        featureIdsNum = orig.featureIdsNum;
        lon = orig.lon;
        lat = orig.lat;
        tag = orig.tag;
    }

    /**
     * Writes only type, value, extension, the count of valid feature IDs and tag. Coordinates are
     * not written.
     */
    public void toStringBuffer(final StringBuffer result)
    {
        result.append(type).append('=').append(value);
        result.append(", ext=").append(extension);
        result.append(", fids=").append(featureIdsNum);
        result.append(", obj=").append(tag);
    }

    public String toString()
    {
        final StringBuffer result = new StringBuffer();
        toStringBuffer(result);
        return result.toString();
    }
}
