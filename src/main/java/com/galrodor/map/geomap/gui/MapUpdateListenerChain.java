/*
 * Joins map update listeners into a binary tree: concat wraps two listeners in a chain node, and
 * each call runs through the tree first before second, so listeners run in the order they were
 * added.
 */
package com.galrodor.map.geomap.gui;

/**
 * Two map update listeners called in turn.
 */
public class MapUpdateListenerChain implements MapUpdateListener
{
  MapUpdateListener first, second;

  /**
   * Package-private, so chains are made through concat, which leaves out duplicates.
   */
  MapUpdateListenerChain(MapUpdateListener first, MapUpdateListener second)
  {
    this.first = first;
    this.second = second;
  }

  /**
   * A null argument gives the other one back; a listener that is already in l1 is not added again,
   * so it runs once per paint.
   */
  public static MapUpdateListener concat(MapUpdateListener l1, MapUpdateListener l2)
  {
    if (l1 == null)
      return l2;
    if (l2 == null || contains(l1, l2))
      return l1;
    return new MapUpdateListenerChain(l1, l2);
  }

  /**
   * Searches the whole tree for l2 by identity: concat(concat(a, b), a) returns the chain of a and
   * b unchanged.
   */
  static boolean contains(MapUpdateListener l1, MapUpdateListener l2)
  {
    if (l1 == l2)
      return true;
    if (l1 instanceof MapUpdateListenerChain)
    {
      MapUpdateListenerChain c = (MapUpdateListenerChain)l1;
      return contains(c.first, l2) || contains(c.second, l2);
    }
    return false;
  }

  public void beforeMapUpdate()
  {
    first.beforeMapUpdate();
    second.beforeMapUpdate();
  }

  public void afterMapUpdate()
  {
    first.afterMapUpdate();
    second.afterMapUpdate();
  }
}
