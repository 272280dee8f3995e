/*
 * Chains location listeners into a singly linked list of wrapper nodes, so a single field can hold
 * any number of them. A null field means no listener, and a lone listener is kept unwrapped until
 * a second one is added. Events reach the listeners in the order they were added.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.feature.navigation.Location;

public class LocationListenerChain implements LocationListener
{
	LocationListenerChain next;
	LocationListener listener;

	public LocationListenerChain(LocationListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Links in place rather than copying: if l1 is a chain, its tail now points at l2, and a chain
	 * passed as l2 is joined as it is, not copied.
	 */
	public static final LocationListener concat(LocationListener l1, LocationListener l2)
	{
		if(l1 == null)
			return l2;
		if(l2 == null)
			return l1;

		LocationListenerChain head;
		LocationListenerChain lc1;
		if(l1 instanceof LocationListenerChain)
		{
			head = (LocationListenerChain)l1;
			lc1 = head.tail();
		}
		else
		{
			lc1 = new LocationListenerChain(l1);
			head = lc1;
		}

		LocationListenerChain lc2;
		if(l2 instanceof LocationListenerChain)
			lc2 = (LocationListenerChain)l2;
		else
			lc2 = new LocationListenerChain(l2);

		lc1.next = lc2;
		return head;
	}

	/**
	 * Removes only the first node whose listener is the identical object; when the head matches,
	 * its next node is returned, which is null if it was the only node.
	 */
	public static final LocationListener remove(LocationListener l1, LocationListener l2)
	{
		if( !(l1 instanceof LocationListenerChain))
			return l1 == l2? null : l1;

		LocationListenerChain lc1 = (LocationListenerChain)l1;
		if(lc1.listener == l2)
			return lc1.next;

		LocationListenerChain lc = lc1;
		while(lc.next != null)
		{
			if(lc.next.listener == l2)
			{
				lc.next = lc.next.next;
				break;
			}
			lc = lc.next;
		}

		return lc1;
	}

	protected final LocationListenerChain tail()
	{
		LocationListenerChain lc = this;
		while(lc.next != null)
			lc = lc.next;
		return lc;
	}

	@Override
	public void onLocationChanged(Location location)
	{
		for(LocationListenerChain l=this; l!=null; l=l.next)
		{
			l.listener.onLocationChanged(location);
		}
	}
}
