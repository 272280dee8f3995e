/*
 * Only renames HashMap: null keys and values are accepted and nothing is locked.
 */
package com.galrodor.map.geomap.util.table;

import java.util.HashMap;

/**
 * Unsynchronized hash table with Object keys and values (get, put, clear), the sibling of
 * LOHashtable.
 */
public class OOHashtable extends HashMap
{
	private static final long serialVersionUID = 4310967235710954817L;
}
