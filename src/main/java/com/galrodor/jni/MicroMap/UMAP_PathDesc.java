/*
 * Carries the description's native pointer as a public long; getCPtr converts a null wrapper into
 * the pointer value 0.
 */
package com.galrodor.jni.MicroMap;

/**
 * Handle of a native path description, crossing by crossing: MicroMapAPI.pathDescNew makes it,
 * pathDescFree releases it.
 */
public class UMAP_PathDesc {
  public long swigCPtr;

  UMAP_PathDesc(long cPtr) {
    swigCPtr = cPtr;
  }

  static long getCPtr(UMAP_PathDesc obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
