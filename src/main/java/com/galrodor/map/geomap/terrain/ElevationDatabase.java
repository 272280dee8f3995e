package com.galrodor.map.geomap.terrain;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.ObjectEnumeration;
import com.galrodor.map.geomap.util.buffer.DoubleBuffer;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.sdf.Initializable;

/**
* An ElevationDatabase maps elevation values (heights
* or gradients) to world coordinates.
*/
public abstract class ElevationDatabase
implements Initializable
{

	/**
	* marker value for a coordinate without height data.
	*/
	public static final double NO_HEIGHT = Double.MAX_VALUE;
	/**
	* marker value of the short height functions for a coordinate
	* without height data.
	*/
	public static final short NO_HEIGHT_SHORT = Short.MIN_VALUE;

	protected double precision = 1.0;

	/**
	 * Guarded by synchronizing on the buffer itself in add and remove.
	 */
	ObjectBuffer listeners = new ObjectBuffer();

	/**
	* initialize this ElevationDatabase for the given area. The intended use
	* of this method is to load the data needed for the given area.
	*
	* @param bb area of high interest
	* @param ppu pixel per length unit value corresponding to the bb
	*/
	public void load(BoundingBox bb, double ppu)
	throws Exception
		{}

	/**
	* a non-blocking version of load().
	*/
	public void requestLoad(BoundingBox bb, double ppu)
		{}

	public void abortLoad()
		{}

	/**
	* remove data that is no longer needed for the given area and precision.
	*/
	public void clearMemory(BoundingBox bb, double ppu)
		{}

	/**
	* clear all cached data
	*/
	public void clearMemory()
		{}


	/**
	* add a listener for elevation database events; a listener is added only once.
	*/
	public void addElevationDatabaseListener(ElevationDatabaseListener eml)
		{
		synchronized (listeners)
			{
			// Adding the same listener twice leaves a single entry, so it gets each event once.
			if (listeners.indexOf(eml) < 0)
				{
				listeners.addObject(eml);
				}
			}
		}

	public void removeElevationDatabaseListener(ElevationDatabaseListener eml)
		{
		synchronized (listeners)
			{
			listeners.removeObject(eml);
			}
		}

	protected void fireElevationDatabaseEvent(ElevationDatabaseEvent evt)
		{
		ObjectEnumeration enu;
		ElevationDatabaseListener eml;

		enu = listeners.getSynchronizedEnumeration();
		// Delivery stops at the first null the enumeration returns.
		while ((eml = (ElevationDatabaseListener)enu.nextObject()) != null)
			{
			eml.handleElevationDatabaseEvent(evt);
			}
		}

	/**
	 * Stores the pixel-per-unit value; subclasses that override this must call it to keep
	 * precision current.
	 */
	public void setPrecision(double ppu)
		{
		precision = ppu;
		}

	/**
	 * The short arrays use the encoded format read by getRealHeight, getRealGradientX and
	 * getRealGradientY, and NO_HEIGHT_SHORT marks points without data.
	 */
	public abstract int getHeightField(BoundingBox bb, boolean inv, DoubleBuffer fill);
	public abstract void getHeightField(DoublePointBuffer buff, short[] heights);
	public abstract void getGradientField(DoublePointBuffer buff, short[] gradients);

	public void paintDebug(RenderContext c, RenderEngine re, DrawPointTransformation trans)
		{
		}

	/**
	* converts a short value encoded height into a real world value
	*/
	public abstract double getRealHeight(short h);

	/**
	* converts a short value encoded X-gradient into a real world value
	*/
	public abstract double getRealGradientX(short grad);

	/**
	* converts a short value encoded Y-gradient into a real world value
	*/
	public abstract double getRealGradientY(short grad);

	/**
	* @return elevation of given point in some internally encoded format.
	*/
	public abstract short getHeightShort(DoublePoint p);

	/**
	* @return elevation of given point.
	*/
	public abstract double getHeight(double x, double y);

	/**
	* @return gradient of given point in some internally encoded format.
	*/
	public abstract short getGradientShort(DoublePoint p);

	/**
	* gradient of given point in real (float) format.
	*/
	public abstract void getGradient(DoublePoint p);

	/**
	 * Does nothing here; subclasses release loaders or connections.
	 */
	public void dispose()
		{
		}
	}
