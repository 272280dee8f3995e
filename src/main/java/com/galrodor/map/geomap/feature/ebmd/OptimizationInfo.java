/*
 * Builds a '|'-joined profile one entry at a time and tracks the largest cost seen.
 */
package com.galrodor.map.geomap.feature.ebmd;

/**
 * The router profile of one optimization: the cost entries of its type codes joined with '|', and
 * the highest cost among them.
 */
class OptimizationInfo
{
	private StringBuffer profile = new StringBuffer ();
	private double maxCost = 0.;

	public void appendProfile (double cost, String entry)
	{
		if (this.profile.length () > 0)
			this.profile.append ('|');
		this.profile.append (entry);
		// maxCost starts at 0, so it stays 0 when every cost is zero or negative. For example,
		// costs 2 then 5 give a profile "a|b" and a maxCost of 5.
		if (cost > this.maxCost)
			this.maxCost = cost;
	}

	public String getProfile ()
	{
		return this.profile.toString ();
	}

	public double getMaxCost ()
	{
		return this.maxCost;
	}

	public void toStringBuffer (StringBuffer buffer)
	{
		buffer.append (this.profile);
	}
}
