/*
 * Subclasses put their work in run(); start() wraps one call of it in wall-clock timing and logs
 * the name, count and elapsed time.
 */
package com.galrodor.map.geomap.test.benchmark;

import com.galrodor.debug.Debug;

/**
 * A benchmark: run() repeats its work count times; start() runs it and reports the time taken.
 */
public abstract class BasicBenchmark implements Runnable
{
  protected String name;
  protected int count;

  public BasicBenchmark(String name, int count)
  {
    this.name = name;
    this.count = count;
  }

  /** Returns the time taken in ms. */
  public long start()
  {
    // Uses currentTimeMillis, so very short runs may report 0ms.
    long time = System.currentTimeMillis();
    run();
    time = System.currentTimeMillis() - time;
    Debug.output(name + ": " + count + " runs in " + time + "ms");
    return time;
  }
}
