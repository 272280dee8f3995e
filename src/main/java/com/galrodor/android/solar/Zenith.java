package com.galrodor.android.solar;

import java.math.BigDecimal;

/**
 * Zenith constants have an extra 90 degrees
 * added to each degrees value. 
 */
public enum Zenith
{
	/**
	 * Values already include the extra 90 degrees; ASTRONOMICAL's 108 is 18 plus 90.
	 */
	ASTRONOMICAL(BigDecimal.valueOf(108)),
	NAUTICAL(BigDecimal.valueOf(102)),
	CIVIL(BigDecimal.valueOf(96)),
	OFFICIAL(BigDecimal.valueOf(90.8333));
	
	private final BigDecimal degrees;
	
	Zenith(BigDecimal degrees)
	{
		this.degrees = degrees;
	}
	
	public BigDecimal degrees()
	{
		return this.degrees;
	}
}
