/*
 * Tests one object and returns whether it should be kept.
 */
package com.galrodor.map.geomap.util;

public interface ObjectFilter 
{
	boolean keep(Object elem);
}
