/*
 * log appends each message, with any stack trace added after a newline, to a Vector, then drops
 * the oldest entries until at most size remain. Both methods are synchronized on the writer, so
 * logging and dumping from different threads do not interleave.
 */
package com.galrodor.debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Vector;

/**
 * Keeps the last size messages in memory; getLogs writes them out, oldest first.
 */
public class MemoryLogWriter implements LogWriter {

  private int size;
  private Vector logs = new Vector();

  public MemoryLogWriter(int size) {
    this.size = size;
  }

  public synchronized void log(int level, String msg, Throwable e) {
    if(e!=null) {
      StringWriter trace = new StringWriter();
      e.printStackTrace(new PrintWriter(trace));
      msg = msg + "\n" + trace;
    }
    logs.addElement(msg);
    // With size 3, a fourth message drops element 0. A size of 0 or less empties the list after
    // every message.
    while(logs.size()>size)
      logs.removeElementAt(0);
  }

  public synchronized void getLogs(Writer writer) throws IOException {
    for(int i = 0; i<logs.size(); i++) {
      writer.write((String)logs.elementAt(i));
      writer.write("\n");
    }
    writer.flush();
  }
}
