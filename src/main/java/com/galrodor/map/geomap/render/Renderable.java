/*
 * Keeps a rendering-requested flag and a list of listeners. Subclasses supply render;
 * performRendering clears the flag and calls it.
 */
package com.galrodor.map.geomap.render;

import java.util.Vector;

/**
 * Something drawn through a RenderEngine. requestRendering marks it and tells the listeners;
 * performRendering clears the mark and draws.
 */
public abstract class Renderable
{
	protected Vector	listeners			= new Vector();
	/**
	 * Starts true, so a new renderable is drawn in the first pass.
	 */
	protected boolean	rendering_requested	= true;

	protected abstract void render(RenderContext context, RenderEngine engine);

	public void performRendering(RenderContext context, RenderEngine engine)
	{
		// Cleared before render, so a request made while drawing stays set for the next pass.
		rendering_requested = false;
		render(context, engine);
	}

	public void requestRendering()
	{
		rendering_requested = true;
		fireRenderableEvent(new RenderableEvent(this, RenderableEvent.RENDERING_REQUESTED));
	}

	public boolean isRenderingRequested()
	{
		return rendering_requested;
	}

	public void addRenderableListener(RenderableListener listener)
	{
		listeners.addElement(listener);
	}

	public void removeRenderableListener(RenderableListener listener)
	{
		listeners.removeElement(listener);
	}

	/**
	 * Works on a copy, so listeners may unsubscribe while handling the event.
	 */
	public void fireRenderableEvent(RenderableEvent event)
	{
		Object[] list = listeners.toArray();

		for (int i = 0; i < list.length; i++)
			((RenderableListener)list[i]).handleRenderableEvent(event);
	}

	public void dispose()
	{
		listeners.removeAllElements();
	}
}
