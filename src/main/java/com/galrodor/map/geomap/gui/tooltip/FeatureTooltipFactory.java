/*
 * Contract for SDF-configured objects that build a tooltip component for a feature shown on a map
 * component.
 */
package com.galrodor.map.geomap.gui.tooltip;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.util.sdf.Initializable;

public interface FeatureTooltipFactory extends Initializable 
{
  public TooltipComponent createTooltipComponent(MapComponent comp,Feature feat);
}
