/*
 * Renders one map view off-screen and encodes it as an image. init loads the theme into a private
 * MapComponent, and setEncoder must be called before writeMap to choose the format. writeMap sizes
 * an image from the transform and binds a fresh Graphics2D engine to it. It then loads the map
 * data on the feature database's worker thread and renders once the load finishes or the timeout
 * passes.
 */
package com.galrodor.map.geomap.gui.awt.raster;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Renders the map of a theme into a raster image and writes it with an encoder. The only encoder
 * is "imageio": javax.imageio in the format named by the parameter "imageFormat" (png, jpg, ...).
 */
public class MapGenerator implements Initializable
{
  protected MapComponent map_component = new MapComponent();
  /**
   * Set by setEncoder; writeMap throws while it is null or has no imageFormat.
   */
  protected Hashtable parameters = null;

  public void init(SDFNode props, StreamLocator locator) throws Exception
  { map_component.init(props, locator); }

  /** A copy of the theme's view, to be sized and passed to writeMap. */
  public DrawPointTransformation getDefaultTransform()
  { return map_component.getMapNavigator().getTransformation(); }

  public void setEncoder(String name, Hashtable parameters) throws Exception
  {
    // Any other name is rejected at once, and the earlier parameters stay in place.
    if (!"imageio".equals(name))
      throw new Exception("unknown encoder '" + name + "'");
    this.parameters = parameters;
  }

  /**
   * Loads the view of transform, as large as its target bounding box, waiting at most timeout ms
   * for the data (what is loaded by then is drawn), renders it and writes the image to out.
   */
  public void writeMap(OutputStream out, final DrawPointTransformation transform, int timeout) throws Exception
  {
    BoundingBox bb = transform.getTargetBoundingBox();
    // Fractions are cut off: a target box of 800.7 by 600.2 gives an 800x600 image.
    int width = (int)bb.dx, height = (int)bb.dy;
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    final RenderEngineGraphics2D engine = new RenderEngineGraphics2D(image.createGraphics(), width, height);
    // Each call installs a new engine, so the component always draws into this call's image.
    map_component.setRenderEngine(engine);
    final StreetMapRenderable renderable = map_component.getMapRenderable();
    renderable.setTransformation(transform);

    final CountDownLatch loaded = new CountDownLatch(1);
    map_component.getFeatureDatabase().runOnWorkerThread(new Runnable() {
      public void run()
      {
        try
        { renderable.load(engine, transform); }
        catch (Exception e)
        { Debug.error("loading the map failed: " + e); }
        // Counted down even after a failed load, so the caller does not wait out the whole
        // timeout.
        loaded.countDown();
      }
    });
    // await returns false on timeout, and rendering then goes on with whatever has been loaded.
    if (!loaded.await(timeout, TimeUnit.MILLISECONDS))
      Debug.warning("map loading took more than " + timeout + "ms");

    engine.setColor(RenderColor.WHITE);
    engine.clear();
    map_component.performMapUpdate();
    String format = parameters == null ? null : (String)parameters.get("imageFormat");
    // ImageIO.write returns false when no writer handles the format, and that case throws the same
    // exception as a missing format.
    if (format == null || !ImageIO.write(image, format, out))
      throw new Exception("no image writer for format '" + format + "'");
  }
}
