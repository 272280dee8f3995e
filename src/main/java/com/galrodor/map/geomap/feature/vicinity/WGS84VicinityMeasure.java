/*
 * Converts a pooled copy of the shape's points into local metres around the position and measures
 * the distance to the origin.
 */
package com.galrodor.map.geomap.feature.vicinity;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.geo.shape.Shape;

/**
 * Distances in metres from the position x (longitude) and y (latitude) in degrees. Shapes are
 * projected onto the plane touching the earth at the position, which is exact enough for the
 * nearby features a vicinity search is about; inside an area the distance is 0.
 */
public class WGS84VicinityMeasure implements VicinityMeasure
{
    /**
     * The length of one degree of arc on a sphere of radius 6371009 m, about 111195 m.
     */
    static final double METRES_PER_DEGREE = 6371009.0 * Math.PI / 180.0;

    public double x;
    public double y;

    public WGS84VicinityMeasure(double x, double y)
    {
        this.x = x;
        this.y = y;
    }

    public double getDistance(Shape shape)
    {
        DoubleGeometry g = DoubleGeometry.allocate();
        shape.getGeometry(g);
        // Degrees of longitude shrink with the cosine of the latitude, for example to about 55598
        // m at 60 degrees.
        double fx = METRES_PER_DEGREE * Math.cos(Math.toRadians(y));
        for(int i = 0; i < g.size; i++)
        {
            // The position becomes the origin, so the distance is taken to (0, 0).
            g.x[i] = (g.x[i] - x) * fx;
            g.y[i] = (g.y[i] - y) * METRES_PER_DEGREE;
        }
        double d = GeometryUtils.getGeometryDistance(g, 0, 0);
        // Returned to the pool; g must not be used after this.
        g.recycle();
        return(d);
    }
}
