/*
 * Delegates to SDFWriter.write with the compact flag set; it holds no state, so one instance can
 * be reused.
 */
package com.galrodor.sdf;

import java.io.OutputStream;

/**
 * Writes the compressed ("csdf") form: the SDF text of SDFWriter without any spaces or line
 * breaks, read back by the same parser.
 */
public class CSDFWriter {

  public void write(OutputStream out, SDFNodeSimple node) throws Exception {
    SDFWriter.write(out, node, true);
  }
}
