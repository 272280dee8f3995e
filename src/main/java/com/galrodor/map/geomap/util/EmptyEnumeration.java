/*
 * Every call ends the enumeration at once: hasMoreElements answers false, and nextElement throws
 * NoSuchElementException.
 */
package com.galrodor.map.geomap.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A java.util.Enumeration without elements.
 */
public class EmptyEnumeration implements Enumeration
{
	/**
	 * One shared instance is enough, since the class holds no state.
	 */
	public static final EmptyEnumeration INSTANCE = new EmptyEnumeration();

	public boolean hasMoreElements()
	{
		return false;
	}

	public Object nextElement()
	{
		throw new NoSuchElementException();
	}
}
