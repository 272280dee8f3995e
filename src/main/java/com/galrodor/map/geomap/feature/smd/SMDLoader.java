/*
 * Opens an SMD file and walks its sections once, in the constructor, to read the header, to note
 * the layout of each R-tree block and to open the name index; features are then read on demand.
 * loadFeatures walks the R-trees depth first for region or type requests. It decodes records with
 * readFeature and passes them to addFeature, which adds them to the target collection, so
 * setTargetCollection must come first. addFeature records in cached_features which properties each
 * id was loaded with, and repeat requests skip those ids. The vicinity enumeration walks the same
 * trees best first. readFeature and getNodes hold the reader's lock while they seek and read.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.WorkerThreadFeatureLoader;
import com.galrodor.map.geomap.feature.names.EmptyNameEnumeration;
import com.galrodor.map.geomap.feature.names.Name;
import com.galrodor.map.geomap.feature.names.NameEnumeration;
import com.galrodor.map.geomap.feature.names.NameTask;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.props.PropertySet;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureEnumeration;
import com.galrodor.map.geomap.feature.vicinity.VicinityMeasure;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.geo.shape.DoubleRefGeometryShape;
import com.galrodor.map.geomap.geo.shape.EmptyShape;
import com.galrodor.map.geomap.geo.shape.Shape;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.compression.NumberCompressorV2;
import com.galrodor.map.geomap.util.holder.DoubleHolder;
import com.galrodor.map.geomap.util.io.DataReader;
import com.galrodor.map.geomap.util.table.LOHashtable;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.PriorityQueue;

/**
 * Reads an SMD file: "SMD", then sections of a 4-byte end offset, a type byte and the content.
 * Type 1 is the header, type 2 an R-tree block (see SMDRTreeBlockBuilder), type 3 the name index
 * (see SMDNameIndex). Feature ids are the record offsets, with the loader index in the upper 32
 * bits.
 */
public class SMDLoader
{
  /** The format versions this reader reads; the last one is written by SMDBuilder03. */
  public static final int[] VALID_VERSIONS = { 196608 };

  String name;
  DataReader reader;
  /**
   * Size of one stored coordinate unit: stored integers are multiplied by it, so with this default
   * a stored 1234567 becomes 1.234567. The header can replace it.
   */
  double precision = 0.000001;
  BoundingBox bounding_box = new BoundingBox();
  /**
   * Stays null until a header has been read; the constructor uses this to require exactly one
   * header, as the first section.
   */
  String[] typecodes = null;
  /**
   * Record property keys are indexes into this array.
   */
  String[] property_names = new String[0];
  /**
   * One Section per R-tree block, in file order.
   */
  ObjectBuffer sections = new ObjectBuffer();
  SMDNameIndex name_index = null;

  FeatureCollection target_collection = null;
  WorkerThreadFeatureLoader worker = null;
  boolean compressed_shapes = false;
  boolean editable = false;
  /**
   * The loader index shifted into the upper 32 bits; OR-ed with a record offset, it forms a
   * feature id.
   */
  long loader_id = 0;
  /** The ids of the loaded features, each with the property names loaded (String[]) or TRUE for all. */
  LOHashtable cached_features = new LOHashtable();
  /**
   * A scratch buffer shared by header, section and record decoding; readFeature uses it only while
   * holding the reader's lock.
   */
  DataBuffer buffer = new DataBuffer();

  /** One R-tree block: its typecodes, where its records and nodes are, and the cached nodes. */
  static class Section
  { String[] typecodes;
    /**
     * When set, the block's records store no typecode and all take the block's first typecode.
     */
    boolean skip_typecode;
    /**
     * The file offset where the block's records start; offsets from here up to node_pos belong to
     * this block.
     */
    int record_base;
    /**
     * The file offset of the node area that follows the records; node references are relative to
     * it.
     */
    int node_pos;
    int node_size;
    /**
     * The root node's offset within the node area.
     */
    int root;
    /**
     * The node area once it has been read; null until getNodes reads it and again after
     * resetNodeCache.
     */
    byte[] nodes = null;
  }

  public SMDLoader( String name, DataReader reader ) throws Exception
  { this.name = name;
    this.reader = reader;
    int size = reader.size();
    reader.seek( 0 );
    // The three magic bytes are checked before any section is parsed.
    buffer.readFromDataReader( reader, 3 );
    if ( buffer.size < 3 || buffer.data[0] != 'S' || buffer.data[1] != 'M' || buffer.data[2] != 'D' )
      throw new Exception( "'" + name + "' is not an SMD file" );
    for ( int pos=3;pos<size; )
    { reader.seek( pos );
      buffer.readFromDataReader( reader, 5 );
      // A short read leaves end at 0, which the check below rejects as corrupt.
      int end = buffer.size == 5 ? buffer.readInt() : 0;
      int type = buffer.readByte();
      // end must lie past the 5-byte section head and within the file, which also makes pos grow
      // on every round.
      if ( end < pos + 5 || end > size )
        throw new Exception( "corrupt section at " + pos + " in SMD file '" + name + "'" );
      // typecodes is null exactly until readHeader sets it, so this rejects a first section that
      // is not a header and any second header.
      if ( ( typecodes == null ) != ( type == 1 ) )
        throw new Exception( "SMD file '" + name + "' must start with one header" );
      if ( type == 1 )
        readHeader( end - pos - 5 );
      else if ( type == 2 )
        readSection( pos + 5, end );
      else if ( type == 3 )
        name_index = new SMDNameIndex( reader, pos + 5 );
      // Section types other than 1 to 3 are skipped by jumping to their end.
      pos = end;
    }
    if ( typecodes == null )
      throw new Exception( "SMD file '" + name + "' has no header" );
  }

  /**
   * The header is a list of keyed entries. "version" is followed directly by its string; every
   * other key is followed by the byte length of its content, so unknown keys are skipped by
   * jumping to next.
   */
  void readHeader( int length ) throws Exception
  { buffer.readFromDataReader( reader, length );
    int version = 0;
    String[] read_typecodes = new String[0];
    while ( buffer.position < buffer.size )
    { String key = NumberCompressorV2.readCompressedString( buffer );
      if ( key.equals( "version" ) )
      { version = versionStringToInt( NumberCompressorV2.readCompressedString( buffer ) );
        continue;
      }
      int next = NumberCompressorV2.readCompressedUInt( buffer );
      // next becomes the absolute end of this entry's content.
      next += buffer.position;
      // The bounds are scaled by whatever precision is current when they are read, so "precision"
      // has to come before "bounds".
      if ( key.equals( "precision" ) )
        precision = buffer.readDouble();
      else if ( key.equals( "bounds" ) )
      { bounding_box.x = NumberCompressorV2.readCompressedSLong( buffer ) * precision;
        bounding_box.y = NumberCompressorV2.readCompressedSLong( buffer ) * precision;
        bounding_box.dx = NumberCompressorV2.readCompressedULong( buffer ) * precision;
        bounding_box.dy = NumberCompressorV2.readCompressedULong( buffer ) * precision;
      }
      else if ( key.equals( "typecodes" ) )
        read_typecodes = readStrings( next );
      else if ( key.equals( "propertyNames" ) )
        property_names = readStrings( next );
      buffer.position = next;
    }
    // Searches the accepted versions from the end. A file without a "version" key keeps 0, which
    // is not in the list, so construction fails.
    int i = VALID_VERSIONS.length - 1;
    while ( i >= 0 && VALID_VERSIONS[i] != version )
      i--;
    if ( i < 0 )
      throw new Exception( "SMD file '" + name + "' has the unsupported version " + versionIntToString( version ) );
    // Assigned last, so a rejected header leaves typecodes null.
    typecodes = read_typecodes;
  }

  /**
   * Reads compressed strings from the shared buffer until its position reaches end.
   */
  String[] readStrings( int end )
  { ObjectBuffer strings = new ObjectBuffer();
    while ( buffer.position < end )
      strings.addObject( NumberCompressorV2.readCompressedString( buffer ) );
    String[] result = new String[strings.size];
    strings.toArray( result );
    return result;
  }

  /** The typecode list length is a big-endian int, as RandomAccessFile writes it. */
  void readSection( int pos, int end ) throws Exception
  { buffer.readFromDataReader( reader, 4 );
    // length is the byte size of the typecode list; the list is read together with a skip flag
    // byte and two ints (9 bytes).
    int length = buffer.readIntBE();
    buffer.readFromDataReader( reader, length + 9 );
    Section section = new Section();
    section.typecodes = new String[NumberCompressorV2.readCompressedUInt( buffer )];
    for ( int i=0;i<section.typecodes.length;i++ )
    { int id = NumberCompressorV2.readCompressedUInt( buffer );
      // Typecode numbers beyond the header's list become null entries.
      section.typecodes[i] = id < typecodes.length ? typecodes[id] : null;
    }
    // Jumps past the typecode list, whatever its encoded size, to the flag and the two ints.
    buffer.position = length;
    section.skip_typecode = buffer.readByte() == 1;
    // Records start right after the 4-byte length, the list and the 9 fixed bytes: with content at
    // 105 and a 20-byte list, 105 + 4 + 20 + 9 = 138.
    section.record_base = pos + 4 + length + 9;
    // The first int is the node area's offset relative to record_base.
    section.node_pos = section.record_base + buffer.readInt();
    section.root = buffer.readInt();
    // The node area runs to the end of the section.
    section.node_size = end - section.node_pos;
    sections.addObject( section );
  }

  /**
   * Bits 16 and up give the major number, the next two bytes the minor and patch numbers: 196865
   * gives "3.0.1".
   */
  public static String versionIntToString( int version )
  { return ( version >> 16 ) + "." + ( ( version >> 8 ) & 0xff ) + "." + ( version & 0xff );
  }

  /** "3.0.0" (or "3.0", "3") gives 196608. */
  public static int versionStringToInt( String version )
  { String[] parts = version.split( "\\." );
    int result = 0;
    // Each part fills one byte from the top: "3.1.2" gives 196608 + 256 + 2 = 196866. Parts after
    // the third are ignored, and a part that is not a number makes parseInt throw.
    for ( int i=0;i<3 && i<parts.length;i++ )
      result |= Integer.parseInt( parts[i].trim() ) << ( 16 - 8 * i );
    return result;
  }

  public String getName()
  { return name;
  }

  public DataReader getDataReader()
  { return reader;
  }

  public void getBoundingBox( BoundingBox bb )
  { bb.setTo( bounding_box );
  }

  public void setTargetCollection( FeatureCollection collection )
  { target_collection = collection;
  }

  public FeatureCollection getTargetCollection()
  { return target_collection;
  }

  public void setWorkerThreadFeatureLoader( WorkerThreadFeatureLoader loader )
  { worker = loader;
  }

  public void enableCompressedShapes( boolean value )
  { compressed_shapes = value;
  }

  public void enableEditable( boolean value )
  { editable = value;
  }

  /**
   * The cast to long comes before the shift, so no bits are lost: index 2 gives 0x200000000.
   */
  public void setLoaderIndex( int index )
  { loader_id = (long)index << 32;
  }

  /** A feature kept from before counts as loaded with the properties it has. */
  public void addCachedFeature( Feature feature )
  { ObjectBuffer names = new ObjectBuffer();
    // Records the names the feature has now, so a later request reloads it only if it asks for a
    // property outside this list.
    for ( Enumeration e = feature.properties.getPropertyNames(); e.hasMoreElements(); )
      names.addObject( e.nextElement() );
    String[] loaded = new String[names.size];
    names.toArray( loaded );
    cached_features.put( feature.id, loaded );
  }

  /** True when the feature was loaded with every property the request (null: all) names. */
  boolean isCached( long id, FeatureLoadRequest request )
  { Object loaded = cached_features.get( id );
    // TRUE (loaded with everything) counts as cached, and a missing entry counts as not cached.
    if ( !( loaded instanceof String[] ) )
      return loaded != null;
    // A feature loaded with a subset never satisfies a request for all properties. If it was
    // loaded with {"name"}, a request for {"name"} is cached but one for {"name", "ref"} is not.
    if ( request == null || request.load_properties == null )
      return false;
    for ( int i=0;i<request.load_properties.length;i++ )
      if ( indexOf( (String[])loaded, request.load_properties[i] ) < 0 )
        return false;
    return true;
  }

  public void clearCachedFeatures()
  { cached_features.clear();
  }

  /** Drops the R-tree nodes kept in memory; they are read again when needed. */
  public void resetNodeCache()
  { for ( int i=0;i<sections.size;i++ )
      ((Section)sections.obj[i]).nodes = null;
  }

  /**
   * Forgets both the loaded ids and the node areas, so the next load reads everything from the
   * file again.
   */
  public void clear()
  { clearCachedFeatures();
    resetNodeCache();
  }

  public void dispose()
  { reader.dispose();
  }

  /**
   * Adds the features of the block to the target collection, skipping the features loaded
   * before with all the requested properties. Object ids are loaded directly; otherwise each
   * request walks the R-trees of the blocks holding its type: an entry is entered when its box
   * meets the request region and its largest feature is not smaller than min_bb_width or
   * min_bb_height (the rule of FeatureSelector).
   */
  public void loadFeatures( FeatureLoadBlock block ) throws Exception
  { if ( block.object_ids != null )
    { for ( int i=0;i<block.object_ids.length;i++ )
      { long id = block.object_ids[i];
        // The cast keeps the low 32 bits, the record offset, which locates the block.
        Section section = findSection( (int)id );
        // Ids with another loader index in their upper bits are skipped.
        if ( ( id & 0xffffffff00000000L ) == loader_id && section != null && !isCached( id, null ) )
          addFeature( readFeature( section, (int)id ), null );
      }
      return;
    }
    BoundingBox bb = new BoundingBox();
    BoundingBox detail = new BoundingBox();
    for ( int r=0;r<block.requests.length;r++ )
    { FeatureLoadRequest request = block.requests[r];
      for ( int s=0;s<sections.size;s++ )
      { Section section = (Section)sections.obj[s];
        // Blocks that hold none of the requested type are skipped without reading their nodes.
        if ( request.type_pattern != null && indexOf( section.typecodes, request.type_pattern ) < 0 )
          continue;
        DataBuffer nodes = getNodes( section );
        // An explicit stack for the depth-first walk, starting at the block's root.
        ObjectBuffer stack = new ObjectBuffer();
        stack.addObject( Integer.valueOf( section.root ) );
        while ( stack.size > 0 )
        { if ( worker != null && worker.isAbortRequest() )
            return;
          nodes.position = ((Integer)stack.obj[--stack.size]).intValue();
          // The header's low bit tells whether the entries refer to records (1) or to child nodes
          // (0), and the other bits give the entry count: header 7 means three record entries.
          int header = NumberCompressorV2.readCompressedUInt( nodes );
          for ( int i=header>>1;i>0;i-- )
          { int ref = readEntry( nodes, bb, detail );
            // An entry is dropped only when its largest feature is too small in both directions.
            if ( detail.dx < request.min_bb_width && detail.dy < request.min_bb_height )
              continue;
            // Without bounding boxes, the request has no region limit.
            if ( request.bounding_boxes != null && !request.bounding_boxes.intersects( bb ) )
              continue;
            // The cache lookup for a record uses the full id, with the loader index OR-ed in.
            if ( ( header & 1 ) == 0 )
              stack.addObject( Integer.valueOf( ref ) );
            else if ( !isCached( loader_id | ref, request ) )
              addFeature( readFeature( section, ref ), request );
          }
        }
      }
    }
  }

  /**
   * Reads a node entry: its box into bb, its largest feature extension into detail's dx and dy.
   * Both are taken one precision step larger, so that rounding never leaves out a feature.
   */
  int readEntry( DataBuffer nodes, BoundingBox bb, BoundingBox detail )
  { bb.x = NumberCompressorV2.readCompressedSLong( nodes ) * precision;
    bb.y = NumberCompressorV2.readCompressedSLong( nodes ) * precision;
    bb.dx = NumberCompressorV2.readCompressedULong( nodes ) * precision;
    bb.dy = NumberCompressorV2.readCompressedULong( nodes ) * precision;
    bb.extend( precision );
    detail.dx = ( NumberCompressorV2.readCompressedULong( nodes ) + 1 ) * precision;
    detail.dy = ( NumberCompressorV2.readCompressedULong( nodes ) + 1 ) * precision;
    // The reference is a node offset in the node area or a record's file offset, depending on the
    // header's low bit.
    return NumberCompressorV2.readCompressedUInt( nodes );
  }

  /**
   * The search string is the receiver, so null entries in the array never match.
   */
  static int indexOf( String[] strings, String string )
  { for ( int i=0;i<strings.length;i++ )
      if ( string.equals( strings[i] ) )
        return i;
    return -1;
  }

  /**
   * Returns the block whose record area, from record_base up to node_pos, contains the offset, or
   * null when none does.
   */
  Section findSection( int offset )
  { for ( int i=0;i<sections.size;i++ )
    { Section section = (Section)sections.obj[i];
      if ( offset >= section.record_base && offset < section.node_pos )
        return section;
    }
    return null;
  }

  /** Returns the node area of the section, read once and kept until resetNodeCache. */
  DataBuffer getNodes( Section section ) throws Exception
  { synchronized ( reader )
    { if ( section.nodes == null )
      { DataBuffer nodes = new DataBuffer( section.node_size );
        reader.seek( section.node_pos );
        nodes.readFromDataReader( reader, section.node_size );
        section.nodes = nodes.data;
      }
      // every walk reads through its own buffer object, so walks in several threads do not meet
      return view( section.nodes, section.node_size );
    }
  }

  /**
   * Wraps the array without copying it, so views share the bytes while each keeps its own
   * position.
   */
  static DataBuffer view( byte[] data, int size )
  { DataBuffer buffer = new DataBuffer( 0 );
    buffer.data = data;
    buffer.size = size;
    return buffer;
  }

  /**
   * Adds a feature that matches the request (all features without request), reduced to the
   * requested properties and those loaded before (it replaces the one loaded before), and
   * remembers it as loaded.
   */
  void addFeature( Feature feature, FeatureLoadRequest request )
  { Object loaded = Boolean.TRUE;
    // Records that fail the request's own match test are neither added nor recorded as loaded.
    if ( request != null )
    { if ( !request.matches( feature ) )
        return;
      if ( !request.load_shape )
        feature.shape = EmptyShape.INSTANCE;
      if ( request.load_properties != null )
      { ObjectBuffer names = new ObjectBuffer();
        // Names loaded before and not requested again are kept first, so the replacement loses
        // nothing; the requested names follow. Before {"name", "ref"} and a request for {"ref",
        // "lanes"} give {"name", "ref", "lanes"}.
        Object before = cached_features.get( feature.id );
        for ( int i=0;before instanceof String[] && i<((String[])before).length;i++ )
          if ( indexOf( request.load_properties, ((String[])before)[i] ) < 0 )
            names.addObject( ((String[])before)[i] );
        for ( int i=0;i<request.load_properties.length;i++ )
          names.addObject( request.load_properties[i] );
        // The new set holds only the listed names that have a value. The list recorded as loaded
        // still includes names without a value, so they are not requested again.
        PropertySet properties = new ArrayPropertySet();
        for ( int i=0;i<names.size;i++ )
        { Object value = feature.properties.getProperty( (String)names.obj[i] );
          if ( value != null )
            properties.setProperty( (String)names.obj[i], value );
        }
        feature.properties = properties;
        loaded = new String[names.size];
        names.toArray( (String[])loaded );
      }
    }
    // Replaces any earlier entry for this id.
    cached_features.put( feature.id, loaded );
    target_collection.addFeature( feature );
  }

  /** Decodes the record at the offset (the layout is described in SMDRTreeBlockBuilder). */
  Feature readFeature( Section section, int offset ) throws Exception
  { synchronized ( reader )
    { reader.seek( offset );
      // Each record starts with its compressed byte length, and the whole record is read into the
      // shared buffer.
      int length = NumberCompressorV2.readCompressedUInt( reader );
      buffer.readFromDataReader( reader, length );
      Feature feature = new Feature();
      // The record offset fills the lower 32 bits of the id.
      feature.id = loader_id | offset;
      // With skip_typecode the record holds no typecode number; otherwise the number indexes the
      // header's typecodes.
      feature.type = section.skip_typecode ? section.typecodes[0] : typecodes[NumberCompressorV2.readCompressedUInt( buffer )];
      // Marks where the geometry starts, so CompressedShape can copy exactly its encoded bytes.
      int start = buffer.position;
      DoubleGeometryShape geo = new DoubleGeometryShape();
      readGeometry( buffer, precision, geo );
      // The order of the checks matters: an empty geometry comes first, then editable shapes
      // always keep the full geometry, then a single point gets the small point shape, and only
      // then are the compressed or trimmed forms chosen.
      if ( geo.size == 0 )
        feature.shape = EmptyShape.INSTANCE;
      else if ( editable )
      { feature.shape = new DoubleRefGeometryShape( geo );
        feature.setFlags( Feature.FLAG_CHANGEABLE );
      }
      else if ( geo.size == 1 && geo.types[0] == DoubleGeometry.POINT )
        feature.shape = new DoublePointShape( geo.x[0], geo.y[0] );
      else if ( compressed_shapes )
        feature.shape = new CompressedShape( buffer, start, precision, geo );
      else
      { geo.trim();
        feature.shape = geo;
      }
      // Properties follow the geometry. With none, the feature keeps the property set it was
      // constructed with.
      int n = NumberCompressorV2.readCompressedUInt( buffer );
      if ( n > 0 )
        feature.properties = new ArrayPropertySet();
      for ( int i=0;i<n;i++ )
      { String key = property_names[NumberCompressorV2.readCompressedUInt( buffer )];
        String value = NumberCompressorV2.readCompressedString( buffer );
        // The level is passed to setLevel as an int instead of being stored as a property; a value
        // that is not a number makes parseInt throw.
        if ( key.equals( Feature.PROPERTY_KEY_LEVEL ) )
          feature.setLevel( Integer.parseInt( value ) );
        else
          feature.properties.setProperty( key, value );
      }
      return feature;
    }
  }

  static void readGeometry( DataBuffer buffer, double precision, DoubleGeometry geo )
  { int n = NumberCompressorV2.readCompressedUInt( buffer );
    geo.setCapacity( n );
    // Coordinates are deltas from the previous point, starting at 0,0: stored x values 100, 5, -3
    // give 100, 105, 102 before scaling.
    long x = 0, y = 0;
    for ( int i=0;i<n;i++ )
    { byte type = buffer.readByte();
      x += NumberCompressorV2.readCompressedSLong( buffer );
      y += NumberCompressorV2.readCompressedSLong( buffer );
      // Each point is scaled after the integer sums are formed, so the running sums pick up no
      // rounding.
      geo.addPoint( type, x * precision, y * precision );
    }
  }

  /**
   * A geometry kept in its encoded form, for enableCompressedShapes: it needs a fraction of the
   * memory and is decoded on every getGeometry.
   */
  static class CompressedShape implements Shape
  { byte[] data;
    double precision;
    BoundingBox bb = new BoundingBox();

    CompressedShape( DataBuffer buffer, int start, double precision, DoubleGeometry geo )
    { data = new byte[buffer.position - start];
      // Copies the bytes from start up to the current position, exactly the geometry just decoded,
      // which readGeometry can decode again later.
      System.arraycopy( buffer.data, start, data, 0, data.length );
      this.precision = precision;
      // The box is computed once from the decoded geometry, so getBoundingBox never has to decode.
      geo.addToBoundingBox( bb );
    }

    public void getBoundingBox( BoundingBox result )
    { result.setTo( bb );
    }

    public void getGeometry( DoubleGeometry result )
    { result.clear();
      // Decodes the copied bytes afresh into the cleared result on every call.
      readGeometry( view( data, data.length ), precision, result );
    }
  }

  /**
   * Enumerates the features of the typecodes (null: all) by increasing distance, as the measure
   * gives it. The R-trees are walked best first: the queue holds nodes and entries by the
   * distance of their box (taken as an area, so its distance is not larger than that of anything
   * inside) and decoded features by their own distance, so a feature comes out once nothing left
   * can be nearer.
   */
  public VicinityFeatureEnumeration loadFeaturesInVicinity( String[] typecodes, VicinityMeasure measure )
  { return new VicinityEnumeration( typecodes, measure );
  }

  /**
   * A queue element: a node or record reference with its distance, and, once a record is decoded,
   * the feature itself.
   */
  static class Candidate
  { double distance;
    Section section;
    int ref;
    /**
     * True when ref is a record offset rather than a node offset.
     */
    boolean leaf;
    Feature feature = null;

    Candidate( double distance, Section section, int ref, boolean leaf )
    { this.distance = distance;
      this.section = section;
      this.ref = ref;
      this.leaf = leaf;
    }
  }

  class VicinityEnumeration implements VicinityFeatureEnumeration, Comparator
  { String[] typecodes;
    VicinityMeasure measure;
    /**
     * Ordered by compare below, so poll always returns the smallest distance.
     */
    PriorityQueue queue = new PriorityQueue( 16, this );
    /**
     * Record offsets that have already been decoded.
     */
    HashSet seen = new HashSet();
    BoundingBox bb = new BoundingBox();
    BoundingBox detail = new BoundingBox();
    /**
     * Reused to turn each entry's box into an area shape that the measure can take.
     */
    DoubleGeometryShape box = new DoubleGeometryShape();

    VicinityEnumeration( String[] typecodes, VicinityMeasure measure )
    { this.typecodes = typecodes;
      this.measure = measure;
      for ( int i=0;i<sections.size;i++ )
      { Section section = (Section)sections.obj[i];
        boolean wanted = typecodes == null;
        for ( int j=0;!wanted && j<typecodes.length;j++ )
          wanted = indexOf( section.typecodes, typecodes[j] ) >= 0;
        // Roots go in with distance 0, so every wanted block is opened before anything else is
        // compared.
        if ( wanted )
          queue.add( new Candidate( 0.0, section, section.root, false ) );
      }
    }

    public int compare( Object a, Object b )
    { return Double.compare( ((Candidate)a).distance, ((Candidate)b).distance );
    }

    public Feature nextFeature( DoubleHolder distance )
    { try
      { while ( !queue.isEmpty() )
        { Candidate c = (Candidate)queue.poll();
          // A decoded feature is returned once it is the nearest element left in the queue.
          if ( c.feature != null )
          { if ( distance != null )
              distance.value = c.distance;
            return c.feature;
          }
          if ( c.leaf )
          { // a split feature has several entries; it is decoded once
            // Keyed by record offset alone, which identifies a record within this loader.
            if ( seen.add( Integer.valueOf( c.ref ) ) )
            { c.feature = readFeature( c.section, c.ref );
              // The type is checked after decoding because a block can hold other types as well;
              // features of other types are dropped.
              if ( typecodes == null || indexOf( typecodes, c.feature.type ) >= 0 )
              { c.distance = measure.getDistance( c.feature.shape );
                // The same candidate goes back into the queue, now carrying the feature and the
                // feature's own distance.
                queue.add( c );
              }
            }
            continue;
          }
          DataBuffer nodes = getNodes( c.section );
          nodes.position = c.ref;
          int header = NumberCompressorV2.readCompressedUInt( nodes );
          for ( int i=header>>1;i>0;i-- )
          { int ref = readEntry( nodes, bb, detail );
            box.clear();
            box.newArea( bb.x, bb.y );
            box.addLinearCurve( bb.x + bb.dx, bb.y );
            box.addLinearCurve( bb.x + bb.dx, bb.y + bb.dy );
            box.addLinearCurve( bb.x, bb.y + bb.dy );
            box.resetBoundingBox();
            // Each entry is queued with the distance of its rectangle and with the leaf flag of
            // the node it came from.
            queue.add( new Candidate( measure.getDistance( box ), c.section, ref, ( header & 1 ) != 0 ) );
          }
        }
      }
      catch ( Exception e )
      { Debug.error( "vicinity search failed in " + name, e );
      }
      // null ends the enumeration, both when the queue runs empty and after an error.
      return null;
    }
  }

  /** Names come from the name index; their feature ids get the loader index, their type the task's (for selectors). */
  public NameEnumeration getNames( NameTask task )
  { if ( name_index == null )
      return EmptyNameEnumeration.INSTANCE;
    final NameEnumeration names = name_index.getNames( task );
    final String type = task.type;
    return new NameEnumeration()
    { public boolean nextName( Name name )
      { if ( !names.nextName( name ) )
          return false;
        name.type = type;
        // Only the first featureIdsNum slots are filled; each gets the loader index in its upper
        // bits, matching the ids readFeature gives.
        for ( int i=0;i<name.featureIdsNum;i++ )
          name.featureIds[i] |= loader_id;
        return true;
      }
    };
  }
}
