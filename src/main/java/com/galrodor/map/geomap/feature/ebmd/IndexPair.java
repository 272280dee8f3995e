/*
 * Plain holder with package access; both indexes start at zero.
 */
package com.galrodor.map.geomap.feature.ebmd;

/**
 * Two indexes that belong together, e.g. a name type and a name number, or a byte position and a
 * byte length.
 */
class IndexPair
{
	int index1 = 0;
	int index2 = 0;
}
