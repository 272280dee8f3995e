/*
 * Extends Location with street name and number, view direction, next position, remaining time and
 * distance and maximum speed. copyFrom and toStringBuffer first delegate to Location and then
 * handle the fields declared here.
 */
package com.galrodor.map.geomap.feature.navigation;

public class LocationTask extends Location
{
    /**
     * The street name at the position.
     */
    public String streetName = null;
    /**
     * The street number at the position.
     */
    public String streetNumber = null;
    /**
     * The view direction.
     */
    public double viewDirX = 0.0;
    public double viewDirY = 0.0;

    /**
     * The next position.
     */
    public double nextX = 0.0;
    public double nextY = 0.0;

    /**
     * The remaining distance on the road.
     */
    public double roadDistance = -1.0;
    /**
     * The remaining time on the road.
     */
    public double remainTime = 0.0;
    /**
     * The maximum speed for the road.
     */
    public double maxSpeed = -1.0;


    public LocationTask()
    {
    }

    /**
     * Accepts any Location and always copies the base fields; the fields declared here are copied
     * only when orig is a LocationTask, and otherwise keep their current values.
     */
    public void copyFrom(final Location orig)
    {
        super.copyFrom(orig);
        if(orig instanceof LocationTask)
        {
            final LocationTask locTask = (LocationTask)orig;

            streetName = locTask.streetName;
            streetNumber = locTask.streetNumber;
            viewDirX = locTask.viewDirX;
            viewDirY = locTask.viewDirY;
            nextX = locTask.nextX;
            nextY = locTask.nextY;
            remainTime = locTask.remainTime;
            roadDistance = locTask.roadDistance;
            maxSpeed = locTask.maxSpeed;
        }
    }

    /**
     * Appends after the Location text; maxSpeed is not printed, and the street name and number
     * appear only when non-null.
     */
    public void toStringBuffer(final StringBuffer result)
    {
        super.toStringBuffer(result);
        result.append("  viewDir:(");
        result.append(viewDirX);
        result.append(",");
        result.append(viewDirY);
        result.append(")");
        result.append("  next:(");
        result.append(nextX);
        result.append(",");
        result.append(nextY);
        result.append(") remain time: ");
        result.append(remainTime);
        result.append(", road distance: ");
        result.append(roadDistance);
        if(streetName != null)
        {
            result.append(" name: ");
            result.append(streetName);
        }
        if(streetNumber != null)
        {
            result.append(" nr: ");
            result.append(streetNumber);
        }
    }

    /**
     * Builds the text through toStringBuffer, so a subclass overriding that method also changes
     * toString.
     */
    public String toString()
    {
        final StringBuffer result = new StringBuffer();
        toStringBuffer(result);
        return result.toString();
    }
}
