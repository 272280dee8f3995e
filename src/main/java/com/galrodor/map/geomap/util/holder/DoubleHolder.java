/*
 * Mutable double box that lets a method hand back an extra result.
 */
package com.galrodor.map.geomap.util.holder;

/**
 * Mutable double, used as an out parameter.
 */
public class DoubleHolder
{
	public double value = 0.0;
}
