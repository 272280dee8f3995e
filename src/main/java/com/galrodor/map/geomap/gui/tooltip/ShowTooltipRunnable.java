/*
 * Holds the interaction and calls its showTooltipComponent when run, so the call can be queued for
 * later.
 */
package com.galrodor.map.geomap.gui.tooltip;

/**
 * Shows the tooltip for the pointer's resting place on the map component's thread.
 */
class ShowTooltipRunnable implements Runnable
{
  TooltipInteraction interaction;

  ShowTooltipRunnable(TooltipInteraction interaction)
  { this.interaction = interaction; }

  public void run()
  { interaction.showTooltipComponent(); }
}
