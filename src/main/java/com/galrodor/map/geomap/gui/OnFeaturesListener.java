/*
 * Declares the callback that receives the features found by a search.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.Feature;

public interface OnFeaturesListener
{
  /** features is null when the search failed. */
  public void onFeatures(Feature[] features);
}
