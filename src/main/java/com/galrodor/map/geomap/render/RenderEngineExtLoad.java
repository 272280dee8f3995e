/*
 * Load calls that mirror those of the map layers: requestLoad, a blocking load, and abortLoad.
 */
package com.galrodor.map.geomap.render;

import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;

/**
 * Implemented by engines that load their own resources for a view, alongside the map layers.
 */
public interface RenderEngineExtLoad
{
	public void requestLoad(DrawPointTransformation transform);

	public void load(DrawPointTransformation transform) throws Exception;

	public void abortLoad();
}
