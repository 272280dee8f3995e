/*
 * Base for map widgets: each is set up through Initializable, receives mouse and key events, and
 * draws itself when its WidgetRenderable renders.
 */
package com.galrodor.map.geomap.gui.widget;

import com.galrodor.map.geomap.gui.KeyListener;
import com.galrodor.map.geomap.gui.MouseListener;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.sdf.Initializable;

/**
 * A control drawn on top of the map (by a WidgetRenderable) that sees input before the map does.
 */
public abstract class Widget implements Initializable, MouseListener, KeyListener
{
  public abstract void render(RenderContext context, RenderEngine engine);
}
