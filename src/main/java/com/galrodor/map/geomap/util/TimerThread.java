/*
 * append and remove edit two parallel vectors under the thread's lock and then notify it. run
 * waits on the same lock until the first due time has come, takes that entry, and runs it outside
 * the lock. Because of this, a runnable may itself append or remove entries, and other threads are
 * not blocked while it runs. defaultTimer hands out one shared instance.
 */
package com.galrodor.map.geomap.util;

import com.galrodor.debug.Debug;

import java.util.Vector;

/**
 * Daemon thread that runs Runnables after a delay, one after the other, in the order of their due
 * times (equal times in the order appended).
 */
public class TimerThread extends Thread
{
	/**
	 * Guarded by the class lock held by the static methods.
	 */
	static TimerThread default_timer = null;

	/** pending runnables and their due times (System.currentTimeMillis), sorted by time */
	Vector runnables = new Vector();
	Vector times = new Vector();
	/**
	 * Set by dispose; run returns at its next check.
	 */
	boolean disposed = false;

	public TimerThread()
	{
		super("TimerThread");
		setDaemon(true);
	}

	/**
	 * The shared timer, started on first use (again after disposeDefaultTimer).
	 */
	public static synchronized TimerThread defaultTimer()
	{
		if(default_timer == null){
			default_timer = new TimerThread();
			default_timer.start();
		}
		return default_timer;
	}

	public static synchronized void disposeDefaultTimer()
	{
		if(default_timer != null){
			default_timer.dispose();
			default_timer = null;
		}
	}

	/**
	 * Runs r on this thread delay milliseconds from now.
	 */
	public synchronized void append(long delay, Runnable r)
	{
		long time = System.currentTimeMillis() + delay;
		int i = times.size();
		// Scans back only past later times, so an equal time goes behind existing ones. With times
		// 100, 200, 200, a new 200 is inserted at index 3.
		while(i > 0 && ((Long) times.elementAt(i - 1)).longValue() > time)
			i--;
		times.insertElementAt(Long.valueOf(time), i);
		runnables.insertElementAt(r, i);
		// Wakes run so that it can wait for an earlier due time.
		notify();
	}

	/**
	 * Drops every pending run of r.
	 */
	public synchronized void remove(Runnable r)
	{
		int i;
		// Loops because the same Runnable may be pending more than once.
		while((i = runnables.indexOf(r)) >= 0){
			runnables.removeElementAt(i);
			times.removeElementAt(i);
		}
	}

	/**
	 * Pending runnables are dropped; one that is running finishes.
	 */
	public synchronized void dispose()
	{
		disposed = true;
		runnables.removeAllElements();
		times.removeAllElements();
		notify();
	}

	public void run()
	{
		while(true){
			Runnable r;
			synchronized(this){
				try{
					while(true){
						if(disposed)
							return;
						if(runnables.isEmpty()){
							// Woken by append or dispose.
							wait();
							continue;
						}
						long wait_time = ((Long) times.elementAt(0)).longValue() - System.currentTimeMillis();
						if(wait_time <= 0)
							break;
						// May be woken early by notify; the loop then checks again.
						wait(wait_time);
					}
				}
				catch(InterruptedException e){
					// An interrupt ends the thread for good.
					return;
				}
				r = (Runnable) runnables.elementAt(0);
				runnables.removeElementAt(0);
				times.removeElementAt(0);
			}
			try{
				// A RuntimeException is logged and the thread goes on; an Error ends the thread.
				r.run();
			}
			catch(RuntimeException e){
				Debug.error("TimerThread: " + r + " failed", e);
			}
		}
	}
}
