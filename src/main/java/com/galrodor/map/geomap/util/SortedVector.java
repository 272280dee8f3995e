/*
 * Keeps a Vector in ascending order by inserting each added object before the first existing
 * element that compares greater than or equal to it.
 */
package com.galrodor.map.geomap.util;

import java.util.Vector;

public class SortedVector extends Vector
{
	private static final long serialVersionUID = 3965936483546376539L;

	public SortedVector()
	{
		super();
	}

	public SortedVector(int initialCapacity)
	{
		super(initialCapacity);
	}

	public boolean add(Object o)
	{
		int index = 0;

		// Linear scan; every stored element must implement ComparableObject or the cast fails. An
		// element equal to o stops the scan, so o goes before it.
		for(index = 0; index < size(); index++){

			ComparableObject element_i = (ComparableObject) elementAt(index);

			if(element_i.compareToObject(o) >= 0)
				break;

		}

		insertElementAt(o, index);

		return true;

	}
	
	/**
	 * Routes through add so that addElement also keeps the order.
	 */
	public void addElement(Object element)
	{
		add(element);
	}

}
