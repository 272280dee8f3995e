/*
 * Thin key view: it delegates to an LOValueEnumerator and returns each entry's key, throwing
 * NoSuchElementException once the entries run out.
 */
package com.galrodor.map.geomap.util.table;

/**
 * Enumerates the keys of an LOHashtable table, in the order of LOValueEnumerator.
 */
public class LOKeyEnumerator implements LongEnumeration
{
	LOValueEnumerator entries;

	public LOKeyEnumerator(LOHashtableEntry[] table)
	{
		entries = new LOValueEnumerator(table);
	}

	public boolean hasMoreElements()
	{
		return entries.hasMoreElements();
	}

	public long nextElement()
	{
		return entries.nextEntry().key;
	}
}
