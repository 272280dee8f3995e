/*
 * Maps type strings to class-name strings in a Hashtable, filled from an SDFNode's string-valued
 * entries or set one type at a time.
 */
package com.galrodor.map.geomap.util;

import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Hashtable;

public class TypeToClassMapping
{

	Hashtable mapping = new Hashtable();

	public TypeToClassMapping()
	{
	}

	public void init(SDFNode modifier)
	{
		// A null node leaves the mapping unchanged.
		if(modifier == null)
			return;

		Enumeration keys = modifier.getKeys();

		while(keys.hasMoreElements()){

			String key = (String) keys.nextElement();
			Object value = modifier.get(key);

			// Values that are not strings are skipped. init adds to the existing entries and does
			// not clear them first.
			if(value instanceof String)
				mapping.put(key, value);

		}

	}

	public void clear()
	{
		mapping.clear();
	}

	public void addType(String type, String classname)
	{
		mapping.put(type, classname);
	}

	public void removeType(String type)
	{
		mapping.remove(type);
	}

	public String getClassName(String type)
	{
		// Returns null for a type that has no entry.
		return (String) mapping.get(type);
	}

	public String toString()
	{

		return mapping.toString();

	}

}
