/*
 * Receives Task state events synchronously from Task.fireTaskEvent.
 */
package com.galrodor.map.geomap.util.thread;

public interface TaskListener
{
	/**
	 * Called on the thread that runs or aborts the task.
	 */
	void handleTaskEvent(TaskEvent event);
}
