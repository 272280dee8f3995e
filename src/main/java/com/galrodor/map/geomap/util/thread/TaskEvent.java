/*
 * Plain carrier built by Task.fireTaskEvent; exception stays null for every type except failure.
 */
package com.galrodor.map.geomap.util.thread;

/**
 * type: 1 started, 2 finished, 3 aborted, 4 failed (exception is set).
 */
public class TaskEvent
{
	public Task task;
	public int type;
	public Exception exception;

	public TaskEvent(Task task, int type, Exception exception)
	{
		this.task = task;
		this.type = type;
		this.exception = exception;
	}
}
