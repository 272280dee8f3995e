/*
 * Turns mouse events into MapNavigator calls with a small state machine that handleMouseEvent
 * drives by event type and state. A press records source and picks the state from the button.
 * Travel beyond DRAG_DISTANCE turns the press into a drag. The release then runs a hit command,
 * centres the map, stops a move drag or zooms to the dragged rectangle. Rectangles and hover
 * highlights are drawn by NavigationModeRenderable from these fields, which is why those steps ask
 * only for an overlay update.
 */
package com.galrodor.map.geomap.gui.control;

import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.gui.MapNavigator;
import com.galrodor.map.geomap.gui.MouseEvent;
import com.galrodor.map.geomap.layout.street.HitZone;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderFont;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

/**
 * The usual map mouse mode. Dragging with the first button moves the map ("moveWhenDragged") or,
 * by default, draws a rectangle that is zoomed into when dragged rightwards and out of when dragged
 * leftwards; the second button's rectangle always zooms out. Two fingers (button 3) zoom by the
 * change of their distance. A click centres the map on the point,
 * or runs the hit string of the map's hit zone under the pointer as a controller command. The wheel
 * zooms in (away from the user) or out around the pointer. Settings: hitColor, zoomInRectColor,
 * zoomOutRectColor, zoomInTextColor, zoomOutTextColor and font (the rectangle's width is written
 * only with a font).
 */
public class NavigationMode extends MouseMode
{
  /** Pointer travel in pixels before a press becomes a drag. */
  static final double DRAG_DISTANCE = 4;

  /** state 0: idle, 1: first button down, 2: second button down, 3: two fingers down (pinch) */
  int state = 0;
  /** the distance of the two fingers at the last pinch event */
  double pinch = 0;
  /**
   * Screen positions of the press and of the latest pointer position during it; together they span
   * the drag rectangle.
   */
  DoublePoint source = new DoublePoint();
  DoublePoint target = new DoublePoint();
  /** the map point grabbed when a move drag started */
  DoublePoint grab = new DoublePoint();
  /**
   * Becomes true only once the pointer has travelled more than DRAG_DISTANCE since the press;
   * until then a release counts as a click.
   */
  boolean dragging = false;
  /**
   * The hit zone under the idle pointer, compared by identity so that the overlay is redrawn only
   * when it changes.
   */
  HitZone cur_zone = null;

  boolean move_when_dragged = false;
  RenderFont font = null;
  RenderColor hit_color, zoom_in_rect_color, zoom_out_rect_color, zoom_in_text_color, zoom_out_text_color;

  /**
   * Added to the map component's overlays while the mode is enabled and removed when it is
   * disabled.
   */
  NavigationModeRenderable renderable = new NavigationModeRenderable(this);

  public void init(SDFNode props, StreamLocator locator) throws Exception
  {
    super.init(props, locator);
    move_when_dragged = props.getBoolean("moveWhenDragged", false);
    hit_color = SDFUtil.getColor(props, "hitColor", RenderColor.RED);
    zoom_in_rect_color = SDFUtil.getColor(props, "zoomInRectColor", RenderColor.BLUE);
    zoom_out_rect_color = SDFUtil.getColor(props, "zoomOutRectColor", RenderColor.RED);
    zoom_in_text_color = SDFUtil.getColor(props, "zoomInTextColor", RenderColor.WHITE);
    zoom_out_text_color = SDFUtil.getColor(props, "zoomOutTextColor", RenderColor.WHITE);
    font = SDFUtil.getFont(props, "font", null);
  }

  public void enableMoveWhenDragged(boolean value)
  { move_when_dragged = value; }

  boolean isDragRectangle()
  { return dragging; }

  public void setEnabled(boolean value)
  {
    super.setEnabled(value);
    // Any press, drag or pinch in progress is forgotten, so the next event starts from idle.
    state = 0;
    dragging = false;
    cur_zone = null;
    // Enabling needs a controller with a map component; disabling skips the removal when the
    // component is gone.
    if (value)
      getMapComponent().addOverlayRenderable(renderable);
    else if (hasValidMapComponent())
      getMapComponent().removeOverlayRenderable(renderable);
  }

  /** Undoes the perspective, so p is in the coordinates of the map transformation. */
  void unproject(DoublePoint p)
  {
    PerspectiveMatrix inv_matrix = getMapComponent().getInverseMatrix();
    // Without a perspective matrix, screen points are already in the transformation's coordinates.
    if (inv_matrix != null)
      inv_matrix.apply(p);
  }

  public boolean handleMouseEvent(MouseEvent event)
  {
    MapNavigator navigator = getNavigator();
    double x = event.pos_x, y = event.pos_y;

    if (event.type == 4)
    {
      // Zooms around the pointer: a negative count zooms in, a positive one out, and zero does
      // nothing.
      if (event.count < 0)
        navigator.zoomPosIn(x, y);
      else if (event.count > 0)
        navigator.zoomPosOut(x, y);
    }
    else if (event.type == 1 && event.button == 3)
    {
      // a second finger ends a drag; spreading the fingers then zooms in, closing them zooms out
      if (dragging && state == 1 && move_when_dragged)
        navigator.stopDragMove();
      state = 3;
      // The starting distance between the fingers, with pos2 holding the second finger.
      pinch = Math.hypot(event.pos2_x - x, event.pos2_y - y);
    }
    else if (state == 3)
    {
      if (event.type == 2)
        state = 0;
      else
      {
        double distance = Math.hypot(event.pos2_x - x, event.pos2_y - y);
        DrawPointTransformation transform = navigator.getTransformation();
        // The factor is the old distance over the new one: fingers moving from 100 to 200 pixels
        // apart scale by 0.5.
        transform.scaleRelative(pinch / distance);
        navigator.setTransformation(transform);
        // Each step is relative to the previous event, so the steps multiply: 100 to 150 to 200
        // gives 2/3 times 3/4, the same 0.5.
        pinch = distance;
      }
    }
    else if (event.type == 1 && state == 0 && (event.button == 0 || event.button == 1))
    {
      // Button 0 gives state 1 and button 1 gives state 2; a press during another gesture is
      // ignored.
      state = event.button + 1;
      dragging = false;
      source.x = target.x = x;
      source.y = target.y = y;
    }
    else if ((event.type == 0 || event.type == 3) && state != 0)
    {
      target.x = x;
      target.y = y;
      // Travel is measured as |dx| + |dy|: 3 pixels right and 2 down make 5, more than 4, so the
      // drag starts.
      if (!dragging && Math.abs(x - source.x) + Math.abs(y - source.y) > DRAG_DISTANCE)
      {
        dragging = true;
        if (state == 1 && move_when_dragged)
        {
          // The press point is converted to map coordinates once, and dragMove receives that map
          // point with each later pointer position.
          grab.setTo(source);
          unproject(grab);
          navigator.getTransformation().inverseTransform(grab);
          navigator.startDragMove();
        }
      }
      // Outside a move drag, including before DRAG_DISTANCE is reached, only the overlay is
      // redrawn to show the rectangle.
      if (dragging && state == 1 && move_when_dragged)
      {
        DoublePoint p = new DoublePoint(x, y);
        unproject(p);
        navigator.dragMove(grab.x, grab.y, p.x, p.y);
      }
      else
        getMapComponent().requestOverlayUpdate();
    }
    else if (event.type == 2 && state != 0)
    {
      if (!dragging)
      {
        // A click first looks for a hit zone with a hit string, for either button; only the first
        // button centres the map when there is none.
        HitZone zone = getMapComponent().getMapRenderable().getHitZoneAt(x, y);
        if (zone != null && zone.hit_string != null)
          controller.performCommand(zone.hit_string);
        else if (state == 1)
          navigator.moveToTargetCoord(x, y);
      }
      else if (state == 1 && move_when_dragged)
        navigator.stopDragMove();
      else if (target.x != source.x)
      {
        // The rectangle is built from the two corners: source (100, 50) and target (40, 90) give x
        // 40, y 50, width 60 and height 40. A purely vertical drag, with equal x, zooms nothing.
        double rx = Math.min(source.x, target.x), ry = Math.min(source.y, target.y);
        double rdx = Math.abs(target.x - source.x), rdy = Math.abs(target.y - source.y);
        // The example above was dragged leftwards, so it zooms out; only the first button dragged
        // rightwards zooms in.
        if (state == 1 && source.x < target.x)
          navigator.zoomRectIn(rx, ry, rdx, rdy);
        else
          navigator.zoomRectOut(rx, ry, rdx, rdy);
      }
      // Every release returns to idle and redraws the overlay so the rectangle disappears.
      state = 0;
      dragging = false;
      getMapComponent().requestOverlayUpdate();
    }
    else if (event.type == 0 && state == 0)
    {
      // Hover with no button down; it reports the event as unused even when the highlight changes.
      HitZone zone = getMapComponent().getMapRenderable().getHitZoneAt(x, y);
      if (zone != cur_zone)
      {
        cur_zone = zone;
        getMapComponent().requestOverlayUpdate();
      }
      return false;
    }
    else
      return false;
    return true;
  }

  public void dispose()
  {
    super.dispose();
    renderable = null;
  }
}
