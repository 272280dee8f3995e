/*
 * Tests draw into an off-screen RGB image that starts white, and the canvas only copies that image
 * to the screen. waitForDispose lets a test block on the frame's monitor until dispose signals it.
 */
package com.galrodor.map.geomap.junit.util;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

/**
 * A window showing an image that tests draw into (getCanvasGraphics, then updateCanvas). Closing
 * the window disposes it.
 */
public class CanvasFrame extends Frame
{
  private static final long serialVersionUID = 1L;

  protected BufferedImage image;
  protected Canvas canvas = new Canvas() {
    private static final long serialVersionUID = 1L;
    public void paint(Graphics g) { g.drawImage(image, 0, 0, null); }
    // Overriding update skips AWT's background clearing, so repaints do not flicker.
    public void update(Graphics g) { paint(g); }
  };
  protected boolean disposed = false;

  public CanvasFrame(String title, int width, int height)
  {
    super(title);
    image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics g = image.getGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, width, height);
    canvas.setSize(width, height);
    add(canvas);
    pack();
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) { dispose(); }
    });
  }

  /**
   * Each call returns a new Graphics on the image; the drawing shows only after updateCanvas.
   */
  public Graphics getCanvasGraphics()
  { return image.createGraphics(); }

  public void updateCanvas()
  { canvas.repaint(); }

  public synchronized void dispose()
  {
    super.dispose();
    disposed = true;
    notifyAll();
  }

  /** Blocks until the window is closed. */
  public synchronized void waitForDispose() throws InterruptedException
  {
    // The loop rechecks the flag after each wake-up, which covers spurious wake-ups and a dispose
    // that came before the wait.
    while (!disposed)
      wait();
  }
}
