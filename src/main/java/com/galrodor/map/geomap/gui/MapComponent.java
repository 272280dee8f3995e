/*
 * Combines a feature database, a street-map renderable, an optional elevation database, a render
 * engine, overlay renderables and user interactions into one map view configured from an SDF tree.
 * init builds or replaces these parts, and setTheme runs init again. Before loading, rendering and
 * hit-testing, the code rebuilds the perspective matrix from the current perspective value and
 * pushes it into the render engine. Key and mouse events go through ordered listener lists, where
 * the first listener that returns true consumes the event; component events reach every listener.
 * Update requests and asyncExec have empty bodies here, and search, routing and location calls are
 * handed to the feature database's worker thread, with results returned through listeners.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.debug.Debug;
import com.galrodor.debug.Profiler;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureDatabase;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.names.Name;
import com.galrodor.map.geomap.feature.names.NameTask;
import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.feature.navigation.LocationTask;
import com.galrodor.map.geomap.feature.navigation.LocationTaskListener;
import com.galrodor.map.geomap.feature.navigation.NavigationConfig;
import com.galrodor.map.geomap.feature.navigation.RoutingTask;
import com.galrodor.map.geomap.feature.navigation.RoutingTaskListener;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.gui.control.MapControllerInteraction;
import com.galrodor.map.geomap.gui.tooltip.TooltipComponent;
import com.galrodor.map.geomap.gui.tooltip.TooltipInteraction;
import com.galrodor.map.geomap.gui.tooltip.TooltipProducer;
import com.galrodor.map.geomap.gui.widget.WidgetRenderable;
import com.galrodor.map.geomap.layout.street.MapLayer;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.render.RenderContext;
import com.galrodor.map.geomap.render.RenderEngine;
import com.galrodor.map.geomap.render.RenderEngineExtMapRenderable;
import com.galrodor.map.geomap.render.Renderable;
import com.galrodor.map.geomap.render.RenderableEvent;
import com.galrodor.map.geomap.render.RenderableListener;
import com.galrodor.map.geomap.render.RenderableStack;
import com.galrodor.map.geomap.terrain.ElevationDatabase;
import com.galrodor.map.geomap.util.ObjectEnumeration;
import com.galrodor.map.geomap.util.ThreadSafeEnumeration;
import com.galrodor.map.geomap.util.TimerThread;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.sdf.Initializable;
import com.galrodor.map.geomap.util.sdf.SDFUtil;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.parser.SDFParser;

import java.util.Enumeration;
import java.util.Vector;

public class MapComponent
implements Initializable, RenderableListener
{
  protected FeatureDatabase feature_database = null;

  /////////

  protected StreetMapRenderable map_renderable = null;

  /**
   * Stays null unless the map configuration has an elevation section or setElevationDatabase is
   * called; a later init without that section keeps the previous database.
   */
  protected ElevationDatabase elevation = null;

  protected MapNavigator map_navigator = null;
  protected RenderContext render_context = new RenderContext();
  protected RenderEngine render_engine = null;
  /**
   * Overlays are drawn after the map with no perspective matrix. This component listens to the
   * stack so that an overlay's rendering request leads to requestOverlayUpdate.
   */
  protected RenderableStack overlay_renderables = new RenderableStack();
  /**
   * Listener lists are consulted in order and set to null by dispose; widgets are inserted at
   * index 0 so they see events before any interaction does.
   */
  protected Vector<Object> key_listeners = new Vector<Object>();
  protected Vector<Object> mouse_listeners = new Vector<Object>();
  protected Vector<Object> comp_listeners = new Vector<Object>();
  /**
   * Holds each MapInteraction added through addMapInteraction, without duplicates, so
   * clearInteractions and dispose can reach every one.
   */
  protected Vector<Object> interactions = new Vector<Object>();

  protected MapControllerInteraction controller_interaction = null;
  protected TooltipInteraction tooltip_interaction = null;
  /**
   * Holds the widget overlay from the last init, so a later init can detach it from the overlay
   * stack and both listener lists before building a new one.
   */
  private WidgetRenderable current_widgets = null;

  protected StreamLocator locator;
  /**
   * When true, requestLoading does nothing and returns null.
   */
  protected boolean synchronous_load = false;
  protected boolean disposed = false;

  /**
   * 0.0 means a flat view with no matrix; larger values tilt the view, see
   * updatePerspectiveMatrix.
   */
  protected double perspective = 0.0;
  protected double horizon = 0.0;
  /**
   * matrix is null whenever perspective is 0.0; inv_matrix is allocated once and overwritten with
   * the inverse each time a matrix is built, so it only matches the view while matrix is non-null.
   */
  protected PerspectiveMatrix matrix = null, inv_matrix = new PerspectiveMatrix();

  /**
   * Resource name of the last theme whose init completed without an exception; setTheme skips a
   * request equal to it.
   */
  protected String current_theme = null;


  public MapComponent()
  {
    this.render_context = new RenderContext();

    // create core objects
    this.feature_database = new FeatureDatabase();
    this.map_renderable = new StreetMapRenderable();
    this.map_navigator = new MapNavigator(this);

    // Only the overlay stack is listened to here; the map renderable's listener is attached in
    // init.
    this.overlay_renderables.addRenderableListener(this);
  }

  public void handleRenderableEvent(RenderableEvent event)
  {
    // Only event type 1 is acted on, and only when the renderable asks to be rendered; the event's
    // source decides whether the whole map or just the overlays are redrawn.
    switch (event.type)
    {
    case 1:
      if (event.renderable.isRenderingRequested())
      {
        if (event.renderable == this.map_renderable)
        { requestMapUpdate(); }
        else
        { requestOverlayUpdate(); }
      }
      break;
    }
  }

  protected void initTypeMappings(SDFNode props)
    throws Exception
  {
    // Runs first in init because the feature database, elevation and render-engine setup that
    // follow look up classes in the TypeMappings tables.
    TypeMappings.init(props);
  }

  /**
   * Can run more than once, since setTheme calls it again: each step either replaces what the
   * previous call built or keeps the old value when its section is missing. Map settings come from
   * "map", the navigator from "controller.navigation", widgets from "widgets", and interactions
   * from "controller" and "tooltip".
   */
  public void init(SDFNode props, StreamLocator locator)
    throws Exception
  {
    this.locator = locator;
    // system init
    SDFNode map_props = props.getSDFNode("map");

    initTypeMappings(map_props);

    // feature database
    this.feature_database.init(map_props, locator);

    // elevation
    SDFNode elevation_props = map_props.getSDFNode("elevation", null);
    if (elevation_props != null)
    {
      this.elevation = (ElevationDatabase)SDFUtil.getInstance(
          elevation_props, locator, ElevationDatabase.class,
          TypeMappings.elevationTypes);
    }

    // init map renderable
    this.map_renderable.removeRenderableListener(this);
    // Removing first keeps a repeated init from registering this component with the map renderable
    // a second time.
    this.map_renderable.addRenderableListener(this);
    this.map_renderable.setFeatureDatabase(this.feature_database);
    this.map_renderable.setElevation(this.elevation);
    this.map_renderable.init(map_props, locator);

    // init render engine
    this.render_engine = (RenderEngine)SDFUtil.getInstance(
        map_props, "renderEngine", locator, RenderEngine.class,
        TypeMappings.renderEngineTypes);

    // init map navigator
    SDFNode navigator_props = props.getSDFNode("controller.navigation", null);
    // A missing navigation section still initializes the navigator, passing an empty node instead
    // of null.
    if (navigator_props == null)
    { navigator_props = new SDFNode(); }
    this.map_navigator.init(navigator_props, locator);

    // perspective setting
    this.perspective = map_props.getDouble("perspective", this.perspective);

    // init widgets
    SDFNode widget_props = props.getSDFNode("widgets", null);
    // Widgets from an earlier init are detached before new ones may be built; otherwise the old
    // widgets would keep drawing and receiving events.
    if (this.current_widgets != null)
    {
      this.overlay_renderables.removeRenderable(this.current_widgets);
      this.mouse_listeners.removeElement(this.current_widgets);
      this.key_listeners.removeElement(this.current_widgets);
      this.current_widgets = null;
    }
    if (widget_props != null)
    {
      WidgetRenderable widget_renderable = new WidgetRenderable(this);
      this.current_widgets = widget_renderable;
      widget_renderable.init(widget_props, locator);
      this.overlay_renderables.addRenderable(widget_renderable);
      // Index 0 puts widgets ahead of the interactions, so a widget that consumes a click or key
      // stops it before the map controller sees it.
      this.mouse_listeners.insertElementAt(widget_renderable, 0);
      this.key_listeners.insertElementAt(widget_renderable, 0);
    }

    // enable map interactions
    initInteractions(props, locator);

    // synchronous or asynchronous map loading
    enableSynchronousLoad(map_props.getBoolean("synchronousLoad", false));

    // A missing or negative maxMemory leaves the renderable's limit unchanged; for example, 0 is
    // passed through but the default -1 is not.
    int max_mem = map_props.getInteger("maxMemory", -1);
    if (max_mem >= 0)
    { this.map_renderable.setMaximumMemoryUsage(max_mem); }
  }

  /**
   * Disposes and replaces the controller and tooltip interactions. Each is created only when its
   * SDF section exists, so after a re-init without that section the field is null and
   * enableDefaultInteractions skips it.
   */
  protected void initInteractions(SDFNode props,
                                  StreamLocator locator)
    throws Exception
  {
    if (this.controller_interaction != null)
    {
      removeMapInteraction(this.controller_interaction);
      this.controller_interaction.dispose();
      this.controller_interaction = null;
    }

    SDFNode controller_props = props.getSDFNode("controller", null);
    if (controller_props != null)
    {
      this.controller_interaction = new MapControllerInteraction();
      this.controller_interaction.init(controller_props, locator);
      addMapInteraction(this.controller_interaction);
    }

    if (this.tooltip_interaction != null)
    {
      removeMapInteraction(this.tooltip_interaction);
      this.tooltip_interaction.dispose();
      this.tooltip_interaction = null;
    }

    SDFNode tooltip_props = props.getSDFNode("tooltip", null);
    if (tooltip_props != null)
    {
      this.tooltip_interaction = new TooltipInteraction();
      this.tooltip_interaction.init(tooltip_props, locator);
      addMapInteraction(this.tooltip_interaction);
    }
  }

  public StreamLocator getResourceLocator()
  { return this.locator; }


  /////////

  protected void componentResized(double width, double height)
  {
    // A new size changes the visible area, so data is requested when auto-load is on, and the map
    // is redrawn in every case.
    this.render_engine.setRenderSize(width, height);

    if (this.map_renderable.isAutoLoad())
    { requestLoading(); }
    requestMapUpdate();
  }

  public void addKeyListener(KeyListener listener)
  {
    // The indexOf guard makes adding the same listener twice a no-op.
    if (this.key_listeners.indexOf(listener) < 0)
    { this.key_listeners.addElement(listener); }
  }

  public void removeKeyListener(KeyListener listener)
  { this.key_listeners.removeElement(listener); }

  /**
   * Walks listeners in list order until nextObject yields null; a listener that returns true
   * consumes the event, and later listeners never see it.
   */
  public void fireKeyEvent(KeyEvent event)
  {
    ObjectEnumeration listeners = ThreadSafeEnumeration.vectorElements(this.key_listeners);
    while (true)
    {
      Object o = listeners.nextObject();
      if (o == null)
      { break; }

      KeyListener listener = (KeyListener)o;
      if (listener.handleKeyEvent(event))
      { break; }
    }
  }

  public void addMouseListener(MouseListener listener)
  {
    if (this.mouse_listeners.indexOf(listener) < 0)
    { this.mouse_listeners.addElement(listener); }
  }

  public void removeMouseListener(MouseListener listener)
  { this.mouse_listeners.removeElement(listener); }

  public void fireMouseEvent(MouseEvent event)
  {
    // Guards against the list having been set to null by dispose.
    if (this.mouse_listeners != null)
    {
      ObjectEnumeration listeners = ThreadSafeEnumeration.vectorElements(this.mouse_listeners);
      while (true)
      {
        Object o = listeners.nextObject();
        if (o == null)
        { break; }

        MouseListener listener = (MouseListener)o;
        if (listener.handleMouseEvent(event))
        { break; }
      }
    }
  }

  public void addMapComponentListener(MapComponentListener listener)
  {
    if (this.comp_listeners.indexOf(listener) < 0)
    { this.comp_listeners.addElement(listener); }
  }

  public void removeMapComponentListener(MapComponentListener listener)
  { this.comp_listeners.removeElement(listener); }

  /**
   * Unlike key and mouse events, there is no early stop: every component listener receives the
   * event.
   */
  public void fireMapComponentEvent(MapComponentEvent event)
  {
    ObjectEnumeration listeners = ThreadSafeEnumeration.vectorElements(this.comp_listeners);
    while (true)
    {
      Object o = listeners.nextObject();
      if (o == null)
      { break; }

      MapComponentListener listener = (MapComponentListener)o;
      listener.handleMapComponentEvent(event);
    }
  }


  /**
   * Registers the interaction in each listener list whose interface it implements, records it
   * once, then calls enable(this) even if it was already registered.
   */
  public void addMapInteraction(MapInteraction interaction)
  {
    if (interaction instanceof MouseListener)
    { this.addMouseListener((MouseListener)interaction); }
    if (interaction instanceof KeyListener)
    { this.addKeyListener((KeyListener)interaction); }
    if (interaction instanceof MapComponentListener)
    { this.addMapComponentListener((MapComponentListener)interaction); }
    if (this.interactions.indexOf(interaction) < 0)
    { this.interactions.addElement(interaction); }
    interaction.enable(this);
  }

  public void removeMapInteraction(MapInteraction interaction)
  {
    // The interaction is disabled before being unhooked; removing it from a list it was never in
    // has no effect.
    interaction.disable();
    if (interaction instanceof MouseListener)
    { this.removeMouseListener((MouseListener)interaction); }
    if (interaction instanceof KeyListener)
    { this.removeKeyListener((KeyListener)interaction); }
    if (interaction instanceof MapComponentListener)
    { this.removeMapComponentListener((MapComponentListener)interaction); }
    this.interactions.removeElement(interaction);
  }

  public void clearInteractions()
  {
    // Copies to an array first because removeMapInteraction removes elements from interactions,
    // which would disturb a live traversal of that same vector.
    Object[] interaction_array = new Object[this.interactions.size()];
    this.interactions.copyInto(interaction_array);
    for (int i = 0; i < interaction_array.length; i++)
    { removeMapInteraction((MapInteraction)interaction_array[i]); }
  }

  public void enableDefaultInteractions(boolean value)
  {
    // Acts only on interactions that init created; either field may be null and is then skipped.
    enableControllerInteraction(value);
    enableTooltipInteraction(value);
  }

  public MapControllerInteraction getControllerInteraction()
  { return this.controller_interaction; }

  public void enableControllerInteraction(boolean value)
  {
    if (this.controller_interaction != null)
    {
      if (value)
      { addMapInteraction(this.controller_interaction); }
      else
      { removeMapInteraction(this.controller_interaction); }
    }
  }

  public void enableTooltipInteraction(boolean value)
  {
    if (this.tooltip_interaction != null)
    {
      if (value)
      { addMapInteraction(this.tooltip_interaction); }
      else
      { removeMapInteraction(this.tooltip_interaction); }
    }
  }


  /////////

  public void addMapLayer(MapLayer layer)
  { this.map_renderable.addMapLayer(layer); }

  public void removeMapLayer(MapLayer layer)
  { this.map_renderable.removeMapLayer(layer); }


  /////////

  public void addOverlayRenderable(Renderable renderable)
  { this.overlay_renderables.addRenderable(renderable); }

  public void removeOverlayRenderable(Renderable renderable)
  { this.overlay_renderables.removeRenderable(renderable); }


  /////////

  public FeatureDatabase getFeatureDatabase()
  { return this.feature_database; }

  public StreetMapRenderable getMapRenderable()
  { return this.map_renderable; }

  public MapNavigator getMapNavigator()
  { return this.map_navigator; }

  public RenderContext getRenderContext()
  { return this.render_context; }

  public RenderEngine getRenderEngine()
  { return this.render_engine; }

  public void setRenderEngine(RenderEngine engine)
  { this.render_engine = engine; }

  public void setElevationDatabase(ElevationDatabase elevation)
  {
    this.elevation = elevation;
    this.map_renderable.setElevation(this.elevation);
    // Engines of the extended type are handed the map renderable again, so they see the renderable
    // that now holds the new elevation database.
    if (this.render_engine instanceof RenderEngineExtMapRenderable)
    { ((RenderEngineExtMapRenderable)this.render_engine).setMapRenderable(this.map_renderable); }
  }

  public ElevationDatabase getElevationDatabase()
  { return this.elevation; }

  public ObjectEnumeration getOverlayRenderables()
  { return this.overlay_renderables.getRenderables(); }

  /////////

  public void load()
    throws Exception
  {
    // Loads immediately, regardless of synchronous_load, after refreshing the matrix so that
    // loading uses the current projection.
    updatePerspectiveMatrix();
    this.render_engine.setMatrix(this.matrix);
    this.map_renderable.load(this.render_engine);
  }

  public void commit()
    throws Exception
  {
  	// save and clean up the editor
    this.feature_database.editSave();
    this.feature_database.clearFeatures();

    requestLoading();
  }

  public FeatureLoadBlock requestLoading()
  { return requestLoading(null, true); }

  public FeatureLoadBlock requestLoading(DrawPointTransformation transform,
                                         boolean clear_check)
  {
    FeatureLoadBlock block;

    // In synchronous mode nothing is requested and null is returned, so callers must handle a null
    // block.
    if (!this.synchronous_load)
    {
      updatePerspectiveMatrix();
      this.render_engine.setMatrix(this.matrix);

      // With a transformation, the renderable loads for that transformation; otherwise the
      // overload without one is used. clear_check is passed through unchanged in both cases.
      if (transform != null)
      { block = this.map_renderable.requestLoading(this.render_engine, transform, clear_check); }
      else
      { block = this.map_renderable.requestLoading(this.render_engine, clear_check); }
    }
    else
    { block = null; }

    return block;
  }


  public void clearMemory(DrawPointTransformation new_transform,
                          FeatureLoadBlock loaded)
  {
    // Like load and requestLoading, refreshes the matrix first so the renderable works against the
    // current projection.
    updatePerspectiveMatrix();
    this.render_engine.setMatrix(this.matrix);
    this.map_renderable.clearMemory(this.render_engine, new_transform, loaded);
  }


  /////////

  public PerspectiveMatrix getMatrix()
  { return this.matrix; }

  /**
   * Returns null in flat mode, because inv_matrix is refreshed only when a matrix is built.
   */
  public PerspectiveMatrix getInverseMatrix()
  { return this.matrix == null ? null : this.inv_matrix; }

  /**
   * Converts map coordinates to screen coordinates in place: the renderable's transformation runs
   * first, then the perspective matrix if one exists. Returns false when the transformation
   * rejects the point, and the matrix is then not applied.
   */
  public boolean mapToScreen(DoublePoint p)
  {
    DrawPointTransformation transform = this.map_renderable.getTransformation();

    if (transform != null && !transform.transform(p))
    { return false; }
    if (this.matrix != null)
    { this.matrix.apply(p); }
    return true;
  }

  public boolean screenToMap(DoublePoint p)
  {
    // Reverses mapToScreen in the opposite order: undoes the perspective first, then returns the
    // result of the map transformation's inverse.
    if (this.matrix != null)
    { this.inv_matrix.apply(p); }
    return this.map_renderable.getTransformation().inverseTransform(p);
  }


  /////////

  public double getPerspective()
  { return this.perspective; }

  public void setPerspectiveRaw(double perspective, double horizon)
  {
  	this.perspective = perspective;
  	this.horizon = horizon;
  }

  public void setPerspective(double perspective, double horizon)
  {
    setPerspectiveRaw(perspective, horizon);
    DrawPointTransformation transform = this.map_renderable.getTransformation();
    // Moves the screen center down as perspective grows, with y = 1 - 0.5/(p+1); for example, p=0
    // gives 0.5 and p=1 gives 0.75.
    transform.setScreenCenter(0.5, 1.0-0.5/(this.perspective+1.0));
  }

  /**
   * Derives the horizon as p/(1+p)*0.3; for example, p=1 gives 0.5*0.3 = 0.15 and p=0 gives 0.
   */
  public void setPerspective(double perspective)
  { setPerspective(perspective, perspective/(1.0+perspective)*0.3); }

  public void enableSynchronousLoad(boolean value)
  {
    // Synchronous loading also switches navigator animation off, and asynchronous loading switches
    // it on.
    this.synchronous_load = value;
    this.map_navigator.enableSynchronousLoad(value);
    this.map_navigator.enableAnimation(!value);
  }

  protected void updatePerspectiveMatrix()
  {
    // Flat mode uses no matrix and unit magnification.
    if (this.perspective == 0.0)
    {
      this.matrix = null;
      this.map_renderable.getTransformation().setPerspectiveMagnification(1.0);
    }
    else
    {
      BoundingBox bounds = this.render_engine.getRenderBounds();

      this.matrix = new PerspectiveMatrix();

      DoublePointBuffer sq = new DoublePointBuffer();
      // Builds a trapezoid-to-rectangle mapping over the render bounds. The source quad keeps the
      // full edge at bounds.y but narrows the edge at bounds.y+dy to the span from f to 1-f of the
      // width, where f = 0.5-0.5/(1+p). For p=1, f=0.25, so x+0.25dx to x+0.75dx is stretched to
      // the full width.
      double f = 0.5-0.5/(1.0+this.perspective);
      sq.addPoint(bounds.x, bounds.y-bounds.dy*this.perspective*0.0);
      sq.addPoint(bounds.x+bounds.dx, bounds.y-bounds.dy*this.perspective*0.0);
      sq.addPoint(bounds.x+bounds.dx*(1.0-f), bounds.y+bounds.dy);
      sq.addPoint(bounds.x+bounds.dx*f, bounds.y+bounds.dy);

      DoublePointBuffer tq = new DoublePointBuffer();
      tq.addPoint(bounds.x, bounds.y);
      tq.addPoint(bounds.x+bounds.dx, bounds.y);
      tq.addPoint(bounds.x+bounds.dx, bounds.y+bounds.dy);
      tq.addPoint(bounds.x, bounds.y+bounds.dy);

      this.matrix.mapQuadrilaterals(sq, tq);
      DoublePoint p = new DoublePoint();
      p.x = bounds.x; p.y = bounds.y;
      this.matrix.apply(sq);

      // The inverse is rebuilt from each new matrix so that screenToMap stays consistent with
      // mapToScreen.
      this.inv_matrix.setTo(this.matrix);
      this.inv_matrix.invert();

      // Magnification is 1/(1+p/2), so it shrinks as tilt grows; for example, p=1 gives about
      // 0.667 and p=2 gives 0.5.
      this.map_renderable.getTransformation().setPerspectiveMagnification(1.0/(1.0+this.perspective*0.5));
    }
  }


  /**
   * Draws the map with the perspective matrix, then the overlays with no matrix, so overlays stay
   * in flat screen coordinates. The map buffer is off only while the map itself renders.
   */
  public void performMapUpdate()
  {
    long timestamp_start, timestamp_map, timestamp_overlay;

    updatePerspectiveMatrix();
    this.render_engine.setMatrix(this.matrix);

    timestamp_start = System.currentTimeMillis();

    this.render_engine.setMatrix(this.matrix);
    this.map_renderable.enableMapBuffer(false);
    this.map_renderable.performRendering(this.render_context, this.render_engine);
    this.map_renderable.enableMapBuffer(true);

    this.render_engine.setMatrix(null);
    timestamp_map = System.currentTimeMillis();
    this.overlay_renderables.performRendering(this.render_context, this.render_engine);
    timestamp_overlay = System.currentTimeMillis();

    // For example, start 0, map done at 40 and overlays done at 55 log a total of 55ms (map 40ms,
    // overlay 15ms).
    long time_map = timestamp_map-timestamp_start;
    long time_overlay = timestamp_overlay-timestamp_map;
    long time_total = timestamp_overlay-timestamp_start;
    Debug.output("render time: "+time_total+"ms (map: "+time_map+"ms, overlay: "+time_overlay+"ms)");
  }

  /**
   * Asks the overlays first, in stack order, and returns the first non-null tooltip; the map
   * renderable is asked only after that, and only if it implements TooltipProducer.
   */
  public TooltipComponent getTooltipComponent(double x, double y)
  {
    ObjectEnumeration renderables = this.overlay_renderables.getRenderables();
    while (true)
    {
      Object o = renderables.nextObject();
      if (o == null)
      { break; }

      if (o instanceof TooltipProducer)
      {
        TooltipComponent comp = ((TooltipProducer)o).getTooltipComponent(x, y);
        if (comp != null)
        { return comp; }
      }
    }

    if (this.map_renderable instanceof TooltipProducer)
    { return ((TooltipProducer)this.map_renderable).getTooltipComponent(x, y); }
    else
    { return null; }
  }

  public Feature getFeatureAt(double x, double y, double tolerance)
  {
    if (this.map_renderable == null)
    { return null; }
    else
    {
      // Hit testing depends on the projection, so the matrix is refreshed first.
      updatePerspectiveMatrix();
      this.render_engine.setMatrix(this.matrix);
      return this.map_renderable.getFeatureAt(this.render_context, this.render_engine, x, y, tolerance);
    }
  }

  public FeatureEnumeration getFeatures()
  { return this.map_renderable.getFeatures(this.render_engine); }


  /////////

  public void requestOverlayUpdate()
  { requestOverlayUpdate(null); }

  public void requestMapUpdate()
  { requestMapUpdate(null); }

  /**
   * Empty here, so the no-argument variants and renderable events schedule nothing unless a
   * subclass overrides these methods.
   */
  public void requestOverlayUpdate(MapUpdateListener listener)
  {}

  public void requestMapUpdate(MapUpdateListener listener)
  {}


  /////////

  public void asyncExec(Runnable runnable)
  {}

  /**
   * Also empty here; the runnable is neither run nor stored.
   */
  public void asyncExec(Runnable runnable, int time_ms)
  {}

  public String getStatisticString()
  { return this.map_renderable.getStatisticString(this.render_engine, this.map_renderable.getTransformation()); }

  /**
   * Runs once, after which the disposed flag makes later calls do nothing. Listener lists are
   * nulled first, and interactions are disposed without being disabled or removed. The navigator,
   * renderable, database and elevation are then disposed and dropped, and the default TimerThread
   * timer is disposed last.
   */
  public void dispose()
  {
    if (!isDisposed())
    {
      this.disposed = true;
      Debug.output("dispose MapComponent");

      this.key_listeners = null;
      this.mouse_listeners = null;
      this.comp_listeners = null;

      this.overlay_renderables.removeRenderableListener(this);
      this.overlay_renderables.dispose();

      // dispose all interactions
      Enumeration i_enum = this.interactions.elements();
      while (i_enum.hasMoreElements())
      {
        MapInteraction interaction = (MapInteraction)i_enum.nextElement();
        interaction.dispose();
      }
      this.interactions = null;

      this.map_navigator.dispose(); this.map_navigator = null;
      this.map_renderable.dispose(); this.map_renderable = null;
      this.feature_database.dispose(); this.feature_database = null;
      
      if (this.elevation != null)
      { this.elevation.dispose(); this.elevation = null; }

      this.render_context = null;
      this.render_engine = null;

      TimerThread.disposeDefaultTimer();
    }
  }

  public boolean isDisposed()
  { return this.disposed; }

  public void setTheme(String newTheme, StreamLocator locator)
    throws Exception
  {
    // Null, empty or unchanged theme names are ignored. current_theme is set only after init
    // succeeds, so if parsing or init throws, the next call with the same name tries again.
    if (newTheme != null && newTheme.length() != 0 &&
        !newTheme.equals(this.current_theme))
    {
      long startTime = 0;
      if (Profiler.enabled)
      { startTime = System.currentTimeMillis(); }

      SDFParser parser = new SDFParser();
      SDFNode node = parser.parseResource(newTheme, locator);
      init(node, locator);
      this.current_theme = newTheme;
      
      if (Profiler.enabled)
      { Profiler.output("theme", System.currentTimeMillis()-startTime, "loading "+newTheme); }

      // A new theme may replace the engine, layers and settings, so data is requested again and
      // the map is redrawn.
      requestLoading();
      requestMapUpdate();
    }
  }

  /**
   * Each query below wraps this component and its arguments in a Runnable and passes it to the
   * feature database's runOnWorkerThread; results come back through the given listener instead of
   * a return value.
   */
  public void findAddressSMD(double lon, double lat, OnPostalAddressListener listener)
  { this.feature_database.runOnWorkerThread(new FindAddressSMDRunnable(this, lon, lat, listener)); }

  public void findAddress(double lon, double lat, OnPostalAddressListener listener)
  { this.feature_database.runOnWorkerThread(new FindAddressEBMDRunnable(this, lon, lat, listener)); }

  public void setNavigationConfig(NavigationConfig config)
  { this.feature_database.runOnWorkerThread(new SetNavigationConfigRunnable(this, config)); }

  public void calculateRoute(RoutingTask task, RoutingTaskListener listener)
  { this.feature_database.runOnWorkerThread(new CalculateRoutingRunnable(this, task, listener)); }

  public void resetLocations()
  { this.feature_database.runOnWorkerThread(new ResetLocationsRunnable(this)); }

  public void addLocation(Location location)
  { this.feature_database.runOnWorkerThread(new AddLocationRunnable(this, location)); }

  public void getLocation(LocationTask task, LocationTaskListener listener)
  { this.feature_database.runOnWorkerThread(new GetLocationRunnable(this, task, listener)); }

  /**
   * Name and feature searches use the same hand-off; the runnable is built first, then given to
   * the worker thread.
   */
  public void findNames(NameTask task, OnNamesListener listener)
  {
    FindNamesRunnable runnable = new FindNamesRunnable(this, task, listener);
    this.feature_database.runOnWorkerThread(runnable);
  }

  public void findFeatures(Name name, int maxNum, OnFeaturesListener listener)
  {
    FindFeaturesRunnable runnable = new FindFeaturesRunnable(this, name, maxNum, listener);
    this.feature_database.runOnWorkerThread(runnable);
  }

  public void findNearestFeatures(String[] typecodes,
                                  double lon, double lat, int max,
                                  OnFeaturesListener listener)
  {
    FindNearestFeaturesRunnable runnable = new FindNearestFeaturesRunnable(this, typecodes, lon, lat, max, listener);
    this.feature_database.runOnWorkerThread(runnable);
  }
}
