/*
 * output joins key, duration and message into one line and sends it through Debug.output at level
 * 3.
 */
package com.galrodor.debug;

/**
 * Timing output; callers check enabled before measuring.
 */
public class Profiler {

  public static boolean enabled = false;

  public static void output(String key, long millis, String message) {
    Debug.output("[profile " + key + "] " + millis + "ms: " + message);
  }
}
