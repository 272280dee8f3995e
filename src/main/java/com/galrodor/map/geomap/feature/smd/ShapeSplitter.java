/*
 * Turns a geometry into boxes for R-tree entries and sorts them by depth into the caller's part
 * buffers, which are only appended to here.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;

/**
 * Splits the lines of a geometry into pieces of at most MAX_POINTS points, so that the R-tree
 * indexes a long line by several small boxes instead of one large box. A line is halved again
 * and again; the box of a piece made after n halvings goes to parts[n], and a line is not halved
 * beyond the last part. Points and areas are not split (an area must stay findable from inside):
 * their common box goes to parts[0].
 */
class ShapeSplitter
{
  static final int MAX_POINTS = 32;

  void split( DoubleGeometry geo, ObjectBuffer[] parts )
  { BoundingBox rest = null;
    for ( int i=0, j; i<geo.size; i=j )
    { j = geo.nextPrimitive( i+1 );
      if ( geo.types[i] == 2 )
        splitLine( geo, i, j, 0, parts );
      else
      { if ( rest == null )
        { rest = new BoundingBox();
          parts[0].addObject( rest );
        }
        addPoints( rest, geo, i, j );
      }
    }
  }

  /** Adds the box of the points from..to-1, halving while the piece is too long. */
  void splitLine( DoubleGeometry geo, int from, int to, int depth, ObjectBuffer[] parts )
  { if ( to - from > MAX_POINTS && depth < parts.length - 1 )
    { // the middle point belongs to both halves, so the segment through it stays covered
      // For example, 70 points with three parts are halved into pieces of 36 and 35 points, and
      // each of those again into pieces of 18 or 19 points, whose four boxes go to parts[2].
      int mid = ( from + to ) / 2;
      splitLine( geo, from, mid + 1, depth + 1, parts );
      splitLine( geo, mid, to, depth + 1, parts );
    }
    else
    { BoundingBox bb = new BoundingBox();
      addPoints( bb, geo, from, to );
      parts[depth].addObject( bb );
    }
  }

  static void addPoints( BoundingBox bb, DoubleGeometry geo, int from, int to )
  { for ( int k=from; k<to; k++ )
      bb.addPoint( geo.x[k], geo.y[k] );
  }
}
