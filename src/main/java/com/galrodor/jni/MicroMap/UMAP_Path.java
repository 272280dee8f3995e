/*
 * Stores the path's native pointer unchanged; getCPtr yields 0 for null and the stored value for
 * any wrapper.
 */
package com.galrodor.jni.MicroMap;

/**
 * Handle of a native path, the result of a route or a track: MicroMapAPI.pathNew makes it,
 * pathFree releases it.
 */
public class UMAP_Path {
  public long swigCPtr;

  UMAP_Path(long cPtr) {
    swigCPtr = cPtr;
  }

  static long getCPtr(UMAP_Path obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
