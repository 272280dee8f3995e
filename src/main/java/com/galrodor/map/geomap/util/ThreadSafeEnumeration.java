/*
 * Walks a fixed array snapshot with a cursor. vectorElements builds that snapshot from a Vector,
 * and ObjectBuffer passes in its own copy. The enumeration holds no lock itself, so one thread
 * walks it.
 */
package com.galrodor.map.geomap.util;

import java.util.Vector;

/**
 * Enumerates a copy of the elements taken when it is created, so the source may change (for
 * example a listener removing itself) while the enumeration is walked.
 */
public class ThreadSafeEnumeration implements ObjectEnumeration
{
	Object[] elements;
	int index = 0;

	/**
	 * The array is used as it is; it must not change afterwards.
	 */
	public ThreadSafeEnumeration(Object[] elements)
	{
		this.elements = elements;
	}

	/**
	 * The copy is taken under the vector's lock.
	 */
	public static ObjectEnumeration vectorElements(Vector vector)
	{
		Object[] elements;
		// Vector's own methods lock the vector, so no add or remove can fall between size() and
		// copyInto.
		synchronized(vector){
			elements = new Object[vector.size()];
			vector.copyInto(elements);
		}
		return new ThreadSafeEnumeration(elements);
	}

	public Object nextObject()
	{
		// A null element ends the walk early, because null also marks the end.
		return (index < elements.length) ? elements[index++] : null;
	}
}
