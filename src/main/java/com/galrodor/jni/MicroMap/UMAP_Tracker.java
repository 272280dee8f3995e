/*
 * Keeps the tracker's native pointer as a public long; getCPtr returns 0 for null and the stored
 * pointer otherwise.
 */
package com.galrodor.jni.MicroMap;

/**
 * Handle of a native tracker matching sensor positions to the map: MicroMapAPI.trackerNew makes
 * it, trackerFree releases it.
 */
public class UMAP_Tracker {
  public long swigCPtr;

  UMAP_Tracker(long cPtr) {
    swigCPtr = cPtr;
  }

  static long getCPtr(UMAP_Tracker obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
