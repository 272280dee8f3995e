/*
 * Adapts a Runnable to Task; run() never sees the abort flag.
 */
package com.galrodor.map.geomap.util.thread;

public class RunnableTask extends Task
{
	Runnable runnable;

	public RunnableTask(Runnable runnable)
	{
		this.runnable = runnable;
	}

	public void execute() throws Exception
	{
		runnable.run();
	}
}
