/*
 * Loads a theme, builds a street-map renderable over a feature database and renders it once into a
 * debug render engine. The feature database is initialised from the theme's map node before it is
 * attached to the renderable, and synchronous loading is switched on before the renderable's own
 * init. After rendering and dispose, start waits timeout milliseconds before printing done.
 */
package com.galrodor.map.geomap.test;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.debug.RenderEngineDebug;
import com.galrodor.map.geomap.util.locator.SDFLoader;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class TestRendering
{
  /**
   * Pause in milliseconds after dispose, before start returns.
   */
  final long timeout = 2000;

  public TestRendering()
  {
  }

  public void start (String theme) throws Exception
  {
    SDFLoader      sdf_loader = new SDFLoader();
    sdf_loader.appendDefaultResourceLocators();
    StreamLocator locator    = sdf_loader.getDefaultResourceLocator();

    SDFNode props     = sdf_loader.getSDFNode(theme);
    SDFNode map_props = props.getSDFNode("map");

    StreetMapRenderable map_renderable = new StreetMapRenderable();
    FeatureDatabase feature_db = new FeatureDatabase();
    feature_db.init(map_props, locator);
    map_renderable.setFeatureDatabase(feature_db);
    map_renderable.enableSynchronousLoad(true);
    map_renderable.init(map_props, locator);

    // Printed before and after the target box is set to 300 by 300 so the effect of that call can
    // be compared.
    DrawPointTransformation transform = map_renderable.getTransformation();
    System.out.println("transform1: " + transform.toString());
    transform.setTargetBoundingBox(0, 0, 300, 300);
    System.out.println("transform2: " + transform.toString());
    System.out.println("transform3: " + transform.toString());

    RenderContext context = new RenderContext();
    RenderEngine engine = new RenderEngineDebug();

    map_renderable.render(context, engine);
    map_renderable.dispose();

    System.out.println("wait for " + timeout + "ms");
    Thread.sleep(timeout);
    System.out.println("done");
  }

  /**
   * Expects the theme as the only argument; errors from start are printed, not rethrown.
   */
  public static void main (String[] args)
  {
    try
    {
      if (args.length == 0)
      {
        Debug.output("Usage: java <OPTIONS> Test [THEME]");
      }
      else
      {
        String theme = args[0];
        TestRendering self = new TestRendering();
        self.start(theme);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
