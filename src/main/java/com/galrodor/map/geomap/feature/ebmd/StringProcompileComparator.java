/*
 * Compares two name keys only by their precompiledKey with compareTo, so sorting with it follows
 * that string's natural order and ignores every other field.
 */
package com.galrodor.map.geomap.feature.ebmd;

import java.util.Comparator;

/**
 * Orders name keys by their precompiled form, the order of the native name index.
 */
class StringProcompileComparator implements Comparator<MicroMapNameKey>
{
	public int compare (MicroMapNameKey k1, MicroMapNameKey k2)
	{
		return k1.precompiledKey.compareTo (k2.precompiledKey);
	}
}
