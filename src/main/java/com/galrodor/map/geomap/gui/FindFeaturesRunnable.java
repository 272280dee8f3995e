/*
 * Loads the features whose ids a Name carries and passes them to a listener through the map
 * component's asyncExec. run builds a load request with huge precision and bounds and copies at
 * most maxNum ids into a FeatureLoadBlock. It has the feature database load that block, looks each
 * id up in every feature collection and collects the hits. The listener gets null when an
 * exception is thrown while loading.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.names.Name;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.util.ObjectEnumeration;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;

class FindFeaturesRunnable implements Runnable
{
  private MapComponent mapComponent;
  private Name name;
  private int maxNum;
  private OnFeaturesListener listener;
  
  public
  FindFeaturesRunnable(MapComponent mapComponent,
      Name name, int maxNum, OnFeaturesListener listener)
  {
    this.mapComponent = mapComponent;
    this.name = name;
    this.maxNum = maxNum;
    this.listener = listener;
    
    // A Name without ids is answered with null already at construction time.
    if((name.featureIds == null) || (name.featureIdsNum == 0))
      callListener(null);
  }
  
  private void
  callListener(Feature[] result)
  {
    mapComponent.asyncExec(new OnFeaturesRunnable(listener, result));
  }

  class OnFeaturesRunnable implements Runnable
  {
    OnFeaturesListener listener;
    Feature[] result;
    
    public
    OnFeaturesRunnable(OnFeaturesListener listener, Feature[] result)
    {
      this.listener = listener;
      this.result = result;
    }
    
    public void
    run()
    {
      listener.onFeatures(result);
    }
  }

  @Override
  public void
  run()
  {
    FeatureLoadRequest fl_req = new FeatureLoadRequest();
    // These values make the request span -1e100 to +1e100 on both axes (origin -1e100, extent
    // 2e100) at any scale.
    fl_req.precision = 1e100;
    fl_req.pixel_per_unit = 1e100;
    fl_req.bounding_boxes = new BoundingRegion(-1e100, -1e100, 2e100, 2e100);
    FeatureLoadBlock fl_block = new FeatureLoadBlock(fl_req);
    
    // t is the smaller of maxNum and the Name's id count, e.g. maxNum 10 with 25 ids loads only
    // the first 10.
    int t = maxNum < name.featureIdsNum ? maxNum : name.featureIdsNum;
    if(t > 0)
    {
      long[] object_ids = new long[t];
      System.arraycopy(name.featureIds, 0, object_ids, 0, t);
      fl_block.object_ids = object_ids;

      try
      {
        FeatureDatabase fdb = mapComponent.getFeatureDatabase();
        fdb.load(fl_block);
        ObjectEnumeration fc_enum = fdb.getFeatureCollections();
        ObjectBuffer rset = new ObjectBuffer();
        while(true)
        {
          FeatureCollection fc = (FeatureCollection)fc_enum.nextObject();
          if(fc == null)
            break;

          int i;
          // Every id is tried in every collection, so a feature found in two collections is added
          // twice.
          for(i=0;i<fl_block.object_ids.length;i++)
          {
            Feature feature = fc.getFeature(fl_block.object_ids[i]);
            if(feature != null)
              rset.addObject(feature);
          }
        }
        // Copies the buffer's first size entries into a typed array; an empty array means no id
        // matched.
        Feature[] result = new Feature[rset.size];
        int i;
        for(i=0;i<rset.size;i++)
          result[i] = (Feature)rset.obj[i];
        callListener(result);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        callListener(null);
      }
    }
  }

}
