/*
 * An ordered, growable list of guidance maneuvers that can be searched by route shape point.
 */
package com.galrodor.map.geomap.feature.navigation;

import com.galrodor.map.geomap.util.buffer.ObjectBuffer;

/**
 * The maneuvers of a route, in driving order.
 */
public class WayDescription
{
    protected ObjectBuffer items = new ObjectBuffer();

    public void addItem(WayDescriptionItem item)
    { items.addObject(item); }

    public int getNumOfItems()
    { return(items.size); }

    public WayDescriptionItem getItem(int index)
    { return((WayDescriptionItem)items.obj[index]); }

    /**
     * The index of the next maneuver for a position on the route segment starting at shape point
     * point_index, that is the first item whose crossing lies behind that point; -1 if none.
     */
    public int getItemIndexByPointIndex(int point_index)
    {
        // Items without a crossing are skipped. Example: with crossings at point indexes 0, 5 and
        // 9, point_index 5 returns 2, since the crossing must lie strictly beyond.
        for(int i = 0; i < items.size; i++)
        {
            CrossingDescriptionItem c = getItem(i).crossing;
            if(c != null && c.pointIndex > point_index)
            { return(i); }
        }
        return(-1);
    }
}
