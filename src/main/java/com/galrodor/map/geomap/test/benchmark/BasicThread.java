/*
 * Gives a benchmark thread a stop flag that subclass loops test.
 */
package com.galrodor.map.geomap.test.benchmark;

/**
 * A benchmark thread whose run() loops until quit is set.
 */
public abstract class BasicThread extends Thread
{
  /**
   * volatile so that the looping thread sees a quit() made by another thread.
   */
  protected volatile boolean quit = false;

  public BasicThread()
  { super(); }

  public BasicThread(String name)
  { super(name); }

  public void quit()
  { quit = true; }
}
