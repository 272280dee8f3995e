/*
 * Keeps the point's native pointer; wrappers come only from this package, and getCPtr maps null to
 * 0.
 */
package com.galrodor.jni.MicroMap;

/**
 * Handle of a native point (longitude, latitude, altitude): MicroMapAPI.pointNew makes it,
 * pointFree releases it.
 */
public class UMAP_Point {
  public long swigCPtr;

  UMAP_Point(long cPtr) {
    swigCPtr = cPtr;
  }

  static long getCPtr(UMAP_Point obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
