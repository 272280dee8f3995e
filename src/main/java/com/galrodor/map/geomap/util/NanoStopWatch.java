/*
 * start() and stop(label) share one static start time, so stop may be called several times after
 * one start to log growing lap times.
 */
package com.galrodor.map.geomap.util;

import com.galrodor.debug.Debug;

/**
 * One process-wide stop watch with nanosecond resolution; start and stop must not be nested.
 */
public class NanoStopWatch
{
	static long start_time = 0;

	public static void start()
	{
		start_time = System.nanoTime();
	}

	/**
	 * Prints the label and the milliseconds since start(), for example "load: 12.345ms".
	 */
	public static void stop(String label)
	{
		long diff = System.nanoTime() - start_time;
		// Prints whole milliseconds, a dot, then microseconds zero-padded by adding 1000 and
		// dropping the leading 1. For example, 12,045,678 ns gives 12 and 1045, so "12.045ms".
		Debug.output(label + ": " + (diff / 1000000) + "." + Long.toString(1000 + (diff / 1000) % 1000).substring(1) + "ms");
	}
}
