/*
 * A focusable Android view that displays a MapComponentAndroid and passes input on to it.
 * setMapComponent links the view and the component both ways. Once they are linked, onDraw gives
 * the current canvas to the RenderEngineCanvas2D, asks the component to paint, then detaches the
 * canvas again. Key presses become navigator commands. Touch events are turned into MouseEvents by
 * a version-dependent MouseEventGenerator, with coordinates divided by the density, and fired at
 * the component. The density is looked up lazily, on the first getDensity call.
 */
package com.galrodor.android.geomap.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.galrodor.android.app.AppUtils;
import com.galrodor.android.geomap.MapComponentAndroid;
import com.galrodor.android.geomap.render.RenderEngineCanvas2D;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.MouseEvent;
import com.galrodor.map.geomap.render.RenderEngine;

public class MapViewCanvas extends View implements MapViewInterface {
	
	protected MapComponentAndroid mapComponent = null;
	protected boolean navigationKeys = true;
	protected boolean touchEvents = true;
	/**
	 * Scale between view pixels and map coordinates. It stays 1.0 until getDensity looks it up.
	 * Touch conversion reads this field directly, so touches before the first draw are divided by
	 * 1.0.
	 */
	protected double density = 1.0;
	/**
	 * Set on the first getDensity call so the lookup runs at most once, even when the version
	 * check skips it.
	 */
	protected boolean densityChecked = false;
	
	protected RenderEngineCanvas2D renderEngine = new RenderEngineCanvas2D();
	
	public MapViewCanvas(Context context) {
		super(context);
		init();
	}
	
	public MapViewCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		setFocusable(true);
		
		// The generator is chosen once here, by the version AppUtils reports; the newer one also
		// reports two-pointer gestures.
		if (AppUtils.getVersion() >= 5)
			mouseEventGenerator = new MouseEventGenerator20();
		else
			mouseEventGenerator = new MouseEventGenerator16();
	}

	public void setMapComponent(MapComponentAndroid mapComponent) {
		MapComponentAndroid oldComponent = this.mapComponent;
		this.mapComponent = mapComponent;
		
		// The old component's view link is cleared only if it still points here, so a component
		// already moved to another view keeps that link.
		if (oldComponent != null && oldComponent.getMapView() == this)
			oldComponent.setMapView(null);
		if (mapComponent != null)
			mapComponent.setMapView(MapViewCanvas.this);
	}

	@Override
	public RenderEngine getRenderEngine() {
		return renderEngine;
	}

	@Override
	public MapComponentAndroid getMapComponent() {
		return mapComponent;
	}
	
	@Override
	public void enableNavigationKeys(boolean value) {
		navigationKeys = value;
	}
	
	public boolean isNavigationKeysEnabled() {
		return navigationKeys;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean result = false;
		
		// With keys disabled or no component attached, the method returns false and leaves the key
		// to the framework.
		if (navigationKeys && mapComponent != null) {
			result = true;
			
			// map key codes to navigator commands
			switch (keyCode) {
				case 10: case 37: case 47: case 105: case 117:
					mapComponent.getMapNavigator().navigateCommand(9);
					break;
				case 9: case 19: case 51:
					mapComponent.getMapNavigator().navigateCommand(1);
					break;
				case 11: case 21: case 29:
					mapComponent.getMapNavigator().navigateCommand(7);
					break;
				case 13: case 22: case 32:
					mapComponent.getMapNavigator().navigateCommand(3);
					break;
				
				case 15: case 20: case 52:
					mapComponent.getMapNavigator().navigateCommand(5);
					break;
				case 31:
					mapComponent.getMapNavigator().navigateCommand(4);
					break;
				case 33:
					mapComponent.getMapNavigator().navigateCommand(2);
					break;
					
				case 8: case 43: case 101: case 114:
					mapComponent.getMapNavigator().navigateCommand(10);
					break;
				case 45:
					mapComponent.getMapNavigator().navigateCommand(8);
					break;
					
				case 38:
					mapComponent.getMapNavigator().navigateCommand(12);
					break;
				case 40:
					mapComponent.getMapNavigator().navigateCommand(13);
					break;
				case 39:
					mapComponent.getMapNavigator().navigateCommand(11);
					break;
				case 54: case 53:
					mapComponent.getMapNavigator().navigateCommand(6);
					break;
					
				// Unmapped keys also return false, so other handlers still see them.
				default:
					result = false;
			}
		}
		
		return result;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		// Key releases are never consumed.
		return false;
	}

	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Without a component nothing is drawn or loaded. With one, the new size needs a repaint
		// and fresh data for the changed area.
		if (mapComponent != null) {
			invalidate();
			mapComponent.requestLoading();
		}
	}

	
	/**
	 * Converts view pixels to map units in place; with density 2.0, (100, 50) becomes (50, 25).
	 * addDensity is the inverse.
	 */
	public void removeDensity(DoublePoint p) {
		p.x /= density;
		p.y /= density;
	}
	
	public void addDensity(DoublePoint p) {
		p.x *= density;
		p.y *= density;
	}
	
	public void enableTouchEvents(boolean value) {
		touchEvents = value;
	}
	
	interface MouseEventGenerator {
		public MouseEvent getEvent(MotionEvent event);
	}
	private MouseEventGenerator mouseEventGenerator;
	
	class MouseEventGenerator16 implements MouseEventGenerator {
		
		@Override
		public MouseEvent getEvent(MotionEvent event) {
			MouseEvent e = null;
			int action = event.getAction();
			
			if (action == MotionEvent.ACTION_DOWN)
				e = new MouseEvent(1, 0, event.getX() / density, event.getY() / density, 0);
			
			else if (action == MotionEvent.ACTION_UP)
				e = new MouseEvent(2, 0, event.getX() / density, event.getY() / density, 0);
			
			else if (action == MotionEvent.ACTION_MOVE)
				e = new MouseEvent(event.getX() / density, event.getY() / density);
			
			return e;
		}
	}
	
	class MouseEventGenerator20 implements MouseEventGenerator {
		
		@Override
		public MouseEvent getEvent(MotionEvent event) {
			MouseEvent e = null;
			// Masking drops the pointer-index bits, so multi-touch actions compare equal to their
			// base codes.
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			
			// Two-pointer start and end events carry the coordinates of pointers 0 and 1.
			if (action == 5)
				e = new MouseEvent(1, 3, event.getX(0) / density, event.getY(0) / density,
						event.getX(1) / density, event.getY(1) / density, 0);
			
			else if (action == 6)
				e = new MouseEvent(2, 3, event.getX(0) / density, event.getY(0) / density,
						event.getX(1) / density, event.getY(1) / density, 0);
			
			else if (action == MotionEvent.ACTION_DOWN)
				e = new MouseEvent(1, 0, event.getX() / density, event.getY() / density, 0);
			
			else if (action == MotionEvent.ACTION_UP)
				e = new MouseEvent(2, 0, event.getX() / density, event.getY() / density, 0);
			
			else if (action == MotionEvent.ACTION_MOVE) {
				// A move with two or more pointers is reported using only the first two.
				if (event.getPointerCount() == 1)
					e = new MouseEvent(event.getX() / density, event.getY() / density);
				else
					e = new MouseEvent(event.getX(0) / density, event.getY(0) / density,
							event.getX(1) / density, event.getY(1) / density);
			}
			
			return e;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		
		// Touches go to the default View handling when no component is attached, when touch input
		// is disabled, or when the generator returns null for an action it does not convert.
		if (mapComponent == null)
			result = super.onTouchEvent(event);
		else if (!touchEvents)
			result = super.onTouchEvent(event);
		else {
			MouseEvent e = mouseEventGenerator.getEvent(event); 

			if (e != null) {
				mapComponent.fireMouseEvent(e);
				result = true;
			}
			else
				result = super.onTouchEvent(event);
		}
		
		return result;
	}

	/**
	 * postInvalidate queues the redraw, so this may be called off the UI thread.
	 */
	public void requestRepaint() { postInvalidate(); }
	
	public double getDensity() {
		if (!densityChecked) {
			densityChecked = true;
			
			// Once the version check passes, the context is cast to Activity, so the view must
			// then be hosted directly by an Activity.
			if (AppUtils.getVersion() >= 4)
				density = CheckDensity.checkDensity((Activity)getContext());
		}
		
		return density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas != null && mapComponent != null) {
			int w = getWidth();
			int h = getHeight();

			// Skips painting until layout has given the view a size.
			if (w > 0 && h > 0) {
				renderEngine.setCanvas(canvas, w, h, getDensity());
				mapComponent.paint();
				// Resets the engine afterwards, so it holds no canvas between draws.
				renderEngine.setCanvas(null, 0.0, 0.0, 1.0);
			}
		}	
	}
	
	/**
	 * Pausing and resuming do nothing for this view.
	 */
	@Override
	public void pause() {
	}
	
	@Override
	public void resume() {
	}
}
