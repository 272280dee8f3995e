/*
 * A mutable value holding one measured position. copyFrom and the copy constructor take over all
 * eight fields, and toString renders them through toStringBuffer.
 */
package com.galrodor.map.geomap.feature.navigation;

/**
 * A measured position: longitude posX and latitude posY in degrees, the direction of movement as
 * a (longitude, latitude) delta, speed in m/s, altitude and accuracy in metres and the time in
 * milliseconds.
 */
public class Location
{
    public double posX = 0.0;
    public double posY = 0.0;
    public double dirX = 0.0;
    public double dirY = 0.0;
    public double speed = 0.0;
    public double altitude = 0.0;
    public double accuracy = 0.0;
    public long timeStamp = 0;

    public Location()
    {}

    public Location(Location orig)
    { copyFrom(orig); }

    /**
     * Every field is a primitive, so the copy shares nothing with orig.
     */
    public void copyFrom(Location orig)
    {
        posX = orig.posX;
        posY = orig.posY;
        dirX = orig.dirX;
        dirY = orig.dirY;
        speed = orig.speed;
        altitude = orig.altitude;
        accuracy = orig.accuracy;
        timeStamp = orig.timeStamp;
    }

    public void toStringBuffer(StringBuffer result)
    {
        // Example output: pos:(16.3,48.2)  dir:(0.0,1.0)  speed: 5.0, alt: 200.0, acc: 10.0, time:
        // 0.
        result.append("pos:(").append(posX).append(',').append(posY);
        result.append(")  dir:(").append(dirX).append(',').append(dirY);
        result.append(")  speed: ").append(speed);
        result.append(", alt: ").append(altitude);
        result.append(", acc: ").append(accuracy);
        result.append(", time: ").append(timeStamp);
    }

    public String toString()
    {
        StringBuffer result = new StringBuffer();
        toStringBuffer(result);
        return(result.toString());
    }
}
