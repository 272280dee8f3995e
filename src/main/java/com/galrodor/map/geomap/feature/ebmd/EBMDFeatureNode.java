/*
 * Holds the decoded attributes of one feature node (destination, length, direction flags, point
 * bit widths) and pools instances in one shared buffer. Callers take a node with allocate and hand
 * it back with recycle, and both methods lock that buffer.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.map.geomap.util.buffer.ObjectBuffer;

public class EBMDFeatureNode
{
	private static final ObjectBuffer instances=new ObjectBuffer();

	double dest_x=0;
	double dest_y=0;
	int length=0;
	boolean reverse=false;
	boolean oneway=false;
	boolean nameExists=false;
	boolean pointExists=false;
	int pointBitSizeX=-1;
	int pointBitSizeY=-1;

	/**
	 * Restores the initial values, with -1 for both point bit sizes. Neither allocate nor recycle
	 * calls it, so a pooled node keeps its old values until this runs.
	 */
	void cleanup()
	{
		dest_x=0;
		dest_y=0;
		length=0;
		reverse=false;
		oneway=false;
		nameExists=false;
		pointExists=false;
		pointBitSizeX=-1;
		pointBitSizeY=-1;
	}
	
	@Override
	public String toString()
	{
		StringBuffer buffer=new StringBuffer();
		buffer.append("dest=(");
		buffer.append(dest_x);
		buffer.append(",");
		buffer.append(dest_y);
		buffer.append(")");
		buffer.append(" len=");
		buffer.append(length);
		buffer.append(" oneway=");
		buffer.append(oneway);
		buffer.append(" nameExists=");
		buffer.append(nameExists);
		buffer.append(" pointExists=");
		buffer.append(pointExists);
		buffer.append(" pbits=");
		buffer.append(pointBitSizeX);
		buffer.append(",");
		buffer.append(pointBitSizeY);
		return buffer.toString();
	}

	public final void recycle()
	{
		synchronized(instances){instances.addObject(this);}
	}
	
	public static final EBMDFeatureNode allocate()
	{
		synchronized(instances)
		{
			EBMDFeatureNode result;
			// An empty pool creates a new node; otherwise the last pooled node is taken and its
			// slot is set to null so the buffer stops referencing it.
			if (instances.size==0) {result=new EBMDFeatureNode();}
			else {result=(EBMDFeatureNode)instances.obj[--instances.size];instances.obj[instances.size]=null;}
			return result;
		}
	}
}
