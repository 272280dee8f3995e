package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.feature.navigation.WayDescriptionItem;

/**
 * Values reported to GuidanceListener.onGuidanceData. The animation task reuses one instance and
 * updates it each frame.
 */
public class GuidanceData
{
  public String             roadName;
  
  /** current speed in m/s */
  public double             speed;
  /** maximum allowed speed */
  public double             maxSpeed;
  
  /** current altitude */
  public double             altitude;
  
  /** current passed distance. */
  public double             passedDistance;
  /** current passed guidance time in seconds. */
  public double             passedTime;
  
  /** distance remaining to reach the destination */
  public double             remainDistance;
  /** time remaining to reach the destination */
  public double             remainTime;
  
  /** distance to maneuver */
  public double             manDistance;
  /** current maneuver */
  public WayDescriptionItem   curItem;
  /** next maneuver */
  public WayDescriptionItem   nextItem;
  
  /**
   * curItem and nextItem are not included.
   */
  @Override
  public String toString ()
  {
    StringBuffer sb = new StringBuffer ();
    
    sb.append (" road: ").append (roadName);
    sb.append (" speed: ").append (speed);
    sb.append (" max speed: ").append (maxSpeed);
    sb.append (" altitude: ").append (altitude);
    sb.append (" man-dist: ").append (manDistance);
    sb.append (" passed-dist: ").append (passedDistance);
    sb.append (" passed-time: ").append (passedTime);
    sb.append (" remain-dist: ").append (remainDistance);
    sb.append (" remain-time: ").append (remainTime);
    return (sb.toString ());
  }
}
