/*
 * Prints the map view into a PostScript file picked in a save dialog. After a file is chosen, the
 * map control's current pixel size is captured once; a Printable paints the map on page 0 through
 * DialogExportRasterImage.paintMap, scaled to fit the page's imageable area, and a stream print
 * service for application/postscript writes the job into the file. Any failure while writing is
 * shown to the user together with the file name.
 */
package com.galrodor.map.geomap.app.MapVizard;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.FileOutputStream;

import javax.print.DocFlavor;
import javax.print.SimpleDoc;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.OrientationRequested;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Saves the current map view as PostScript (vector paths and text), fitted onto one page.
 */
public class DialogExportVectorImage
{
  /**
   * The Printable goes to the print service as a service-formatted document, so the service calls
   * print for each page it asks for.
   */
  static final DocFlavor FLAVOR = DocFlavor.SERVICE_FORMATTED.PRINTABLE;

  Shell parent = null;
  MapPanel map_panel = null;

  public DialogExportVectorImage(Shell parent, MapPanel map_panel)
  {
    this.parent = parent;
    this.map_panel = map_panel;
  }

  public void open()
  {
    FileDialog dialog = new FileDialog(parent, SWT.SAVE);
    dialog.setText("Export to Vector Image");
    dialog.setFilterExtensions(new String[] { "*.ps" });
    dialog.setOverwrite(true);
    String file = dialog.open();
    // A cancelled dialog returns null, and then nothing is written.
    if (file == null)
      return;
    final Point size = map_panel.getControl().getSize();
    Printable printable = new Printable() {
        public int print(Graphics g, PageFormat format, int page)
        {
          if (page > 0)
            return NO_SUCH_PAGE;
          Graphics2D graphics = (Graphics2D)g;
          graphics.translate(format.getImageableX(), format.getImageableY());
          // One scale from the smaller ratio keeps the map's aspect: an imageable area of 540 x
          // 720 and a map of 800 x 600 give min(0.675, 1.2) = 0.675, so the map fills the width
          // and 405 of the 720 points in height.
          double scale = Math.min(format.getImageableWidth() / size.x, format.getImageableHeight() / size.y);
          graphics.scale(scale, scale);
          // The clip is in map pixels because it comes after the scale.
          graphics.clipRect(0, 0, size.x, size.y);
          DialogExportRasterImage.paintMap(map_panel, graphics, size.x, size.y);
          return PAGE_EXISTS;
        }
      };
    try
    {
      FileOutputStream out = new FileOutputStream(file);
      StreamPrintServiceFactory[] factories =
        StreamPrintServiceFactory.lookupStreamPrintServiceFactories(FLAVOR, "application/postscript");
      HashPrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
      // A map wider than high is requested in landscape, so the page format handed to print can be
      // wider than high as well.
      attributes.add(size.x > size.y ? OrientationRequested.LANDSCAPE : OrientationRequested.PORTRAIT);
      factories[0].getPrintService(out).createPrintJob().print(new SimpleDoc(printable, FLAVOR, null), attributes);
      out.close();
    }
    catch (Exception e)
    {
      DialogExportRasterImage.showError(parent, "Could not write " + file + ": " + e);
    }
  }
}
