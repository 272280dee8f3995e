/*
 * Benchmarks map updates: a MapComponent is set up once for a theme with the empty render engine,
 * then run loads and updates it count times.
 */
package com.galrodor.map.geomap.test.benchmark;

import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.util.locator.SDFLoader;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

public class MapPaintBenchmark extends BasicBenchmark
{
  RenderContext render_context = new RenderContext();
  MapComponent  map_component  = null;

  public MapPaintBenchmark (String[] args, int count) throws Exception
  {
    super("paint benchmark - " + args[0], count);

    initMapComponent(args);
  }

  /**
   * args[0] is the theme; further args are resource paths, each prepended in turn, so the last one
   * given ends up first. Auto-load is off and synchronous load on, so each run step does its own
   * load before performMapUpdate.
   */
  public void initMapComponent (String args[]) throws Exception
  {
    String theme = args[0];

    SDFLoader sdf_loader = new SDFLoader();
    for (int i=1; i<args.length; i++)
      sdf_loader.prependResourcePath(args[i]);
    StreamLocator locator = sdf_loader.getDefaultResourceLocator();

    SDFNode props = sdf_loader.getSDFNode(theme);
    props.put("map.renderEngine.type", "empty");

    map_component = new MapComponent();
    map_component.init(props, locator);
    map_component.getMapRenderable().enableSynchronousLoad(true);
    map_component.getMapRenderable().enableAutoLoad(false);
  }

  public void run ()
  {
    // An exception ends the loop early and is only printed.
    try
    {
      for (int i=0 ; i<count; i++)
      {
        map_component.load();
        map_component.performMapUpdate();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
