/*
 * Turns navigation requests into changes of the map's view transformation: most requests take the
 * result of getTransformation, edit it and pass it to navigateTo, which either applies it at once
 * through setTransformation or animates towards it through animateTransformation and a
 * NavigationAnimationTask. Feature loading for the new transformation is started through doLoad,
 * either on the calling thread or by asking the component. Listeners receive a NavigationEvent of
 * type 0 when an animation starts, 1 for each drag step or animation frame, and 2 when the view
 * settles. Dragging needs the order startDragMove, any number of dragMove calls, then
 * stopDragMove.
 */
package com.galrodor.map.geomap.gui;

import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.PerspectiveMatrix;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.util.ObjectEnumeration;
import com.galrodor.map.geomap.util.ThreadSafeEnumeration;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.util.Vector;

public class MapNavigator {
	public static final int NAV_MOVE_UP = 1;
	public static final int NAV_MOVE_UPRIGHT = 2;
	public static final int NAV_MOVE_RIGHT = 3;
	public static final int NAV_MOVE_DOWNRIGHT = 4;
	public static final int NAV_MOVE_DOWN = 5;
	public static final int NAV_MOVE_DOWNLEFT = 6;
	public static final int NAV_MOVE_LEFT = 7;
	public static final int NAV_MOVE_UPLEFT = 8;
	public static final int NAV_ZOOM_IN = 9;
	public static final int NAV_ZOOM_OUT = 10;
	public static final int NAV_SET_NORTH = 11;
	public static final int NAV_TURN_LEFT = 12;
	public static final int NAV_TURN_RIGHT = 13;
	public static final int NAV_HOME = 14;
	public static final int NAV_EXIT = 15;
	
	MapComponent map_component = null;
	StreetMapRenderable map_renderable = null;
	int animation_time = 500;
	boolean loading_enabled = true;
	/**
	 * When true, doLoad loads on the calling thread instead of asking the component to load.
	 */
	boolean synchronous_load = true;
	/**
	 * While set, setTransformation skips the navigation event and loading, and navigateTo never
	 * animates.
	 */
	boolean fast_rendering = false;
	boolean animation = true;
	/**
	 * Makes setTransformation request rendering even when loading is enabled and asynchronous.
	 */
	boolean immediate_repaint = true;
		
	/**
	 * Step passed as dx and/or dy to moveRelative by the eight NAV_MOVE commands.
	 */
	double relative_move = 0.5;
	/**
	 * Zoom factor: zooming in uses its reciprocal, so the default 2 gives 0.5 for in and 2 for
	 * out.
	 */
	double relative_scale = 2;
	double relative_rotate = 0.125;	
	
	Vector navigation_listeners = new Vector();

	public MapNavigator(MapComponent component) {
		map_component = component;
		map_renderable = map_component.getMapRenderable();
	}

	/**
	 * Reads animation and step settings, with the same defaults as the field initializers; the
	 * loading and rendering flags are not read here.
	 */
	public void  init(SDFNode props, StreamLocator locator) throws Exception {
		animation_time = props.getInteger("animationTime",500);
		animation = props.getBoolean("animationEnabled",true);
		relative_move = props.getDouble("relativeMove",0.5);
		relative_scale = props.getDouble("relativeScale",2.0);
		relative_rotate = props.getDouble("relativeRotate",1/8.0);		
	}
	
	void dispose() {
		map_component = null;
		map_renderable = null;
	}

	public void addNavigationListener(NavigationListener listener) {
		if (navigation_listeners.indexOf(listener)<0)
			navigation_listeners.addElement(listener);
	}
	
	public void removeNavigationListener(NavigationListener listener) {
		navigation_listeners.removeElement(listener);
	}
	
	/**
	 * Builds one NavigationEvent and hands that same object to each listener in turn, reading the
	 * enumeration until nextObject returns null.
	 */
	protected void fireNavigationEvent(int type, DrawPointTransformation transform) {
		if (!navigation_listeners.isEmpty()) {
			ObjectEnumeration listeners = 
				ThreadSafeEnumeration.vectorElements(navigation_listeners);
			NavigationEvent event = new NavigationEvent(type,transform);
			while (true) {
				NavigationListener listener = (NavigationListener)listeners.nextObject();
				if (listener==null) break;
				listener.handleNavigationEvent(event);
			}
		}
	}
	
	public void enableFastRendering(boolean value) {
		this.fast_rendering = value;
		map_component.getRenderContext().setFastRendering(value);
	}
	
	public void enableImmediateRepaint(boolean value) {
		this.immediate_repaint = value;
	}
		
	public void enableLoading(boolean value) {
		this.loading_enabled = value;
		map_renderable.enableAutoLoad(value);
	}

	public void enableSynchronousLoad(boolean value) {
		this.synchronous_load = value;
	}
	
	public boolean isLoadingEnabled() {
		return loading_enabled;
	}
	
	public void setAnimationTime(int time) {
		this.animation_time = time;
	}
	
	public int getAnimationTime() {
		return animation_time;
	}
	
	/**
	 * Returns the result of cloneTransform on the renderable's transformation; the setters below
	 * edit that result before applying it, unlike dragMove, which edits the renderable's own
	 * transformation.
	 */
	public DrawPointTransformation getTransformation() {
		return (DrawPointTransformation)map_renderable.getTransformation().cloneTransform();
	}
	
	/**
	 * Returns a load block only for asynchronous loading with animation on and no map buffer
	 * animation, via requestLoading(transform,false); with buffer animation,
	 * requestLoading(transform,true) is used and null returned. Synchronous loading runs here,
	 * prints and ignores any exception, and returns null.
	 */
	protected FeatureLoadBlock doLoad(DrawPointTransformation transform) {
		if (this.loading_enabled) {
			if (!synchronous_load) {
				if (animation && (!map_renderable.isMapBuffer() || !map_renderable.isMapBufferAnimation())) 
					return map_component.requestLoading(transform,false);
				map_component.requestLoading(transform,true);
				return null;
			}
			
			try {
				map_renderable.load(map_component.getRenderEngine(),transform);
			} catch (Exception e) {e.printStackTrace();}
		}
		return null;
	}
	
	/**
	 * Applies a transformation at once; with fast rendering on, no event is fired and nothing is
	 * loaded. The repaint is skipped only when loading is enabled, asynchronous, and immediate
	 * repaint is off.
	 */
	public synchronized void setTransformation(DrawPointTransformation transform) {
		if (!this.fast_rendering) {
			fireNavigationEvent(2,transform);
			doLoad(transform);
		}
		
		map_renderable.setTransformation(transform);
		
		if (immediate_repaint || !loading_enabled || synchronous_load)
			map_renderable.requestRendering();
	}
	
	/**
	 * Fires event type 0, starts loading for the target first, then hands the current and target
	 * transformations and the load block to a new NavigationAnimationTask timed from now.
	 */
	public synchronized void animateTransformation(DrawPointTransformation target_transform) {
		fireNavigationEvent(0,target_transform);
		
		DrawPointTransformation cur_transform = map_renderable.getTransformation();
		FeatureLoadBlock block = doLoad(target_transform);
		
		NavigationAnimationTask animation_task = 
									new NavigationAnimationTask(this,map_renderable,
																cur_transform,
																target_transform,
																block);
		animation_task.setDuration(animation_time);
		animation_task.setStartTimeNow();
		map_renderable.setAnimationTask(animation_task);
	}
	
	public void navigateTo(DrawPointTransformation target_transform) {
		if (fast_rendering || !animation) setTransformation(target_transform);
		else animateTransformation(target_transform);
	}
	
	public void enableAnimation(boolean value) {
		this.animation = value;	
	}
	public boolean isAnimationEnabled() {
		return this.animation;	
	}
	
	/**
	 * Centres the view on a display point: the point goes through the component's inverse
	 * perspective matrix, when there is one, then through inverseTransform; if that returns false
	 * nothing changes.
	 */
	public void moveToTargetCoord(double x, double y) {
		DrawPointTransformation trans = getTransformation();
		DoublePoint p = new DoublePoint(x,y);
		PerspectiveMatrix inv_matrix = map_component.getInverseMatrix();
		if (inv_matrix!=null) inv_matrix.apply(p);
		
		if (trans.inverseTransform(p)) {
			trans.setPosition(p);
			navigateTo(trans);
		}		
	}
	
	public void moveToSourceCoord(double x, double y) {
		DrawPointTransformation trans = getTransformation();
		trans.setPosition(x,y);
		navigateTo(trans);
	}
	
	public void setRotation(double angle) {
		DrawPointTransformation trans = getTransformation();		
		trans.setRotation(angle);
		
		navigateTo(trans);
	}
	
	public void setPosition(double x, double y) {
		DrawPointTransformation trans = getTransformation();
		trans.setPosition(x,y);
		navigateTo(trans);
	}

	public void setMetricSize(double metric_size) {
		DrawPointTransformation trans = getTransformation();
		trans.setMetricSize(metric_size);		
		navigateTo(trans);
	}
	
	/**
	 * Scales by the factor around the display point (x,y); the rotate argument is 0, so rotation
	 * is kept.
	 */
	public void zoomPos(double x, double y, double scale) {
		DrawPointTransformation trans = getTransformation();
		trans.anchoredScaleRotateRelative(x,y,scale,0);
		navigateTo(trans);
	}
	
	public void zoomPosIn(double x, double y) {
		zoomPos(x,y,1.0/relative_scale);
	}

	public void zoomPosOut(double x, double y) {
		zoomPos(x,y,relative_scale);
	}
	
	/**
	 * Centres on the rectangle's middle and scales by its width only. Example: x=100, y=50,
	 * dx=200, dy=100 centres on (200,100); with a target box 800 wide, zooming in scales by
	 * 200/800 = 0.25 and out by 800/200 = 4. Returns null when the centre cannot be mapped back.
	 */
	public DrawPointTransformation getRectTransformation(double x, double y, double dx, double dy,
														 boolean in) {
		DrawPointTransformation trans = getTransformation();
		
		DoublePoint p = new DoublePoint(x+dx/2, y+dy/2);
		PerspectiveMatrix inv_matrix = map_component.getInverseMatrix();
		if (inv_matrix!=null) inv_matrix.apply(p);
		
		if (trans.inverseTransform(p)) {
			double x_scale = trans.getTargetBoundingBox().dx;
			if (in) x_scale = dx/x_scale;
			else x_scale = x_scale/dx;
			trans.scaleRelative(x_scale);
			trans.setPosition(p);
		} else trans = null;
		
		return trans;
	}
	
	public void zoomRectIn(double x, double y, double dx, double dy) {
		DrawPointTransformation trans = getRectTransformation(x,y,dx,dy,true);
		if (trans!=null) navigateTo(trans);
	}	

	public void zoomRectOut(double x, double y, double dx, double dy) {
		DrawPointTransformation trans = getRectTransformation(x,y,dx,dy,false);
		if (trans!=null) navigateTo(trans);
	}

	public void startDragMove() {
		map_component.enableTooltipInteraction(false);
	}
	
	/**
	 * Solves the position so the source point lands on the target point, fires event type 1 and
	 * forces fast rendering; no loading happens until stopDragMove.
	 */
	public void dragMove(double sourceX, double sourceY, double targetX, double targetY) {
		DrawPointTransformation transform = map_renderable.getTransformation();
		transform.solvePositionEquation(sourceX,sourceY,targetX,targetY);
		
		fireNavigationEvent(1,transform);
		
		map_component.getRenderContext().setFastRendering(true);
		map_component.requestMapUpdate();
	}
	
	/**
	 * Requests loading if enabled and an update, turns fast rendering back off, fires event type 2
	 * with the final transformation and re-enables tooltips turned off by startDragMove.
	 */
	public void stopDragMove() {
		if (loading_enabled)
			map_component.requestLoading();
		map_component.requestMapUpdate();
		map_component.getRenderContext().setFastRendering(false);
		fireNavigationEvent(2,map_renderable.getTransformation());
		map_component.enableTooltipInteraction(true);
	}	
	
	/**
	 * Applies move, then scale, then rotation to one transformation and navigates once, so a
	 * combined step is a single change.
	 */
	public void navigateRelative(double dx, double dy, double scale, double rotate) {
		DrawPointTransformation transform = getTransformation();
		transform.moveRelative(dx,dy);
		transform.scaleRelative(scale);
		transform.rotateRelative(rotate);
		navigateTo(transform);
	}

	public void moveRelative(double dx, double dy) {
		navigateRelative(dx,dy,1,0);
	}
	public void rotateRelative(double rotate) {
		navigateRelative(0,0,1,rotate);
	}
	public void scaleRelative(double scale) {
		navigateRelative(0,0,scale,0);
	}

	/**
	 * Up and right are positive, so NAV_MOVE_DOWNLEFT with the default step moves by (-0.5,-0.5),
	 * and NAV_TURN_LEFT rotates by +relative_rotate. Unknown codes do nothing.
	 */
	public void navigateCommand(int command) {
  		if (command==NAV_MOVE_UP) 
  			moveRelative(0,relative_move);
  		else if (command==NAV_MOVE_UPRIGHT) 
   			moveRelative(relative_move,relative_move);
  		else if (command==NAV_MOVE_RIGHT) 
   			moveRelative(relative_move,0);
  		else if (command==NAV_MOVE_DOWNRIGHT) 
   			moveRelative(relative_move,-relative_move);
  		else if (command==NAV_MOVE_DOWN) 
   			moveRelative(0,-relative_move);
  		else if (command==NAV_MOVE_DOWNLEFT) 
  			moveRelative(-relative_move,-relative_move);
  		else if (command==NAV_MOVE_LEFT) 
  			moveRelative(-relative_move,0);
  		else if (command==NAV_MOVE_UPLEFT) 
  			moveRelative(-relative_move,relative_move);
  		else if (command==NAV_ZOOM_IN)
   			scaleRelative(1/relative_scale);
  		else if (command==NAV_ZOOM_OUT)
   			scaleRelative(relative_scale);
  		else if (command==NAV_SET_NORTH)
   			this.setRotation(0);
  		else if (command==NAV_TURN_LEFT)
   			this.rotateRelative(relative_rotate);
  		else if (command==NAV_TURN_RIGHT)
   			this.rotateRelative(-relative_rotate);
  		else if (command==NAV_HOME) {
   			BoundingBox bb = new BoundingBox();
   			map_renderable.getFeatureDatabase().getBoundingBox(bb);
   			if (!bb.isEmpty())	displayBoundingBox(bb);
  		} else if (command==NAV_EXIT)
  			map_component.dispose();
	}
	
	/**
	 * Centres on the middle of the feature's bounding box, keeping scale and rotation; like
	 * displayFeature and displayBoundingBox it uses setTransformation, so it never animates.
	 */
	public void moveToFeature(Feature feature) {
		DrawPointTransformation target_transform = getTransformation();
		
		BoundingBox bb = new BoundingBox();
		feature.shape.getBoundingBox(bb);
		
		double center_x = bb.x + bb.dx/2.0;
		double center_y = bb.y + bb.dy/2.0;
		
		target_transform.setPosition(center_x,center_y);
				
		setTransformation(target_transform);
	}

	public void displayFeature(Feature feature) {
		BoundingBox bb = new BoundingBox();

		feature.shape.getBoundingBox(bb);
		displayBoundingBox(bb);
	}
	
	public void displayBoundingBox(BoundingBox bb) {
		DrawPointTransformation target_transform = getTransformation();
		target_transform.setDisplayArea(bb);
		
		setTransformation(target_transform);
	}
}
