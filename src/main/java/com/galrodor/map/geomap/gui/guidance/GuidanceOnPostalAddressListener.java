/*
 * Created for one lookup with the placeholder and its position. onPostalAddress first checks that
 * the placeholder is still a user marker, then swaps it for a labelled one.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.OnPostalAddressListener;
import com.galrodor.map.geomap.gui.PostalAddress;

/**
 * Replaces the guidance module's placeholder marker by a user marker labelled with the address
 * found for its place (or the coordinates, when none was found) and tells the marker listener.
 * Nothing happens when the placeholder was removed meanwhile.
 */
class GuidanceOnPostalAddressListener implements OnPostalAddressListener
{
  GuidanceModule module;
  StringMarker placeholder;
  DoublePoint p;
  OnMarkerListener listener;

  GuidanceOnPostalAddressListener(GuidanceModule module, StringMarker placeholder, DoublePoint p,
                                  OnMarkerListener listener)
  {
    this.module = module;
    this.placeholder = placeholder;
    this.p = p;
    this.listener = listener;
  }

  public void onPostalAddress(PostalAddress address)
  {
    if (!module.isUserMarker(placeholder))
      return;
    String label = address == null ? "" : address.toString();
    // Empty address text falls back to latitude then longitude rounded to five decimals: y
    // 48.1371546 gives 48.13715.
    if (label.length() == 0)
      label = Math.round(p.y*1e5)/1e5 + ", " + Math.round(p.x*1e5)/1e5;
    // The placeholder is removed before the new marker is added, and the listener is given the new
    // marker.
    module.removeMarker(placeholder);
    StringMarker marker = module.addUserMarker(label, p.x, p.y);
    if (listener != null)
      listener.onMarker(marker);
  }
}
