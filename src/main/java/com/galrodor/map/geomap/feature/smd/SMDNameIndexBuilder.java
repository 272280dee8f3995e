/*
 * Builds the name index section from a configuration tree. addNodes flattens the config into index
 * nodes with their type paths. A temporary SMDLoader then reads back every feature already in the
 * file, and its collection callback files each name under its parent path in sorted maps.
 * writeNode encodes each sorted name list as a prefix tree. The bytes are written inside the
 * owner's section framing, so setConfig and setFile must be called before startBuildup.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.FileTools;
import com.galrodor.map.geomap.util.compression.NumberCompressorV2;
import com.galrodor.map.geomap.util.io.FileDataReader;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.WildcardMatcher;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Writes the name index section (type 3) of an SMD file. The features are read back from the
 * blocks already written, so the names refer to their final ids. Each key of the config is an
 * index type (the path "/type"; "default" serves searches without type):
 * <pre>
 * default { property "name"  typecodes [ "city*" ]  extension "zip"  shortcutSize 50 }
 * </pre>
 * property names the feature property (default "name"), typecodes limits the features (default
 * all), extension names a property appended after '#', and a node with more than shortcutSize
 * names below it becomes a shortcut (default 0: none).
 * A node inside an index node is an index nested in it, e.g. region { settlement { street { } } }.
 * A feature lies in the parent named by its property of the parent's type: a settlement with
 * region "X" goes into "/region=X/settlement", a street needs "region" and "settlement".
 * An index is a tree over the sorted names (see NameIndexBlock); a node stands for a common
 * prefix, and its children follow it in name order.
 */
class SMDNameIndexBuilder
{
  /**
   * Provides the section framing (startSMDSection, finishSMDSection) around the written bytes.
   */
  SMDBuilder03 owner;
  SDFNode config = null;
  File file = null;
  /**
   * The output the section is written to; the features are read back through a separate reader on
   * file.
   */
  RandomAccessFile raf = null;

  SMDNameIndexBuilder( SMDBuilder03 owner )
  { this.owner = owner;
  }

  void setConfig( SDFNode config )
  { this.config = config;
  }

  void setFile( File file, RandomAccessFile raf )
  { this.file = file;
    this.raf = raf;
  }

  /**
   * Runs the whole build in order: collect the names, sort them, encode them, then write them.
   */
  void startBuildup() throws Exception
  { Vector nodes = new Vector();
    Vector types = new Vector();
    addNodes( config, "", nodes, types );
    final int n = nodes.size();
    final String[][] paths = new String[n][];
    final String[] properties = new String[n];
    final String[] extensions = new String[n];
    final WildcardMatcher[][] matchers = new WildcardMatcher[n][];
    final TreeMap names = new TreeMap();
    final Hashtable owners = new Hashtable();
    for ( int i=0;i<n;i++ )
    { SDFNode node = (SDFNode)nodes.elementAt( i );
      // Drops the leading slash, so "/region/settlement" becomes {"region", "settlement"}; the
      // last part is the index's own type and the earlier parts are its parents.
      paths[i] = ((String)types.elementAt( i )).substring( 1 ).split( "/" );
      properties[i] = node.getString( "property", "name" );
      extensions[i] = node.getString( "extension", null );
      Vector typecodes = node.getVector( "typecodes", null );
      if ( typecodes != null )
      { matchers[i] = new WildcardMatcher[typecodes.size()];
        for ( int j=0;j<matchers[i].length;j++ )
          matchers[i][j] = new WildcardMatcher( (String)typecodes.elementAt( j ) );
      }
    }

    // collect the names of every feature written so far, each under the path of its parents
    SMDLoader loader = new SMDLoader( null, new FileDataReader( file ) );
    // The collection overrides addFeature and stores nothing; each feature is only scanned for
    // names.
    loader.setTargetCollection( new FeatureCollection( null )
    { public void addFeature( Feature feature )
      { for ( int i=0;i<n;i++ )
        { Object value = feature.properties.getProperty( properties[i] );
          // Features with no value, an empty value or a type that does not match add no name to
          // this index.
          if ( value == null || value.toString().length() == 0 || !matches( matchers[i], feature.type ) )
            continue;
          String path = "";
          // Builds the parent part from the properties named after the parent types. With paths
          // {"region", "settlement", "street"}, region "X" and settlement "Y", this gives
          // "/region=X/settlement=Y", and "/street" is appended below. A missing parent property
          // leaves the feature out of this index.
          for ( int k=0;k<paths[i].length-1 && path != null;k++ )
          { Object parent = feature.properties.getProperty( paths[i][k] );
            path = parent == null ? null : path + "/" + paths[i][k] + "=" + parent;
          }
          if ( path == null )
            continue;
          path += "/" + paths[i][paths[i].length-1];
          String name = value.toString();
          Object extension = extensions[i] == null ? null : feature.properties.getProperty( extensions[i] );
          // Joining with SMDNameIndex.NAME_SEPARATOR keeps equal names with different extensions
          // as separate keys.
          if ( extension != null )
            name += SMDNameIndex.NAME_SEPARATOR + extension.toString();
          // The config node of the first feature that creates a path is kept, and its shortcutSize
          // is used when the path is written.
          TreeMap index = (TreeMap)names.get( path );
          if ( index == null )
          { names.put( path, index = new TreeMap() );
            owners.put( path, nodes.elementAt( i ) );
          }
          TreeSet ids = (TreeSet)index.get( name );
          if ( ids == null )
            index.put( name, ids = new TreeSet() );
          // This loader has index 0, so the id is the record offset; the TreeSet keeps the offsets
          // sorted and unique.
          ids.add( Integer.valueOf( (int)feature.id ) );
        }
      }
    } );
    // Running the load drives the collection callback above for each feature loaded.
    loader.loadFeatures( new FeatureLoadBlock( new FeatureLoadRequest() ) );
    loader.dispose();

    DataBuffer header = new DataBuffer();
    Vector indices = new Vector();
    // names is a TreeMap, so the trees are written in sorted path order, and the header lists them
    // in the same order; each entry's byte size then locates its tree.
    for ( Iterator paths_it = names.keySet().iterator(); paths_it.hasNext(); )
    { String path = (String)paths_it.next();
      TreeMap index = (TreeMap)names.get( path );
      int num = index.size();
      String[] keys = new String[num];
      Object[] ids = new Object[num];
      Iterator it = index.keySet().iterator();
      for ( int j=0;j<num;j++ )
      { keys[j] = (String)it.next();
        ids[j] = index.get( keys[j] );
      }
      SDFNode node = (SDFNode)owners.get( path );
      // Each tree is built from the root, at prefix length 0.
      DataBuffer data = writeNode( keys, ids, 0, num, 0, node.getInteger( "shortcutSize", 0 ) );
      indices.addElement( data );
      // One header entry per index: its path, its name count and its tree's byte size.
      NumberCompressorV2.writeCompressedString( header, path );
      NumberCompressorV2.writeCompressedUInt( header, num );
      NumberCompressorV2.writeCompressedUInt( header, data.size );
    }

    // The section holds the header size, the header, and then the trees back to back.
    owner.startSMDSection( 3 );
    DataBuffer size = new DataBuffer();
    NumberCompressorV2.writeCompressedUInt( size, header.size );
    FileTools.writeToFile( size, raf );
    FileTools.writeToFile( header, raf );
    for ( int i=0;i<indices.size();i++ )
      FileTools.writeToFile( (DataBuffer)indices.elementAt( i ), raf );
    owner.finishSMDSection();
  }

  /** Adds the index nodes below node, each with its path of types ("/region/settlement"). */
  static void addNodes( SDFNode node, String path, Vector nodes, Vector types )
  { for ( Enumeration keys = node.getKeys(); keys.hasMoreElements(); )
    { String key = (String)keys.nextElement();
      // Only nested nodes are indexes; scalar keys such as property or shortcutSize are skipped. A
      // node is recorded before the nodes nested in it.
      if ( node.get( key ) instanceof SDFNode )
      { nodes.addElement( node.get( key ) );
        types.addElement( path + "/" + key );
        addNodes( (SDFNode)node.get( key ), path + "/" + key, nodes, types );
      }
    }
  }

  /**
   * Without a typecodes list every type is accepted; otherwise one matching pattern is enough.
   */
  static boolean matches( WildcardMatcher[] matchers, String type )
  { if ( matchers == null )
      return true;
    for ( int i=0;i<matchers.length;i++ )
      if ( matchers[i].matches( type ) )
        return true;
    return false;
  }

  /**
   * Writes the node for the names from..to-1, which share their first length characters, and its
   * subtree. The root (length 0) is never a shortcut.
   */
  static DataBuffer writeNode( String[] keys, Object[] ids, int from, int to, int length, int shortcut_size )
  { DataBuffer id_part = new DataBuffer();
    DataBuffer child_part = new DataBuffer();
    DataBuffer children = new DataBuffer();
    int last = 0;
    // A non-root node covering more than shortcut_size names starts its id part with the -1
    // marker, and the later deltas are counted from -1.
    if ( length > 0 && shortcut_size > 0 && to - from > shortcut_size )
    { NumberCompressorV2.writeCompressedUInt( id_part, -1 );
      last = -1;
    }
    int i = from;
    // Because the keys are sorted, a name that equals the shared prefix comes first, and its ids
    // become this node's ids.
    if ( i < to && keys[i].length() == length )
    { for ( Iterator it = ((TreeSet)ids[i]).iterator(); it.hasNext(); )
      { int id = ((Integer)it.next()).intValue();
        // The TreeSet is sorted, so the deltas are positive: ids 100 and 130 are written as 100,
        // 30, or as 101, 30 after a shortcut marker.
        NumberCompressorV2.writeCompressedUInt( id_part, id - last );
        last = id;
      }
      i++;
    }
    while ( i < to )
    { // the names starting with the same next character form one child, named by their common prefix
      char c = keys[i].charAt( length );
      int j = i + 1;
      while ( j < to && keys[j].charAt( length ) == c )
        j++;
      // Since the keys are sorted, comparing the group's first and last keys gives the prefix
      // common to the whole group. With "Main", "Mainz", "Mill" at length 1, the 'a' group gives
      // common 4, and "Mainz" later becomes the child "z" of the "Main" node.
      int common = length + 1;
      while ( common < keys[i].length() && common < keys[j-1].length() && keys[i].charAt( common ) == keys[j-1].charAt( common ) )
        common++;
      DataBuffer child = writeNode( keys, ids, i, j, common, shortcut_size );
      // The child entry stores only the characters it adds to this node's prefix, followed by the
      // byte size of its subtree.
      NumberCompressorV2.writeCompressedString( child_part, keys[i].substring( length, common ) );
      NumberCompressorV2.writeCompressedUInt( child_part, child.size );
      children.writeBytes( child.data, 0, child.size );
      i = j;
    }
    // Leaves extra room for the two compressed sizes in front of the parts.
    DataBuffer result = new DataBuffer( id_part.size + child_part.size + children.size + 10 );
    // The two sizes come first, so NameIndexBlock can read both parts in one go and knows where
    // the children begin.
    NumberCompressorV2.writeCompressedUInt( result, id_part.size );
    NumberCompressorV2.writeCompressedUInt( result, child_part.size );
    result.writeBytes( id_part.data, 0, id_part.size );
    result.writeBytes( child_part.data, 0, child_part.size );
    result.writeBytes( children.data, 0, children.size );
    return result;
  }
}
