/*
 * Plain flags that are set before a pass and read during it.
 */
package com.galrodor.map.geomap.render;

/**
 * Settings of one rendering pass that renderables read.
 */
public class RenderContext
{
	/**
	 * Set while the view moves; renderables may then draw less.
	 */
	public boolean		fast_rendering		= false;
	/**
	 * Labels are drawn unless labeling is switched off.
	 */
	protected boolean	labeling_enabled	= true;

	public boolean isFastRendering()
	{
		return fast_rendering;
	}

	public void setFastRendering(boolean value)
	{
		fast_rendering = value;
	}

	public boolean isLabelingEnabled()
	{
		return labeling_enabled;
	}

	public void enableLabeling(boolean value)
	{
		labeling_enabled = value;
	}
}
