/*
 * Holds routing and guidance options as public fields, defaulting to a car, the fastest route and
 * all guidance. The two string getters map the codes to names, and copyFrom copies every field.
 */
package com.galrodor.map.geomap.feature.navigation;

/**
 * Routing and guidance settings. vehicleType: 1 feet, 2 bicycle, 4 car, 8 truck, 16 public
 * transport. optType: 1 shortest, 2 fastest, 3 easiest. measurement: a
 * WayDescriptionTextConfig.measurementSystem. guidanceVerbosity: 0 none up to 3 high,
 * Integer.MAX_VALUE all.
 */
public class NavigationConfig
{
    /**
     * Default 4, car.
     */
    public int vehicleType = 4;
    public int optType = 2;
    public int measurement = 0;
    public String guidanceLanguage = "en";
    public String guidanceRegion = null;
    public int guidanceVerbosity = Integer.MAX_VALUE;

    public void copyFrom(NavigationConfig c)
    {
        vehicleType = c.vehicleType;
        optType = c.optType;
        measurement = c.measurement;
        guidanceLanguage = c.guidanceLanguage;
        guidanceRegion = c.guidanceRegion;
        guidanceVerbosity = c.guidanceVerbosity;
    }

    /** The name the routing profiles use; unknown types give "car". */
    public String getVehicleTypeString()
    {
        // Only the single listed codes are named; 4 and any other value, such as the bit
        // combination 3, give "car".
        switch(vehicleType)
        {
            case 1: return("feet");
            case 2: return("bicycle");
            case 8: return("truck");
            case 16: return("public");
            default: return("car");
        }
    }

    /** Unknown types give "fastest". */
    public String getOptimizationString()
    {
        switch(optType)
        {
            case 1: return("shortest");
            case 3: return("easiest");
            default: return("fastest");
        }
    }

    public String toString()
    {
        // The defaults give "vehicle=car, opt=fastest, measurement=0, language=en_null,
        // verbosity=2147483647", since a null region prints as "null".
        return("vehicle=" + getVehicleTypeString() + ", opt=" + getOptimizationString() + ", measurement=" + measurement
               + ", language=" + guidanceLanguage + "_" + guidanceRegion + ", verbosity=" + guidanceVerbosity);
    }
}
