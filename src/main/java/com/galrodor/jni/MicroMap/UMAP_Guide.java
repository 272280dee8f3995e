/*
 * Wraps the guide's native pointer; getCPtr lets callers pass a possibly null wrapper, turning
 * null into 0.
 */
package com.galrodor.jni.MicroMap;

/**
 * Handle of a native guide joining router, tracker and path: MicroMapAPI.guideNew makes it,
 * guideFree releases it.
 */
public class UMAP_Guide {
  public long swigCPtr;

  UMAP_Guide(long cPtr) {
    swigCPtr = cPtr;
  }

  static long getCPtr(UMAP_Guide obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
