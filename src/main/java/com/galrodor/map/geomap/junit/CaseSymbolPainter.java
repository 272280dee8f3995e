/*
 * Opens a 500 by 500 window, points a Graphics2D render engine at its canvas and paints one SVG
 * symbol loaded through a combined locator rooted at the working directory. The canvas is
 * refreshed after painting, and the test then waits on the frame through waitForDispose, so it
 * needs a display.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.junit.util.CanvasFrame;
import com.galrodor.map.geomap.layout.street.symbol.SymbolPainterSVG;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;
import com.galrodor.map.geomap.util.locator.CombinedResourceLocator;
import com.galrodor.map.geomap.util.locator.FileResourceLocator;
import com.galrodor.sdf.SDFNode;

import junit.framework.TestCase;

public class CaseSymbolPainter extends TestCase
{
    public void renderSymbols(RenderEngine engine) throws Exception
    {
        CombinedResourceLocator comb_loc = new CombinedResourceLocator();
        // The SVG path in the properties is resolved against this "." locator, so the test depends
        // on the working directory.
        comb_loc.append(new FileResourceLocator("."));

        SDFNode props = new SDFNode();
        props.put("file", "../GeoMapThemes/0.1/resources/svg/poi/petrol/total.svg");

        SymbolPainterSVG symbol_renderable = new SymbolPainterSVG();

        symbol_renderable.init(props, comb_loc);

        symbol_renderable.paint(engine, 250, 250, 250, 0);
    }

    public void testSymbolPainter() throws Exception {
        CanvasFrame frame = new CanvasFrame("Testing SVG Painting", 500, 500);
        frame.setVisible(true);

        RenderEngineGraphics2D engine = new RenderEngineGraphics2D();
        engine.setGraphics(frame.getCanvasGraphics(), 500, 500);

        renderSymbols(engine);
        frame.updateCanvas();

        frame.waitForDispose();
    }
}
