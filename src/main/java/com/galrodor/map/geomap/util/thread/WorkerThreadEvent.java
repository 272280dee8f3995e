/*
 * Carries a WorkerThread's idle or busy change to its listeners.
 */
package com.galrodor.map.geomap.util.thread;

/**
 * type: 1 the thread became idle, 2 it became busy.
 */
public class WorkerThreadEvent
{
	public WorkerThread thread;
	public int type;

	public WorkerThreadEvent(WorkerThread thread, int type)
	{
		this.thread = thread;
		this.type = type;
	}
}
