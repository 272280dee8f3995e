/*
 * Base class for the mouse modes of a MapControllerInteraction. The controller is set through
 * setMapController, and getMapComponent, getNavigator and the pointer getters all read through it.
 */
package com.galrodor.map.geomap.gui.control;

import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.MapNavigator;
import com.galrodor.map.geomap.gui.MouseEvent;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.sdf.SDFNode;

/**
 * A named way of handling the mouse, owned by a MapControllerInteraction, which passes mouse
 * events to every enabled mode. Modes reach the map through their controller.
 */
public abstract class MouseMode implements Initializable
{
  /**
   * Null before setMapController and after dispose; the delegating getters then throw
   * NullPointerException, so hasValidMapComponent is the check to use first.
   */
  protected MapControllerInteraction controller = null;
  protected boolean enabled = false;

  public void init(SDFNode props, StreamLocator locator) throws Exception
  {}

  public void setMapController(MapControllerInteraction controller)
  { this.controller = controller; }

  /**
   * Only records the flag; subclasses override this method to attach or detach their overlays.
   */
  public void setEnabled(boolean value)
  { this.enabled = value; }

  public boolean isEnabled()
  { return enabled; }

  public MapComponent getMapComponent()
  { return controller.getMapComponent(); }

  public MapNavigator getNavigator()
  { return controller.getNavigator(); }

  /** The last pointer position the controller saw move. */
  public double getMouseX()
  { return controller.mouse_x; }

  public double getMouseY()
  { return controller.mouse_y; }

  /** False once the controller or its map component is gone or disposed. */
  public boolean hasValidMapComponent()
  {
    return controller != null && controller.getMapComponent() != null &&
           !controller.getMapComponent().isDisposed();
  }

  /** Returns true when the event was used. */
  public abstract boolean handleMouseEvent(MouseEvent event);

  /**
   * Drops only the controller and leaves the enabled flag as it was.
   */
  public void dispose()
  { controller = null; }
}
