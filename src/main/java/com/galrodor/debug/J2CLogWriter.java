/*
 * A TimedLogWriter whose logString override discards every message and throwable.
 */
package com.galrodor.debug;

public class J2CLogWriter extends TimedLogWriter
{

	@Override
	public void logString ( String message, Throwable e )
		{
		}

}
