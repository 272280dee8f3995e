/*
 * Holds one type code's routing settings read from a "types" row. It serializes them into the
 * compact key=value fragment embedded in cost profiles, and it also provides a readable form for
 * debugging.
 */
package com.galrodor.map.geomap.feature.ebmd;

class TypeCodeInfo
{
	private int oneway = 0;
	private double speed = 0.;
	private double etaOffset = 0.;
	private boolean uTurnAllowed = true;

	public TypeCodeInfo (int oneway, double speed, double etaOffset, boolean uturn)
	{
		this.oneway = oneway;
		this.speed = speed;
		this.etaOffset = etaOffset;
		this.uTurnAllowed = uturn;
	}

	/**
	 * Example: speed 50, ETA offset 2, oneway 1 and u-turn disallowed give "v=50.0,s=2.0,o=1,u=0".
	 * The s entry is omitted when the ETA offset is negative.
	 */
	public void write (StringBuffer buffer)
	{
		buffer
				.append ("v=")
				.append (this.speed)
		;

		if (this.etaOffset >= 0)
		{
			buffer
					.append (',')
					.append ("s=")
					.append (this.etaOffset)
			;
		}

		buffer
				.append (",o=")
				.append (this.oneway)
				.append (",u=")
				.append ((this.uTurnAllowed) ? 1 : 0)
		;
	}

	public void toStringBuffer (StringBuffer buffer)
	{
		buffer
				.append (", oneway=")
				.append (this.oneway)
				.append (", speed=")
				.append (this.speed)
				.append (", etaOffset=")
				.append (this.etaOffset)
				.append (", uTurnAllowed=")
				.append (this.uTurnAllowed)
		;
	}

	public boolean considerOneway ()
	{
		return this.oneway != 0;
	}

	public double getSpeed ()
	{
		return this.speed;
	}

	public double getEtaOffset ()
	{
		return this.etaOffset;
	}
}
