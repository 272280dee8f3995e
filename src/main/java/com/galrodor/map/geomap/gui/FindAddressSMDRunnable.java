/*
 * Looks up an address near lon/lat from feature properties, with features coming nearest first
 * from loadFeaturesInVicinity. The loop either takes the first feature carrying addr:street and
 * stops, or builds road and crossing road from named highway features. Whatever result holds when
 * the loop ends, or null after an exception, goes to the listener through callListener, once per
 * run.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.props.PropertySet;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureEnumeration;
import com.galrodor.map.geomap.feature.vicinity.WGS84VicinityMeasure;
import com.galrodor.map.geomap.util.holder.DoubleHolder;

/**
 * Reverse geocoding on maps with OpenStreetMap tags (SMD maps): the address comes from the nearest
 * feature with an "addr:street" property; without one, the road is the "name" (and "ref") of the
 * nearest feature with a "highway" property, and the crossing road the next one with another name.
 * Only the MAX_FEATURES nearest features within MAX_DISTANCE metres are looked at. The listener hears the result through
 * mapComponent.asyncExec, null when nothing was found or the search failed.
 */
class FindAddressSMDRunnable implements Runnable
{
  static final int MAX_FEATURES = 100;
  static final double MAX_DISTANCE = 200;

  private MapComponent mapComponent;
  private double lon, lat;
  private OnPostalAddressListener listener;

  public FindAddressSMDRunnable(MapComponent mapComponent, double lon, double lat, OnPostalAddressListener listener)
  {
    this.mapComponent = mapComponent;
    this.lon = lon;
    this.lat = lat;
    this.listener = listener;
  }

  private void callListener(final PostalAddress result)
  {
    mapComponent.asyncExec(new Runnable() {
      public void run() { listener.onPostalAddress(result); }
    });
  }

  /**
   * Treats a missing property and one with empty text alike, as null, so every result part is
   * either null or non-empty.
   */
  static String get(PropertySet props, String name)
  {
    Object o = props.getProperty(name);
    return (o == null || o.toString().length() == 0) ? null : o.toString();
  }

  public void run()
  {
    PostalAddress result = null;
    try
    {
      VicinityFeatureEnumeration features = mapComponent.getFeatureDatabase().loadFeaturesInVicinity(
          null, new WGS84VicinityMeasure(lon, lat));
      DoubleHolder distance = new DoubleHolder();
      Feature feature;
      // nextFeature fills distance for the feature it returns; the loop ends after MAX_FEATURES
      // features, at the end of the features, or at the first one farther away than MAX_DISTANCE.
      for (int i = 0; i < MAX_FEATURES && (feature = features.nextFeature(distance)) != null &&
                      distance.value <= MAX_DISTANCE; i++)
      {
        PropertySet props = feature.properties;
        String street = get(props, "addr:street");
        if (street != null)
        {
          // An address feature overrides a road taken from nearer highways, and crossing_road is
          // cleared because it belonged to that road.
          if (result == null)
            result = new PostalAddress();
          result.road = street;
          result.housenumber = get(props, "addr:housenumber");
          result.zipcode = get(props, "addr:postcode");
          result.city = get(props, "addr:city");
          result.district = get(props, "addr:suburb");
          result.state = get(props, "addr:state");
          result.country = get(props, "addr:country");
          result.crossing_road = null;
          break;
        }
        String name = get(props, "name");
        // The nearest named highway becomes the road, and a later one with a different name
        // becomes the crossing road, once: highways named A, A, B, nearest first, give road A and
        // crossing road B.
        if (name != null && get(props, "highway") != null)
        {
          if (result == null)
          {
            result = new PostalAddress();
            result.road = name;
            result.road_number = get(props, "ref");
          }
          else if (result.crossing_road == null && !name.equals(result.road))
            result.crossing_road = name;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Any partial result is dropped on failure.
      result = null;
    }
    callListener(result);
  }
}
