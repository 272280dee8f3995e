/*
 * Single-method sink that Debug calls and that MemoryLogWriter and TimedLogWriter implement.
 */
package com.galrodor.debug;

/**
 * Receives the messages of Debug. Levels: 1 error, 2 warning, 3 info, 4 debug, 5 verbose.
 */
public interface LogWriter {

  public void log(int level, String msg, Throwable e);
}
