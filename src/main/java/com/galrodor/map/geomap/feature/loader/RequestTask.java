/*
 * Ties a block and its listener to a WorkerThreadFeatureLoader. When the task runs, execute passes
 * the whole task to the loader's load, so the loader takes block and listener from the task
 * itself.
 */
package com.galrodor.map.geomap.feature.loader;

import com.galrodor.map.geomap.util.thread.Task;

/**
 * Loads a block through its loader on the database's worker thread.
 */
public class RequestTask extends Task
{
    public FeatureLoadBlock block = null;
    public RequestListener listener = null;
    protected WorkerThreadFeatureLoader loader;

    public RequestTask(WorkerThreadFeatureLoader loader)
    { this.loader = loader; }

    public void execute() throws Exception
    { loader.load(this); }
}
