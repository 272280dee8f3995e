/*
 * Holds one shared Criteria, set up once in a static initializer, for choosing a location provider
 * that must report bearing, may not cost money, and makes no accuracy or power demands.
 */
package com.galrodor.android.mapdroyd;

import android.location.Criteria;

public class LocationHelper
{
    private static final String CLASSTAG = LocationHelper.class.getSimpleName();
    
    /** criteria used to select a location provider */
    public final static Criteria PROVIDER_CRITERIA = new Criteria();
    
    static
    {
        PROVIDER_CRITERIA.setAccuracy(Criteria.NO_REQUIREMENT);
        PROVIDER_CRITERIA.setAltitudeRequired(false);
        PROVIDER_CRITERIA.setBearingRequired(true);
        PROVIDER_CRITERIA.setCostAllowed(false);
        PROVIDER_CRITERIA.setPowerRequirement(Criteria.NO_REQUIREMENT);
        PROVIDER_CRITERIA.setSpeedRequired(false);
    }
}
