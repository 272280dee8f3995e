/*
 * Loads point features from one CSV file, gunzipped when its name ends in ".gz", into the loader's
 * feature collection in a single pass of load, which ignores its request argument. Each record
 * becomes a Feature with a DoublePointShape built from the longitude and latitude columns, the
 * other columns as string properties, a type code taken from the file name, and a sequential id.
 * The request, abort, bounding-box and status methods do nothing, and getBoundingBox reports
 * false.
 */
package com.galrodor.map.geomap.feature.csv;

import com.galrodor.csv.CSVReader;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.loader.LoadStatus;
import com.galrodor.map.geomap.feature.loader.RequestListener;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class CSVFeatureLoader extends FeatureLoader
{
   File file = null;

   public CSVFeatureLoader(File f)
   {
      super(f.getPath());
      file = f;
      export_possible = true;
   }

   public void load(FeatureLoadBlock request)
   throws Exception
   {
      InputStream is = new FileInputStream(file);
      if(file.getName().endsWith(".gz"))
         is = new GZIPInputStream(is);

      FeatureCollection fc = getFeatureCollection();

      // The type code is the name before its first dot, e.g. "stations.csv.gz" gives "stations"; a
      // name with no dot is used whole.
      String typecode = file.getName();
      int pointpos = typecode.indexOf('.');
      if(pointpos >= 0)
         typecode = typecode.substring(0, pointpos);

      CSVReader r = new CSVReader(is, true);
      String [] header = r.getHeader();
      int ihlon = r.getHeaderIndex("longitude");
      int ihlat = r.getHeaderIndex("latitude");
      // Ids are assigned only to records that load, so skipped rows leave no gaps in the
      // numbering; ecnt counts the skipped rows.
      int feature_id = 0;
      int ecnt = 0;
      while(r.nextRecord() > 0)
      {
         try
         {
            // A value that does not parse as a double throws, and the catch below skips that
            // record.
            double lon = Double.parseDouble(r.getData(ihlon));
            double lat = Double.parseDouble(r.getData(ihlat));
            DoublePointShape shape = new DoublePointShape(lon, lat);
            ArrayPropertySet properties = new ArrayPropertySet();
            for(int i = 0; i < header.length; i++)
            {
               // Coordinates are held only in the shape, not repeated as properties.
               if((i == ihlon) || (i == ihlat)) continue;
               String k = header[i];
               String v = r.getData(i);
               properties.setProperty(k, v);
            }
            Feature feature = new Feature();
            feature.id = feature_id;
            feature.type = typecode;
            feature.shape = shape;
            feature.properties = properties;
            fc.addFeature(feature);
            feature_id++;
         }
         catch(Exception e)
         { ecnt++; }
      }
   }

   public void requestLoading(FeatureLoadBlock request, RequestListener rl)
   {}

   public void abortAllRequests()
   {}

   public void abortRequests(FeatureLoadBlock block)
   {}

   /**
    * Returning false tells callers no extent is known for this source.
    */
   public boolean getBoundingBox(BoundingBox bb)
   { return(false); }

   public void getLoadStatus(LoadStatus ls)
   {}
}
