/*
 * Stores a polyline as parallel x and y arrays that GeometryUtils and PerspectiveMatrix read and
 * write directly, with size marking the valid entries. addPoint and setSize grow the arrays
 * through setCapacity, which replaces them, so a reference to x or y taken before an addition may
 * no longer be the buffer's array.
 */
package com.galrodor.map.geomap.geo;

/**
 * A growable list of points kept in two coordinate arrays; the first size entries are valid.
 */
public class DoublePointBuffer
{
	public double[] x;
	public double[] y;
	public int size = 0;

	public DoublePointBuffer()
	{
		this(16);
	}

	/**
	 * Creates a buffer whose arrays hold capacity points; size stays 0.
	 */
	protected DoublePointBuffer(int capacity)
	{
		x = new double[capacity];
		y = new double[capacity];
	}

	/**
	 * Grows the arrays so that they hold at least capacity points; contents are kept.
	 */
	public void setCapacity(int capacity)
	{
		if (capacity <= x.length) return;
		// Doubling keeps additions cheap on average: a full buffer of 16 that is asked for 17
		// grows to 32.
		int length = Math.max(capacity, 2 * x.length);
		double[] nx = new double[length];
		double[] ny = new double[length];
		// Only the first size entries are copied; the later slots of the new arrays start at zero.
		System.arraycopy(x, 0, nx, 0, size);
		System.arraycopy(y, 0, ny, 0, size);
		x = nx;
		y = ny;
	}

	/**
	 * Sets the number of valid points; the arrays grow when needed and new entries are not
	 * initialised.
	 */
	public void setSize(int size)
	{
		setCapacity(size);
		this.size = size;
	}

	public int getSize()
	{
		return size;
	}

	public void clear()
	{
		size = 0;
	}

	public void addPoint(double px, double py)
	{
		setCapacity(size + 1);
		x[size] = px;
		y[size] = py;
		size++;
	}

	public void addToBoundingBox(BoundingBox bb)
	{
		for (int i = 0; i < size; i++)
			bb.addPoint(x[i], y[i]);
	}

	/**
	 * Lists the points as "x,y" separated by blanks.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < size; i++)
		{
			if (i > 0) buf.append(' ');
			buf.append(x[i]).append(',').append(y[i]);
		}
		return buf.toString();
	}
}
