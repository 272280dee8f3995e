/*
 * Embeds the AWT map component into an SWT widget tree. It creates an embedded Composite, bridges
 * an AWT Frame onto it, and places the map's AWT component inside that frame. Focus changes,
 * listener notification and painting are moved onto the SWT display thread with asyncExec. Each
 * deferred focus change or event first checks that the composite is not disposed and that its
 * shell is the active one. The constructor must run before any other method, since every one of
 * them reads the composite.
 */
package com.galrodor.map.geomap.gui.swt;

import com.galrodor.map.geomap.gui.KeyEvent;
import com.galrodor.map.geomap.gui.awt.MapComponentAWTGraphics;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MapComponentSWTAWT extends MapComponentAWTGraphics implements MapComponentSWT 
{
	Composite embed_composite 	= null;
	Frame     base_frame 		= null;
	
  public MapComponentSWTAWT(Composite parent)
  {
  	 // SWT_AWT.new_Frame requires its parent composite to carry the SWT.EMBEDDED style.
  	 embed_composite = new Composite(parent,SWT.EMBEDDED);
  	 
  	 base_frame = SWT_AWT.new_Frame(embed_composite);
  	 // The map's AWT component fills the frame's center region, and validate lays it out before it
  	 // is first shown.
  	 base_frame.add(getAWTComponent(),BorderLayout.CENTER);
  	 base_frame.validate();
  }  
  
  /**
   * Overrides the canvas factory so that the canvas painting through the SWT thread is used
   * instead of the base one.
   */
  protected MapCanvas createMapCanvas() {
  	return new MapCanvasSWT();
  }
  
  public void init(SDFNode props,StreamLocator locator) throws Exception
  {
    // The feature database is made editable before the base initialisation runs on it.
    super.getFeatureDatabase().setEditable(true);
    
    super.init(props,locator);
  }
  
  /**
   * Callers place this composite in their SWT layout; the AWT frame lives inside it.
   */
  public Control getControl() {
  	return embed_composite;
  }
  
  /**
   * Returns true if the SWT Composite associated with this MapComponent
   * is not disposed and belongs to the active shell.
   */
  protected boolean isActive()
  {
    return !embed_composite.isDisposed() &&
           embed_composite.getDisplay().getActiveShell() == embed_composite.getShell(); 
  }    
   
  protected void requestFocus()
  {
    // Focus is set later on the SWT thread because this runs from AWT listeners; the check repeats
    // at that moment, so focus is skipped if the composite was disposed or another shell became
    // active.
    embed_composite.getDisplay().asyncExec(new Runnable() {
      public void run() {      
        if (isActive()) {
          embed_composite.setFocus();
        }
      }
    });
  }
  
  /**
   * Pressing the mouse or turning the wheel over the map pulls SWT focus to the composite before
   * the normal handling.
   */
  public void mousePressed(MouseEvent e) {
		requestFocus();
		super.mousePressed(e);
  }

	public void mouseWheelMoved(MouseWheelEvent e) {
		requestFocus();
		super.mouseWheelMoved(e);
	}
  
	public void fireKeyEvent(final KeyEvent event)
  {
    // Listeners are notified on the SWT thread only if isActive holds when the posted task runs,
    // so events are dropped while another shell is active.
    embed_composite.getDisplay().asyncExec(new Runnable() {
      public void run() {
        if (isActive()) {
      		MapComponentSWTAWT.super.fireKeyEvent(event);
        }
      }
    });
  }
  
	public void fireMouseEvent(final com.galrodor.map.geomap.gui.MouseEvent event)
  {
    // Uses the same deferral and activity check as key events.
    embed_composite.getDisplay().asyncExec(new Runnable() {
      public void run() {      
        if (isActive()) {
      		MapComponentSWTAWT.super.fireMouseEvent(event);
        }
      }
    });  
  }
    
	public void asyncExec(Runnable r)
	{
		embed_composite.getDisplay().asyncExec(r);
	}	

	public void syncExec(Runnable r)
	{
		// Unlike asyncExec, this blocks the caller until r has run on the display thread.
		embed_composite.getDisplay().syncExec(r);
	}	
  
	public void dispose()
	{
		// The AWT component is detached and the bridging frame disposed before the base cleanup.
		base_frame.remove(getAWTComponent());
		base_frame.dispose();
		super.dispose();
	}
	
  protected class MapCanvasSWT extends MapCanvas
  {
		private static final long serialVersionUID = 1L;

		protected MapCanvasSWT() { super(); }
  	
    public void requestMapUpdate()    
    {
    	// Requests are coalesced: while map_update_requested stays set, further calls post
    	// nothing, and a disposed composite posts nothing at all.
    	if (!embed_composite.isDisposed() && !map_update_requested) 
      {
        map_update_requested = true;
        
        embed_composite.getDisplay().asyncExec(new Runnable() {
          public void run() {
            MapCanvasSWT.this.doPaint(MapCanvasSWT.this.getGraphics());
          }
        });
      }
    }
    
  	public void requestOverlayUpdate() 
    {
    	if (!embed_composite.isDisposed() && !overlay_update_requested) 
      {
        // Overlay requests are coalesced by their own flag, but they also end in a full doPaint.
        overlay_update_requested = true;
        
        embed_composite.getDisplay().asyncExec(new Runnable() {
          public void run() {
            MapCanvasSWT.this.doPaint(MapCanvasSWT.this.getGraphics());
          }
        });
      }
    }
    
    // Painting is driven by the asynchronous map/overlay updates on the SWT
    // display thread instead of the regular AWT repaint cycle.
    public void repaint()                                      {}
    public void repaint(int x, int y, int width, int height)   {}
    /**
     * An AWT paint call only becomes an overlay update request, so exposed areas are redrawn
     * through the same posted path.
     */
    public void paint(Graphics g)   { requestOverlayUpdate(); }
    public void update(Graphics g)  {}
    
  }  

}
