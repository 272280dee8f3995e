/*
 * Holds one native pointer in a Java object; getCPtr returns 0 for a null wrapper and the stored
 * pointer otherwise.
 */
package com.galrodor.jni.MicroMap;

/**
 * Handle of a native map database (the loaded map files): MicroMapAPI.databaseNew makes it,
 * databaseFree releases it. swigCPtr is public because the loaders pass it on to GeoMapDirect.
 */
public class UMAP_Database {
  public long swigCPtr;

  UMAP_Database(long cPtr) {
    swigCPtr = cPtr;
  }

  static long getCPtr(UMAP_Database obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
