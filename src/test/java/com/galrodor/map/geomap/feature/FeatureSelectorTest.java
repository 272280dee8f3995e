/*
 * Checks feature matching at three levels: plain and wildcard patterns on type and string
 * properties, selectors that add a bounding region and a minimum size, and TileStack, which drops
 * load requests that finished requests already cover. Feature collections are checked for
 * replacing by id and for clearUpTo keeping only features that some selector matches.
 */
package com.galrodor.map.geomap.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.TileStack;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.util.holder.IntHolder;
import java.util.Enumeration;
import org.junit.Test;

public class FeatureSelectorTest {

  /**
   * props are name/value pairs in order, so "highway", "primary" sets highway to primary.
   */
  static Feature feature(long id, String type, double x, double y, String... props) {
    return new Feature(id, type, new DoublePointShape(x, y), new ArrayPropertySet(props));
  }

  @Test
  public void patternsMatchTypeAndStringProperties() {
    FeaturePattern p = new FeaturePattern("type=road highway=primary lanes");
    assertEquals("road;highway=primary;", p.getIdString());  // the odd trailing token is dropped
    assertTrue(p.matches(feature(1, "road", 0, 0, "highway", "primary", "name", "A")));
    assertFalse(p.matches(feature(2, "road", 0, 0, "highway", "secondary")));
    assertFalse(p.matches(feature(3, "roads", 0, 0, "highway", "primary")));
    Feature f = feature(4, "road", 0, 0);
    // With an IntHolder value in place of a string the pattern fails, even though the key is
    // present.
    f.properties.setProperty("highway", new IntHolder());
    assertFalse(p.matches(f));

    // With this flag matching ignores case: ROAD fits ro* and AbC fits a?c. getPropertyNames lists
    // only name, because type is matched separately.
    FeatureWildcardPattern w = new FeatureWildcardPattern("type=ro* name=a?c", false);
    assertTrue(w.matches(feature(5, "ROAD", 0, 0, "name", "AbC")));
    assertFalse(w.matches(feature(6, "rail", 0, 0, "name", "abc")));
    Enumeration names = w.getPropertyNames();
    assertEquals("name", names.nextElement());
    assertFalse(names.hasMoreElements());
  }

  @Test
  public void selectorsLimitRegionAndSizeAndCollectionsKeepMatches() {
    FeatureSelector s = new FeatureSelector();
    s.setPattern("type=poi");
    BoundingRegion region = new BoundingRegion(0, 0, 10, 10);
    s.setBoundingBoxes(region);
    // The request is built from the selector; the assertions below show it matches by the same
    // pattern and region.
    FeatureSelector copy = new FeatureLoadRequest(s);
    region.setTo(new BoundingRegion(100, 100, 1, 1));  // the selectors keep their own region
    assertTrue(copy.matches(feature(1, "poi", 5, 5)));
    assertFalse(copy.matches(feature(2, "poi", 50, 5)));
    // A point has no width or height, so minimums of 0.5 reject it even inside the region.
    copy.min_bb_width = 0.5;
    copy.min_bb_height = 0.5;
    assertFalse(copy.matches(feature(3, "poi", 5, 5)));

    FeatureCollection c = new FeatureCollection("c");
    c.addFeature(feature(1, "poi", 5, 5));
    c.addFeature(feature(2, "poi", 50, 5));
    c.addFeature(feature(3, "road", 5, 5));
    // Adding id 3 again replaces the earlier entry, so the size stays 3.
    c.addFeature(feature(3, "road", 6, 6));  // same id replaces
    assertEquals(3, c.getSize());
    // The poi selector limited to (0,0)-(10,10) keeps only feature 1: feature 2 lies at x=50 and
    // feature 3 is a road.
    c.clearUpTo(new FeatureSelector[] { s });
    assertEquals(1, c.getSize());
    assertEquals(0, c.getFeature(1).flags);
    assertNull(c.getFeature(2));
  }

  @Test
  public void tileStackDropsRequestsAlreadyLoaded() {
    FeatureLoadRequest done = new FeatureLoadRequest();
    done.bounding_boxes = new BoundingRegion(0, 0, 10, 10);
    done.pixel_per_unit = 100;
    TileStack stack = new TileStack();
    stack.addFinishedRequest(done);

    FeatureLoadRequest inner = new FeatureLoadRequest();
    inner.bounding_boxes = new BoundingRegion(2, 2, 5, 5);
    inner.pixel_per_unit = 50;
    // The box (2,2)-(7,7) lies inside the finished (0,0)-(10,10) and asks for 50 pixels per unit
    // against the 100 loaded, so it is dropped; asking for 200, or for a box (8,8)-(13,13) that
    // reaches outside, returns the request itself.
    assertNull(stack.filterRequest(inner));
    inner.pixel_per_unit = 200;  // more detail than loaded
    assertSame(inner, stack.filterRequest(inner));
    inner.pixel_per_unit = 50;
    inner.bounding_boxes = new BoundingRegion(8, 8, 5, 5);  // reaches outside
    assertSame(inner, stack.filterRequest(inner));
  }
}
