/*
 * Collects the features of one block as variable-length records plus index entries, then writes
 * the block with an R-tree over them. addFeature quantises each feature's points to integer steps
 * of the owner's precision. It encodes the record into the scratch buffer record and appends it,
 * with a length prefix, to records. It then queues one leaf entry per box: the whole feature, or
 * the pieces from the owner's shape splitter. finishBuildup must come last: it turns record
 * offsets into file offsets, packs the entries level by level into nodes until one root remains,
 * and writes header, records and nodes at the current file position.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.FileTools;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.compression.NumberCompressorV2;
import com.galrodor.map.geomap.util.holder.IntHolder;

import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;

/**
 * Encodes the features of one R-tree block of an SMD file. Coordinates are integer multiples of
 * the builder precision; C = compressed unsigned int, S/U = compressed signed/unsigned long.
 * <pre>
 * block:   byte flags (1 = no typecode in the records), int features_size, int root (within the
 *          node area), the feature records, then the node area
 * record:  C length, then [C typecode id], C point number, per point: byte type, S dx, S dy
 *          (difference to the previous point, the first to 0), C property number, per
 *          property: C name id, compressed string value. The record's file offset is the
 *          feature id.
 * node:    C (entry number * 2 + leaf), per entry: S x, S y, U dx, U dy (the box), U w, U h
 *          (the largest feature extension below), C ref (leaf: record offset in the file,
 *          otherwise: node offset in the node area)
 * </pre>
 * Nodes are written bottom up, so the root is the last node.
 */
class SMDRTreeBlockBuilder
{
  /**
   * A node holds at most this many entries; writeLevel cuts its runs at this size.
   */
  static final int NODE_SIZE = 16;

  SMDBuilder03 owner;
  boolean skip_typecode = false;
  /**
   * Holds every encoded record of the block with its length prefix; its size becomes features_size
   * in the header, and offsets into it become file offsets in finishBuildup.
   */
  DataBuffer records = new DataBuffer();
  /**
   * Scratch for one record, needed because the length prefix in front of a record is known only
   * after the record is encoded.
   */
  DataBuffer record = new DataBuffer();
  /** leaf entries: long[] { x, y, x2, y2, w, h, record offset } */
  ObjectBuffer entries = new ObjectBuffer();
  /**
   * Reused for the feature box on each call of addFeature.
   */
  BoundingBox bb = new BoundingBox();

  SMDRTreeBlockBuilder( SMDBuilder03 owner )
  { this.owner = owner;
  }

  void enableSkipTypecode( boolean value )
  { skip_typecode = value;
  }

  int getSize()
  { return records.size;
  }

  /** Encodes the feature; its typecode and property names are registered with the owner here. */
  void addFeature( Feature feature )
  { double precision = owner.precision;
    // Called even when the typecode is skipped, so the owner still registers it.
    int typecode_id = owner.getTypecodeID( feature.type );
    record.clear();
    if ( !skip_typecode )
      NumberCompressorV2.writeCompressedUInt( record, typecode_id );

    DoubleGeometry geo = owner.geometry;
    // owner.geometry is shared scratch: clearing it keeps out the points of the previous feature,
    // and it keeps this feature's points until the splitter reads them below.
    geo.clear();
    feature.shape.getGeometry( geo );
    NumberCompressorV2.writeCompressedUInt( record, geo.size );
    long px = 0, py = 0;
    for ( int i=0;i<geo.size;i++ )
    { long qx = Math.round( geo.x[i] / precision );
      long qy = Math.round( geo.y[i] / precision );
      record.writeByte( geo.types[i] );
      NumberCompressorV2.writeCompressedSLong( record, qx - px );
      NumberCompressorV2.writeCompressedSLong( record, qy - py );
      px = qx;
      py = qy;
    }

    // Names with a null value are dropped first, so the count written next matches the pairs that
    // follow.
    ObjectBuffer names = new ObjectBuffer();
    for ( Enumeration e = feature.properties.getPropertyNames(); e.hasMoreElements(); )
    { String name = (String)e.nextElement();
      if ( feature.properties.getProperty( name ) != null )
        names.addObject( name );
    }
    NumberCompressorV2.writeCompressedUInt( record, names.size );
    for ( int i=0;i<names.size;i++ )
    { String name = (String)names.obj[i];
      Object value = feature.properties.getProperty( name );
      NumberCompressorV2.writeCompressedUInt( record, owner.getPropertyNameID( name ) );
      // An IntHolder is written as the decimal text of its int value; every other value is written
      // by its toString.
      NumberCompressorV2.writeCompressedString( record, value instanceof IntHolder ? String.valueOf( ((IntHolder)value).value ) : value.toString() );
    }

    // The offset of the length prefix within records; finishBuildup adds the block base, so it
    // becomes the feature id.
    int offset = records.size;
    NumberCompressorV2.writeCompressedUInt( records, record.size );
    records.writeBytes( record.data, 0, record.size );

    // the detail of every entry is the extension of the whole feature
    feature.shape.getBoundingBox( bb );
    // Rounded up so the integer extension is never smaller than the real one; all entries of a
    // split feature share these values.
    long w = (long)Math.ceil( bb.dx / precision );
    long h = (long)Math.ceil( bb.dy / precision );
    if ( owner.shape_splitter == null )
      addEntry( bb, w, h, offset );
    else
    { owner.shape_splitter.split( geo, owner.shape_parts );
      for ( int i=0;i<owner.shape_parts.length;i++ )
      { ObjectBuffer parts = owner.shape_parts[i];
        for ( int j=0;j<parts.size;j++ )
          addEntry( (BoundingBox)parts.obj[j], w, h, offset );
        // Emptied after use, because the owner's part buffers are reused for the next feature.
        parts.clear();
      }
    }
  }

  void addEntry( BoundingBox box, long w, long h, int offset )
  { double precision = owner.precision;
    // Low edges are rounded down and high edges up, so the integer box always covers the real one;
    // for example, x 1.3 and dx 0.4 at precision 1 give 1 to 2.
    entries.addObject( new long[] { (long)Math.floor( box.x / precision ), (long)Math.floor( box.y / precision ),
                                    (long)Math.ceil( ( box.x + box.dx ) / precision ), (long)Math.ceil( ( box.y + box.dy ) / precision ),
                                    w, h, offset } );
  }

  /** Builds the R-tree over the entries and writes the block at the file position. */
  void finishBuildup( RandomAccessFile raf ) throws Exception
  { int record_base = (int)raf.getFilePointer() + 9;
    Object[] level = new Object[entries.size];
    entries.toArray( level );
    for ( int i=0;i<level.length;i++ )
      ((long[])level[i])[6] += record_base;

    DataBuffer nodes = new DataBuffer();
    int leaf = 1;
    // A do-while so that at least the leaf level is written, even with zero or one entry; only
    // that first level carries the leaf flag, and the loop stops when a single parent, the root,
    // remains.
    do
    { level = writeLevel( level, leaf, nodes );
      leaf = 0;
    } while ( level.length > 1 );

    DataBuffer header = new DataBuffer();
    header.writeByte( skip_typecode ? 1 : 0 );
    header.writeInt( records.size );
    // The root's slot 6 holds the offset where its node starts in the node area; it is the last
    // node written.
    header.writeInt( (int)((long[])level[0])[6] );
    FileTools.writeToFile( header, raf );
    FileTools.writeToFile( records, raf );
    FileTools.writeToFile( nodes, raf );
    entries.clear();
  }

  /**
   * Packs the entries into nodes (sort-tile-recursive: slices by x, then runs by y) and returns
   * the parent entries of the written nodes. No entries give one empty node.
   */
  Object[] writeLevel( Object[] level, int leaf, DataBuffer nodes )
  { int node_num = Math.max( 1, ( level.length + NODE_SIZE - 1 ) / NODE_SIZE );
    int slice_size = NODE_SIZE * (int)Math.ceil( Math.sqrt( node_num ) );
    Arrays.sort( level, new CenterComparator( 0 ) );
    ObjectBuffer parents = new ObjectBuffer();
    // The s == 0 and n == s terms force one pass over an empty level, which writes one node with
    // no entries.
    for ( int s=0;s==0 || s<level.length;s+=slice_size )
    { int slice_end = Math.min( level.length, s + slice_size );
      Arrays.sort( level, s, slice_end, new CenterComparator( 1 ) );
      for ( int n=s;n==s || n<slice_end;n+=NODE_SIZE )
      { int end = Math.min( slice_end, n + NODE_SIZE );
        // The parent's box starts inverted so the first entry sets it; w and h start at 0 and only
        // grow; slot 6 is where this node starts in the node area.
        long[] parent = { Long.MAX_VALUE, Long.MAX_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, 0, 0, nodes.size };
        NumberCompressorV2.writeCompressedUInt( nodes, ( end - n ) * 2 + leaf );
        for ( int i=n;i<end;i++ )
        { long[] e = (long[])level[i];
          NumberCompressorV2.writeCompressedSLong( nodes, e[0] );
          NumberCompressorV2.writeCompressedSLong( nodes, e[1] );
          NumberCompressorV2.writeCompressedULong( nodes, e[2] - e[0] );
          NumberCompressorV2.writeCompressedULong( nodes, e[3] - e[1] );
          NumberCompressorV2.writeCompressedULong( nodes, e[4] );
          NumberCompressorV2.writeCompressedULong( nodes, e[5] );
          // Entry offsets must fit an int: record file offsets at the leaves, node area offsets
          // above.
          NumberCompressorV2.writeCompressedUInt( nodes, (int)e[6] );
          for ( int k=0;k<2;k++ )
          { parent[k] = Math.min( parent[k], e[k] );
            parent[k+2] = Math.max( parent[k+2], e[k+2] );
            parent[k+4] = Math.max( parent[k+4], e[k+4] );
          }
        }
        parents.addObject( parent );
      }
    }
    Object[] result = new Object[parents.size];
    parents.toArray( result );
    return result;
  }

  static class CenterComparator implements Comparator
  { int axis;

    CenterComparator( int axis )
    { this.axis = axis;
    }

    public int compare( Object a, Object b )
    { long[] ea = (long[])a, eb = (long[])b;
      // Sums of both edges are twice the centre, so no division is needed and the order stays the
      // same.
      long ca = ea[axis] + ea[axis+2], cb = eb[axis] + eb[axis+2];
      return ca < cb ? -1 : ( ca > cb ? 1 : 0 );
    }
  }
}
