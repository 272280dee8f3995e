/*
 * start_time is taken when the writer is constructed, so every prefix counts from then. The level
 * argument is dropped and never reaches logString.
 */
package com.galrodor.debug;

/**
 * Prefixes each message with the milliseconds since creation ("12ms: msg") and hands it to
 * logString, which prints to standard error unless overridden.
 */
public class TimedLogWriter implements LogWriter {

  private long start_time = System.currentTimeMillis();

  public void log(int level, String msg, Throwable e) {
    logString((System.currentTimeMillis() - start_time) + "ms: " + msg, e);
  }

  public void logString(String message, Throwable e) {
    System.err.println(message);
    if(e!=null)
      e.printStackTrace();
  }
}
