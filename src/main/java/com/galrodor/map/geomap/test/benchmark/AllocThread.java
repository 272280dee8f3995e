/*
 * Benchmark thread that counts how often it can enter a lock shared by all instances until its
 * quit flag is set, then prints the count.
 */
package com.galrodor.map.geomap.test.benchmark;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.DoublePoint;

public class AllocThread extends BasicThread
{
  public static final int POINT_NUM = 1000;

  private static Object SYNC = new Object();

  public static AllocElement create ()
  { synchronized (SYNC)
    { return null;
    }
  }

  DoublePoint[] points = new DoublePoint[POINT_NUM];

  public AllocThread ()
  { super();
  }

  public AllocThread (String name)
  { super(name);
  }

  public void run ()
  {
    int p_count = 0;
    while (!quit)
    {
      // SDFLOCK is static, so several running instances contend for one monitor.
      synchronized (SYNC)
      {
        p_count++;
      }
    }
    Debug.output("created " + p_count + " points");
  }
}
