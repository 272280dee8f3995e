/*
 * All calls go through the static writer field, which setWriter replaces for the whole process.
 * output, warning and error pass levels 3, 2 and 1, with or without a throwable.
 */
package com.galrodor.debug;

/**
 * Static log functions; the messages go to the current LogWriter. The default one prints to
 * standard error, so that programs writing data to standard output keep it clean.
 */
public class Debug {

  private static LogWriter writer = new LogWriter() {
    public void log(int level, String msg, Throwable e) {
      // Level 1 gets an "Error: " prefix, level 2 a "Warning: " prefix, and any other level prints
      // the bare message. The stack trace also goes to standard error.
      System.err.println(level==1 ? "Error: " + msg : level==2 ? "Warning: " + msg : msg);
      if(e!=null)
        e.printStackTrace();
    }
  };

  public static void setWriter(LogWriter log_writer) {
    writer = log_writer;
  }

  public static void output(String msg) {
    writer.log(3, msg, null);
  }

  public static void warning(String msg) {
    writer.log(2, msg, null);
  }

  public static void warning(String msg, Exception e) {
    writer.log(2, msg, e);
  }

  public static void error(String msg) {
    writer.log(1, msg, null);
  }

  public static void error(String msg, Exception e) {
    writer.log(1, msg, e);
  }
}
