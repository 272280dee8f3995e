/*
 * Cursor over a bucket array: index counts down from table.length, and entry holds the next entry
 * to return.
 */
package com.galrodor.map.geomap.util.table;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Walks the entries of an LOHashtable table from the last bucket to the first, each chain from
 * its head. LOKeyEnumerator walks in the same order.
 */
public class LOValueEnumerator implements Enumeration
{
	LOHashtableEntry[] table;
	int index;
	LOHashtableEntry entry = null;

	public LOValueEnumerator(LOHashtableEntry[] table)
	{
		this.table = table;
		index = table.length;
	}

	public boolean hasMoreElements()
	{
		// Advances past empty buckets, so repeated calls without nextEntry do nothing more.
		// Example: buckets 1 (a then b) and 3 (c) give c, a, b.
		while(entry == null && index > 0)
			entry = table[--index];
		return entry != null;
	}

	LOHashtableEntry nextEntry()
	{
		if(!hasMoreElements())
			throw new NoSuchElementException();
		LOHashtableEntry e = entry;
		entry = e.next;
		return e;
	}

	public Object nextElement()
	{
		return nextEntry().value;
	}
}
