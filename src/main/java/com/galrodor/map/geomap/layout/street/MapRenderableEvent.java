/*
 * Only narrows the event source to a StreetMapRenderable; source and type go unchanged to
 * RenderableEvent.
 */
package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.render.RenderableEvent;

/**
 * Event of a StreetMapRenderable; type 2 means loading started, 3 loading ended.
 */
public class MapRenderableEvent extends RenderableEvent
{
	public MapRenderableEvent(StreetMapRenderable renderable, int type)
	{
		super(renderable, type);
	}
}
