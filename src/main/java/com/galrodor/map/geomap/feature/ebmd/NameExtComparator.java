/*
 * Orders names by their extension text, placing null extensions first and treating two nulls as
 * equal.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.map.geomap.feature.names.Name;

import java.util.Comparator;

class NameExtComparator implements Comparator<Name>
{
	final static NameExtComparator INSTANCE = new NameExtComparator ();

	/**
	 * The Name arguments themselves must be non-null, or the field access throws.
	 */
	@Override public int compare (Name n1, Name n2)
	{
		// null values are sorted at the beginning
		return (n1.extension == null) ? (n2.extension == null) ? 0 : -1 : (n2.extension == null) ? 1 : n1.extension.compareTo (n2.extension);
	}
}
