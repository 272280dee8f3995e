/*
 * Keeps obj and size public so callers can loop over them directly. Adding grows the array by
 * doubling, and removing shifts later elements down and nulls the freed slot, so the array does
 * not keep removed objects alive. Lookups compare by identity.
 */
package com.galrodor.map.geomap.util.buffer;

import com.galrodor.map.geomap.util.ObjectEnumeration;
import com.galrodor.map.geomap.util.ThreadSafeEnumeration;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Growable array of objects. Callers read obj[0..size) directly. Not synchronized; only
 * getSynchronizedEnumeration locks the buffer.
 */
public class ObjectBuffer
{
	public Object[] obj = new Object[8];
	public int size = 0;

	public void addObject(Object o)
	{
		if(size == obj.length){
			// The ninth element, for example, grows 8 slots to 16.
			Object[] new_obj = new Object[size * 2];
			System.arraycopy(obj, 0, new_obj, 0, size);
			obj = new_obj;
		}
		obj[size++] = o;
	}

	public void addObjects(Object[] objects)
	{
		for(int i = 0; i < objects.length; i++)
			addObject(objects[i]);
	}

	/**
	 * Removes the element at index; the following elements move down by one.
	 */
	public void removeObject(int index)
	{
		// index must be below size; elements index+1 to size-1 move down by one.
		System.arraycopy(obj, index + 1, obj, index, size - index - 1);
		obj[--size] = null;
	}

	/**
	 * Removes the first occurrence of o (the same object), if any.
	 */
	public void removeObject(Object o)
	{
		int index = indexOf(o);
		if(index >= 0)
			removeObject(index);
	}

	/**
	 * Index of the first element that is the same object as o, or -1.
	 */
	public int indexOf(Object o)
	{
		for(int i = 0; i < size; i++)
			if(obj[i] == o)
				return i;
		return -1;
	}

	public void clear()
	{
		// References are nulled so the array holds no cleared objects.
		for(int i = 0; i < size; i++)
			obj[i] = null;
		size = 0;
	}

	/**
	 * Copies the elements to the front of array, which must hold size elements.
	 */
	public void toArray(Object[] array)
	{
		System.arraycopy(obj, 0, array, 0, size);
	}

	/**
	 * Enumerates a copy taken under this buffer's lock, so callers that add and remove while
	 * holding the lock can change the buffer during the walk.
	 */
	public synchronized ObjectEnumeration getSynchronizedEnumeration()
	{
		Object[] copy = new Object[size];
		System.arraycopy(obj, 0, copy, 0, size);
		return new ThreadSafeEnumeration(copy);
	}

	/**
	 * Enumerates the live buffer; it must not change during the walk.
	 */
	public Enumeration getJavaEnumeration()
	{
		return new Enumeration() {
			int index = 0;

			public boolean hasMoreElements()
			{
				// size and obj are read on every call, so elements added during the walk are seen,
				// and a removal before the cursor skips one element.
				return index < size;
			}

			public Object nextElement()
			{
				if(index >= size)
					throw new NoSuchElementException();
				return obj[index++];
			}
		};
	}
}
