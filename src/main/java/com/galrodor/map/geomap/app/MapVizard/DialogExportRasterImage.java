/*
 * Opens a save dialog, paints the map into an off-screen image the size of the map control and
 * writes it with ImageIO. paintMap renders through a temporary Graphics2D engine swapped into the
 * MapComponent, and showError reports failures; both are static so DialogExportSMD reuses
 * showError.
 */
package com.galrodor.map.geomap.app.MapVizard;

import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Saves the current map view, at the size of the map area, as an image; the format follows the
 * file's extension (png, jpg, bmp, gif; png without one).
 */
public class DialogExportRasterImage
{
  Shell parent = null;
  MapPanel map_panel = null;

  public DialogExportRasterImage(Shell parent, MapPanel map_panel)
  {
    this.parent = parent;
    this.map_panel = map_panel;
  }

  public void open()
  {
    FileDialog dialog = new FileDialog(parent, SWT.SAVE);
    dialog.setText("Export to Raster Image");
    dialog.setFilterExtensions(new String[] { "*.png", "*.jpg", "*.bmp", "*.gif" });
    dialog.setOverwrite(true);
    String file = dialog.open();
    // The file dialog returns null when cancelled, so nothing is drawn or written.
    if (file == null)
      return;
    int dot = file.lastIndexOf('.');
    // An extension counts only if its dot comes after the last separator: "dir.v2/out" has no
    // extension and gives "png", "view.JPG" gives "jpg", and "map." gives the empty string, which
    // no writer accepts.
    String format = (dot > file.lastIndexOf(File.separatorChar)) ? file.substring(dot + 1).toLowerCase() : "png";
    Point size = map_panel.getControl().getSize();
    // TYPE_INT_RGB has no alpha channel, so every pixel is opaque and the white clear in paintMap
    // forms the background.
    BufferedImage image = new BufferedImage(size.x, size.y, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = image.createGraphics();
    paintMap(map_panel, graphics, size.x, size.y);
    graphics.dispose();
    try
    {
      // ImageIO.write returns false rather than throwing when no writer exists, e.g. for "out.txt"
      // with format "txt"; this is turned into an exception so the same error box reports it.
      if (!ImageIO.write(image, format, new File(file)))
        throw new Exception("no writer for format '" + format + "'");
    }
    catch (Exception e)
    {
      showError(parent, "Could not write " + file + ": " + e.getMessage());
    }
  }

  /**
   * Draws the map and its overlays as they are shown into the graphics, which stands for a map
   * area of width x height pixels.
   */
  static void paintMap(MapPanel map_panel, Graphics2D graphics, int width, int height)
  {
    MapComponent map_component = map_panel.getMapComponent();
    RenderEngine engine = map_component.getRenderEngine();
    RenderEngineGraphics2D export_engine = new RenderEngineGraphics2D();
    export_engine.setGraphics(graphics, width, height);
    export_engine.setColor(RenderColor.WHITE);
    export_engine.clear();
    // The export engine replaces the screen engine only for this one update; the finally block
    // puts the original back even if rendering throws, otherwise the shown map would keep drawing
    // into the discarded image.
    map_component.setRenderEngine(export_engine);
    try
    {
      map_component.performMapUpdate();
    }
    finally
    {
      map_component.setRenderEngine(engine);
    }
  }

  static void showError(Shell parent, String message)
  {
    MessageBox box = new MessageBox(parent, SWT.ICON_ERROR | SWT.OK);
    box.setMessage(message);
    box.open();
  }
}
