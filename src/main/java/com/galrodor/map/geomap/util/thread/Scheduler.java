/*
 * Distributes tasks round-robin over WorkerThreads named Scheduler-0 onward.
 */
package com.galrodor.map.geomap.util.thread;

/**
 * Runs tasks in parallel on a fixed set of worker threads, handing them out in turn.
 */
public class Scheduler
{
	WorkerThread[] threads;
	int next = 0;

	public Scheduler(int thread_num)
	{
		threads = new WorkerThread[thread_num];
		for(int i = 0; i < thread_num; i++)
			threads[i] = new WorkerThread("Scheduler-" + i);
	}

	public synchronized void addTask(Task task, TaskListener listener)
	{
		threads[next].addTask(task, listener);
		// synchronized keeps next consistent between callers; with 3 threads, tasks go to 0, 1, 2,
		// 0, however busy each thread is.
		next = (next + 1) % threads.length;
	}

	/**
	 * Aborts the queued tasks and stops the threads.
	 */
	public void dispose()
	{
		for(int i = 0; i < threads.length; i++)
			threads[i].dispose();
	}
}
