/*
 * Wraps an int so benchmarks can order it through ComparableObject by numeric value.
 */
package com.galrodor.map.geomap.test.benchmark;

import com.galrodor.map.geomap.util.ComparableObject;

class IntegerHolder implements ComparableObject
{
  int i = 0;

  public IntegerHolder (int i)
  {
    this.i = i;
  }

  public int compareToObject (Object d)
  {
    // Casts without a check, so comparing against anything else throws ClassCastException.
    int other = ((IntegerHolder)d).i;
    return (i < other ? -1 : (i > other ? 1 : 0));
  }

  public String toString ()
  {
    return Integer.toString(i);
  }
}
