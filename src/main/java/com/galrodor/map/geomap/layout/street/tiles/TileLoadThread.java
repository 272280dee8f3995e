/*
 * A daemon thread that takes tile requests from a FIFO queue in order and has the loader fetch
 * each one through loadTileIntoDatabase. queueForLoading adds a request; abort empties the queue
 * while holding its lock and removes each dropped request's entry from the loader's tile map. An
 * interrupt while waiting for a task, or an InterruptedException from loading, ends the thread,
 * while other load errors are logged as warnings and the loop goes on.
 */
package com.galrodor.map.geomap.layout.street.tiles;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.util.thread.FifoBuffer;

class TileLoadThread extends Thread {
	FifoBuffer tasks = new FifoBuffer();
	TileLoader loader;
	
	public TileLoadThread(TileLoader loader) {
		super("TileLoaderThread");
		this.setDaemon(true);
		this.loader = loader;
	}
	
	public void abort() {
		synchronized (tasks) {
			try {
				int counter = 0;
				while (tasks.isEmpty() == false) {
					LoadTileTask task = (LoadTileTask) tasks.next();
					long index = loader.getTileIndex(task.level, task.x, task.y);
					loader.tiles.remove(index);
					counter++;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void queueForLoading(int level, int x, int y) {
		LoadTileTask task = new LoadTileTask();
		task.x = x;
		task.y = y;
		task.level = level;
		tasks.put(task);
	}
	
	public void run() {
		while (true) {
			LoadTileTask task;
			try {
				task = (LoadTileTask) tasks.next();
			} catch (InterruptedException e) {
				return;
			}
			
			try {
				loader.loadTileIntoDatabase(task.level, task.x, task.y);
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				Debug.warning("Warning: could not load tile ("+task.level+","+task.x+","+task.y+") ("+e.getMessage()+")");
			}
		}
	}
}
