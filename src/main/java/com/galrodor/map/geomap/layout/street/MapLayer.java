package com.galrodor.map.geomap.layout.street;

import com.galrodor.map.geomap.geo.Interval;
import com.galrodor.map.geomap.layout.labeling.LabelMatcher;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.util.ResourcesLoadedListener;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;

import java.util.Vector;

/**
 * Base for map layers. All paint, label, load and hit-zone hooks do nothing here, so a subclass
 * overrides only what it draws; preparePaint decides skipRendering for the whole frame.
 */
public abstract class MapLayer
	implements Initializable, ResourcesLoadedListener
{
	/** This can be used to build a structured list by inserting this char into display names
	  */
	public static final char DISPLAY_NAME_SEPARATOR = '/';
	
    /****************************************************************************************************************
	 * Variables
	 ***************************************************************************************************************/
    /** minimum value for z-level
      */
	public static final int MIN_Z = -5;
	
	/** maximum value for z-level
	  */
	public static final int MAX_Z = +5;
		
    /** The altered event.
     */
    protected Vector layer_changed_listener = null; 

    /** The name of this object
      */
    protected String name = null;

    /** The name of this object that is displayed in the UI
      */
    protected String display_name = null;
        
    /** Visibility interval in PPU:
      * only scales between min and max are visible
      */
    protected Interval visible_interval = null;
    
    /** True when this object is activated
      */
    protected boolean enabled = true;

    /** True when the objects in this layer should be drawn while the map is moving.
      */
    protected boolean draw_at_motion = true;
    
    /** True when the labels for this layer should be drawn while the map is moving.
      */
    protected boolean label_at_motion = true;
    
    /** True when the objects in this layer should be rendered with high quality while the map is moving.
      */
    protected boolean high_quality_at_motion = false;
    
    /** Array indicates the z-levels this renderer supports see #MIN_Z and #MAX_Z
      */ 
    protected boolean[] supportedZLevels = null;
	
    /** Memorizes the skipRendering for all render methods. This value is calculated
     *  in #preparePaint
     */
	protected boolean skipRendering = false;
	
	/** Local clipping extension. Set from getClipExtension to enable override per renderer. 
	  */
	protected double clipExtension = 1.0;
		
    /** Constructor:
      */
	public MapLayer()
	{
        layer_changed_listener = new Vector();
        
        name 				= null;
        visible_interval 	= null;
        enabled 			= true;
        draw_at_motion 		= true;
        label_at_motion 	= true;
        
		// One slot per z-level from MIN_Z to MAX_Z, so 11 slots; level z lives at index z - MIN_Z,
		// e.g. -5 at 0 and +5 at 10.
		this.supportedZLevels = new boolean[MAX_Z - MIN_Z + 1];
	}
	
	/** Constructor:
	 */
	public MapLayer(java.lang.String name)
	{
		this();
		
		this.name = name;
	}
	
    /** Add listener:
      */
    public void addStreetMapLayerLayerChangedListener(com.galrodor.map.geomap.layout.street.MapLayerChangedListener sml)
    {
        // Vector allows duplicates, so a listener added twice is notified twice; removal drops
        // only the first match.
        layer_changed_listener.addElement(sml);
    }
    
    /** Remove listener:
      */
    public void removeStreetMapLayerChangedListener(com.galrodor.map.geomap.layout.street.MapLayerChangedListener sml)
    {
        layer_changed_listener.removeElement(sml);
    }

    /** Notify listener:
      */
    protected void fireMapLayerChanged()
    {
        MapLayerChangedListener sml = null;
        
        // Listeners are notified in the order they were added.
        for(int i = 0; i < layer_changed_listener.size(); i++)
        {
            sml = (MapLayerChangedListener)layer_changed_listener.elementAt(i);
            sml.mapLayerChanged(this);
		}
    }
	
    /** Load this object from its SDF representation
     */
    public void init(SDFNode props, StreamLocator streams)
    	throws Exception
    {
		enabled 			= props.getBoolean("enabled", true);
		visible_interval 	= SDFUtil.getInterval(props, "visibility", null);
		draw_at_motion 		= props.getBoolean("drawAtMotion", true);
		// When loaded from SDF, label_at_motion defaults to false, unlike the true the constructor
		// sets.
		label_at_motion 	= props.getBoolean("labelAtMotion", false);
		high_quality_at_motion = props.getBoolean("highQualityAtMotion", false);
		display_name        = props.getString("displayName", null);
    }

    /** Cleanup
      */
    public void dispose()
    {
        // Only the listeners are released here; other state stays as it is.
        layer_changed_listener.removeAllElements();
    }
    
    /** Display name accessor
	  */
	public String getDisplayName()
	{
		return this.display_name;
	}
	
    /** Property accessor
	  */
	public String getName()
	{
		return this.name;
	}
    
    /** Property mutator
      */
    public String setName(String argName)
    {
        this.name = argName;
        
        // Returns the name just set, not the previous one.
        return this.name;
    }
	
    /** Set enabled state
      */
    public void setEnabled(boolean value)
    {
    	this.enabled = value;
    }
    
    /** Property accessor
      */
    public boolean isEnabled()
    {
        return enabled;
    }
	
	/** Reset all zLevel to not supported
	  */
	public void resetZLevel()
	{
		for (int co=0; co < this.supportedZLevels.length; co++)
		{
			this.supportedZLevels[co] = false;
		}
	}
	
	/** Add an enabled zLevel
	  */
	public void addZLevel(int zLevel)
	{
		// Levels outside MIN_Z..MAX_Z are ignored without error.
		if (zLevel < MIN_Z || zLevel > MAX_Z)
			return;
			
		this.supportedZLevels[zLevel - MIN_Z] = true;
	}
	
	/** Method returns true when the requested zLevel is supported by this renderer
	  */
	public boolean hasZLevel(int zLevel)
	{
		// Out-of-range levels report false instead of indexing outside the array.
		if (zLevel < MIN_Z)
			return false;
			
		if (zLevel > MAX_Z)
			return false;
			
		return this.supportedZLevels[zLevel - MIN_Z];
	}
    
     /** Query visibility
      */   
    public boolean isVisible(RenderContext cxt, DrawPointTransformation transform)
    {
        // A null context skips the motion check, and a null transform counts as visible whatever
        // the interval. Both interval bounds are inclusive, so a ppu equal to min or max is
        // visible.
        boolean result = false;
        
		// layer must be enabled
        if(cxt!=null && cxt.fast_rendering && !draw_at_motion)
			result = false;
        else if(!enabled)
			result = false;
        else if(transform != null)
        {
            if(visible_interval != null)
            {
                double ppu = transform.readonly_ppu;
                
                result = (visible_interval.min <= ppu && ppu <= visible_interval.max);
            }
			else
				result = true;
        }
		else
			result = true;
        
        return result;
    }
	
	/** Setup render engine according to the current rendering state, scale...
	  */
	protected void setupRenderEngine(RenderContext context, RenderEngine render_engine, DrawPointTransformation transform)
	{
		// While the map moves, quality 2 is used unless high_quality_at_motion is set; otherwise
		// quality 1.
		if (context.isFastRendering() && !high_quality_at_motion)
		{
			render_engine.setRenderQuality(2);
		} else
		{
			render_engine.setRenderQuality(1);
		}
		// Uses the value last stored by getClipExtension, so that must run first for a subclass
		// override to take effect.
		transform.setClippingExtension(this.clipExtension);
	}
	
	/** Evaluate a clipping extension for the clipping rectangle to avoid that lines get dropped in one layer and appear in the next.
	  * If no clipping is required then 1.0 should be returned
	  */
	public double getClipExtension(DrawPointTransformation transform)
	{
		// Resets to 1.0 on every call; subclasses override this to store a larger extension.
		this.clipExtension = 1.0;
		
		return this.clipExtension;
	}
	
	/** Load resources
	  */
	public void loadResources(DrawPointTransformation transform)
	{
	}

    /** Prepare painting a layer (such as background, bridges ...)
      */
    public void preparePaint(RenderContext context, RenderEngine render_engine, DrawPointTransformation transform)
    {
    	// Cleared first so a skip from the previous frame does not carry over.
    	this.skipRendering = false;
    	
		// layer must be enabled
		if (!enabled || (context.fast_rendering && !draw_at_motion))
        {
			this.skipRendering = true;
			
            return;
        }
            
		if (this.visible_interval != null)
        {
			// Same inclusive bounds test as isVisible, but here context and transform must not be
			// null.
			double ppu = transform.readonly_ppu;
            
			// only scales between min and max are visible
			if (this.visible_interval.min > ppu || ppu > this.visible_interval.max)
			{
				this.skipRendering = true;
				
				return;
			}
        }
	}

    /** Paint a layer (such as background, bridges ...)
      */
    public void paint(RenderContext context, RenderEngine render_engine, DrawPointTransformation transform)
	{
	}
	
    /** Paint the borders for the given z-level
	 */
    public void paintBorders(RenderContext context, RenderEngine render_engine, DrawPointTransformation transform, int z_level)
	{
	}
	
    /** Paint the fills for the given z-level
      */
    public void paintFills(RenderContext context, RenderEngine render_engine, DrawPointTransformation transform, int z_level)
	{
	}
	
    /** Paint the centers for the given z-level
      */
    public void paintCenters(RenderContext context, RenderEngine render_engine, DrawPointTransformation transform, int z_level)
	{
	}
	
    /** Paint the symbols
      */
    public void paintSymbols(RenderContext context, RenderEngine render_engine, DrawPointTransformation transform)
	{
	}
	
    /** Paint Layer X: generic top layer
      */
    public void paintTop(RenderContext context, RenderEngine render_engine, DrawPointTransformation transform)
	{
	}
	
    /** Add layer specific constraints to LabelMatcher
      */
    public void addLabelConstraints(RenderContext context, RenderEngine render_engine, DrawPointTransformation transform, LabelMatcher matcher)
	{
	}
	
	/** Create the labels
	  */
	public void createLabels(RenderContext context, RenderEngine render_engine, DrawPointTransformation transform, LabelMatcher matcher)
	{
	}
    
    /** Clear all memory
      */
    public void clearMemory(DrawPointTransformation transform)
    {
    }
    
    /** Load
      */
    public void load(DrawPointTransformation transform)
    	throws Exception
    {
    }

    /** Load a new object
      */
    public void requestLoad(DrawPointTransformation transform)
	{
	}

    /** Abort previous load
      */
    public void abortLoad()
	{
	}
    
    /** Resources are loaded
      */
    public void resourcesLoaded()
    {
        // Loaded resources are announced as a layer change so listeners can redraw.
        fireMapLayerChanged();
    }
    
    /** Add hitzones for the interactive maps
      */
    public void addHitZones(RenderContext context, RenderEngine render_engine, DrawPointTransformation transform, Vector hit_zones)
    {
    }
		
	/** Format as string (for lists...)
	  */
	public String toString()
	{
		// Returns null when no name was set.
		return this.name;
	}
}
