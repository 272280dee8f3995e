/*
 * Collects the nearest features of the given typecodes into an ObjectBuffer and hands them on as
 * an exactly sized array. callListener passes the array through mapComponent.asyncExec, or null
 * when the search throws.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureEnumeration;
import com.galrodor.map.geomap.feature.vicinity.WGS84VicinityMeasure;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;

/**
 * Finds up to max features of the given typecodes nearest to lon/lat, nearest first, and reports
 * them through mapComponent.asyncExec, with null on failure.
 */
class FindNearestFeaturesRunnable implements Runnable
{
  private MapComponent mapComponent;
  private String[] typecodes;
  private double lon, lat;
  private int max;
  private OnFeaturesListener listener;

  public FindNearestFeaturesRunnable(MapComponent mapComponent, String[] typecodes,
                                     double lon, double lat, int max, OnFeaturesListener listener)
  {
    this.mapComponent = mapComponent;
    this.typecodes = typecodes;
    this.lon = lon;
    this.lat = lat;
    this.max = max;
    this.listener = listener;
  }

  private void callListener(final Feature[] result)
  {
    mapComponent.asyncExec(new Runnable() {
      public void run() { listener.onFeatures(result); }
    });
  }

  public void run()
  {
    try
    {
      VicinityFeatureEnumeration features = mapComponent.getFeatureDatabase().loadFeaturesInVicinity(
          typecodes, new WGS84VicinityMeasure(lon, lat));
      ObjectBuffer rset = new ObjectBuffer();
      Feature feature;
      // The size test comes first, so no feature past max is fetched, and a max of zero or less
      // yields an empty array; the null argument asks for no distance.
      while (rset.size < max && (feature = features.nextFeature(null)) != null)
        rset.addObject(feature);
      // The array is exactly as long as the number found, which is below max when the search runs
      // out first.
      Feature[] result = new Feature[rset.size];
      rset.toArray(result);
      callListener(result);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      callListener(null);
    }
  }
}
