/*
 * Holds the restrictions' native pointer as given; getCPtr returns 0 when handed null, else the
 * stored pointer value.
 */
package com.galrodor.jni.MicroMap;

/**
 * Handle of a native set of routing restrictions: MicroMapAPI.restrictionsNew makes it,
 * restrictionsFree releases it.
 */
public class UMAP_Restrictions {
  public long swigCPtr;

  UMAP_Restrictions(long cPtr) {
    swigCPtr = cPtr;
  }

  static long getCPtr(UMAP_Restrictions obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
