/*
 * Gives the SWT control that holds the map, ways to hand code to its display thread, and dispose.
 */
package com.galrodor.map.geomap.gui.swt;

import org.eclipse.swt.widgets.Control;

/**
 * A map component shown inside an SWT widget tree. asyncExec and syncExec run on the SWT display
 * thread.
 */
public interface MapComponentSWT
{
  public Control getControl();

  public void asyncExec(Runnable runnable);

  public void syncExec(Runnable runnable);

  public void dispose();
}
