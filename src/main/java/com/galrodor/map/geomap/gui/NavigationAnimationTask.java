/*
 * Animates the map's transformation from a source to a target, one step per prepareNextFrame call,
 * and notifies the MapNavigator's listeners on each step.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.TimedAnimationTask;

class NavigationAnimationTask extends TimedAnimationTask {
	MapNavigator navigator;
	DrawPointTransformation source_transform;
	DrawPointTransformation target_transform;
	StreetMapRenderable map_renderable;

	FeatureLoadBlock block = null;
	/**
	 * Set on the call that first shows the target; the call after it finishes the task.
	 */
	boolean final_frame = false;

	public NavigationAnimationTask(MapNavigator navigator, StreetMapRenderable street_map,
								   DrawPointTransformation source, DrawPointTransformation target,
								   FeatureLoadBlock block
								  ) {
		super(street_map);
		this.navigator = navigator;
		this.source_transform = (DrawPointTransformation)source.cloneTransform();
		this.target_transform = (DrawPointTransformation)target.cloneTransform();
		this.map_renderable = street_map;

  		this.block = block;
	}

	/**
	 * Below factor 1 each call shows an interpolated transformation with fast rendering and done
	 * kept false; at 1 or above the target is shown that way once, and only the next call fires
	 * event type 2, calls checkClearMemory when there is a load block, disables fast rendering and
	 * sets done.
	 */
	@Override
	public void prepareNextFrame(RenderContext context, RenderEngine engine, double factor, long time_diff) {
		if (!final_frame) {
			DrawPointTransformation transform;

			if (factor<1) transform = source_transform.getIntermediateTransformation(target_transform,factor);
			else {
				transform = target_transform;
				final_frame = true;
			}

			navigator.fireNavigationEvent(1,transform);

			map_renderable.setTransformation(transform);

			context.setFastRendering(true);
			done = false;
		} else {
  			printFPS();
			navigator.fireNavigationEvent(2,target_transform);

			if (block!=null) map_renderable.checkClearMemory(engine,target_transform,block);
			map_renderable.setTransformation(target_transform);

			context.setFastRendering(false);
			done = true;
		}
	}
}
