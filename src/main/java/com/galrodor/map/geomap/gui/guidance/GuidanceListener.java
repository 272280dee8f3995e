/*
 * Receives guidance events: route calculation progress and outcome, route clearing, guidance start
 * and stop, and maneuver messages. It also receives per-frame GuidanceData and supplies the label
 * text shown for a maneuver.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.feature.navigation.RoutingTask;
import com.galrodor.map.geomap.feature.navigation.WayDescriptionItem;
import com.galrodor.map.geomap.feature.navigation.WayDescriptionTextConfig;

public interface GuidanceListener
{
  public void onRouteCalcProgress (float progress);
  public void onRouteCalcStart (RoutingTask task);
  public void onRouteCalcAbort ();
  public void onRouteCalcFail ();
  public void onRouteCalcDone ();
  public void onRouteClear ();
  
  public void onGuidanceStart ();
  public void onGuidanceStop ();
  
  public void onManeuverMessage (WayDescriptionItem maneuver, WayDescriptionTextConfig textCfg);
  /**
   * The shown caller passes the same GuidanceData instance on every frame, so values kept between
   * calls must be copied.
   */
  public void onGuidanceData (GuidanceData gD);

  public String createManeuverLabel (WayDescriptionItem maneuver);
}
