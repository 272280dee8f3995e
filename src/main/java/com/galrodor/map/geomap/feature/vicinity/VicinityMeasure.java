/*
 * Maps a shape to a distance, the value by which vicinity searches order their results.
 */
package com.galrodor.map.geomap.feature.vicinity;

import com.galrodor.map.geomap.geo.shape.Shape;

/**
 * Measures how far a shape is from the place a vicinity search is about.
 */
public interface VicinityMeasure
{
    public double getDistance(Shape shape);
}
