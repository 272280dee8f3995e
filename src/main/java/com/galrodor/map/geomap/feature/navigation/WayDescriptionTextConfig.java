/*
 * Options read by WayDescriptionItem.getText: flags choosing which %-variables get filled, the
 * decimal separator, and the measurement system (1 yards and miles, 2 feet and miles, other values
 * metric).
 */
package com.galrodor.map.geomap.feature.navigation;

public class WayDescriptionTextConfig {

  public boolean replaceFromRoadName = true;
  public boolean replaceFromRoadNumber = true;
  public boolean replaceToRoadName = true;
  public boolean replaceToRoadNumber = true;
  public boolean replaceDistanceToManeuver = true;  
  public boolean replaceDistanceNextManeuver = true;
  public char decimalSeparator = '.';
  public int measurementSystem = 0;
  
  public WayDescriptionTextConfig() {
    measurementSystem = 0;
  }
  
  public void enableAllReplacements() {
    this.replaceFromRoadName = true;
    this.replaceFromRoadNumber = true;
    this.replaceToRoadName = true;
    this.replaceToRoadNumber = true;
    this.replaceDistanceNextManeuver = true;
    this.replaceDistanceToManeuver = true;
  }
  
  /**
   * Switches only the four road name and number flags; the distance flags keep their values.
   */
  public void enableNames(boolean enabled) {
    this.replaceFromRoadName = enabled;
    this.replaceFromRoadNumber = enabled;
    this.replaceToRoadName = enabled;
    this.replaceToRoadNumber = enabled;
  }
}
