/*
 * Template for units of work: invokeExecute wraps the subclass's execute with listener events, and
 * abort is the only field meant to be written from another thread.
 */
package com.galrodor.map.geomap.util.thread;

/**
 * A unit of work for a WorkerThread (or Scheduler). The task listener receives a TaskEvent of
 * type 1 when execution starts, then 2 when it finished, 3 when it was aborted and 4 when
 * execute threw.
 */
public abstract class Task
{
	/** Set by the thread that aborts the task; execute should test it and return early. */
	public volatile boolean abort = false;

	public TaskListener task_listener = null;

	public abstract void execute() throws Exception;

	/**
	 * Runs execute and reports it to the listener. An aborted task is not executed; the listener
	 * only receives type 3. A task aborted while running reports 3 instead of 2.
	 */
	public void invokeExecute()
	{
		if(abort){
			fireTaskEvent(3, null);
			return;
		}
		fireTaskEvent(1, null);
		try{
			execute();
		}
		catch(Exception e){
			fireTaskEvent(4, e);
			return;
		}
		// abort is read again after execute, so a flag set during the run turns finished into
		// aborted; a throw still reports failure.
		fireTaskEvent(abort ? 3 : 2, null);
	}

	protected void fireTaskEvent(int type, Exception exception)
	{
		// Without a listener the event is dropped.
		if(task_listener != null)
			task_listener.handleTaskEvent(new TaskEvent(this, type, exception));
	}
}
