/*
 * Wraps the search's native pointer; only package code can construct one, and getCPtr turns null
 * into 0.
 */
package com.galrodor.jni.MicroMap;

/**
 * Handle of a native search over points, lines, areas or names: MicroMapAPI.searchNew makes it,
 * searchFree releases it.
 */
public class UMAP_Search {
  public long swigCPtr;

  UMAP_Search(long cPtr) {
    swigCPtr = cPtr;
  }

  static long getCPtr(UMAP_Search obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
