/*
 * Builds an in-memory feature collection once, in the constructor, from text passed in the
 * activity's intent. Every loader callback is then a no-op, so the map only ever sees what was
 * parsed at construction.
 */
package com.galrodor.android.geomap.feature;

import android.app.Activity;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;
import com.galrodor.map.geomap.feature.loader.LoadStatus;
import com.galrodor.map.geomap.feature.loader.RequestListener;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.parser.SDFParser;

import java.util.Enumeration;

/**
 * The features of the activity's "overlayData" extra, for the layer of its "overlayStyle" extra.
 * The extra is SDF text with one node per feature: "type" and "geometry" (entries "type:x,y" as
 * written by DoubleGeometry.toString, e.g. "2:13.39,52.49 5:13.41,52.51") give the feature's type
 * and shape, every other entry becomes a property. The features are read once, here, and stay in
 * memory: loading and clearing leave them as they are.
 */
public class TrafficFeatureLoader extends FeatureLoader
{
	/**
	 * The constructor declares Exception, so a failure while parsing reaches the caller and no
	 * loader is created.
	 */
	public TrafficFeatureLoader(String name, Activity activity) throws Exception
	{
		super(name);
		String data = activity.getIntent().getStringExtra("overlayData");
		// Without the extra the collection stays empty and no error is raised.
		if (data != null)
		{
			SDFNode nodes = new SDFParser().parseString(data);
			FeatureCollection collection = getFeatureCollection();
			// Features get ids 1, 2, 3 in the order the keys are enumerated; the node keys
			// themselves are not used as ids.
			int id = 0;
			for (Enumeration keys = nodes.getKeys(); keys.hasMoreElements();)
			{
				SDFNode node = nodes.getSDFNode((String)keys.nextElement());
				DoubleGeometryShape shape = new DoubleGeometryShape();
				shape.fromString(node.getString("geometry"));
				ArrayPropertySet props = new ArrayPropertySet();
				for (Enumeration names = node.getKeys(); names.hasMoreElements();)
				{
					String key = (String)names.nextElement();
					// All values are read with getString, so every property is stored as a string.
					if (!key.equals("type") && !key.equals("geometry"))
						props.setProperty(key, node.getString(key));
				}
				collection.addFeature(new Feature(++id, node.getString("type"), shape, props));
			}
		}
	}

	/**
	 * Nothing to fetch, because all features are present from construction on.
	 */
	public void load(FeatureLoadBlock block)
	{
	}

	/**
	 * The listener is never called.
	 */
	public void requestLoading(FeatureLoadBlock block, RequestListener listener)
	{
	}

	public void abortRequests(FeatureLoadBlock block)
	{
	}

	public void abortAllRequests()
	{
	}

	/** The overlay does not add to the map's extent. */
	public boolean getBoundingBox(BoundingBox bb)
	{
		return false;
	}

	/**
	 * The status is left as the caller passed it.
	 */
	public void getLoadStatus(LoadStatus status)
	{
	}

	public void clear()
	{
	}

	public void clearUpTo(FeatureSelector[] selectors)
	{
	}
}
