/*
 * Callback for WorkerThreadEvent notices about a worker's idle or busy state.
 */
package com.galrodor.map.geomap.util.thread;

public interface WorkerThreadListener
{
	void handleWorkerThreadEvent(WorkerThreadEvent event);
}
