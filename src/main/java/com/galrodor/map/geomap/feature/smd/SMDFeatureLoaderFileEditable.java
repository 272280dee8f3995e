package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.util.io.DataReader;
import com.galrodor.map.geomap.util.io.FileDataReader;

import java.io.File;

/**
 * SMD feature loader that loads data from a set of smd files and can store
 * changes back to them.
 */
public class SMDFeatureLoaderFileEditable extends SMDFeatureLoaderFile
{
  /**
   * Rewrites every file together with the edits of its collection and reopens it.
   */
  public void editSave() throws Exception
  { for ( int i=0;i<loaders.size;i++ )
    { SMDLoader loader = (SMDLoader)loaders.obj[i];
      File file = ((FileDataReader)loader.getDataReader()).getFile();
      String name = loader.name;
      if ( name == null )
        name = this.name;

      FeatureCollection collection = getCreateCollection( name );
      
      // The file is read again through a separate loader, and its features are streamed into a
      // builder that merges the collection's edits.
      SMDLoader original_loader = new SMDLoader( null, new FileDataReader( file ) );
      original_loader.setLoaderIndex( i );
      SMDBuilderCommit new_builder = new SMDBuilderCommit( collection );
      File new_file = new File( file.getAbsoluteFile()+".new" );
      new_builder.setFile( new_file );

      new_builder.startBuildup();
      FeatureLoadRequest request = new FeatureLoadRequest();
      // The region is large enough to cover every coordinate, so every feature in the file is
      // loaded.
      request.bounding_boxes = new BoundingRegion( -1e100, -1e100, 2e100, 2e100 );
      original_loader.setTargetCollection( new_builder );
      original_loader.loadFeatures( new FeatureLoadBlock( request ) );

      new_builder.finishBuildup();
      // Both loaders are disposed before the original is deleted, so no reader still holds the
      // file open.
      original_loader.dispose();
      loader.dispose();

      // The rewritten '.new' file replaces the original, and the slot then gets a fresh loader on
      // the new content.
      file.delete();
      new_file.renameTo( file );
      
      DataReader reader = new FileDataReader( file );
      loader = new SMDLoader( file.getAbsolutePath(), reader );
      loader.setLoaderIndex( i );
      loader.setWorkerThreadFeatureLoader( this );
      loader.setTargetCollection( collection );
      // the saved features get new ids, so the collection is loaded again from the new file
      collection.clear();
      loaders.obj[i] = loader;
    }
  }

}
