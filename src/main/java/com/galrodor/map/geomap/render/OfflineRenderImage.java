/*
 * Pairs an image with the engine that draws into it.
 */
package com.galrodor.map.geomap.render;

/**
 * An image with its own engine that draws into it.
 */
public interface OfflineRenderImage extends RenderImage
{
	public RenderEngine getRenderEngine();
}
