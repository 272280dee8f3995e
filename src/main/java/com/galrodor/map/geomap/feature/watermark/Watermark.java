/*
 * Reads a feature's points and checks the parity of each against its index; the first mismatch
 * ends the test.
 */
package com.galrodor.map.geomap.feature.watermark;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.geo.DoublePointBuffer;

/**
 * Tests a feature for the coordinate watermark: along a line or area of at least MIN_POINTS
 * points, the parity of the coordinates in micro units (round(x * 1e6) + round(y * 1e6))
 * alternates, starting even. Unmarked data passes by chance with probability 2^-MIN_POINTS.
 */
public class Watermark
{
    public static final int MIN_POINTS = 8;

    /** -1 when the shape has too few points to tell, 1 when marked, 0 otherwise. */
    public int checkWatermark(Feature feature)
    {
        // Any other shape type also gives -1.
        if(!(feature.shape instanceof DoublePointBuffer))
        { return(-1); }
        DoublePointBuffer pb = (DoublePointBuffer)feature.shape;
        if(pb.size < MIN_POINTS)
        { return(-1); }
        for(int i = 0; i < pb.size; i++)
        {
            long sum = Math.round(pb.x[i] * 1e6) + Math.round(pb.y[i] * 1e6);
            // Bit 0 gives the parity even for negative sums, since -3 & 1 is 1; point 0 needs an
            // even sum, point 1 an odd one, and so on.
            if((sum & 1) != (i & 1))
            { return(0); }
        }
        return(1);
    }
}
