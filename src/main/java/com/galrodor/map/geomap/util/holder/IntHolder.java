/*
 * Mutable int box, shared by reference so changes are seen.
 */
package com.galrodor.map.geomap.util.holder;

/**
 * Mutable int, used as an out parameter or as a changeable property value.
 */
public class IntHolder
{
	public int value = 0;
}
