/*
 * Lets the parser and preprocessor open resources by name from any source, with null marking an
 * absent resource.
 */
package com.galrodor.sdf.input;

import java.io.InputStream;

/**
 * Opens named resources; getStream returns null when the resource does not exist.
 */
public interface StreamFactory {

  public InputStream getStream(String name) throws Exception;
}
