/*
 * Opens a save dialog, then streams every feature of the map component's enumeration into a new
 * SMD file and reports how many were written. Any exception from the builder or the enumeration is
 * shown through DialogExportRasterImage.showError.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.smd.SMDBuilder;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Writes the features the map holds for the current view into an SMD map file.
 */
public class DialogExportSMD
{
  Shell parent = null;
  MapPanel map_panel = null;

  public DialogExportSMD(Shell parent, MapPanel map_panel)
  {
    this.parent = parent;
    this.map_panel = map_panel;
  }

  public void open()
  {
    FileDialog dialog = new FileDialog(parent, SWT.SAVE);
    dialog.setText("Export to Map Data File");
    dialog.setFilterExtensions(new String[] { "*.smd" });
    dialog.setOverwrite(true);
    String file = dialog.open();
    if (file == null)
      return;
    try
    {
      // The builder is driven in this order: target file, startBuildup, one addFeature per
      // feature, then finishBuildup(null) to complete the file.
      SMDBuilder builder = SMDBuilder.createSMDBuilder();
      builder.setFile(new File(file));
      builder.startBuildup();
      FeatureEnumeration features = map_panel.getMapComponent().getFeatures();
      int count = 0;
      // The enumeration signals its end by returning null; count feeds only the final message, so
      // an empty view writes a file and reports 0 features.
      for (Feature feature = features.nextFeature(); feature != null; feature = features.nextFeature())
      {
        builder.addFeature(feature);
        count++;
      }
      builder.finishBuildup(null);
      MessageBox box = new MessageBox(parent, SWT.ICON_INFORMATION | SWT.OK);
      box.setMessage(count + " features written to " + file);
      box.open();
    }
    catch (Exception e)
    {
      // Unlike the raster export, the whole exception is appended, so the message shows its class
      // name along with its text.
      DialogExportRasterImage.showError(parent, "Could not write " + file + ": " + e);
    }
  }
}
