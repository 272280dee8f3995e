/*
 * Measures wall-clock time since construction or the last restart and prints it through Debug as
 * seconds with three millisecond digits.
 */
package com.galrodor.map.geomap.util;

import com.galrodor.debug.Debug;

public class StopWatch
{

	private long timestamp = 0;

	public StopWatch()
	{
		restart();
	}

	public void restart()
	{
		timestamp = System.currentTimeMillis();
	}

	public void stop(String label)
	{
		long timediff = System.currentTimeMillis() - timestamp;
		// Example: 5042 ms gives post "42", padded to "042", printed as "label: 5.042s".
		String post = Long.toString(timediff % 1000);

		if(post.length() == 1)
			post = "00" + post;

		if(post.length() == 2)
			post = "0" + post;

		Debug.output(new StringBuilder().append(label).append(": ").append(timediff / 1000).append(".").append(post).append("s").toString());
	}

}
