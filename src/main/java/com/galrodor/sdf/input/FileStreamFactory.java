/*
 * Opens named files as streams, resolving relative names against an optional base directory and
 * giving null for anything that is not an existing regular file.
 */
package com.galrodor.sdf.input;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Opens files relative to a base directory (the current directory by default); absolute names
 * are opened as they are.
 */
public class FileStreamFactory implements StreamFactory {

  /**
   * Null means relative names resolve against the process's current directory.
   */
  private String dir = null;

  public FileStreamFactory() {
  }

  public FileStreamFactory(String dir) {
    this.dir = dir;
  }

  public InputStream getStream(String name) throws Exception {
    File file = new File(name);
    if(dir!=null && !file.isAbsolute())
      file = new File(dir, name);
    // Directories and missing paths give null, so a CombinedStreamFactory goes on to its next
    // factory.
    return file.isFile() ? new FileInputStream(file) : null;
  }
}
