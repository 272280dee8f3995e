/*
 * Tells listeners which renderable raised an event and its type.
 */
package com.galrodor.map.geomap.render;

public class RenderableEvent
{
	/**
	 * The renderable asks to be rendered again.
	 */
	public static final int	RENDERING_REQUESTED	= 1;

	public Renderable	renderable;
	public int			type;

	public RenderableEvent(Renderable renderable, int type)
	{
		this.renderable = renderable;
		this.type = type;
	}
}
