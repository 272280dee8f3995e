/*
 * Turns mouse input on the map into GPX edits. init builds radio items whose selection sets the
 * mode, and setMapPanel must follow so that the map component is known. handleMouseEvent is
 * registered as a mouse listener on that component; it ignores everything in Navigate mode and
 * otherwise consumes the event. A press adds a point or picks one; later events move the picked
 * point until a type 2 event drops it. The picked feature, its loader and its vertex index are
 * state shared between pick and the later drag events.
 */
package com.galrodor.map.geomap.app.MapVizard.ext;

import com.galrodor.map.geomap.app.MapVizard.MapPanel;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.gpx.GPXFeatureLoader;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.gui.MouseEvent;
import com.galrodor.map.geomap.gui.MouseListener;
import com.galrodor.map.geomap.util.ObjectEnumeration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * GPX editing (Larkspur): the toolbar chooses Navigate, Add Points or Move Points, and has Save All.
 * Add Points appends each click of the first button to the last track of the GPX file opened or
 * created last (a new track when it has none); Move Points drags the track or route point nearest
 * to the press, within PICK_DISTANCE pixels, of any GPX file. The edit modes take the presses,
 * drags and releases before the map's controller; navigation by wheel and keys goes on.
 */
public class EditExtensionImpl implements EditExtension, MouseListener
{
  static final int NAVIGATE = 0;
  static final int ADD_POINTS = 1;
  static final int MOVE_POINTS = 2;
  /**
   * Measured in screen pixels, because pick compares it with distances after mapToScreen.
   */
  static final double PICK_DISTANCE = 8.0;

  Shell shell = null;
  ToolBar toolbar = null;
  MapComponent map_component = null;
  int mode = NAVIGATE;
  /**
   * The picked vertex is kept as three fields that are always set together by pick. A null moving
   * means nothing is being dragged.
   */
  GPXFeatureLoader moving_loader = null;
  Feature moving = null;
  int moving_index = 0;

  public void init(Shell shell)
  {
    this.shell = shell;
    toolbar = new ToolBar(shell, SWT.FLAT | SWT.HORIZONTAL);
    String[] modes = { "Navigate", "Add Points", "Move Points" };
    for (int i = 0; i < modes.length; i++)
    {
      final int item_mode = i;
      ToolItem item = new ToolItem(toolbar, SWT.RADIO);
      item.setText(modes[i]);
      // Only the item of the current mode starts selected, which is Navigate on first init.
      item.setSelection(i == mode);
      item.addSelectionListener(new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e)
        {
          // A radio group fires for the item losing its selection too; only the newly selected
          // item changes the mode.
          if (((ToolItem)e.widget).getSelection())
            setMode(item_mode);
        }
      });
    }
    new ToolItem(toolbar, SWT.SEPARATOR);
    ToolItem save = new ToolItem(toolbar, SWT.PUSH);
    save.setText("Save All");
    save.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e)
      { saveAll(); }
    });
  }

  public ToolBar getToolbar()
  { return toolbar; }

  public void setMapPanel(MapPanel map_panel)
  { map_component = map_panel.getMapComponent(); }

  /** The map component made a new controller: this listener goes before it again. */
  public void initTheme()
  {
    // Controller interaction is switched off while the listener is removed and added again, so
    // this listener ends up registered after the new controller was made. The remove avoids a
    // double registration.
    map_component.enableControllerInteraction(false);
    map_component.removeMouseListener(this);
    map_component.addMouseListener(this);
    map_component.enableControllerInteraction(true);
  }

  void setMode(int mode)
  {
    this.mode = mode;
    // Dropping the picked point on every mode change means a drag can never continue across modes.
    moving = null;
  }

  /** Saves the changes of every loader; a failure is shown. */
  public void saveAll()
  {
    try
    {
      // Saves through every loader of the database, not only the GPX ones.
      map_component.getFeatureDatabase().editSave();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      if (shell != null)
      {
        MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
        box.setText("Save All");
        // The message shows the exception's toString, which includes its class name and message.
        box.setMessage(e.toString());
        box.open();
      }
    }
  }

  public boolean handleMouseEvent(MouseEvent event)
  {
    // Returning false leaves the event to the other listeners and the controller. Only types 1 to
    // 3 of button 0 are handled, and only outside Navigate mode.
    if (mode == NAVIGATE || event.type < 1 || event.type > 3 || event.button != 0)
      return false;
    try
    {
      DoublePoint pos = new DoublePoint(event.pos_x, event.pos_y);
      // Converts the screen point in place into map coordinates. pick, however, gets the raw
      // screen coordinates, since it compares in pixels.
      map_component.screenToMap(pos);
      if (mode == ADD_POINTS && event.type == 1)
        addPoint(pos);
      else if (mode == MOVE_POINTS && event.type == 1)
        pick(event.pos_x, event.pos_y);
      else if (mode == MOVE_POINTS && moving != null)
      {
        DoubleGeometryShape geo = (DoubleGeometryShape)moving.shape;
        // Writes the vertex in place in the shape's coordinate arrays, then reports the change to
        // the loader so that it counts as an edit.
        geo.x[moving_index] = pos.x;
        geo.y[moving_index] = pos.y;
        moving_loader.editUpdateFeature(moving);
        // Type 2 still applies its position before the drag ends, so the final position is where
        // that event happened.
        if (event.type == 2)
          moving = null;
      }
      map_component.requestMapUpdate();
    }
    catch (Exception e)
    {
      // Failures during an edit are only printed. The event is still consumed, so the map
      // controller does not act on it either.
      e.printStackTrace();
    }
    // Every handled event is consumed, even a press that picked nothing in Move Points mode.
    return true;
  }

  void addPoint(DoublePoint pos)
  throws Exception
  {
    GPXFeatureLoader loader = null;
    ObjectEnumeration loaders = map_component.getFeatureDatabase().getFeatureLoaders();
    // Keeps overwriting the candidate, so the GPX loader that comes last in the database's loader
    // order wins. With no GPX loader, the click does nothing.
    for (Object o; (o = loaders.nextObject()) != null;)
      if (o instanceof GPXFeatureLoader)
        loader = (GPXFeatureLoader)o;
    if (loader == null)
      return;
    Feature track = null;
    FeatureEnumeration features = loader.getFeatureCollection().getFeatures();
    for (Feature f; (f = features.nextFeature()) != null;)
      if (f.type.equals(GPXFeatureLoader.TRACK) && (track == null || f.id > track.id))
        track = f;
    if (track == null)
    {
      DoubleGeometryShape geo = new DoubleGeometryShape();
      geo.newLine(pos.x, pos.y);
      // Feature.NO_ID leaves the choice of id to the loader. The new track starts with a single
      // point, and later clicks extend it through addLinearCurve.
      loader.editAddFeature(new Feature(Feature.NO_ID, GPXFeatureLoader.TRACK, geo, new ArrayPropertySet()));
    }
    else
    {
      ((DoubleGeometryShape)track.shape).addLinearCurve(pos.x, pos.y);
      loader.editUpdateFeature(track);
    }
  }

  /** Finds the track or route point nearest to the screen position. */
  void pick(double x, double y)
  throws Exception
  {
    // Starting with best at PICK_DISTANCE means only vertices closer than 8 pixels can win. With
    // vertices at 5 and 3 pixels, the one at 3 is picked; when all are 9 or more pixels away,
    // moving stays null.
    double best = PICK_DISTANCE;
    moving = null;
    DoublePoint p = new DoublePoint();
    ObjectEnumeration loaders = map_component.getFeatureDatabase().getFeatureLoaders();
    for (Object o; (o = loaders.nextObject()) != null;)
    {
      if (!(o instanceof GPXFeatureLoader))
        continue;
      FeatureEnumeration features = ((GPXFeatureLoader)o).getFeatureCollection().getFeatures();
      for (Feature f; (f = features.nextFeature()) != null;)
      {
        // Only geometry shapes have the x, y and size arrays that a vertex index can refer to.
        if (!(f.shape instanceof DoubleGeometryShape))
          continue;
        DoubleGeometryShape geo = (DoubleGeometryShape)f.shape;
        for (int i = 0; i < geo.size; i++)
        {
          p.x = geo.x[i];
          p.y = geo.y[i];
          double d;
          // mapToScreen converts p in place; when it returns false the vertex is skipped. Ties
          // keep the vertex found first.
          if (map_component.mapToScreen(p) && (d = Math.hypot(p.x - x, p.y - y)) < best)
          {
            best = d;
            moving_loader = (GPXFeatureLoader)o;
            moving = f;
            moving_index = i;
          }
        }
      }
    }
  }

  public void dispose()
  {
    // Guarded so that dispose also works when setMapPanel was never called.
    if (map_component != null)
      map_component.removeMouseListener(this);
    map_component = null;
    shell = null;
  }
}
