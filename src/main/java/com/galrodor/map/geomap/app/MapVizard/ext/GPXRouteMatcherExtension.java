/*
 * Matches GPX files to a route network: init with a shell, set dataset, model and flags, then call
 * matchFiles for each batch until dispose.
 */
package com.galrodor.map.geomap.app.MapVizard.ext;

import java.io.File;

import org.eclipse.swt.widgets.Shell;

/**
 * Route matching of GPX files (Tools menu): init before use; the dataset, model and options hold
 * for the following matchFiles calls.
 */
public interface GPXRouteMatcherExtension
{
  public void init(Shell shell);

  public void setDataset(String dataset_name);

  public void setModel(String model);

  public void enableDebug(boolean value);

  public void enableRealtime(boolean value);

  /** The matched file of each input file, null where matching failed. */
  public File[] matchFiles(File[] files);

  public void dispose();
}
