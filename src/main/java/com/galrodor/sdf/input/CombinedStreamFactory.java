/*
 * Chains StreamFactory instances: getStream asks each appended factory in append order and returns
 * the first non-null stream, or null if none finds the name or none were appended.
 */
package com.galrodor.sdf.input;

import java.io.InputStream;
import java.util.Vector;

/**
 * Asks the appended factories in order; the first stream found wins.
 */
public class CombinedStreamFactory implements StreamFactory {

  private Vector factories = new Vector();

  public void append(StreamFactory factory) {
    factories.addElement(factory);
  }

  public InputStream getStream(String name) throws Exception {
    for(int i = 0; i<factories.size(); i++) {
      // An exception from a factory stops the search, and later factories are not asked.
      InputStream in = ((StreamFactory)factories.elementAt(i)).getStream(name);
      if(in!=null)
        return in;
    }
    return null;
  }
}
