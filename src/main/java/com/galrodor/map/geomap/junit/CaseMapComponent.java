/*
 * Benchmarks a full map component. It registers resource directories on an AWT SDF loader, loads
 * the theme configuration and initialises a MapComponentAWTGraphics from it, timing both steps
 * with NanoStopWatch start/stop pairs. After an explicit load it runs 1000 map updates. When the
 * engine draws through Graphics2D, the resulting image is written to map_component.png.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.awt.MapComponentAWTGraphics;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;
import com.galrodor.map.geomap.util.NanoStopWatch;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.locator.awt.AWTSDFLoader;
import com.galrodor.sdf.SDFNode;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import junit.framework.TestCase;

public class CaseMapComponent extends TestCase
{
    /**
     * Appended to the loader's resource path in this order.
     */
    String[] resource_dirs = {
        "../GeoMapData",
        "../GeoMapMobile/demo/shared",
    };
    String[] themes = {
        "oneillbox-no_render.cfg",
    };

    public void loadTest(MapComponent comp) throws Exception {
        System.out.println("Start loading (memory usage " + Runtime.getRuntime().totalMemory() + ")");
        comp.load();
    }

    public void renderTest(MapComponent comp) {
        final int num_renders = 1000;

        for (int i = 0; i < num_renders; i++) {
            comp.performMapUpdate();
        }
    }

    public void testMapComponent() throws Exception {
        AWTSDFLoader        sdf_loader = new AWTSDFLoader();
        for (int i = 0; i < resource_dirs.length; i++) {
            sdf_loader.appendResourcePath(resource_dirs[i]);
        }

        StreamLocator locator = sdf_loader.getDefaultResourceLocator();
        NanoStopWatch.start();
        SDFNode props = sdf_loader.getSDFNode(themes);
        NanoStopWatch.stop("load theme " + themes);

        MapComponent component = new MapComponentAWTGraphics();
        // Auto loading is switched off before init, so loading is left to the explicit load call
        // below.
        component.getMapRenderable().enableAutoLoad(false);
        
        NanoStopWatch.start();
        component.init(props, locator);
        NanoStopWatch.stop("init component");

        BufferedImage image = null;
        // Only a Graphics2D engine gets an off-screen 1000 by 1000 ARGB target. Otherwise
        // rendering runs without an image and nothing is saved.
        if (component.getRenderEngine() instanceof RenderEngineGraphics2D) {
            image = new BufferedImage(1000, 1000, BufferedImage.TYPE_INT_ARGB);
            ((RenderEngineGraphics2D)component.getRenderEngine()).setGraphics(image.createGraphics(), 1000, 1000);
        }

        component.load();
        renderTest(component);

        if (image != null) {
            ImageIO.write(image, "png", new File("map_component.png"));
        }

        component.dispose();
    }
}
