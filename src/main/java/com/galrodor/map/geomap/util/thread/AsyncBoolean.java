/*
 * Flag guarded by its own monitor: setValue wakes every waiter, and each waiter rechecks the value
 * in a loop.
 */
package com.galrodor.map.geomap.util.thread;

/**
 * A boolean that other threads can wait on.
 */
public class AsyncBoolean
{
	boolean value;

	public AsyncBoolean(boolean value)
	{
		this.value = value;
	}

	public synchronized boolean getValue()
	{
		return value;
	}

	public synchronized void setValue(boolean value)
	{
		this.value = value;
		// Wakes all waiters even when the value did not change; they recheck and wait again.
		notifyAll();
	}

	/**
	 * Blocks until the value equals the given one; returns at once if it already does.
	 */
	public synchronized void waitForValue(boolean value) throws InterruptedException
	{
		while(this.value != value)
			wait();
	}
}
