/*
 * A Renderable made of child renderables kept in a Vector. The stack registers itself as a
 * listener on each child, passes their events on as its own, reports a rendering request if any
 * child or the stack itself has one, and renders the children in list order.
 */
package com.galrodor.map.geomap.render;

import com.galrodor.map.geomap.util.ObjectEnumeration;
import com.galrodor.map.geomap.util.ThreadSafeEnumeration;

import java.util.Vector;

/**
 * A stack of <code>Renderable</code>s that are rendered as one.
 */
public class RenderableStack extends Renderable implements RenderableListener
{
	protected Vector		renderables	= new Vector();

	/**
	 * Each child is detached before it is disposed, and the stack's own dispose runs last.
	 */
	public void dispose()
	{
		ObjectEnumeration	enumeration	= ThreadSafeEnumeration.vectorElements(renderables);
		Renderable			renderable;
		Object				object;

		while ((object = enumeration.nextObject()) != null)
		{
			renderable = (Renderable)object;

			removeRenderable(renderable);
			renderable.dispose();
		}

		super.dispose();
	}

	/**
	 * Unlike addRenderable, there is no duplicate check here; index 0 is rendered first.
	 */
	public void addRenderableFront(Renderable renderable)
	{
		renderable.addRenderableListener(this);
		renderables.insertElementAt(renderable, 0);
		requestRendering();
	}

	public void addRenderable(Renderable renderable)
	{
		// A renderable that is already present is ignored, so it is neither registered twice nor
		// requested again.
		if (renderables.indexOf(renderable) < 0)
		{
			renderable.addRenderableListener(this);
			renderables.addElement(renderable);
			requestRendering();
		}
	}

	public void removeRenderable(Renderable renderable)
	{
		renderable.removeRenderableListener(this);
		renderables.removeElement(renderable);
		requestRendering();
	}

	public boolean containsRenderable(Renderable renderable)
	{
		return renderables.indexOf(renderable) >= 0;
	}

	public ObjectEnumeration getRenderables()
	{
		return ThreadSafeEnumeration.vectorElements(renderables);
	}

	public void handleRenderableEvent(RenderableEvent event)
	{
		fireRenderableEvent(event);
	}

	public boolean isRenderingRequested()
	{
		ObjectEnumeration	enumeration	= ThreadSafeEnumeration.vectorElements(renderables);
		Renderable			object;

		while ((object = (Renderable)enumeration.nextObject()) != null)
		{
			if (object.isRenderingRequested()) return true;
		}

		// The stack's own request counts only when no child has one.
		return super.isRenderingRequested();
	}

	protected void render(RenderContext context, RenderEngine engine)
	{
		ObjectEnumeration	enumeration	= ThreadSafeEnumeration.vectorElements(renderables);
		Renderable			renderable;
		Object				object;

		// Children draw in list order, so later entries are painted over earlier ones.
		while ((object = (Renderable)enumeration.nextObject()) != null)
		{
			renderable = (Renderable)object;
			renderable.performRendering(context, engine);
		}
	}
}
