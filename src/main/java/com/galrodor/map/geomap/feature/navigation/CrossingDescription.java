/*
 * An ordered, growable list of crossing items. getItem reads the buffer array directly, so valid
 * indexes run from 0 to getNumOfItems() - 1.
 */
package com.galrodor.map.geomap.feature.navigation;

import com.galrodor.map.geomap.util.buffer.ObjectBuffer;

/**
 * The crossings along a route, from start to end.
 */
public class CrossingDescription
{
    protected ObjectBuffer items = new ObjectBuffer();

    public void addItem(CrossingDescriptionItem item)
    { items.addObject(item); }

    public int getNumOfItems()
    { return(items.size); }

    public CrossingDescriptionItem getItem(int index)
    { return((CrossingDescriptionItem)items.obj[index]); }
}
