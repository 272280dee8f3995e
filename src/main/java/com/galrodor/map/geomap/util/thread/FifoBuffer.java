/*
 * Vector-backed queue guarded by the buffer's monitor: put appends at the end and notifies, and
 * next takes from index 0, waiting on that monitor when the buffer is blocking.
 */
package com.galrodor.map.geomap.util.thread;

import com.galrodor.map.geomap.util.ObjectEnumeration;
import com.galrodor.map.geomap.util.ThreadSafeEnumeration;

import java.util.Vector;

/**
 * First-in first-out queue; all methods lock the buffer. A blocking buffer (the default) makes
 * next() wait for an element; a non-blocking one returns null when empty.
 */
public class FifoBuffer
{
	Vector elements = new Vector();
	boolean blocking;

	public FifoBuffer()
	{
		this(true);
	}

	public FifoBuffer(boolean blocking)
	{
		this.blocking = blocking;
	}

	public synchronized void put(Object o)
	{
		elements.addElement(o);
		notifyAll();
	}

	/**
	 * Removes and returns the oldest element.
	 */
	public synchronized Object next() throws InterruptedException
	{
		// A loop, not an if, because another consumer may take the element between notifyAll and
		// this thread waking.
		while(blocking && elements.isEmpty())
			wait();
		if(elements.isEmpty())
			return null;
		Object o = elements.elementAt(0);
		elements.removeElementAt(0);
		return o;
	}

	/**
	 * Returns true if o was queued and is now removed.
	 */
	public synchronized boolean remove(Object o)
	{
		// Removes only the first element that is equal to o, so a duplicate put stays queued.
		return elements.removeElement(o);
	}

	public synchronized boolean isEmpty()
	{
		return elements.isEmpty();
	}

	/**
	 * Enumerates a copy of the queue, oldest first.
	 */
	public synchronized ObjectEnumeration elements()
	{
		return ThreadSafeEnumeration.vectorElements(elements);
	}

	public synchronized void clear()
	{
		elements.removeAllElements();
	}
}
