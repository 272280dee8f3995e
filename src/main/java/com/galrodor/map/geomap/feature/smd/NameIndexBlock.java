/*
 * Reads one name index node into its own byte buffer. Holding the reader's lock, it seeks to the
 * block, reads the two compressed part sizes and then both parts in one read, and records where
 * the first child subtree begins. The prefix strings are only carried along for the caller.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.compression.NumberCompressorV2;
import com.galrodor.map.geomap.util.io.DataReader;

/**
 * One node of a name index tree, read from the file. A block is stored as the compressed byte
 * sizes of its id part and of its child part, then the id part (feature ids as differences, a
 * first id of -1 marks a shortcut) and the child part (pairs of name suffix and subtree size).
 * The child subtrees follow the block back to back, the first one at next_block.
 */
class NameIndexBlock extends DataBuffer
{
  String  prefix;
  String  norm_prefix;
  int     ids_size = 0;
  int     next_block = 0;
  boolean isShortcut = false;

  NameIndexBlock( DataReader reader, int pos, String prefix, String norm_prefix )
  { super( 0 );
    this.prefix = prefix;
    this.norm_prefix = norm_prefix;
    try
    { synchronized ( reader )
      { reader.seek( pos );
        ids_size = NumberCompressorV2.readCompressedUInt( reader );
        int sub_size = NumberCompressorV2.readCompressedUInt( reader );
        readFromDataReader( reader, ids_size + sub_size );
        // Taken while the lock is still held, because another thread could move the shared reader
        // as soon as the lock is released.
        next_block = reader.tell();
      }
    }
    catch ( Exception e )
    { // an unreadable block is left empty, so the enumeration skips it
      Debug.error( "could not read name index block at " + pos, e );
      clear();
      ids_size = 0;
    }
  }
}
