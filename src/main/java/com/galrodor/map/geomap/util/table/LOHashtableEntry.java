/*
 * Singly linked bucket node holding a primitive long key; clone copies the chain recursively, one
 * stack frame per entry, without super.clone.
 */
package com.galrodor.map.geomap.util.table;

/**
 * One entry of an LOHashtable bucket chain.
 */
public class LOHashtableEntry
{
	public long key;
	public Object value;
	public LOHashtableEntry next;

	/**
	 * Copies this entry and the rest of its chain; the values are shared.
	 */
	public Object clone()
	{
		LOHashtableEntry e = new LOHashtableEntry();
		e.key = key;
		e.value = value;
		e.next = (next != null) ? (LOHashtableEntry) next.clone() : null;
		return e;
	}
}
