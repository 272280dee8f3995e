/*
 * One-call setup: implementers read settings from props and open any named files or images through
 * locator.
 */
package com.galrodor.map.geomap.util.sdf;

import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

/**
 * An object configured from an SDF node, with a locator for the resources the node names.
 */
public interface Initializable
{
	public void init(SDFNode props, StreamLocator locator) throws Exception;
}
