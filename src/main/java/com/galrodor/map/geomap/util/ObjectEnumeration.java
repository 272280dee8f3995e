/*
 * One-method walk contract; ThreadSafeEnumeration implements it over an array snapshot.
 */
package com.galrodor.map.geomap.util;

/**
 * Enumeration without a hasMore test: nextObject returns null at the end, so null elements
 * cannot be enumerated.
 */
public interface ObjectEnumeration
{
	Object nextObject();
}
