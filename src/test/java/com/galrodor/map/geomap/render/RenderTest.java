/*
 * Exercises the render engines by drawing into one 60 x 60 ARGB image and reading single pixels
 * back. The Graphics2D engine is tested for clipped clearing, line width, even-odd areas, a
 * translation matrix, text, cached and offline images. The plain Graphics engine is tested for
 * areas with holes, outlines and a matrix applied to images. A RenderableStack is tested for
 * repeated rendering while an AnimationRenderable's task keeps asking for frames.
 */
package com.galrodor.map.geomap.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;
import com.galrodor.map.geomap.render.debug.RenderEngineEmpty;
import com.galrodor.sdf.SDFNode;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class RenderTest {

  /**
   * ARGB values in the form getRGB returns them, with full alpha.
   */
  static final int WHITE = 0xFFFFFFFF, RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;

  /**
   * JUnit creates a new instance for every test method, so each test starts with a fresh image.
   */
  BufferedImage image = new BufferedImage(60, 60, BufferedImage.TYPE_INT_ARGB);

  int at(int x, int y) { return image.getRGB(x, y); }

  /** Area (20,20)-(38,38) with the hole (25,25)-(33,33). */
  static DoubleGeometry areaWithHole() {
    DoubleGeometry geo = new DoubleGeometry();
    geo.newArea(20, 20); geo.addLinearCurve(38, 20); geo.addLinearCurve(38, 38); geo.addLinearCurve(20, 38);
    // The second ring lies wholly inside the first; filled even-odd, it leaves the square 25..33
    // unpainted.
    geo.newAreaPart(25, 25); geo.addLinearCurve(33, 25); geo.addLinearCurve(33, 33); geo.addLinearCurve(25, 33);
    return geo;
  }

  void clearWhite(RenderEngine engine) {
    engine.setColor(RenderColor.WHITE);
    // clear fills with the current colour, so the colour must be set first.
    engine.clear();
  }

  @Test
  public void graphics2DDrawsLinesAreasTextImagesWithBoundsAndMatrix() throws Exception {
    RenderEngineGraphics2D engine = new RenderEngineGraphics2D(image.getGraphics(), 60, 60);
    SDFNode props = new SDFNode();
    props.put("antialias", "false");
    engine.init(props, null);                      // reapplies the graphics with the flag
    clearWhite(engine);

    engine.setRenderBounds(0, 0, 10, 60);          // clear stays inside the render bounds
    engine.setColor(RenderColor.GREEN);
    engine.clear();
    // Restores the full 60 x 60 bounds after the clipped clear; otherwise all later drawing would
    // be limited to x < 10.
    engine.setRenderSize(60, 60);
    assertEquals(GREEN, at(5, 5));
    assertEquals(WHITE, at(15, 5));

    engine.setColor(RenderColor.RED);
    engine.setPolylineWidth(3);
    // A 3-pixel line centred on y = 10 covers rows 9 to 11, and row 13 stays white.
    engine.renderLine(12, 10, 59, 10);
    assertEquals(RED, at(30, 9));
    assertEquals(RED, at(30, 11));
    assertEquals(WHITE, at(30, 13));

    engine.setColor(RenderColor.BLUE);
    engine.renderGeometry(areaWithHole());
    assertEquals(BLUE, at(22, 22));
    assertEquals(WHITE, at(29, 29));               // even-odd leaves the hole
    // x = 40 lies right of the area's edge at 38.
    assertEquals(WHITE, at(40, 30));

    PerspectiveMatrix shift = new PerspectiveMatrix();
    shift.tx = 30;
    engine.setMatrix(shift);
    engine.renderFilledRectangle(12, 45, 5, 5);    // drawn at x 42..47
    engine.setMatrix(null);
    // The shifted rectangle spans x 42..47 and y 45..50, so (44, 47) is inside it and the
    // unshifted spot (14, 47) is untouched.
    assertEquals(BLUE, at(44, 47));
    assertEquals(WHITE, at(14, 47));

    engine.setColor(RenderColor.BLACK);
    engine.setFont(new RenderFont("Dialog", 1, 14));
    engine.renderString("W", 2, 58);
    int ink = 0;
    // Counts non-white pixels in the box x 0..14, y 44..59 around the glyph. Since the exact shape
    // depends on the font, only more than 10 are required.
    for (int x = 0; x < 15; x++) for (int y = 44; y < 60; y++) if (at(x, y) != WHITE) ink++;
    assertTrue(ink > 10);
    assertTrue(engine.getFontWidth("WW") > engine.getFontWidth("W"));

    BufferedRenderImage pixels = new BufferedRenderImage(4, 4);
    java.util.Arrays.fill(pixels.data, GREEN);
    engine.renderImage(pixels, 50, 20);
    assertEquals(GREEN, at(51, 21));
    java.util.Arrays.fill(pixels.data, RED);
    // The second render is expected to show red only after setModified marks the pixel data as
    // changed.
    pixels.setModified();
    engine.renderImage(pixels, 50, 20);
    assertEquals(RED, at(51, 21));

    OfflineRenderImage offline = engine.createOfflineRenderImage(6, 6);
    offline.getRenderEngine().setColor(RenderColor.BLUE);
    offline.getRenderEngine().clear();
    engine.renderImage(offline, 50, 50);
    assertEquals(BLUE, at(53, 53));
    // (53, 48) lies just above the 6 x 6 image placed at y = 50.
    assertEquals(WHITE, at(53, 48));
  }

  @Test
  public void fastEngineFillsAreasWithHolesAndDrawsLines() {
    RenderEngineGraphics engine = new RenderEngineGraphics(image.getGraphics(), 60, 60);
    clearWhite(engine);

    engine.setColor(RenderColor.BLUE);
    engine.renderGeometry(areaWithHole());
    assertEquals(BLUE, at(22, 22));
    assertEquals(BLUE, at(35, 35));
    assertEquals(WHITE, at(29, 29));

    engine.setColor(RenderColor.RED);
    DoubleGeometry line = new DoubleGeometry();
    line.newLine(2, 5); line.addLinearCurve(50, 5);
    engine.renderGeometryOutline(line);
    assertEquals(RED, at(30, 5));
    assertEquals(WHITE, at(30, 7));

    PerspectiveMatrix shift = new PerspectiveMatrix();  // an affine matrix also moves images (tiles)
    shift.tx = 40;
    engine.setMatrix(shift);
    BufferedRenderImage pixels = new BufferedRenderImage(4, 4);
    java.util.Arrays.fill(pixels.data, GREEN);
    engine.renderImage(pixels, 0, 50);
    // The image at (0, 50) shifted by tx = 40 covers x 40..43, so (41, 51) is green and (1, 51)
    // stays white.
    assertEquals(GREEN, at(41, 51));
    assertEquals(WHITE, at(1, 51));
  }

  @Test
  public void animationRequestsFramesThroughTheStackUntilDone() {
    // One-element arrays let the anonymous classes below update counters captured from this
    // method.
    final int[] renders = {0}, count = {0};
    AnimationRenderable animated = new AnimationRenderable() {
      protected void render(RenderContext context, RenderEngine engine) { renders[0]++; }
    };
    RenderableStack stack = new RenderableStack();
    stack.addRenderable(animated);
    final List<RenderableEvent> events = new ArrayList<RenderableEvent>();
    stack.addRenderableListener(events::add);

    TimedAnimationTask task = new TimedAnimationTask(animated) {
      public void prepareNextFrame(RenderContext context, RenderEngine engine, double factor, long time_diff) {
        assertEquals(1.0, factor, 0.0);            // duration 0 ends at once
        // The task reports done only on its third frame, so exactly three passes request
        // rendering.
        done = ++count[0] == 3;
      }
    };
    task.setDuration(0);
    animated.setAnimationTask(task);

    RenderContext context = new RenderContext();
    RenderEngine engine = new RenderEngineEmpty();
    int passes = 0;
    // The cap of 10 passes makes a task that never finishes fail the assertions instead of looping
    // forever.
    while (stack.isRenderingRequested() && passes < 10) {
      stack.performRendering(context, engine);
      passes++;
    }
    assertEquals(3, passes);
    assertEquals(3, renders[0]);
    // One event and one render per pass, and the first event names the animated renderable.
    assertEquals(3, events.size());
    assertTrue(events.get(0).renderable == animated);
    assertFalse(animated.isRenderingRequested());
  }
}
