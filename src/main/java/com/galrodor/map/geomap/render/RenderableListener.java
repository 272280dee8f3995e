/*
 * Receives the events that a Renderable fires to its listeners.
 */
package com.galrodor.map.geomap.render;

public interface RenderableListener
{
	public void handleRenderableEvent(RenderableEvent event);
}
