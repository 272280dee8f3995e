/*
 * Keeps the filter's native pointer; since the constructor is package-private, only this package's
 * code wraps raw pointers.
 */
package com.galrodor.jni.MicroMap;

/**
 * Handle of a native search filter: MicroMapAPI.filterNew makes it, filterFree releases it.
 */
public class UMAP_Filter {
  public long swigCPtr;

  UMAP_Filter(long cPtr) {
    swigCPtr = cPtr;
  }

  static long getCPtr(UMAP_Filter obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
