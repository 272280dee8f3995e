package com.galrodor.map.geomap.util.thread;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.util.ObjectEnumeration;

import java.util.Vector;

/**
** Implements an execution thread. Tasks can be added to this
** thread and they will be processed in the order they are added.
** 
** Queued tasks can be aborted with abortTask() or abortAllTasks().
** 
**  
*/
public class WorkerThread implements Runnable {

	/**
	** Buffer with all tasks to be executed that are already queued
	*/
	protected FifoBuffer tasks = new FifoBuffer(false);

	/**
	** The name of this thread
	*/
	String name = null;

	/**
	** The task that is currently processed or null
	** if no task is processed
	*/
	Task cur_task = null;

	/**
	** A semaphore to block this thread if there are
	** no tasks to be executed
	*/
	Object thread_notifier = new Object();

	/**
	** True if this thread is disposed
	*/
	boolean disposed = false;

	/**
	** Is true if this thread is not processing any task
	*/
	protected AsyncBoolean is_idle = new AsyncBoolean(true);

	
	/**
	** Creates a new worker thread. The underlying thread is
	** started when the first task is added.
	*/
	public WorkerThread(String name) {
		this.name = name;
	}

	/**
	** Add a task to this thread
	*/
	public void addTask(Task task) { addTask(task, null); }

	/**
	** Add a task to this thread
	*/
	public void addTask(Task task,TaskListener tl) {
		// Once disposed, tasks are dropped without a word: neither execute nor the listener is
		// called for them.
		if(!disposed) {
			if(thread==null) {
				// create new thread that calls this.run() to work
				// with the thread from this object.
				thread = new Thread(this, name);
				// start the thread ..
				thread.start();
			}
			// The listener is attached before the task is queued, so the worker thread already
			// sees it when the task runs or is aborted.
			task.task_listener = tl;
			synchronized(thread_notifier) {
				// Busy state is set under the same lock the worker holds while testing the queue,
				// so waitForIdle() cannot return between queuing and the worker taking the task.
				setIdle(false);
				tasks.put(task);
				thread_notifier.notify();
			}
		}
	}

	/**
	** Convenience method that creates a task to execute a Runnable
	*/
	public void addRunnable(Runnable r) { addRunnable(r, null); }

	public void addRunnable(Runnable r, TaskListener tl) {
		addTask(new RunnableTask(r), tl);
	}

	
	/**
	** Contains a list of all components that want to receive informations
	** about changes of the state of this worker thread
	*/
	protected Vector listeners = new Vector();

	/**
	** Add a WorkerThreadListener. If the idle state of this thread changes
	** a corresponding WorkerThreadEvent is send to all associated WorkerThreadListeners.
	** To remove the listener use the removeWorkerThreadListener() method.
	*/
	public void addWorkerThreadListener(WorkerThreadListener rl) {
		listeners.addElement(rl);
	}

	/**
	** Removes a WorkerThreadListener that has been added before with
	** addWorkerThreadListener()
	*/
	public void removeWorkerThreadListener(WorkerThreadListener rl) {
		listeners.removeElement(rl);
	}

	/**
	** Notifies all registered WorkerThreadListeners about a change in this thread
	*/
	protected void fireWorkerThreadEvent(WorkerThreadEvent re) {
		for(int co = 0; co < listeners.size();co++)
			((WorkerThreadListener)listeners.elementAt(co)).handleWorkerThreadEvent(re);
	}
	
	/**
	** Marks the task as aborted. If it is still queued, it is removed
	** from the queue and executed in its aborted state.
	*/
	public void abortTask(Task task) {
		synchronized(thread_notifier) {
			task.abort = true;
			// Only a task still in the queue is executed here, on the caller's thread; a running
			// or finished task just keeps the abort flag.
			if(tasks.remove(task))
				task.invokeExecute();
		}
	}

	
	public void abortAllTasks() {

		// Queued tasks are collected under the lock but executed after it is released, on the
		// caller's thread, so their abort code does not block addTask() or the worker.
		Vector queued_tasks = new Vector();

		synchronized(thread_notifier) {

			// remove the current task (if any)
			if(cur_task!=null)
				cur_task.abort = true;

			// remove all waiting tasks
			ObjectEnumeration task_enum = tasks.elements();
			Object task;
			while( (task = task_enum.nextObject())!=null )
				queued_tasks.addElement(task);

			tasks.clear();

		}

		for(int co = 0; co < queued_tasks.size(); co++) {
			Task task = (Task)queued_tasks.elementAt(co);
			task.abort = true;

			// invoke the abort code for the task and inform the task_listener
			task.invokeExecute();
		}

	}

	
	/**
	** Stop any task execution and dispose the thread.
	** This object is NOT usable anymore after this method was
	** called. This method does not return until the executing thread
	** is really stoped. 
	*/
	public void dispose() {
		// The flag is set and the worker woken before the queue is aborted, so the worker returns
		// instead of taking a further task.
		synchronized(thread_notifier) {
			disposed = true;
			thread_notifier.notify();
		}

		abortAllTasks();

		try {
			// thread is null if no task was ever added; then nothing is joined.
			if(thread!=null)
				thread.join();
		} catch(InterruptedException e) {
			Debug.warning("worker thread '" + thread.getName() + "' interrupted when disposing");
		}

		thread = null;
	}

	
	/**
	** The thread that drives this thread
	*/
	Thread thread = null;
	

	/**
	** Set the idle state and send an event to all listeners
	*/
	protected void setIdle(boolean idle) {
		// Events fire only on a real change: code 1 for idle, 2 for busy. Listeners are called
		// while is_idle is locked, and from addTask() also while thread_notifier is locked.
		synchronized(is_idle) {
			if(is_idle.getValue()!=idle) {
				is_idle.setValue(idle);

				// inform all listeners
				if(idle)
					fireWorkerThreadEvent(new WorkerThreadEvent(this, 1));
				else
					fireWorkerThreadEvent(new WorkerThreadEvent(this, 2));

			}
		}
	}
	

	/**
	** Blocks until this thread has no more tasks to execute and then
	** returns. If this thread is idle when this method
	** is called, then this method will return immediately.
	** Warning: if this method is called from inside the same thread
	** that processes the tasks of this thread, then the application will
	** stop.
	*/
	public void waitForIdle() throws InterruptedException {
		is_idle.waitForValue(true);
	}
	

	/**
	** Returns true if this thread does nothing and is waiting
	** for a task to be added
	*/
	public boolean isIdle() {
		return is_idle.getValue();
	}
	

	/**
	** Get the next task and execute it. This method
	** blocks until a task is available.
	*/
	protected void handleNextTask() throws InterruptedException {
		cur_task = null;
		while(true) {
			synchronized(thread_notifier) {
				if(disposed)
					return;

				if(tasks.isEmpty()) {
					// Idle is reported only when the queue is empty, so back-to-back tasks produce
					// no idle event in between.
					setIdle(true);
					thread_notifier.wait();
				} else {
					// cur_task is set under the lock so abortAllTasks() can flag the running task.
					cur_task = (Task)tasks.next();
					break;
				}
			}

			// done synch. thread_notifier
		}
		if(!disposed)
			cur_task.invokeExecute();
	}

	/**
	** The body of this thread. This method is automatically
	** called when this thread is started and returns when the
	** dispose() method is called.
	*/
	public void run() {
		try {
			do {
				handleNextTask();
			} while(disposed==false);
		} catch(InterruptedException e) {
		}
		// Idle is set on exit so callers of waitForIdle() are released after dispose().
		setIdle(true);
	}
}
