/*
 * Lets an object compare itself with any other object; SortedVector orders its elements with it.
 */
package com.galrodor.map.geomap.util;

public interface ComparableObject
{
	int compareToObject(Object o);
}
