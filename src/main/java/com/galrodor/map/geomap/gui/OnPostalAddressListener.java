/*
 * Declares the callback that receives the address found for a place.
 */
package com.galrodor.map.geomap.gui;

public interface OnPostalAddressListener
{
  /** address is null when nothing was found. */
  public void onPostalAddress(PostalAddress address);
}
