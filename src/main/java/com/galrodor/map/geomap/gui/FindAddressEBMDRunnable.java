/*
 * Looks up a postal address near a longitude/latitude and hands the outcome to a listener through
 * the map component's asyncExec. run asks the "EBMDFiles" loader for features near the point, with
 * a fixed list of codes as filter. It walks them in the enumeration's order and builds a
 * PostalAddress from the first one with a non-empty "Strassenname". The listener gets null when no
 * such feature turns up or when an exception is thrown.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureEnumeration;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureLoader;
import com.galrodor.map.geomap.feature.vicinity.WGS84VicinityMeasure;
import com.galrodor.map.geomap.util.holder.DoubleHolder;

class FindAddressEBMDRunnable implements Runnable
{
  MapComponent mapComponent;
  private double lon, lat;
  private OnPostalAddressListener listener;
  
  public
  FindAddressEBMDRunnable(MapComponent mapComponent, double lon, double lat, OnPostalAddressListener listener)
  {
    this.mapComponent = mapComponent;
    this.lon = lon;
    this.lat = lat;
    this.listener = listener;
  }
  
  /**
   * The listener is queued through asyncExec rather than being called directly from the search.
   */
  private void
  callOnPostalAddress(PostalAddress result)
  {
    mapComponent.asyncExec(new OnPostalAddressEBMDRunnable(listener, result));
  }

  /**
   * Carries one result so the listener call can be queued as a Runnable.
   */
  class OnPostalAddressEBMDRunnable implements Runnable
  {
    OnPostalAddressListener listener;
    PostalAddress result;
    
    public
    OnPostalAddressEBMDRunnable(OnPostalAddressListener listener, PostalAddress result)
    {
      this.listener = listener;
      this.result = result;
    }
    
    public void
    run()
    {
      listener.onPostalAddress(result);
    }
  }

  @Override
  public void
  run()
  {
    try
    {
      // Passed to each nextFeature call; the loop here never reads it back.
      DoubleHolder distance = new DoubleHolder();
      
      // Passed to the loader as the feature filter for the vicinity search.
      String[] filter = {
        "31011010",
        "31011020",
        "31011030",
        "31011040",
        "31011050",
        "31011060",
        "31011070",
        "31011080",
        "31011090",
        "31011100",
        "31011110",
        "31011130",
        "31011140",
        "31011150"
        };

      VicinityFeatureLoader ebmd_loader = (VicinityFeatureLoader)mapComponent.getFeatureDatabase().getFeatureLoader("EBMDFiles");
      if(ebmd_loader == null)
        Debug.error("no feature loader 'EBMDFiles' found");
      VicinityFeatureEnumeration feature_enum = ebmd_loader.loadFeaturesInVicinity(filter, new WGS84VicinityMeasure(lon, lat));
      
      Feature feature = feature_enum.nextFeature(distance);
      PostalAddress result = null;
      while(feature != null)
      {
        Object attr_street = feature.properties.getProperty("Strassenname");
        // Features with a missing or empty street attribute are skipped, so any address produced
        // has a non-empty road.
        if((attr_street != null) && (attr_street.toString().length() > 0))
        {
          Object attr_number = feature.properties.getProperty("Strassennummer");
          Object attr_country = feature.properties.getProperty("Staat");
          Object attr_state = feature.properties.getProperty("Land");
          Object attr_county = feature.properties.getProperty("Landkreis");
          Object attr_township = feature.properties.getProperty("Gemeinde");
          Object attr_village = feature.properties.getProperty("Bebautes Gebiet");
          Object attr_post_code = feature.properties.getProperty("Postleitzahl");
          
          // Township and village values that repeat a higher level are dropped, so a shared name
          // appears only once; e.g. township "X" with county "X" leaves township null.
          if((attr_township != null) && attr_township.equals(attr_county))
            attr_township = null;
          
          if((attr_village != null) && attr_village.equals(attr_county))
            attr_village = null;
          
          if((attr_village != null) && attr_village.equals(attr_township))
            attr_village = null;
          
          result = new PostalAddress();
          // Each attribute is cast to String; a value of another type throws ClassCastException,
          // which the catch turns into a null result.
          result.country = (String)attr_country;
          result.state = (String)attr_state;
          result.county = (String)attr_county;
          result.city = (String)attr_village;
          result.township = (String)attr_township;
          result.zipcode = (String)attr_post_code;
          result.road = (String)attr_street;
          result.road_number = (String)attr_number;
          // Stops at the first usable feature, so the address comes from the earliest qualifying
          // feature in the enumeration's order.
          break;
        }
        
        feature = feature_enum.nextFeature(distance);
      }
      callOnPostalAddress(result);
    }
    catch (Exception e)
    {
      // On any exception the listener still gets a reply, with null as the address.
      e.printStackTrace();
      callOnPostalAddress(null);
    }
  }
}
