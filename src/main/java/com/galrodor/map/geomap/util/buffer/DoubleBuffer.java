/*
 * size counts the valid values while val may be longer; setSize is the only place where the
 * capacity changes.
 */
package com.galrodor.map.geomap.util.buffer;

/**
 * Growable array of doubles; callers fill val[0..size) directly.
 */
public class DoubleBuffer
{
	public double[] val = new double[0];
	public int size = 0;

	/**
	 * Grows val when needed, keeping the content.
	 */
	public void setSize(int size)
	{
		if(size > val.length){
			// Grows to exactly size, not double, so growing one value at a time copies the array
			// each time.
			double[] new_val = new double[size];
			System.arraycopy(val, 0, new_val, 0, this.size);
			val = new_val;
		}
		// Shrinking keeps the array, so values past size remain and reappear when size grows again
		// within val.
		this.size = size;
	}
}
