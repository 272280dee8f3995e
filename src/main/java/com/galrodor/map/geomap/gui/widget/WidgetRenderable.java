/*
 * Builds the widget list in init, then acts as one renderable and one input listener for all of
 * them, walking the list front to back for both drawing and events.
 */
package com.galrodor.map.geomap.gui.widget;

import com.galrodor.map.geomap.gui.KeyEvent;
import com.galrodor.map.geomap.gui.KeyListener;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.MouseEvent;
import com.galrodor.map.geomap.gui.MouseListener;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.Renderable;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The widgets of a map component, from the "widgets" node: each child node names a widget class
 * ("class") and holds its settings. Widgets are drawn in that order; input goes to them until one
 * uses it.
 */
public class WidgetRenderable extends Renderable implements MouseListener, KeyListener
{
  protected MapComponent map_component;
  protected Vector widgets = new Vector();

  public WidgetRenderable(MapComponent map_component)
  { this.map_component = map_component; }

  public void init(SDFNode props, StreamLocator locator) throws Exception
  {
    // Clearing first makes a second init replace the widgets; if building one throws, the list
    // keeps those built before it.
    widgets.removeAllElements();
    for (Enumeration keys = props.getKeys(); keys.hasMoreElements();)
    {
      Object o = props.getObject((String)keys.nextElement());
      // Plain values among the keys are ignored; each node becomes a widget through
      // SDFUtil.getInstance with Widget.class.
      if (o instanceof SDFNode)
        widgets.addElement(SDFUtil.getInstance((SDFNode)o, locator, Widget.class));
    }
  }

  protected void render(RenderContext context, RenderEngine engine)
  {
    for (int i = 0; i < widgets.size(); i++)
      ((Widget)widgets.elementAt(i)).render(context, engine);
  }

  public boolean handleMouseEvent(MouseEvent event)
  {
    // The first widget asked is the first drawn, so a widget lying under a later one still gets
    // the event first.
    for (int i = 0; i < widgets.size(); i++)
    {
      if (((Widget)widgets.elementAt(i)).handleMouseEvent(event))
        return true;
    }
    return false;
  }

  public boolean handleKeyEvent(KeyEvent event)
  {
    for (int i = 0; i < widgets.size(); i++)
    {
      if (((Widget)widgets.elementAt(i)).handleKeyEvent(event))
        return true;
    }
    return false;
  }
}
