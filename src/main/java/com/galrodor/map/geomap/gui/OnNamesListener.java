/*
 * Declares the callback that receives the names found by a search.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.names.Name;

public interface OnNamesListener
{
  /** names is null when the search failed. */
  public void onNames(Name[] names);
}
