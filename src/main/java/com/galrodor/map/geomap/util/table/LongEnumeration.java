/*
 * Enumeration shape for long keys, so no value is boxed into a Long.
 */
package com.galrodor.map.geomap.util.table;

/**
 * java.util.Enumeration for primitive long elements.
 */
public interface LongEnumeration
{
	boolean hasMoreElements();

	long nextElement();
}
