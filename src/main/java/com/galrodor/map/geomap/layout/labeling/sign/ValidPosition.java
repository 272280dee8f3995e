/*
 * One candidate placement; the defaults put the label centred on its anchor with no offset.
 */
package com.galrodor.map.geomap.layout.labeling.sign;

/**
 * A place for a sign label around its anchor: alignment 0 north clockwise to 7 northwest, 8
 * center, with offsets in pixels.
 */
public class ValidPosition
{
	public int alignment = 8;
	public double offset_x = 0;
	public double offset_y = 0;
}
