/*
 * Builds a DrawPointTransformation from a projection config's map.displayTransformation, aims it
 * at a 400x200 target around a given lon/lat and size, and checks transform and inverseTransform
 * against closed formulas. The projections checked are equirectangular, with and without minimised
 * vertical stretch and with rotation, mercator and orthographic. For orthographic it also checks
 * that points off the globe are rejected and what source bounding box the view covers.
 */
package com.galrodor.map.geomap.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.TypeMappings;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.layout.street.transform.LinearPointTransformation;
import com.galrodor.map.geomap.util.locator.SDFLoader;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import org.junit.Test;

/** The projection configs place points where the projection formulas say. */
public class ProjectionTest {

  /** The transformation of a proj_*.cfg on a 400x200 target, viewing size degrees around (lon, lat). */
  static DrawPointTransformation projection(String name, double lon, double lat, double size) throws Exception {
    SDFLoader loader = new SDFLoader();
    loader.appendDefaultResourceLocators();
    DrawPointTransformation t = (DrawPointTransformation)SDFUtil.getInstance(
        loader.getSDFNode(name).getSDFNode("map.displayTransformation"), loader.getDefaultResourceLocator(),
        DrawPointTransformation.class, TypeMappings.transformTypes);
    t.setTargetBoundingBox(0, 0, 400, 200);
    // The size in degrees spans the shorter side, 200 pixels, and (lon, lat) lands on the centre
    // (200, 100).
    t.setDisplayArea(lon, lat, size);
    return t;
  }

  /** Transforms (lon, lat), checks the screen point and that the inverse returns to (lon, lat). */
  static void assertPlaced(DrawPointTransformation t, double lon, double lat, double x, double y) {
    DoublePoint p = new DoublePoint(lon, lat);
    assertTrue(t.transform(p));
    assertEquals(x, p.x, 1e-6);
    assertEquals(y, p.y, 1e-6);
    assertTrue(t.inverseTransform(p));
    assertEquals(lon, p.x, 1e-6);
    assertEquals(lat, p.y, 1e-6);
  }

  static double mercatorY(double lat) {
    // The mercator ordinate of a latitude, in degrees so it can be scaled like longitude.
    return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)));
  }

  @Test
  public void equirectangular() throws Exception {
    DrawPointTransformation t = projection("proj_equirectangular.cfg", 10, 50, 20);
    assertEquals(10.0, t.readonly_ppu, 1e-9);  // 200 pixels for 20 degrees
    // 13 is 3 degrees east of centre, giving x = 200 + 30; 52 is 2 degrees north, giving y = 100 -
    // 20 = 80.
    assertPlaced(t, 13, 52, 230, 80);
    ((LinearPointTransformation)t).enableMinimizeVerticalStretch(true);
    // Minimising vertical stretch scales only the x offset, by cos 50 here; y stays 80.
    assertPlaced(t, 13, 52, 200 + 30 * Math.cos(Math.toRadians(50)), 80);
    ((LinearPointTransformation)t).enableMinimizeVerticalStretch(false);
    t.setRotation(Math.PI / 2);  // turned left: east is up
    // With east up, 3 degrees east moves the point 30 pixels up to (200, 70).
    assertPlaced(t, 13, 50, 200, 70);
  }

  @Test
  public void mercator() throws Exception {
    DrawPointTransformation t = projection("proj_mercator.cfg", 10, 50, 20);
    double scale = 10 * Math.cos(Math.toRadians(50));  // one degree of latitude is 10 pixels at the centre
    // x is 3 degrees times scale east of 200; y is the mercator ordinate difference from latitude
    // 50 times scale above 100.
    assertPlaced(t, 13, 60, 200 + 3 * scale, 100 - (mercatorY(60) - mercatorY(50)) * scale);
    assertPlaced(t, 7, 35, 200 - 3 * scale, 100 - (mercatorY(35) - mercatorY(50)) * scale);
  }

  @Test
  public void orthographic() throws Exception {
    DrawPointTransformation t = projection("proj_orthographic.cfg", 0, 0, 60);
    // At 60 degrees across 200 pixels, one degree is 200/60 pixels; times 180/pi this gives the
    // radius.
    double r = Math.toDegrees(200.0 / 60);  // globe radius in pixels
    assertPlaced(t, 30, 0, 200 + r * Math.sin(Math.toRadians(30)), 100);
    assertPlaced(t, 90, 20, 200 + r * Math.cos(Math.toRadians(20)), 100 - r * Math.sin(Math.toRadians(20)));
    DoublePoint back = new DoublePoint(120, 0);
    // Longitude 120 lies on the far side of the globe, so transform returns false; one pixel
    // beyond the radius has no inverse.
    assertFalse(t.transform(back));
    DoublePoint off = new DoublePoint(200 + r + 1, 100);
    assertFalse(t.inverseTransform(off));
    // the screen corners lie off the globe; the map region still spans what is seen
    BoundingBox bb = new BoundingBox();
    t.getSourceBoundingBoxes().getBoundingBox(bb);
    // The globe's visible latitude ends where the 100-pixel half height meets the disc, asin(100 /
    // r). In longitude the whole front hemisphere, -90 to 90, is in view.
    double lat = Math.toDegrees(Math.asin(100 / r));
    assertEquals(-90, bb.x, 1);
    assertEquals(180, bb.dx, 2);
    assertEquals(-lat, bb.y, 1);
    assertEquals(2 * lat, bb.dy, 1);
  }
}
