/*
 * Ties an AWT image to a Graphics2D engine set up once, in the constructor, with that image's
 * graphics and size.
 */
package com.galrodor.map.geomap.render.awt;

import com.galrodor.map.geomap.render.OfflineRenderImage;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.locator.awt.AWTRenderImage;

import java.awt.Image;

/**
 * An AWT image with a RenderEngineGraphics2D that draws into it for the image's whole life.
 */
public class AWTOfflineRenderImage2D extends AWTRenderImage implements OfflineRenderImage
{
	protected RenderEngineGraphics2D	render_engine	= new RenderEngineGraphics2D();

	public AWTOfflineRenderImage2D(Image image)
	{
		super(image);
		// The graphics is taken once and kept, so every drawing through getRenderEngine lands in
		// this image.
		render_engine.setGraphics(image.getGraphics(), image.getWidth(null), image.getHeight(null));
	}

	public RenderEngine getRenderEngine()
	{
		return render_engine;
	}
}
