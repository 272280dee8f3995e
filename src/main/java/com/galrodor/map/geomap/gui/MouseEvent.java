/*
 * Carries one pointer event in public fields. The shorter constructors fill in the rest: those
 * with positions only make a type 0 event for button 0 with count 0, and those with one position
 * copy it into pos2.
 */
package com.galrodor.map.geomap.gui;

/**
 * A pointer event in render coordinates. Types: 0 moved (a touch move while pressed is a move
 * too), 1 pressed, 2 released, 3 dragged with a pressed button, 4 wheel turned. Buttons: 0 first,
 * 1 second, 2 middle, 3 second finger. count is the click count of a press or the wheel steps.
 * pos2 holds a second pointer, if any.
 */
public class MouseEvent
{
  public int type;
  public int button;
  public double pos_x, pos_y;
  public double pos2_x, pos2_y;
  public int count;

  /**
   * pos2 equals pos when there is no second pointer, so pos2 always holds a point.
   */
  public MouseEvent(double x, double y)
  { this(0, 0, x, y, x, y, 0); }

  public MouseEvent(double x, double y, double x2, double y2)
  { this(0, 0, x, y, x2, y2, 0); }

  public MouseEvent(int type, int button, double x, double y, int count)
  { this(type, button, x, y, x, y, count); }

  public MouseEvent(int type, int button, double x, double y, double x2, double y2, int count)
  {
    this.type = type;
    this.button = button;
    this.pos_x = x;
    this.pos_y = y;
    this.pos2_x = x2;
    this.pos2_y = y2;
    this.count = count;
  }
}
