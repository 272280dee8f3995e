/*
 * Resolves names through the class loader that loaded this class and gives null for a missing
 * resource.
 */
package com.galrodor.sdf.input;

import java.io.InputStream;

/**
 * Opens resources from the class path; a leading '/' is optional.
 */
public class ClasspathStreamFactory implements StreamFactory {

  public InputStream getStream(String name) throws Exception {
    // Class loader names have no leading slash, so "/a.cfg" and "a.cfg" find the same resource.
    if(name.startsWith("/"))
      name = name.substring(1);
    return ClasspathStreamFactory.class.getClassLoader().getResourceAsStream(name);
  }
}
