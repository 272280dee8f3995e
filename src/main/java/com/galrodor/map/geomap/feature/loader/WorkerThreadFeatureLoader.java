/*
 * Loads features on a worker thread. requestLoading queues a RequestTask on the database's worker
 * thread and records it by block. load(RequestTask) makes that task current and runs load(block),
 * which filters the block, initializes features once, calls the subclass's handleRequests and
 * registers loaded tiles. handleTaskEvent turns task state changes into RequestEvents for the
 * request's listener. One lock serializes all loads.
 */
package com.galrodor.map.geomap.feature.loader;

import com.galrodor.debug.Profiler;
import com.galrodor.map.geomap.util.thread.Task;
import com.galrodor.map.geomap.util.thread.TaskEvent;
import com.galrodor.map.geomap.util.thread.TaskListener;
import com.galrodor.map.geomap.util.thread.WorkerThread;

import java.util.Enumeration;
import java.util.Hashtable;

/** Feature loader loading data on request in its own worker thread.
*/

abstract public class
WorkerThreadFeatureLoader
extends FeatureLoader
implements TaskListener
{
  /**
   * Profiler key under which the time and feature growth of each load are reported.
   */
  final static String PROFILER_KEY = "loading";


  /**
   * Entries leave the map in handleTaskEvent when a task ends; abortRequests finds a task only by
   * the block it was requested with.
   */
  protected Hashtable request_task_map = new Hashtable();
  protected RequestTask cur_request_task = null;
  protected boolean disposed = false;
  /**
   * Both load methods lock this object; Java monitors are reentrant, so load(RequestTask) calling
   * load(block) does not deadlock.
   */
  protected Object load_semaphor = new Object();
  protected Object handle_request_semaphor = new Object();
  /**
   * Set even when initializeFeatures throws, so initialization is tried only once.
   */
  protected boolean features_initialized = false;


  public WorkerThreadFeatureLoader()
  { super(); }

  public WorkerThreadFeatureLoader(String name)
  { super(name); }


  /**
   * Needs a database to be set; with none this throws NullPointerException.
   */
  public WorkerThread
  getWorkerThread()
  { return database.getWorkerThread(); }


  /** Fire a loading step to the loader listeners and to the listener of the current request.
    *
    * Should only be called by the loading thread.
    */
  public void
  fireLoadingStep()
  {
    // Loader listeners get event type 4; the request listener gets RequestEvent type 2 only while
    // a task is current, that is inside load(RequestTask).
    fireFeatureLoaderEvent(new FeatureLoaderEvent(this, 4));
    if (cur_request_task != null && cur_request_task.listener != null)
      cur_request_task.listener.handleRequestEvent(new RequestEvent(cur_request_task.block, 2));
  }

  protected void
  initializeFeatures()
  throws Exception
  { }

  public boolean
  isAbortRequest()
  { return (cur_request_task == null) ? false : cur_request_task.abort; }


  public void
  load(FeatureLoadBlock block)
  throws Exception
  {
    FeatureLoadBlock filteredBlock = filterRequests(block);
    if (filteredBlock == null)
    {
      // A block rejected as a whole is still registered, so its in-range requests of valid types
      // are marked loaded and filtered out next time.
      registerLoadedTiles(block);
      loadSkipped();
    }
    else
    synchronized (load_semaphor)
    {
      try
      {
        if (!features_initialized)
        {
          initializeFeatures();
          features_initialized = true;
          fireFeatureLoaderEvent(new FeatureLoaderEvent(this, 2));
        }
      }
      catch (Exception exc)
      {
        features_initialized = true;
        fireFeatureLoaderEvent(new FeatureLoaderEvent(this, 2));
        throw exc;
      }
      long startTime = 0;
      int startSize = 0;
      if (Profiler.enabled)
      {
        startTime = System.currentTimeMillis();
        startSize = getSize();
      }
      handleRequests(filteredBlock);
      // The original block is registered, not the filtered one; after an abort nothing is
      // registered, so the same tiles can be requested again.
      if (!isAbortRequest())
        registerLoadedTiles(block);
      if (Profiler.enabled)
      {
        long time_diff = System.currentTimeMillis() - startTime;
        int sizeDiff = getSize() - startSize;
        Profiler.output(PROFILER_KEY,
                        time_diff,
                        name+", "+sizeDiff+" new features, heap size "+
                        (Runtime.getRuntime().totalMemory()/1024)+"kB");
      }
    }
  }


  protected void
  loadSkipped()
  { }


  public void
  load(RequestTask task)
  throws Exception
  {
    synchronized (load_semaphor)
    {
      // Set under the lock so isAbortRequest and fireLoadingStep see this task; cleared on both
      // the normal and the exception path.
      cur_request_task = task;
      try
      {
        load(task.block);
      }
      catch (Exception exc)
      {
        cur_request_task = null;
        throw exc;
      }
      cur_request_task = null;
    }
  }

  public synchronized void
  requestLoading(FeatureLoadBlock block, RequestListener listener)
  {
    if (!disposed)
    {
      if (database != null)
      {
        // With no database, or after dispose, the request is dropped and its listener gets no
        // event.
        RequestTask task = new RequestTask(this);
        task.block = block;
        task.listener = listener;
        // A second request under the same block key replaces the entry, so abortRequests then
        // reaches only the newer task.
        request_task_map.put(block, task);
        database.getWorkerThread().addTask(task, this);
      }
    }
  }


  public synchronized void
  abortRequests(FeatureLoadBlock block)
  {
    if (database != null)
    {
      Task task = (Task)request_task_map.get(block);
      if (task != null)
        database.getWorkerThread().abortTask(task);
    }
  }


  public synchronized void
  abortAllRequests()
  {
    if (database != null)
    {
      for (Enumeration tasks = request_task_map.elements(); tasks.hasMoreElements();)
      {
        RequestTask task = (RequestTask)tasks.nextElement();
        database.getWorkerThread().abortTask(task);
      }
    }
  }


  public void
  dispose()
  {
    disposed = true;
    // disposed is set first so requestLoading refuses new tasks while pending ones are aborted.
    abortAllRequests();
    super.dispose();
  }


  /** Forward the task state to the request listener; ended tasks are removed from the task map. */
  public void
  handleTaskEvent(TaskEvent event)
  {
    RequestTask task = (RequestTask)event.task;
    // Task types 2 to 4 end the task; the listener gets types 1 to 3 as request types 1, 3 and 4,
    // and type 4 as an exception event.
    if (event.type == 2 ||
        event.type == 3 ||
        event.type == 4)
      request_task_map.remove(task.block);
    if (task.listener != null)
    {
      if (event.type == 1)
        task.listener.handleRequestEvent(new RequestEvent(task.block, 1));
      else
      if (event.type == 2)
        task.listener.handleRequestEvent(new RequestEvent(task.block, 3));
      else
      if (event.type == 3)
        task.listener.handleRequestEvent(new RequestEvent(task.block, 4));
      else
      if (event.type == 4)
        task.listener.handleRequestEvent(new RequestEvent(task.block, event.exception));
    }
  }


  /** Called by getLoadStatus(), the default implementation returns 0. */
  protected double
  getLoadProgress()
  { return 0.0; }


  /** Called by getLoadStatus(), the default implementation returns "Loading". */
  protected String
  getLoadText()
  { return "Loading"; }


  public void
  getLoadStatus(LoadStatus status)
  {
    status.load_progress = getLoadProgress();
    status.load_text = getLoadText();
    // Direct load(block) calls set no current task, so they report state 0.
    if (cur_request_task == null)
      status.load_state = 0;
    else
      status.load_state = 1;
  }





  // ABTRACT

  /** Handle a loading request. */
  abstract protected void
  handleRequests(FeatureLoadBlock block)
  throws Exception;

}
