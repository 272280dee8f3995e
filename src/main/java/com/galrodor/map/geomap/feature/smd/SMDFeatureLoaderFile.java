/*
 * Gathers the SMD files named by a map node and opens one SMDLoader for each. init resolves the
 * 'directory', 'file' and 'files' keys through the FileLocator. It scans the directory for .smd
 * files only when neither 'file' nor 'files' is present. It then narrows the list with the
 * 'include' and 'exclude' wildcards and passes each file to addSMDFile with single-collection mode
 * on. addSMDFile skips any file that containsFile finds among the readers of existing loaders.
 * Every collection this loader creates carries all edit grants.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.feature.edit.EditGrantVector;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.io.DataReader;
import com.galrodor.map.geomap.util.io.FileDataReader;
import com.galrodor.map.geomap.util.locator.FileLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.WildcardMatcher;

import java.io.File;
import java.util.Vector;

/**
 * Loads Simple Map Data (SMD) from a set of files. The files are specified in the sdf node by the
 * 'directory', 'file' and 'files' keys.
 */
public class SMDFeatureLoaderFile extends SMDFeatureLoader 
{
  File files[] = null;

  public SMDFeatureLoaderFile()
  {
  }

  public SMDFeatureLoaderFile( String name )
  { super( name );
  }

	protected FeatureCollection createCollection( String name )
  { FeatureCollection collection = super.createCollection( name );
    collection.setEditGrants( EditGrantVector.GRANT_ALL );
    return collection;
  }

	public void init( SDFNode map_node, StreamLocator locator ) throws Exception
  { super.init( map_node, locator );

    // init needs a FileLocator; any other StreamLocator fails this cast with a ClassCastException.
    FileLocator file_locator = (FileLocator)locator;
    
    String dir = map_node.getString( "directory", null );
    File base_file;
    if ( dir != null )
      base_file = file_locator.getFile( dir );
    else
      base_file = null;
    
    // create a list of relevant files
    ObjectBuffer file_vec = new ObjectBuffer();
    String filename = map_node.getString( "file", null );
    if ( filename != null )
    { File file;
      // When 'directory' is set, names are taken relative to it without asking the locator, and
      // new File never yields null, so the not-found check can only trigger in the locator branch.
      if ( base_file != null )
        file = new File( base_file, filename );
      else
        file = file_locator.getFile( filename );
      if ( file == null )
        map_node.throwException( "smd file '"+filename+"' not found" );
      file_vec.addObject( file );
    }
    
    Vector filenames = map_node.getVector( "files", null );
    if ( filenames != null )
      for ( int i=0;i<filenames.size();i++ )
      { filename = (String)filenames.elementAt( i );
        File file;
        if ( base_file != null )
          file = new File( base_file, filename );
        else
          file = file_locator.getFile( filename );
        if ( file == null )
          map_node.throwException( "smd file '"+filename+"' not found" );
        file_vec.addObject( file );
      }

    // add files in input directory if no filename given
    if ( ( filename == null ) && ( filenames == null ) )
    { if ( dir == null )
        map_node.throwException( "no smd file or smd directory specified" );
      if ( base_file == null )
        map_node.throwException( "smd file directory '"+dir+"' not found" );
      boolean recursive = map_node.getBoolean( "recursive", false );
      appendSubFiles( base_file, file_vec, recursive );
    }

    // Include runs before exclude, so a file is kept only if it matches 'include' and not
    // 'exclude': with "*.smd" and "old*", roads.smd stays and old.smd goes.
    filterFiles( file_vec, map_node.getString( "include", null ), true );
    filterFiles( file_vec, map_node.getString( "exclude", null ), false );

    // open all files
    enableSingleCollection( true );
    // Single-collection mode is on before the first add, so addSMDFile numbers the new loaders 0,
    // 1, 2 in list order.
    for ( int i=0;i<file_vec.size;i++ )
    { File file = (File)file_vec.obj[i];
      Debug.output( "loader "+this.name+": add map file "+file.getAbsolutePath() );
      // Passing true makes an unreadable file log an error and be skipped while the remaining
      // files still load.
      addSMDFile( file, true );
    }

    
  }

  /**
   * Keeps only the files whose names match the expression if include is true,
   * otherwise removes the matching files.
   */
  protected void filterFiles( ObjectBuffer files, String expr, boolean include )
  { if ( expr != null )
    { WildcardMatcher matcher = new WildcardMatcher( expr );
      // After a removal i steps back, so the same slot is examined again on the next pass.
      for ( int i=0;i<files.size;i++ )
      { File file = (File)files.obj[i];
        // The test differs from include: with include true, non-matching names are dropped, and
        // with include false, matching names are dropped.
        if ( matcher.matches( file.getName() ) != include )
        { files.removeObject( i );
          i--;
        }
      }
    }
  }

	/**
	 * Adds all .smd files of the directory to the buffer, descending into
	 * subdirectories if recursive is set.
	 */
  protected void appendSubFiles( File dir, ObjectBuffer files, boolean recursive )
  { File subfiles[] = dir.listFiles();
    // listFiles gives no guaranteed order, so the load order of scanned files follows what the
    // file system returns.
    for ( int i=0;i<subfiles.length;i++ )
    { File subfile = subfiles[i];
      if ( subfile.isDirectory() )
      { if ( recursive )
          appendSubFiles( subfile, files, recursive );
      }
      else if ( subfile.getName().endsWith( ".smd" ) )
        files.addObject( subfile );
    }
  }

  /**
   * File.equals compares path names, so one file reached through two different paths is not seen
   * as a duplicate; loaders whose reader is not a FileDataReader are ignored.
   */
  public boolean containsFile( File file )
  { for ( int i=0;i<loaders.size;i++ )
    { DataReader reader = ((SMDLoader)loaders.obj[i]).getDataReader();
      if ( reader instanceof FileDataReader )
        if ( file.equals( ((FileDataReader)reader).getFile() ) )
          return true;
    }
    return false;
  }

  public void addSMDFile( File file, boolean ignore_exception ) throws Exception
  {
    if ( containsFile( file ) )
    { Debug.warning( "smd file " + file + " already loaded" );
    } else
    {
      try
      {
        DataReader reader = new FileDataReader( file );
        // The loader is named by the canonical path, and getCanonicalPath may throw IOException,
        // which the catch below handles like any other failure.
        SMDLoader loader = new SMDLoader( file.getCanonicalPath(), reader );
        // The index equals the slot the loader is about to take in loaders.
        if ( this.single_collection )
          loader.setLoaderIndex( loaders.size );
        addSMDLoader( loader );
      } 
      catch ( Exception e )
      {
        if ( ignore_exception == false )
          throw e;
        else
          Debug.error( "Could not load smd file " + file.getPath(), e );
      }
    }
  }

  public void clearUpTo(FeatureSelector[] argSelectors)
  {
    super.clearUpTo(argSelectors);
  }
}
