/*
 * Lets an engine be given the animation renderable it draws.
 */
package com.galrodor.map.geomap.render;

/**
 * Implemented by engines that need to know the map renderable they draw.
 */
public interface RenderEngineExtMapRenderable
{
	public void setMapRenderable(AnimationRenderable map_renderable);
}
