/*
 * Holds a street map as named layers and turns it into load requests and drawing passes for a
 * render engine. Configuration builds the display transformation, label generators and layers, and
 * then three order lists: draw groups, load order and label order. Loading sends feature requests
 * built from the visible layers to a feature database, either as a blocking call or in the
 * background, and load events come back through the request listener to trigger repaints.
 * Rendering either draws the layers straight to the engine or into an offline image that animation
 * frames can shift instead of redrawing. Most passes refill the shared ordered_layers scratch
 * array and read it straight away.
 */
package com.galrodor.map.geomap.layout.street;

import com.galrodor.debug.Debug;
import com.galrodor.debug.Profiler;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.FeatureSelector;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.RequestEvent;
import com.galrodor.map.geomap.feature.loader.RequestListener;
import com.galrodor.map.geomap.geo.AffineMatrix;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.geo.alg.BBClippingEngine;
import com.galrodor.map.geomap.gui.TypeMappings;
import com.galrodor.map.geomap.layout.labeling.LabelGeneratorMap;
import com.galrodor.map.geomap.layout.labeling.LabelMatcher;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.layout.street.transform.LinearPointTransformation;
import com.galrodor.map.geomap.render.AnimationRenderable;
import com.galrodor.map.geomap.render.OfflineRenderImage;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderEngineExtLoad;
import com.galrodor.map.geomap.render.RenderEngineExtMapRenderable;
import com.galrodor.map.geomap.terrain.ElevationDatabase;
import com.galrodor.map.geomap.util.buffer.ObjectBuffer;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.WildcardMatcher;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Listens to its own layers, so a changed layer leads to a repaint, and to the feature database,
 * whose load events control repaints and loading-state events.
 */
public class StreetMapRenderable extends AnimationRenderable implements Initializable, MapLayerChangedListener, RequestListener
{
	// performance profiling
	static private String PROFILE_KEY_RENDERING_FULL = "rendering";
	static private String PROFILE_KEY_RENDERING_BUFFER_ANIM = null;

	/**
	 * Layers keyed by their name; adding a layer with a name already present replaces and disposes
	 * the older one.
	 */
	protected Hashtable                     street_map_layers = new Hashtable();
	/**
	 * Each element is itself a Vector of layer names, one draw group per element, read from the
	 * "drawGroups" property.
	 */
	protected Vector                        draw_order_pattern = new Vector();
	protected Vector                        label_order_pattern = new Vector();
	protected Vector                        load_order_pattern = new Vector();
	/**
	 * Groups built from draw_order_pattern, each an ObjectBuffer of MapLayer objects; layers named
	 * in no group get a group of their own at the end.
	 */
	protected ObjectBuffer                  draw_order = null;
	protected ObjectBuffer                  label_order = null;
	protected ObjectBuffer                  load_order = null;
	/**
	 * Scratch array shared by every orderLayers call and sized by updateOrderLists to the largest
	 * group or list, so its contents are valid only until the next orderLayers call.
	 */
	protected MapLayer[]                    ordered_layers = null;
	protected int                           ordered_layers_num = 0;
	protected LabelGeneratorMap             label_generator_map = new LabelGeneratorMap();
	FeatureDatabase                         feature_db = null;
	/**
	 * Collection of features added at runtime; setFeatureDatabase attaches it to each new database
	 * under the name "dynamic".
	 */
	FeatureCollection                       dynamic_features = new FeatureCollection("dynamic");
	ElevationDatabase                       elevation = null;
	/**
	 * When true, labels are built even while the context renders fast; otherwise fast frames skip
	 * labeling.
	 */
	protected boolean                       label_at_motion = false;
	// properties
	protected RenderColor                   background_color = null;
	/**
	 * Zero means checkClearMemory clears on every call, Long.MAX_VALUE means it never clears, and
	 * any other value is a byte limit checked against 80 percent.
	 */
	protected long                          max_memory_usage = 0;
	/**
	 * When true, render loads data in a blocking call before drawing, and load events never
	 * trigger repaints.
	 */
	boolean                                 synchronous_load = false;
	boolean                                 repaint_on_load = true;
	/**
	 * Controls whether intermediate load events of type 2 trigger a repaint; other event types
	 * repaint without regard to it.
	 */
	boolean                                 repaint_on_load_step = true;
	boolean                                 auto_load = true;
	/**
	 * When true and the engine supports offline images, the map is drawn into offline_image and
	 * then copied to the display.
	 */
	boolean                                 map_buffer = false;
	/**
	 * When true, fast frames redraw nothing and move the buffered image by the change in
	 * transformation since it was drawn.
	 */
	boolean                                 map_buffer_animation = false;
	// render caches
	protected LabelMatcher                  labelMatcher = new LabelMatcher();
	/**
	 * The live display transformation; loading methods usually work on clones of it so a
	 * background load is not changed by later panning.
	 */
	protected DrawPointTransformation       transform = new LinearPointTransformation();
	protected BBClippingEngine              clipping_engine = new BBClippingEngine();
	/**
	 * Rebuilt on each renderImpl call, filled in draw order.
	 */
	protected Vector                        hit_zones = new Vector();
	/**
	 * The block last sent for background loading, kept so the next request or abortLoading can
	 * cancel it.
	 */
	FeatureLoadBlock                        cur_load_block = null;
	// map buffer image & transformation
	OfflineRenderImage                      offline_image = null;
	/**
	 * Inverse of the centre-point matrix captured when the buffer image was last drawn;
	 * multiplying the current centre matrix by it gives the movement since then.
	 */
	AffineMatrix                            inv_map_buffer_matrix = new AffineMatrix();
	/**
	 * Scratch matrices reused on every buffered animation frame.
	 */
	AffineMatrix                            transform_matrix = new AffineMatrix();
	PerspectiveMatrix                       persp_matrix = new PerspectiveMatrix();
	/**
	 * When true, render redraws the offline image even if its size did not change.
	 */
	boolean                                 update_map_buffer = false;

	/**
	 * The clipping engine is shared with whichever transformation is active; setTransformation and
	 * initTransformation attach it again to a replaced transformation.
	 */
	public StreetMapRenderable()
	{
		transform.setClippingEngine(clipping_engine);
	}

	/**
	 * Order matters: the transformation may read the feature database bounds, and layers need the
	 * label generators built before them because createStreetMapLayer passes label_generator_map
	 * to feature layers.
	 */
	public void init(SDFNode argProps, StreamLocator argLocator) throws Exception
	{
		initGlobalProperties(argProps, argLocator);
		initTransformation(argProps, argLocator);
		initLabelGenerators(argProps, argLocator);
		initStreetMapLayers(argProps, argLocator);
	}

	private void initGlobalProperties(SDFNode argProps, StreamLocator argLocator) throws Exception
	{
		background_color = SDFUtil.getColor(argProps, "background", null);
		label_at_motion = argProps.getBoolean("labelAtMotion", false);
		repaint_on_load_step = argProps.getBoolean("repaintOnLoadStep", true);
	}

	private void initTransformation(SDFNode argProps, StreamLocator argLocator) throws Exception
	{
		// Without a "displayTransformation" node the existing transformation is kept and only gets
		// a default area if it has none yet.
		SDFNode transform_props = argProps.getSDFNode("displayTransformation", null);
		if(transform_props == null)
		{
			if(transform.getSize() <= 0)
			{
				// A size of zero or less marks an unset area; it becomes centred at 0,0 with size
				// 180.
				transform.setDisplayArea(0, 0, 180);
			}
		}
		else
		{
			// With "autoAdjust" the old transformation is dropped, so the new one takes its area
			// from the feature data rather than from the previous view.
			boolean adjust_view = transform_props.getBoolean("autoAdjust", false);
			DrawPointTransformation old_transform;
			if(adjust_view) old_transform = null;
			else old_transform = transform;
			// SDFUtil builds the transformation class that the node names, using the type mappings
			// for transformations.
			transform = (DrawPointTransformation)SDFUtil.getInstance(transform_props, argLocator, DrawPointTransformation.class, TypeMappings.transformTypes);

			// Only a transformation whose configuration gave no area is filled in here; a
			// configured area is left as it is.
			if(transform.getSize() <= 0)
			{
				// Copying position, size, rotation and target box keeps the current view when the
				// transformation class is swapped.
				if(old_transform != null && old_transform.getSize() > 0)
				{
					transform.setTargetBoundingBox(old_transform.getTargetBoundingBox());

					DoublePoint pos = old_transform.getPosition();
					double size = old_transform.getSize();
					double rotation = old_transform.getRotation();
					transform.setDisplayArea(pos.x, pos.y, size);
					transform.setRotation(rotation);
				}
				else
				{
					// Fits the view to all data in feature_db, which must therefore already be set
					// when this branch is reached; an empty database gives the default 0,0,180
					// area.
					BoundingBox bb = new BoundingBox();
					feature_db.getBoundingBox(bb);
					if(!bb.isEmpty())
					{
						transform.setDisplayArea(bb);
					}
					else
					{
						transform.setDisplayArea(0, 0, 180);
					}
				}
			}

			// The target box is the pixel area of the engine, which does not change with the
			// transformation class.
			if(old_transform != null)
			{
				BoundingBox bb = old_transform.getTargetBoundingBox();
				transform.setTargetBoundingBox(bb);
			}
			transform.setClippingEngine(clipping_engine);
		}
	}

	private void initLabelGenerators(SDFNode argProps, StreamLocator argLocator) throws Exception
	{
		SDFNode label_props = argProps.getSDFNode("labelGenerator", null);
		if(label_props != null)
		{
			label_generator_map.init(label_props, argLocator);
		}
	}

	/**
	 * Reconfigures the layers only when a "layers" node exists; otherwise existing layers and
	 * order lists are kept as they are.
	 */
	private void initStreetMapLayers(SDFNode argProps, StreamLocator argLocator) throws Exception
	{
		SDFNode layers_props = argProps.getSDFNode("layers");

		if(layers_props != null)
		{
			// Old layers are disposed before the map is cleared, so no listener or resource of a
			// replaced layer stays registered.
			Enumeration layers = street_map_layers.elements();
			while(layers.hasMoreElements())
			{
				MapLayer layer = (MapLayer)layers.nextElement();
				layer.dispose();
			}
			street_map_layers.clear();

			// Each key of the "layers" node names one layer; its node selects and configures the
			// layer class.
			Enumeration keys = layers_props.getKeys();
			while(keys.hasMoreElements())
			{
				String name = (String)keys.nextElement();
				SDFNode layer_props = layers_props.getSDFNode(name);

				// A layer that fails to build is logged and skipped, so one bad entry does not
				// stop the others.
				try
				{
					MapLayer layer = createStreetMapLayer(name, layer_props, argLocator);
					addMapLayerNoUpdate(layer);
				}
				catch(Exception e)
				{
					Debug.warning("Could not create street map layer with name "+name);
					e.printStackTrace();
				}
			}
			// The patterns refer to layers by name; names with no created layer are ignored by
			// createOrderVector.
			draw_order_pattern = argProps.getVector("drawGroups");
			load_order_pattern = argProps.getVector("loadOrder", new Vector());
			label_order_pattern = argProps.getVector("labelOrder", new Vector());

			// The lists are built once all layers exist, because names in the patterns can only
			// resolve to registered layers.
			updateOrderLists(); // after all layers were created
			return;
		}
	}

	/**
	 * The layer name is taken from the configuration key, not from the layer node, and feature
	 * layers get their labeling set up from the same node.
	 */
	private MapLayer createStreetMapLayer(String name, SDFNode argProps, StreamLocator argLocator) throws Exception
	{
		MapLayer layer = (MapLayer)SDFUtil.getInstance(argProps, argLocator, MapLayer.class, TypeMappings.mapLayerTypes);
		layer.name = name;

		if(layer instanceof StreetMapLayerFeature)
		{
			StreetMapLayerFeature layer_feature = (StreetMapLayerFeature)layer;

			layer_feature.initLabeling(argProps, label_generator_map);
		}
		return layer;
	}

	/**
	 * Registers the layer without rebuilding order lists; callers must call updateOrderLists
	 * afterwards.
	 */
	protected void addMapLayerNoUpdate(MapLayer layer)
	{
		// A layer already registered under the same name is disposed first; if one is found,
		// removeMapLayer also rebuilds the order lists and requests a repaint.
		removeMapLayer(layer.name);
		layer.addStreetMapLayerLayerChangedListener(this);
		if(layer instanceof StreetMapLayerDatabase)
		{
			// Database layers get the current database when added. setFeatureDatabase, like
			// setElevation, also reaches layers that are already present.
			StreetMapLayerDatabase layer_feature = (StreetMapLayerDatabase)layer;
			// Database layers get the current database when added. setFeatureDatabase, like
			// setElevation, also reaches layers that are already present.
			layer_feature.setFeatureDatabase(feature_db);
		}
		if(layer instanceof StreetMapLayerElevation)
		{
			StreetMapLayerElevation layer_elevation = (StreetMapLayerElevation)layer;
			layer_elevation.setElevation(elevation);
		}
		// finaly add the object to the map
		street_map_layers.put(layer.name, layer);
	}

	/**
	 * Disposes every layer through disposeMapLayer, detaches the dynamic collection from the
	 * database and then drops references so the object can no longer render.
	 */
	public synchronized void dispose()
	{
		// remove map layers
		Enumeration e = street_map_layers.keys();
		while(e.hasMoreElements())
		{
			String key = e.nextElement().toString();
			disposeMapLayer(key);
		}

		if(dynamic_features != null)
		{
			feature_db.removeFeatureCollection(dynamic_features.getName());
			dynamic_features.dispose();
			dynamic_features = null;
		}
		feature_db = null;
		street_map_layers = null;
		draw_order_pattern = null;
		draw_order = null;
		label_order_pattern = null;
		label_order = null;
		load_order_pattern = null;
		load_order = null;
		background_color = null;
		transform = null;
		elevation = null;
		labelMatcher = null;
		if(label_generator_map != null)
		{
			label_generator_map.dispose();
			label_generator_map = null;
		}
		transform = null;
		clipping_engine = null;
		hit_zones = null;
		offline_image = null;
		super.dispose();
	}

	/**
	 * Rebuilds draw_order, label_order and load_order from the name patterns and the current
	 * layers; it must run after any change to street_map_layers. For example, layers A, B and C
	 * with draw groups [[A],[B,X]] give groups [A] and [B], with X ignored, and C is then added as
	 * a group [C] at the end.
	 */
	private void updateOrderLists()
	{
		// set default order
		draw_order = new ObjectBuffer();
		int i;
		for(i = 0; i < draw_order_pattern.size(); i++)
		{
			Vector group = (Vector)draw_order_pattern.elementAt(i);
			ObjectBuffer elem_order = createOrderVector(group);
			// Groups whose names resolve to no layer are left out, so draw_order never holds an
			// empty group.
			if(elem_order.size > 0) draw_order.addObject(elem_order);
		}
		label_order = createOrderVector(label_order_pattern);
		load_order = createOrderVector(load_order_pattern);

		// draw unmentioned (new) layers at the top
		Enumeration e = street_map_layers.keys();
		while(e.hasMoreElements())
		{
			MapLayer layer = (MapLayer)street_map_layers.get(e.nextElement());
			for(i = 0; i < draw_order.size; i++)
			{
				ObjectBuffer group = (ObjectBuffer)draw_order.obj[i];
				if(group.indexOf(layer) >= 0) break;
			}
			// The loop leaves i equal to draw_order.size only when no group holds the layer.
			if(i >= draw_order.size)
			{
				ObjectBuffer group = new ObjectBuffer();
				group.addObject(layer);
				draw_order.addObject(group);
			}
			if(load_order.indexOf(layer) < 0) load_order.addObject(layer);
			if(label_order.indexOf(layer) < 0) label_order.addObject(layer);
		}
		// size the temporary layer array
		int max_order_num = 0;
		for(i = 0; i < draw_order.size; i++)
		{
			ObjectBuffer group = (ObjectBuffer)draw_order.obj[i];
			max_order_num = Math.max(max_order_num, group.size);
		}
		max_order_num = Math.max(max_order_num, label_order.size);
		max_order_num = Math.max(max_order_num, load_order.size);
		if(ordered_layers == null || ordered_layers.length < max_order_num)
		{
			ordered_layers = new MapLayer[max_order_num];
		}
	}

	/**
	 * Resolves names to registered layers, keeping the pattern order; unknown names are skipped
	 * and a repeated name adds the layer twice.
	 */
	private ObjectBuffer createOrderVector(Vector order_patterns)
	{
		ObjectBuffer result = new ObjectBuffer();

		for(int index = 0; index < order_patterns.size(); index++)
		{
			String name = (String)order_patterns.elementAt(index);

			// add named layer
			Object layer = street_map_layers.get(name);
			if(layer != null)
			{
				result.addObject(layer);
			}
		}
		return result;
	}

	/**
	 * Copies the layers of one order list into ordered_layers, skipping those with skipRendering
	 * set; revert reads the list from last to first. The context and transform arguments are not
	 * read here.
	 */
	public void orderLayersRender(ObjectBuffer order, RenderContext context, DrawPointTransformation transform, boolean revert)
	{
		ordered_layers_num = 0;
		for(int i = 0; i < order.size; i++)
		{
			MapLayer layer = (MapLayer)(revert ? order.obj[(order.size-i)-1] : order.obj[i]);
			if(!layer.skipRendering)
			{
				ordered_layers[ordered_layers_num++] = layer;
			}
		}
	}

	/**
	 * Copies the load-order layers that report themselves visible for the transformation;
	 * abortLoading calls it with both arguments null.
	 */
	public void orderLayersLoad(RenderContext context, DrawPointTransformation transform)
	{
		ordered_layers_num = 0;
		for(int i = 0; i < load_order.size; i++)
		{
			MapLayer layer = (MapLayer)load_order.obj[i];
			if(layer.isVisible(context, transform))
			{
				ordered_layers[ordered_layers_num++] = layer;
			}
		}
	}

	/**
	 * The dynamic collection moves from the old database to the new one, and every database layer
	 * is pointed at the new database.
	 */
	public void setFeatureDatabase(FeatureDatabase database)
	{
		if(feature_db != null)
		{
			feature_db.removeFeatureCollection("dynamic");
		}

		feature_db = database;
		Enumeration layers = street_map_layers.elements();
		while(layers.hasMoreElements())
		{
			Object el = layers.nextElement();
			if(el instanceof StreetMapLayerDatabase)
			{
				((StreetMapLayerDatabase)el).setFeatureDatabase(database);
			}
		}
		// A failure to attach the dynamic collection is printed and does not undo the database
		// switch.
		try
		{
			feature_db.addFeatureCollection(dynamic_features);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setElevation(ElevationDatabase elevation)
	{
		this.elevation = elevation;

		Enumeration e=street_map_layers.elements();
		while(e.hasMoreElements())
		{
			Object el = e.nextElement();
			if(el instanceof StreetMapLayerElevation)
			{
				((StreetMapLayerElevation)el).setElevation(elevation);
			}
		}
	}

	public ElevationDatabase getElevation()
	{
		return elevation;
	}

	public FeatureDatabase getFeatureDatabase()
	{
		return feature_db;
	}

	public void addDynamicFeature(Feature feature)
	{
		dynamic_features.addFeature(feature);
	}

	public void removeDynamicFeature(long id)
	{
		dynamic_features.removeFeature(id);
	}

	/**
	 * Matching features are collected first and removed afterwards, so the collection is not
	 * changed while being enumerated.
	 */
	public void removeDynamicFeatures(String type)
	{
		FeatureEnumeration feature_enum = dynamic_features.getFeatures();
		ObjectBuffer feature_vec = new ObjectBuffer();
		while(true)
		{
			Feature feature = feature_enum.nextFeature();
			if(feature == null) break;
			if(feature.type.equals(type))
			{
				feature_vec.addObject(feature);
			}
		}
		for(int i = 0; i < feature_vec.size; i++)
		{
			removeDynamicFeature(((Feature)feature_vec.obj[i]).id);
		}
	}

	public Feature getDynamicFeature(long id)
	{
		return dynamic_features.getFeature(id);
	}

	public MapLayer getMapLayer(String name)
	{
		return (MapLayer)street_map_layers.get(name);
	}

	public Enumeration getMapLayers()
	{
		return street_map_layers.elements();
	}

	public void addMapLayer(String name, SDFNode argProps, StreamLocator argLocator) throws Exception
	{
		MapLayer layer = createStreetMapLayer(name, argProps, argLocator);
		addMapLayer(layer);
	}

	public void addMapLayer(MapLayer layer)
	{
		addMapLayerNoUpdate(layer);
		updateOrderLists();
		requestRendering();
	}

	/**
	 * Removes the layer only if it is the instance registered under its name, so a stale reference
	 * cannot remove a newer layer that has the same name.
	 */
	public void removeMapLayer(MapLayer layer)
	{
		if(getMapLayer(layer.name) == layer)
		{
			removeMapLayer(layer.name);
		}
	}

	/**
	 * Returns the disposed layer, or null if no layer had that name; order lists are rebuilt and a
	 * repaint is requested only when a layer was removed.
	 */
	public MapLayer removeMapLayer(String name)
	{
		MapLayer layer = disposeMapLayer(name);
		if(layer == null)
		{
			layer = null;
		}
		else
		{
			updateOrderLists();
			requestRendering();
		}
		return layer;
	}

	/**
	 * Removes the layer from the map, detaches this listener and disposes it, without touching the
	 * order lists.
	 */
	protected MapLayer disposeMapLayer(String name)
	{
		MapLayer layer = (MapLayer)street_map_layers.remove(name);
		if(layer == null)
		{
			layer = null;
		}
		else
		{
			layer.removeStreetMapLayerChangedListener(this);
			layer.dispose();
		}
		return layer;
	}

	public DrawPointTransformation getTransformation()
	{
		return transform;
	}

	/**
	 * The new transformation is attached to the shared clipping engine so clipping keeps working
	 * after the swap.
	 */
	public void setTransformation(DrawPointTransformation argTransform)
	{
		transform = argTransform;
		transform.setClippingEngine(clipping_engine);
	}

	/**
	 * Does nothing if the layer is missing or already in the requested state.
	 */
	public void setLayerEnabled(String name, boolean value)
	{
		MapLayer layer = getMapLayer(name);
		if(layer != null && value != layer.isEnabled())
		{
			// Loading starts before the layer is enabled, only for background loading with
			// auto-load on, and uses the current transformation.
			if(value && !synchronous_load && auto_load && layer instanceof StreetMapLayerFeature)
			{
				FeatureLoadRequest[] requests = ((StreetMapLayerFeature)layer).getFeatureLoadRequests(getTransformation());
				feature_db.requestLoading(new FeatureLoadBlock(requests), this);
			}
			layer.setEnabled(value);
			requestRendering();
		}
	}

	/**
	 * Enables or disables each layer whose name matches the pattern and collects the load requests
	 * of newly enabled feature layers into one block, so the database gets a single request.
	 */
	public void setLayerEnabledWildcard(String pattern, boolean value)
	{
		WildcardMatcher matcher = new WildcardMatcher(pattern);
		Enumeration layers = street_map_layers.elements();
		ObjectBuffer loadRequests;
		// loadRequests stays null whenever no loading should happen: on disable, synchronous
		// loading or auto-load off.
		if(value && !synchronous_load && auto_load)
		{
			loadRequests = new ObjectBuffer();
		}
		else
		{
			loadRequests = null;
		}
		boolean rendering = false;
		while(layers.hasMoreElements())
		{
			MapLayer layer = (MapLayer)layers.nextElement();
			if(layer.isEnabled() != value && matcher.matches(layer.getName()))
			{
				layer.setEnabled(value);
				rendering = true;
				if(loadRequests != null && layer instanceof StreetMapLayerFeature)
				{
					FeatureLoadRequest[] requests = ((StreetMapLayerFeature)layer).getFeatureLoadRequests(getTransformation());
					loadRequests.addObjects(requests);
				}
			}
		}
		// The database is only called when at least one request was collected, and a repaint is
		// requested only when some layer changed.
		if(loadRequests != null && loadRequests.size > 0)
		{
			FeatureLoadRequest[] requestArray = new FeatureLoadRequest[loadRequests.size];
			loadRequests.toArray(requestArray);
			feature_db.requestLoading(new FeatureLoadBlock(requestArray), this);
		}
		if(rendering)
		{
			requestRendering();
		}
	}

	public boolean isLayerEnabled(String name)
	{
		MapLayer layer = getMapLayer(name);
		return layer == null ? false : layer.isEnabled();
	}

	/**
	 * Gives name=enabled pairs separated by commas, such as "a=true,b=false", in Hashtable order.
	 */
	public String getLayersString()
	{
		String layers_str         = new String();
		Enumeration layers        = street_map_layers.elements();
		while(layers.hasMoreElements())
		{
			MapLayer layer = (MapLayer)layers.nextElement();
			if(layers_str.length() > 0) layers_str += ",";
			layers_str += layer.getName()+"="+layer.isEnabled();
		}
		return layers_str;
	}

	/**
	 * Position, size and PPU values come from the live transformation, while the load request part
	 * uses argTransform.
	 */
	public String getStatisticString(RenderEngine engine, DrawPointTransformation argTransform)
	{
		String result = new String();
		// PPU
		result += "PPU: "+transform.readonly_ppu+" (detail "+transform.detail_ppu+", quality "+transform.quality_ppu+")\n";

		// position
		DoublePoint position = transform.getPosition();
		result += "Center: "+position+")\n";

		// scale
		result += "Size: "+transform.getSize()+"\n";

		// bounding box
		BoundingRegion bb = transform.getSourceBoundingBoxes();
		result += "BB: "+bb+"\n";

		// The load block is built afresh, which also runs updateTargetBB on argTransform.
		result += feature_db.getStatistics();
		result += "Load Request:\n"+getFeatureLoadBlock(engine, argTransform);
		return result;
	}

	public boolean isSynchronousLoad()
	{
		return synchronous_load;
	}

	public void enableSynchronousLoad(boolean value)
	{
		synchronous_load = value;
	}

	public void enableRepaintOnLoad(boolean value)
	{
		repaint_on_load = value;
	}

	public boolean isRepaintOnLoad()
	{
		return repaint_on_load;
	}

	public void enableRepaintOnLoadStep(boolean value)
	{
		repaint_on_load_step = value;
	}

	public boolean isRepaintOnLoadStep()
	{
		return repaint_on_load_step;
	}

	public boolean isAutoLoad()
	{
		return auto_load;
	}

	public void enableAutoLoad(boolean value)
	{
		auto_load = value;
	}

	public void enableMapBuffer(boolean value)
	{
		map_buffer = value;
	}

	public boolean isMapBuffer()
	{
		return map_buffer;
	}

	public void enableMapBufferAnimation(boolean value)
	{
		map_buffer_animation = value;
	}

	public boolean isMapBufferAnimation()
	{
		return map_buffer_animation;
	}

	/**
	 * Makes the transformation's target box match the engine's render bounds, then widens it by
	 * the largest clip extension of any layer together with the engine's perspective bounds.
	 */
	protected void updateTargetBB(RenderEngine engine, DrawPointTransformation transform)
	{
		// auto initialization of target bounding box
		BoundingBox bounds = engine.getRenderBounds();
		if(!transform.getTargetBoundingBox().equals(bounds))
                {
			transform.setTargetBoundingBox(bounds);
                }

		// compute extension
		transform.setTargetBoundingBoxExtension(getTargetBBExtension(transform), engine.getPerspectiveBounds());
	}

	/**
	 * Returns the largest clip extension over all layers in draw_order, starting from 0 so
	 * negative values give 0; for extensions 2.5 and 4 the result is 4.
	 */
	protected double getTargetBBExtension(DrawPointTransformation transform)
	{
		double extension = 0;
		for(int i = 0; i < draw_order.size; i++)
                {
			ObjectBuffer group = (ObjectBuffer)draw_order.obj[i];

			for(int j = 0; j < group.size; j++)
			{
				MapLayer layer = (MapLayer)group.obj[j];
				double cur_ext = layer.getClipExtension(transform);
				if(cur_ext > extension) extension = cur_ext;
			}
		}
		return extension;
	}

	/**
	 * Starts a background load for the given transformation, or for a clone of the live one when
	 * argTransform is null. An invalid transformation returns null without aborting anything.
	 */
	public FeatureLoadBlock requestLoading(RenderEngine engine, DrawPointTransformation argTransform, boolean clearCheck)
	{
		DrawPointTransformation newTransform;
		if(argTransform == null)
		{
			// clone the current transformation
			newTransform = transform.cloneTransform();
		}
		else
		{
			newTransform = argTransform;
		}

		if(newTransform.isValid())
		{
			updateTargetBB(engine, newTransform);
			// The previous block is aborted before cur_load_block is replaced, since only the
			// block stored there can be aborted later.
			abortLoading(engine);
			cur_load_block = getFeatureLoadBlock(engine, newTransform);
			// With clearCheck, features outside the new block are freed before the new load
			// starts.
			if(clearCheck) clearMemory(engine, newTransform, cur_load_block);
			if(cur_load_block != null)
			{
				// Results come back through handleRequestEvent, since this object is passed as the
				// listener.
				feature_db.requestLoading(cur_load_block, this);
			}
			// Besides the database, each visible layer and a load-aware engine may load resources
			// of their own.
			orderLayersLoad(null, newTransform);
			for(int i = 0; i < ordered_layers_num; i++)
			{
				ordered_layers[i].requestLoad(newTransform);
			}
			if(engine instanceof RenderEngineExtLoad)
			{
				((RenderEngineExtLoad)engine).requestLoad(newTransform);
			}
			return cur_load_block;
		}
		return null;
	}

	/**
	 * Start loading resources with the current transformation.
	 * @param engine the render engine.
	 */
	public FeatureLoadBlock requestLoading(RenderEngine engine, boolean clearCheck)
	{
		// The live transformation gets its target box before being cloned, so the clone starts
		// with the engine's current bounds.
		updateTargetBB(engine, transform);
		DrawPointTransformation local_transform = transform.cloneTransform();
		return requestLoading(engine, local_transform, clearCheck);
	}

	/**
	 * Aborts current loading.
	 * @param engine the render engine.
	 */
	public void abortLoading(RenderEngine engine)
	{
		// Cancels the stored database block, then calls abortLoad on each load-order layer that
		// isVisible returns true for with a null context and transform, and on the engine if it
		// supports loading.
		if(cur_load_block != null)
		{
			feature_db.abort(cur_load_block);
		}
		orderLayersLoad(null, null);
		for(int i = 0; i < ordered_layers_num; i++)
		{
			ordered_layers[i].abortLoad();
		}
		if(engine instanceof RenderEngineExtLoad)
		{
			((RenderEngineExtLoad)engine).abortLoad();
		}
	}

	/**
	 * Load local resources.
	 * @param engine the render engine.
	 */
	public void load(RenderEngine engine, DrawPointTransformation argTransform) throws Exception
	{
		// Blocking load: layer resources first, then features, then the layers' own load and the
		// engine's load.
		updateTargetBB(engine, argTransform);

		loadResources(argTransform);

		FeatureLoadBlock requests = getFeatureLoadBlock(engine, argTransform);
		// Memory is cleared only when checkClearMemory finds the limit reached, and clearing keeps
		// the features the new block asks for.
		checkClearMemory(engine, argTransform, requests);
		// A null block, from an invalid transformation or no feature layers, loads no features but
		// still runs the layer and engine loads.
		if(requests != null)
		{
			feature_db.load(requests);
		}
		else
		{
			Debug.warning("invalid request in StreetMapRenderable.load("+argTransform.toString()+")");
		}
		orderLayersLoad(null, argTransform);
		for(int i = 0; i < ordered_layers_num; i++)
		{
			ordered_layers[i].load(argTransform);
		}
		if(engine instanceof RenderEngineExtLoad)
		{
			((RenderEngineExtLoad)engine).load(argTransform);
		}
	}

	/**
	 * Load local resources, using the current transformation.
	 * @param engine the render engine.
	 */
	public void load(RenderEngine engine) throws Exception
	{
		// Loads with a clone so changes to the view during the load do not affect it.
		DrawPointTransformation local_transform = transform.cloneTransform();
		load(engine, local_transform);
	}

	protected void loadResources(DrawPointTransformation argTransform)
	{
		orderLayersLoad(null, argTransform);
		for(int i = 0; i < ordered_layers_num; i++)
		{
			ordered_layers[i].loadResources(argTransform);
		}
	}

	/**
	 * Collects the load requests of the visible feature layers into one block; returns null for an
	 * invalid transformation or when no layer asked for anything.
	 */
	protected synchronized FeatureLoadBlock getFeatureLoadBlock(RenderEngine engine, DrawPointTransformation argTransform)
	{
		updateTargetBB(engine, argTransform);
		if(argTransform.isValid())
		{
			ObjectBuffer request_vec = new ObjectBuffer();
			orderLayersLoad(null, argTransform);
			int i;
			for(i = 0; i < ordered_layers_num; i++)
			{
				MapLayer layer = ordered_layers[i];
				if(layer instanceof StreetMapLayerFeature)
				{
					FeatureLoadRequest[] requests = ((StreetMapLayerFeature)layer).getFeatureLoadRequests(argTransform);
					for(int j = 0; j < requests.length; j++) request_vec.addObject(requests[j]);
				}
			}
			// Returning null here lets callers skip calling the database.
			if(request_vec.size == 0) return null;

			FeatureLoadRequest[] request_array = new FeatureLoadRequest[request_vec.size];
			for(i = 0; i < request_array.length; i++)
			{
				request_array[i] = (FeatureLoadRequest)request_vec.obj[i];
			}
			return new FeatureLoadBlock(request_array);
		}
		else
		{
			Debug.warning("invalid transformation in StreetMapRenderable.getLoadRequests(): "+argTransform.toString());
			return null;
		}
	}

	/**
	 * Database event types 3, 4 and 5 all fire renderable event 3, and type 1 fires renderable
	 * event 2.
	 */
	public void handleRequestEvent(RequestEvent event)
	{
		// signal the loading state
		if(event.type == 1)
		{
			fireRenderableEvent(new MapRenderableEvent(this, 2));
		}
		else if(event.type == 3 ||
				event.type == 4 ||
				event.type == 5)
		{
			fireRenderableEvent(new MapRenderableEvent(this, 3));
		}
		// Repaints only for background loading with repaint_on_load on; type 2 also needs
		// repaint_on_load_step, and type 1 never repaints.
		if(repaint_on_load && !synchronous_load && 
				((event.type == 2 && repaint_on_load_step) ||
				event.type == 5 ||
				event.type == 4 ||
				event.type == 3))
		{
			requestRendering();
		}
	}

	/**
	 * Unlike getFeatureLoadBlock, the validity check comes before updateTargetBB; an invalid
	 * transformation gives null and a valid one with no feature layers gives an empty array.
	 */
	public FeatureSelector[] getFeatureSelectors(RenderEngine engine, DrawPointTransformation argTransform)
	{
		if(argTransform.isValid())
		{
			updateTargetBB(engine, argTransform);
			Vector selector_vec = new Vector();
			orderLayersLoad(null, argTransform);
			int i;
			for(i = 0; i < ordered_layers_num; i++)
			{
				MapLayer layer = ordered_layers[i];
				if(layer instanceof StreetMapLayerFeature)
				{
					FeatureSelector[] selectors = ((StreetMapLayerFeature)layer).getFeatureSelectors(argTransform);
					for(int j = 0; j < selectors.length; j++) selector_vec.addElement(selectors[j]);
				}
			}

			FeatureSelector[] selector_array = new FeatureSelector[selector_vec.size()];
			for(i = 0; i < selector_array.length; i++)
			{
				selector_array[i] = (FeatureSelector)selector_vec.elementAt(i);
			}
			return selector_array;
		}
		return null;
	}

	public FeatureSelector[] getFeatureSelectors(RenderEngine engine)
	{
		return getFeatureSelectors(engine, transform);
	}

	public FeatureEnumeration getFeatures(RenderEngine engine, DrawPointTransformation argTransform)
	{
		FeatureSelector[] selectors = getFeatureSelectors(engine, argTransform);
		// A null selector array, from an invalid transformation, gives null instead of querying
		// the database.
		return selectors != null ? feature_db.getFeatures(selectors) : null;
	}

	public FeatureEnumeration getFeatures(RenderEngine engine)
	{
		return getFeatures(engine, transform);
	}

	/**
	 * Clears all loaded resources. 
	 */
	public void clearMemory()
	{
		// With no transformation every feature is dropped, since clearMemory treats a null
		// transformation as clear all.
		clearMemory(null, null, null);
	}

	/**
	 * Every layer clears its own memory first; then features are either all dropped or kept up to
	 * the given block or selectors.
	 */
	public void clearMemory(RenderEngine engine, DrawPointTransformation argTransform, FeatureLoadBlock block)
	{
		long start = 0;
		if(Profiler.enabled)
		{
			start = System.currentTimeMillis();
		}

		// map layers
		Enumeration e = street_map_layers.elements();
		while(e.hasMoreElements())
		{
			MapLayer layer = (MapLayer)e.nextElement();
			layer.clearMemory(argTransform);
		}

		// features
		int old_size = feature_db.getSize();
		int new_size = old_size;
		if(old_size > 0)
		{
			// No transformation or an invalid one drops every feature; otherwise the selectors say
			// which features to keep.
			if(argTransform == null || !argTransform.isValid())
			{
				feature_db.clearFeatures();
				Debug.output("cleared "+old_size+" features (100%)");
			}
			else
			{
				// find old feature requests
				FeatureSelector[] selectors;
				// A block's requests serve as selectors when given, so a new load keeps what it is
				// about to use; otherwise the selectors come from the visible layers.
				if(block != null)
				{
					selectors = block.requests;
				}
				else
				{
					selectors = getFeatureSelectors(engine, argTransform);
				}
				feature_db.clearFeaturesUpTo(selectors);
				new_size = feature_db.getSize();
			}
		}
		if(Profiler.enabled)
		{
			long time = System.currentTimeMillis()-start;
			int diff = old_size-new_size;
			String message = "cleared "+diff+" of "+old_size+" features";
			// The guard avoids dividing by zero; for example, 200 features before and 150 after
			// give "cleared 50 of 200 features(25%)".
			if(old_size > 0)
			{
				message += "("+((diff*100)/old_size)+"%)";
			}
			Profiler.output("clearup", time, message);
		}
	}

	/**
	 * Any change a layer reports leads to a repaint.
	 */
	public void mapLayerChanged(MapLayer layer)
	{
		requestRendering();
	}

	public void setMaximumMemoryUsage(long max)
	{
		max_memory_usage = max;
	}

	/**
	 * Used memory is the heap the runtime holds minus its free part, not the maximum heap.
	 */
	private long getUsedMemory()
	{
		long used = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
		return used;
	}

	public void checkClearMemory(RenderEngine engine, DrawPointTransformation argTransform, FeatureLoadBlock block)
	{
		// For a limit of 100 MB, clearing starts once more than 80 MB is in use; a limit of 0
		// clears on every call and Long.MAX_VALUE never does.
		if(max_memory_usage != Long.MAX_VALUE && (max_memory_usage == 0 || getUsedMemory() > max_memory_usage*0.8))
		{
			clearMemory(engine, argTransform, block);
		}
	}

	public void enableMapBufferUpdate(boolean value)
	{
		update_map_buffer = value;
	}

	public void render(RenderContext context, RenderEngine engine)
	{
		// Synchronous mode loads before drawing, so each frame waits for its data; load errors are
		// printed and drawing goes on.
		if(synchronous_load && auto_load)
		{
			try
			{
				load(engine);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		// performance profiler
		long startTime = 0;
		String profilerKey = null;
		if(Profiler.enabled)
		{
			startTime = System.currentTimeMillis();
		}

		// The live transformation's target box follows the engine bounds before the validity check
		// and before drawing.
		BoundingBox bounds = engine.getRenderBounds();
		if(!transform.getTargetBoundingBox().equals(bounds))
                {
			transform.setTargetBoundingBox(bounds);
                }
		if(transform.isValid())
		{
			DrawPointTransformation localTransform = transform;
			// Buffered drawing needs both the setting and an engine that can create offline
			// images; otherwise the map is drawn straight to the engine.
			if(map_buffer && engine.supportsOfflineImages())
			{
				boolean validBuffer = true;
				// A missing image or one whose size differs from the render bounds is recreated,
				// and the new image counts as invalid so it gets drawn before use.
				if(offline_image == null || offline_image.getWidth() != (int)bounds.dx ||
						offline_image.getHeight() != (int)bounds.dy)
				{
					offline_image = engine.createOfflineRenderImage((int)bounds.dx, (int)bounds.dy);
					validBuffer = false;
				}

				// Fast frames with a valid buffer only move the stored image instead of drawing
				// layers.
				if(validBuffer && map_buffer_animation && context.isFastRendering())
				{
					profilerKey = PROFILE_KEY_RENDERING_BUFFER_ANIM;
					engine.setRenderQuality(2);
					engine.setColor(background_color);
					engine.clear();
					// The current centre matrix times the inverse of the matrix captured when the
					// buffer was drawn gives the movement since then.
					localTransform.getCenterPointMatrix(transform_matrix);
					transform_matrix.multiply(inv_map_buffer_matrix);
					PerspectiveMatrix old_matrix = engine.getMatrix();
					// With an engine matrix M, the shift T is applied as M·T·M⁻¹, so the image
					// moves in map space before M is applied; without one T is used directly.
					if(old_matrix != null)
					{
						PerspectiveMatrix inv_old_matrix = new PerspectiveMatrix(old_matrix);
						inv_old_matrix.invert();
						persp_matrix.setTo(old_matrix);
						persp_matrix.multiply(transform_matrix);
						persp_matrix.multiply(inv_old_matrix);
					}
					else
					{
						persp_matrix.setTo(transform_matrix);
					}
					// The engine's matrix is set back after the copy so later drawing is not
					// shifted.
					engine.setMatrix(persp_matrix);
					engine.renderImage(offline_image, bounds.x, bounds.y);
					engine.setMatrix(old_matrix);
				}
				else
				{
					PerspectiveMatrix matrix = engine.getMatrix();
					// The inverse centre matrix is captured only when the buffer is redrawn, so
					// later animation frames measure movement from that drawing.
					if(map_buffer_animation && (!validBuffer || update_map_buffer))
					{
						localTransform.getCenterPointMatrix(inv_map_buffer_matrix);
						inv_map_buffer_matrix = inv_map_buffer_matrix.invert();
					}
					if(!validBuffer || update_map_buffer)
					{
						if(!context.fast_rendering)
						{
							profilerKey = PROFILE_KEY_RENDERING_FULL;
						}
						// The image engine gets the display engine's matrix, and the
						// transformation is switched to the image bounds for the drawing and
						// switched back afterwards.
						RenderEngine image_engine = offline_image.getRenderEngine();
						image_engine.setMatrix(matrix);
						BoundingBox imageBounds = image_engine.getRenderBounds();
						if(!localTransform.getTargetBoundingBox().equals(imageBounds))
                                                {
							localTransform.setTargetBoundingBox(imageBounds);
                                                }
						renderImpl(context, offline_image.getRenderEngine(), localTransform);
						if(!localTransform.getTargetBoundingBox().equals(bounds))
                                                {
							localTransform.setTargetBoundingBox(bounds);
                                                }
					}

					// render image to display
					engine.setMatrix(null);
					// The image already holds the drawing with the matrix applied, so it is copied
					// with no matrix and the matrix is set back afterwards.
					engine.renderImage(offline_image, bounds.x, bounds.y);
					engine.setMatrix(matrix);
				}
			}
			else
			{
				if(!context.fast_rendering)
				{
					profilerKey = PROFILE_KEY_RENDERING_FULL;
				}
				renderImpl(context, engine, localTransform);
			}

			// Top layers are painted on the display engine after every path, so they are never
			// part of the buffered image and never shifted with it.
			for(int i = 0; i < draw_order.size; i++)
			{
				ObjectBuffer group = (ObjectBuffer)draw_order.obj[i];
				orderLayersRender(group, context, localTransform, false);
				for(int j = 0; j < ordered_layers_num; j++)
				{
					MapLayer layer = ordered_layers[j];
					layer.paintTop(context, engine, localTransform);
				}
			}

			if(Profiler.enabled)
			{
				if(profilerKey != null)
				{
					long time_diff = System.currentTimeMillis()-startTime;
					Profiler.output(profilerKey, time_diff, localTransform.toString());
				}
			}
		}
	}

	/**
	 * Draws one full frame onto the given engine: background, layer preparation, labels, then
	 * group-by-group painting, symbols, labels, hit zones and foreground.
	 */
	public void renderImpl(RenderContext context, RenderEngine engine, DrawPointTransformation localTransform)
	{
		if(engine instanceof RenderEngineExtMapRenderable)
		{
			((RenderEngineExtMapRenderable)engine).setMapRenderable(this);
		}

		// select quality
		if(context.isFastRendering())
		{
			// Fast rendering selects quality 2 and normal rendering quality 1.
			engine.setRenderQuality(2);
		}
		else
		{
			engine.setRenderQuality(1);
		}

		// The target box is widened for the layers' clip extensions before any layer draws, so
		// shapes near the edge are not cut off.
		double bb_extension = getTargetBBExtension(localTransform);
		BoundingBox bb_add = engine.getPerspectiveBounds();
		localTransform.setTargetBoundingBoxExtension(bb_extension, bb_add);

		if(background_color != null)
		{
			engine.setColor(background_color);
			engine.clear();
		}
		engine.renderBackground();

		// Every layer in load order is prepared, including layers that skipRendering hides from
		// the painting passes.
		for(int i = 0; i < load_order.size; i++)
		{
			MapLayer layer = (MapLayer)load_order.obj[i];
			layer.preparePaint(context, engine, localTransform);
		}

		LabelMatcher labeler = null;
		// Labels are placed before painting so constraints and labels are known, and labeler stays
		// null on fast frames unless label_at_motion is set.
		if(label_at_motion || !context.isFastRendering())
		{
			labeler = labelMatcher;

			createLabels(context, engine, localTransform, labeler);
		}

			// Within each draw group, every layer paints first; then, for z-levels -5 to 5, all
			// borders of the level are drawn, then all fills, then all centres, across the layers
			// of the group. Levels outside that range get no border, fill or centre pass.
			for(int i = 0; i < draw_order.size; i++)
			{
				ObjectBuffer group = (ObjectBuffer)draw_order.obj[i];
				orderLayersRender(group, context, localTransform, false);

				for(int j = 0; j < ordered_layers_num; j++)
				{
					ordered_layers[j].paint(context, engine, localTransform);
				}
				for(int z = -5; z <= 5; z++)
				{
					for(int j = 0; j < ordered_layers_num; j++)
					{
						if(ordered_layers[j].hasZLevel(z))
						{
							ordered_layers[j].paintBorders(context, engine, localTransform, z);
						}
					}
					for(int j = 0; j < ordered_layers_num; j++)
					{
						if(ordered_layers[j].hasZLevel(z))
						{
							ordered_layers[j].paintFills(context, engine, localTransform, z);
						}
					}
					for(int j = 0; j < ordered_layers_num; j++)
					{
						if(ordered_layers[j].hasZLevel(z))
						{
							ordered_layers[j].paintCenters(context, engine, localTransform, z);
						}
					}
				}
			}
		// Symbols are drawn in a separate pass over all groups, so they sit above every group's
		// shapes.
		for(int i = 0; i < draw_order.size; i++)
		{
			ObjectBuffer group = (ObjectBuffer)draw_order.obj[i];
			orderLayersRender(group, context, localTransform, false);
			for(int j = 0; j < ordered_layers_num; j++)
			{
				ordered_layers[j].paintSymbols(context, engine, localTransform);
			}
		}

		// Labels come after symbols and are thus drawn over them.
		if(labeler != null) labeler.paintLabels(engine);

		// Hit zones are built after painting, from the same transformation and engine used for the
		// frame.
		computeHitZones(context, engine, localTransform);

		engine.renderForeground();
	}

	private void computeHitZones(RenderContext context, RenderEngine engine, DrawPointTransformation transform)
        {
		// The previous frame's zones are discarded first, so the list holds only the zones of the
		// last frame.
		hit_zones.removeAllElements();
		for(int i = 0; i < draw_order.size; i++)
		{
			ObjectBuffer group = (ObjectBuffer)draw_order.obj[i];
			orderLayersRender(group, context, transform, false);
			for(int j = 0; j < ordered_layers_num; j++)
			{
				ordered_layers[j].addHitZones(context, engine, transform, hit_zones);
			}
		}
	}

	/**
	 * Returns the first zone whose polygon contains the point; zones are listed in draw order, so
	 * an earlier group's zone wins over a later one.
	 */
	public HitZone getHitZoneAt(double x, double y)
	{
		for(int i = 0; i < hit_zones.size(); i++)
		{
			HitZone zone = (HitZone)hit_zones.elementAt(i);
			if(GeometryUtils.isInsideGeometryPolygon(zone, x, y))
			{
				return zone;
			}
		}
		return null;
	}

	private void createLabels(RenderContext context, RenderEngine engine, DrawPointTransformation argTransform, LabelMatcher matcher)
	{
		// The matcher and generators are reset so the labels of the previous frame do not block
		// new ones.
		matcher.reset();
		matcher.setBounds(argTransform.getTargetBoundingBox());
		label_generator_map.reset();
		// Constraints from all drawn layers are added before any label, so labels are placed
		// around them.
		addLabelConstraints(context, engine, argTransform, matcher);
		// Labels are created in label order, which lets layers earlier in that order claim space
		// first.
		orderLayersRender(label_order, context, argTransform, false);
		for(int i = 0; i < ordered_layers_num; i++)
		{
			MapLayer layer = ordered_layers[i];
			// With labeling disabled, only symbol layers create labels.
			if(context.isLabelingEnabled())
			{
				layer.createLabels(context, engine, argTransform, matcher);
			}
			else
			{
				// if labeling is not enabled, only calculate the symbol labels
				if(layer instanceof StreetMapLayerSymbol)
				{
					layer.createLabels(context, engine, argTransform, matcher);
				}
			}
		}
	}

	/**
	 * Each drawn layer, group by group in draw order, adds its constraints to the matcher, which
	 * createLabels then uses to place labels.
	 */
	private void addLabelConstraints(RenderContext context, RenderEngine engine, DrawPointTransformation argTransform, LabelMatcher matcher)
	{
		for(int i = 0; i < draw_order.size; i++)
		{
			ObjectBuffer group = (ObjectBuffer)draw_order.obj[i];
			orderLayersRender(group, context, argTransform, false);
			for(int j = 0; j < ordered_layers_num; j++)
			{
				MapLayer layer = ordered_layers[j];
				layer.addLabelConstraints(context, engine, argTransform, matcher);
			}
		}
	}

	/**
	 * Searches draw groups from last to first, so a feature of the topmost group wins, and uses
	 * the live transformation.
	 */
	public Feature getFeatureAt(RenderContext context, RenderEngine engine, double x, double y, double tolerance)
	{
		DrawPointTransformation localTransform=transform;
		Feature feature=null;
		// The first hit inside a group stops the inner loop, and the check after it stops the
		// outer loop.
		for(int i=draw_order.size-1;i>=0;i--)
		{
			ObjectBuffer group=(ObjectBuffer)draw_order.obj[i];
			orderLayersRender(group, context, transform, false);
			for(int j=0; j < ordered_layers_num; j++)
			{
				MapLayer layer=ordered_layers[j];
				if(layer instanceof StreetMapLayerFeature)
				{
					StreetMapLayerFeature feature_layer=(StreetMapLayerFeature)layer;
					if((feature=feature_layer.getFeatureAt(context, engine, localTransform, x, y, tolerance))!=null)
					{
						break;
					}
				}
			}
			if(feature!=null)
			{
				break;
			}
		}
		return feature;
	}
}
