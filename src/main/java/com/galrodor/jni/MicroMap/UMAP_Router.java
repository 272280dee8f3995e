/*
 * Stores the router's native pointer; getCPtr gives 0 for a null wrapper and the wrapped pointer
 * otherwise.
 */
package com.galrodor.jni.MicroMap;

/**
 * Handle of a native router: MicroMapAPI.routerNew makes it, routerFree releases it.
 */
public class UMAP_Router {
  public long swigCPtr;

  UMAP_Router(long cPtr) {
    swigCPtr = cPtr;
  }

  static long getCPtr(UMAP_Router obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
