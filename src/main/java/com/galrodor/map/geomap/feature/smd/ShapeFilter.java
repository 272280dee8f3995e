/*
 * Declares a single transformation that takes one Shape and returns a Shape.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.geo.shape.Shape;

public interface ShapeFilter
{
  
  public Shape filter( Shape shape );

}
