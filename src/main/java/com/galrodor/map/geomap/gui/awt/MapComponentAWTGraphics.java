/*
 * Shows a MapComponent in an AWT Canvas and turns AWT input into the component's own mouse and key
 * events. Map and overlay update requests chain their listener into update_listener and ask the
 * canvas to repaint. AWT later calls paint or update, and both end in doPaint. doPaint calls
 * paintMap when anything was requested or the canvas size changed. paintMap renders into a
 * BufferedImage through the render engine bound to that image's Graphics and runs the chained
 * listeners before and after, and the canvas then copies the image to the screen.
 */
package com.galrodor.map.geomap.gui.awt;

import com.galrodor.map.geomap.gui.KeyEvent;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.MapComponentEvent;
import com.galrodor.map.geomap.gui.MapUpdateListener;
import com.galrodor.map.geomap.gui.MapUpdateListenerChain;
import com.galrodor.map.geomap.gui.MouseEvent;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.awt.RenderEngineGraphics;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;

import javax.swing.Timer;

/**
 * A map component shown by an AWT canvas (getAWTComponent). The map is drawn into an image of the
 * canvas' size through the theme's render engine, which must be a RenderEngineGraphics, and the
 * image is copied to the screen. Mouse, wheel and key input of the canvas become the component's
 * events (see MouseEvent, KeyEvent); asyncExec runs on the AWT event thread.
 */
public class MapComponentAWTGraphics extends MapComponent
implements MouseListener, MouseMotionListener, MouseWheelListener, java.awt.event.KeyListener
{
  /**
   * Created once in the constructor through the overridable createMapCanvas, so a subclass can
   * supply its own canvas.
   */
  protected MapCanvas canvas;
  /**
   * The off-screen frame; null until the first paint and again after init, which makes paintMap
   * build a new image and rebind the engine's graphics.
   */
  protected BufferedImage image = null;
  /**
   * Listeners waiting for the next paintMap, chained by MapUpdateListenerChain.concat; null when
   * none are pending.
   */
  protected MapUpdateListener update_listener = null;

  public MapComponentAWTGraphics()
  {
    // The component registers itself for all four kinds of canvas input, so its mouse and key
    // methods below receive the AWT events.
    canvas = createMapCanvas();
    canvas.addMouseListener(this);
    canvas.addMouseMotionListener(this);
    canvas.addMouseWheelListener(this);
    canvas.addKeyListener(this);
  }

  /** A new theme brings a new render engine, which gets the image on the next paint. */
  public void init(com.galrodor.sdf.SDFNode props, com.galrodor.map.geomap.util.locator.StreamLocator locator) throws Exception
  { super.init(props, locator); image = null; }

  protected MapCanvas createMapCanvas()
  { return new MapCanvas(); }

  public Component getAWTComponent()
  { return canvas; }

  /**
   * Several requests made before AWT paints may collapse into one repaint; all their listeners are
   * then in the chain and run around that single paintMap.
   */
  public void requestMapUpdate(MapUpdateListener listener)
  {
    addUpdateListener(listener);
    canvas.requestMapUpdate();
  }

  /**
   * Painted the same way as a map update, because doPaint treats both flags alike and redraws
   * everything.
   */
  public void requestOverlayUpdate(MapUpdateListener listener)
  {
    addUpdateListener(listener);
    canvas.requestOverlayUpdate();
  }

  /**
   * Synchronized with paintMap, so a listener added while a paint is running waits and is kept for
   * the next paint rather than lost when the chain is taken.
   */
  protected synchronized void addUpdateListener(MapUpdateListener listener)
  { update_listener = MapUpdateListenerChain.concat(update_listener, listener); }

  public void asyncExec(Runnable runnable)
  { EventQueue.invokeLater(runnable); }

  /**
   * A one-shot Swing Timer whose action runs on the AWT event thread after about time_ms
   * milliseconds, the same thread the other asyncExec uses.
   */
  public void asyncExec(final Runnable runnable, int time_ms)
  {
    Timer timer = new Timer(time_ms, new ActionListener() {
      public void actionPerformed(ActionEvent e) { runnable.run(); }
    });
    timer.setRepeats(false);
    timer.start();
  }

  /**
   * Draws map and overlays into the image of the given size, calling the pending update listeners
   * around it. A new size is passed on as a resize first.
   */
  protected synchronized void paintMap(int width, int height)
  {
    // Only a missing image or a changed size replaces the image; a 640x480 canvas resized to
    // 800x480 gets a fresh 800x480 image.
    if (image == null || image.getWidth() != width || image.getHeight() != height)
    {
      // The engine's graphics are bound to the new image so that everything rendered lands there.
      image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      ((RenderEngineGraphics)render_engine).setGraphics(image.createGraphics(), width, height);
      // Resize handling runs before rendering, so the frame below already uses the new size; a
      // MapComponentEvent of type 1 follows.
      componentResized(width, height);
      fireMapComponentEvent(new MapComponentEvent(1));
    }
    // The chain is taken and cleared before rendering, so each listener is called once, around
    // exactly one paint.
    MapUpdateListener listener = update_listener;
    update_listener = null;
    if (listener != null)
      listener.beforeMapUpdate();
    // Every frame starts from an image cleared to white.
    render_engine.setColor(RenderColor.WHITE);
    render_engine.clear();
    performMapUpdate();
    if (listener != null)
      listener.afterMapUpdate();
  }

  /** 0 first, 1 second (right), 2 middle button */
  static int getButton(java.awt.event.MouseEvent e)
  {
    // AWT numbers the right button BUTTON3 and the middle one BUTTON2; everything else, including
    // BUTTON1 and NOBUTTON, becomes 0.
    switch (e.getButton())
    {
    case java.awt.event.MouseEvent.BUTTON3: return 1;
    case java.awt.event.MouseEvent.BUTTON2: return 2;
    default: return 0;
    }
  }

  public void mousePressed(java.awt.event.MouseEvent e)
  {
    // Focus moves to the canvas on a press so that its key listener, this component, receives the
    // key events that follow.
    canvas.requestFocus();
    fireMouseEvent(new MouseEvent(1, getButton(e), e.getX(), e.getY(), e.getClickCount()));
  }

  public void mouseReleased(java.awt.event.MouseEvent e)
  { fireMouseEvent(new MouseEvent(2, getButton(e), e.getX(), e.getY(), e.getClickCount())); }

  public void mouseMoved(java.awt.event.MouseEvent e)
  { fireMouseEvent(new MouseEvent(e.getX(), e.getY())); }

  /**
   * Drags carry a count of 0 instead of AWT's click count.
   */
  public void mouseDragged(java.awt.event.MouseEvent e)
  { fireMouseEvent(new MouseEvent(3, getButton(e), e.getX(), e.getY(), 0)); }

  /**
   * The wheel rotation becomes the count: negative when turned away from the user and positive
   * when turned towards.
   */
  public void mouseWheelMoved(MouseWheelEvent e)
  { fireMouseEvent(new MouseEvent(4, 0, e.getX(), e.getY(), e.getWheelRotation())); }

  public void mouseClicked(java.awt.event.MouseEvent e) {}
  public void mouseEntered(java.awt.event.MouseEvent e) {}
  public void mouseExited(java.awt.event.MouseEvent e) {}

  public void keyPressed(java.awt.event.KeyEvent e)
  { fireKeyEvent(new KeyEvent(1, e.getKeyCode())); }

  public void keyReleased(java.awt.event.KeyEvent e)
  { fireKeyEvent(new KeyEvent(2, e.getKeyCode())); }

  public void keyTyped(java.awt.event.KeyEvent e) {}

  /**
   * The canvas. Update requests are noted and turned into an AWT repaint; painting draws the map
   * anew when a map or overlay update was asked for, and copies the image.
   */
  protected class MapCanvas extends Canvas
  {
    private static final long serialVersionUID = 1L;

    /**
     * Set by the request methods from whatever thread calls them, and cleared by doPaint just
     * before it redraws.
     */
    protected boolean map_update_requested = false;
    protected boolean overlay_update_requested = false;

    protected MapCanvas()
    { setFocusable(true); }

    public void requestMapUpdate()
    {
      map_update_requested = true;
      repaint();
    }

    public void requestOverlayUpdate()
    {
      overlay_update_requested = true;
      repaint();
    }

    public void doPaint(Graphics g)
    {
      int width = getWidth(), height = getHeight();
      // Skips painting when there is no graphics, when the canvas has zero size (a BufferedImage
      // cannot be created with 0 width or height) or when the component is disposed.
      if (g == null || width <= 0 || height <= 0 || isDisposed())
        return;
      if (map_update_requested || overlay_update_requested || image == null ||
          image.getWidth() != width || image.getHeight() != height)
      {
        // The flags are cleared before paintMap, so a request arriving during the paint sets them
        // again and gets its own repaint.
        map_update_requested = false;
        overlay_update_requested = false;
        paintMap(width, height);
      }
      // The copy happens on every paint, so an expose without any request only copies the last
      // frame again.
      g.drawImage(image, 0, 0, null);
    }

    public void paint(Graphics g)
    { doPaint(g); }

    /**
     * AWT's default update clears the background before painting; calling doPaint directly keeps
     * that clearing from showing as flicker.
     */
    public void update(Graphics g)
    { doPaint(g); }
  }
}
