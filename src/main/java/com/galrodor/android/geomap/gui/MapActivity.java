/*
 * Hosts the map view and keeps it in step with the default shared preferences. The map component,
 * guidance module and location producer come from the application object, which survives
 * configuration changes. On creation every stored setting is applied through
 * handleSharedPreference and the last saved view position is restored. Later preference changes
 * are applied at once while the activity is resumed, or queued and applied on the next resume. The
 * current view is saved on each pause, and the application is cleaned up only when the activity is
 * finished rather than recreated.
 */
package com.galrodor.android.geomap.gui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.galrodor.android.geomap.MapApplication;
import com.galrodor.android.geomap.MapComponentAndroid;
import com.galrodor.android.geomap.routing.LocationProducerAndroid;
import com.galrodor.android.geomap.util.LocationBuffer;
import com.galrodor.android.geomap.util.ResourceLocatorAndroid;
import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.gui.MapNavigator;
import com.galrodor.map.geomap.gui.control.MapControllerInteraction;
import com.galrodor.map.geomap.gui.guidance.GuidanceModule;
import com.galrodor.map.geomap.layout.street.StreetMapRenderable;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.layout.street.transform.LinearPointTransformation;
import com.galrodor.map.geomap.util.locator.StreamLocator;

import java.util.HashSet;

public class MapActivity extends Activity {

	private static final String LOGTAG = "MapActivity";

	protected static final String STATE_KEY_DEBUG_LOADING = "debug.loading";
	protected static final String STATE_KEY_DEBUG_LABELING = "debug.labeling";
	protected static final String STATE_KEY_RENDERING_ANTIALIAS = "render.antialias";
	protected static final String STATE_KEY_RENDERING_SUBPIXEL_TEXT = "render.subpixel";
	protected static final String STATE_KEY_RENDERING_MAGNIFIER = "render.magnifier";
	protected static final String STATE_KEY_RENDERING_DETAIL = "render.detail";
	protected static final String STATE_KEY_RENDERING_QUALITY = "render.scale";
	protected static final String STATE_KEY_RENDERING_PERSPECTIVE = "render.perspective";
	protected static final String STATE_KEY_RENDERING_FAST_ANIMATION = "render.fast_animation";
	protected static final String STATE_KEY_LAYOUT_MAP_THEME = "render.theme";
	protected static final String STATE_KEY_CONTROL_SCHEME = "control.scheme";
	protected static final String STATE_KEY_ORIENTATION_LOCATION = "orientation.location";
	protected static final String STATE_KEY_ORIENTATION_TRACKING = "orientation.tracking";
	protected static final String STATE_KEY_ORIENTATION_COMPASS = "orientation.compass";
	protected static final String STATE_KEY_POSITION_LONGITUDE = "view.longitude";
	protected static final String STATE_KEY_POSITION_LATITUDE = "view.latitude";
	protected static final String STATE_KEY_POSITION_SIZE = "view.size";
	protected static final String STATE_KEY_POSITION_ROTATION = "view.rotation";
	
	/**
	 * True only between onResume and onPause. prefs_listener reads it to decide whether to apply a
	 * change now or defer it.
	 */
	protected boolean is_running = false;
	
	protected MapApplication mapApplication = null;
	
	protected MapComponentAndroid mapComponent = null;
	
	protected GuidanceModule guidanceModule = null;
	
	protected MapViewInterface map_view = null;
	
	protected SharedPreferences preferences = null;
	
	protected LocationProducerAndroid locationProducer = null;
	
	protected LocationBuffer locations = new LocationBuffer(32);
	
	protected boolean requestLoading = true;
	
	protected boolean run_benchmark = false;
	
	protected boolean showLocation = false;
	
	/**
	 * Keys changed while paused, drained in onResume. As a set, a key changed several times is
	 * handled once.
	 */
	protected HashSet<String> changed_prefs = new HashSet<String>();
	
	protected StreamLocator locator = null;
	
	protected DoublePoint p = new DoublePoint();
	
	/**
	 * Cleared by onRetainNonConfigurationInstance, so a configuration change does not tear down
	 * the application's shared map state in onDestroy.
	 */
	protected boolean cleanupOnFinish = true;
	
	public MapActivity() {
		// Gives subclasses a place to set the default_* fields that the preference handlers use as
		// fallbacks.
		initDefaultValues();
	}
	
	protected void initDefaultValues() {
		// override
	}
	
	/**
	 * Theme used when none is stored and restored when a stored theme fails to load. It stays null
	 * unless a subclass sets it.
	 */
	protected String default_theme = null;
	
	protected float default_magnification = 1.0f;
	protected float default_detail = 1.0f;
	protected float default_quality = 1.0f;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These objects belong to the application, so the same instances are reused after the
		// activity is recreated.
		mapApplication = (MapApplication)getApplication();
		mapComponent = mapApplication.getMapComponent();
		guidanceModule = mapApplication.getGuidanceModule();
		locationProducer = mapApplication.getLocationProducer();
		locator = new ResourceLocatorAndroid(getAssets());
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences();
		// Balanced by the unregister call in onDestroy.
		preferences.registerOnSharedPreferenceChangeListener(prefs_listener);
		// The view must exist before preferences are applied, because the control-scheme, location
		// and position handlers all go through map_view.
		initContentView();
		loadSharedPreferences();
		// A non-null retained instance means this is a recreation after a configuration change,
		// and the application was already set up.
		if (getLastNonConfigurationInstance()==null)
			setupApplication();
	}
	
	protected void setupApplication() {
		// override
	}
	

    @Override
    protected void onResume() {
    	super.onResume();
    	is_running = true;
		// Deferred preference changes are applied before the view resumes drawing.
		handleChangedPreferences();
		map_view.resume();
		guidanceModule.setRunning(true);
    }
    
    @Override
	protected void onPause() {
		guidanceModule.setRunning(false);
		map_view.pause();
		is_running = false;
		// Saved on every pause so the next onCreate can restore the view through loadPosition.
		savePosition(preferences);
		super.onPause();
	}
    
    public Object onRetainNonConfigurationInstance() {
    	// The returned object is only a marker. Its being non-null is what onCreate checks, and
    	// this flag stops onDestroy from cleaning up.
    	cleanupOnFinish = false;
    	return new Object();
    }
    
    protected void cleanupApplication() {
 	   ((MapApplication)getApplication()).cleanup();
    }
    
    @Override
    protected void onDestroy() {
    	preferences.unregisterOnSharedPreferenceChangeListener(prefs_listener);
    	// Cleanup runs only when the activity is finished, not when it is being recreated.
    	if (cleanupOnFinish)
    		cleanupApplication();
    	super.onDestroy();
    }
        
    public MapComponentAndroid getMapComponent() {
    	return mapComponent;
    }
    
    public StreetMapRenderable getMapRenderable() {
    	return mapComponent.getMapRenderable();
    }
    
    public MapNavigator getMapNavigator() {
    	return mapComponent.getMapNavigator();
    }
    
    public void clearMap() {
    	// Drops the renderable's cached data, then requests an update so the map is drawn again.
    	map_view.getMapComponent().getMapRenderable().clearMemory();
        map_view.getMapComponent().requestMapUpdate();
    }

	public SharedPreferences getSharedPreferences() {
    	return PreferenceManager.getDefaultSharedPreferences(this);
	}
    
    public void prefPutBoolean(String key, boolean state) {
    	// Committing a changed value notifies prefs_listener. That lets these setters also reach
    	// the map: at once while running, otherwise on the next resume.
    	SharedPreferences.Editor editor = getSharedPreferences().edit();
    	editor.putBoolean(key, state);
    	editor.commit();
    }    
    
    public void prefPutFloat(String key, float value) {
    	SharedPreferences.Editor editor = getSharedPreferences().edit();
    	editor.putFloat(key, value);
    	editor.commit();
    }
    
    public void prefPutString(String key, String value) {
    	SharedPreferences.Editor editor = getSharedPreferences().edit();
    	editor.putString(key, value);
    	editor.commit();
    }
    
    public boolean isMyPositionEnabled() {
        return preferences.getBoolean(STATE_KEY_ORIENTATION_LOCATION, false);
    }

    public void enableMyPosition(boolean state) {
        prefPutBoolean(STATE_KEY_ORIENTATION_LOCATION, state);
    }
    
    public boolean isTrackingEnabled() {
        return preferences.getBoolean(STATE_KEY_ORIENTATION_TRACKING, false);
    }

    public void enableTracking(boolean state) {
        prefPutBoolean(STATE_KEY_ORIENTATION_TRACKING, state);
    }
    
    public float getPerspective() {
        return preferences.getFloat(STATE_KEY_RENDERING_PERSPECTIVE, 0.f);
    }

    public void setPerspective(float value) {
        prefPutFloat(STATE_KEY_RENDERING_PERSPECTIVE, value);
        // Fast buffer animation is tied to a flat view. A perspective of 0 enables it, and any
        // other value, such as 0.5, disables it.
        prefPutBoolean(STATE_KEY_RENDERING_FAST_ANIMATION, value == 0f);
    }

    public String getMapTheme() {
        return preferences.getString(STATE_KEY_LAYOUT_MAP_THEME, default_theme);
    }

    public void setMapTheme(String map_theme) {
        prefPutString(STATE_KEY_LAYOUT_MAP_THEME, map_theme);
    }
    
    public void showNorth() {
		MapNavigator nav = map_view.getMapComponent().getMapNavigator();
		// Keeps the current position and size, resets only the rotation, and hands the result to
		// navigateTo.
		DrawPointTransformation trans = nav.getTransformation();
		trans.setRotation(0.);
		nav.navigateTo(trans);   	
    }
    
    public void showOverview() {
    	// Uses the feature data's extent, or the whole world when that extent is empty.
    	BoundingBox bb = getMapBoundingBox();
    	map_view.getMapComponent().getMapNavigator().displayBoundingBox(bb);
    }
    
    public void recenterMap(double lon, double lat) {
		// Changes only the position. Size and rotation are kept from the current transformation.
		DrawPointTransformation tran = getMapNavigator().getTransformation();
		tran.setPosition(lon, lat);
		getMapNavigator().setTransformation(tran);
    }
    
    public void recenterMap(double lon, double lat, double size) {
		DrawPointTransformation tran = getMapNavigator().getTransformation();
		tran.setPosition(lon, lat);
		tran.setSize(size);
		getMapNavigator().setTransformation(tran);
    }
    
    protected void initContentView() {
    	map_view = new MapViewCanvas(this);
    	map_view.setMapComponent(mapComponent);
		setContentView((View)map_view);
    }

    protected void loadSharedPreferences() {
    	// Applies each stored setting at start-up. Tracking and compass have no line of their own,
    	// because the location key already runs updateLocationSettings, which reads all three.
    	handleSharedPreference(preferences, STATE_KEY_LAYOUT_MAP_THEME);
    	handleSharedPreference(preferences, STATE_KEY_DEBUG_LOADING);
    	handleSharedPreference(preferences, STATE_KEY_DEBUG_LABELING);
    	handleSharedPreference(preferences, STATE_KEY_RENDERING_ANTIALIAS);
    	handleSharedPreference(preferences, STATE_KEY_RENDERING_SUBPIXEL_TEXT);
    	handleSharedPreference(preferences, STATE_KEY_RENDERING_MAGNIFIER);
    	handleSharedPreference(preferences, STATE_KEY_RENDERING_DETAIL);
    	handleSharedPreference(preferences, STATE_KEY_RENDERING_QUALITY);
    	handleSharedPreference(preferences, STATE_KEY_RENDERING_PERSPECTIVE);
    	handleSharedPreference(preferences, STATE_KEY_RENDERING_FAST_ANIMATION);
    	handleSharedPreference(preferences, STATE_KEY_CONTROL_SCHEME);
    	handleSharedPreference(preferences, STATE_KEY_ORIENTATION_LOCATION);
    	loadPosition(preferences);
    }
    
	protected void handleChangedPreferences () {
		for (String key:changed_prefs)
			handleChangedPreference(preferences, key);
		// Cleared after the loop so the next pause starts with an empty queue.
		changed_prefs.clear();
	}
	protected void handleChangedPreference (SharedPreferences prefs, String key) {
		// Hook for subclasses. It passes on the activity's own preferences object.
		handleSharedPreference(preferences, key);
	}
	protected void handleSharedPreference (SharedPreferences prefs, String key) {
		// Keys not matched below are ignored. Any exception is logged, so one failing setting does
		// not stop loadSharedPreferences from applying the rest.
		try {
			if (key.equals(STATE_KEY_LAYOUT_MAP_THEME)) {
				String theme = prefs.getString(STATE_KEY_LAYOUT_MAP_THEME, default_theme);
				try {
					mapComponent.setTheme(theme, locator);
				} catch (Exception e) {
					Log.e(LOGTAG, "invalid map theme: " + theme, e);
					// A failing non-default theme is replaced by storing the default. That commit
					// notifies the listener, which retries with the default. A failing default
					// writes nothing, so the retry does not repeat.
					if (!theme.equals(default_theme))
						setMapTheme(default_theme);
				}
				// The control scheme is applied again after each theme change.
				handleSharedPreference(prefs, STATE_KEY_CONTROL_SCHEME);
			} else if (key.equals(STATE_KEY_DEBUG_LOADING)) {
				// Defaults to true, so loading stays on unless it is stored as false. One flag
				// drives both the renderable's auto-load and the navigator's loading.
				boolean flag = prefs.getBoolean(STATE_KEY_DEBUG_LOADING, true);
				mapComponent.getMapRenderable().enableAutoLoad(flag);
				mapComponent.getMapNavigator().enableLoading(flag);
				
			} else if (key.equals(STATE_KEY_DEBUG_LABELING)) {
				boolean flag = prefs.getBoolean(STATE_KEY_DEBUG_LABELING, true);
				mapComponent.getRenderContext().enableLabeling(flag);
				mapComponent.requestMapUpdate();
			} else if (key.equals(STATE_KEY_RENDERING_MAGNIFIER)) {
				DrawPointTransformation tran;
				// Magnifier, detail and quality each change the renderable's transformation in
				// place and then request a redraw.
				tran = getMapComponent().getMapRenderable().getTransformation();
				tran.setMagnification(prefs.getFloat(STATE_KEY_RENDERING_MAGNIFIER, default_magnification));
				mapComponent.requestMapUpdate();
			} else if (key.equals(STATE_KEY_RENDERING_DETAIL)) {
				DrawPointTransformation tran;
				tran = getMapComponent().getMapRenderable().getTransformation();
				tran.setDetail(prefs.getFloat(STATE_KEY_RENDERING_DETAIL, default_detail));
				mapComponent.requestMapUpdate();
			} else if (key.equals(STATE_KEY_RENDERING_QUALITY)) {
				DrawPointTransformation tran;
				tran = getMapComponent().getMapRenderable().getTransformation();
				tran.setQuality(prefs.getFloat(STATE_KEY_RENDERING_QUALITY, default_quality));
				mapComponent.requestMapUpdate();
			} else if (key.equals(STATE_KEY_RENDERING_PERSPECTIVE)) {
				float value = prefs.getFloat(STATE_KEY_RENDERING_PERSPECTIVE, 0);
				// Unlike the other rendering settings, a perspective change requests loading as
				// well as a redraw.
				mapComponent.setPerspective(value, 0.);
				mapComponent.requestMapUpdate();
				mapComponent.requestLoading();
			} else if (key.equals(STATE_KEY_RENDERING_FAST_ANIMATION)) {
				getMapRenderable().enableMapBufferAnimation(prefs.getBoolean(STATE_KEY_RENDERING_FAST_ANIMATION, true));
			} else if (key.equals(STATE_KEY_CONTROL_SCHEME)) {
				MapControllerInteraction contr = map_view.getMapComponent().getControllerInteraction();
				if (contr != null) {
					// The scheme is stored as a string. "1", which is also the default, enables
					// drag-to-move, and any other value disables it. Nothing happens while the
					// component has no controller.
					boolean drag_enabled = prefs.getString(STATE_KEY_CONTROL_SCHEME, "1").equals("1");
					contr.enableDragToMove(drag_enabled);
				}
			} else if (key.equals(STATE_KEY_ORIENTATION_LOCATION) || key.equals(STATE_KEY_ORIENTATION_TRACKING) || key.equals(STATE_KEY_ORIENTATION_COMPASS)) {
				updateLocationSettings(prefs);
			}
		} catch (Exception e) {
			Debug.error("error in handle shared preferences", e);
		}
	}
    
	protected void updateLocationSettings(SharedPreferences prefs) {
		boolean track_position = false;
		// With location on, tracking and compass both default to true. Orientation is tracked only
		// together with position. For example, location on, tracking off and compass on gives
		// enableSimpleTracker(false, false).
		if (prefs.getBoolean(STATE_KEY_ORIENTATION_LOCATION, false)) {
			track_position = prefs.getBoolean(STATE_KEY_ORIENTATION_TRACKING, true);
			boolean track_orientation = prefs.getBoolean(STATE_KEY_ORIENTATION_COMPASS, true);
			guidanceModule.enableSimpleTracker(track_position, track_position && track_orientation);
		} else {
			guidanceModule.disableSimpleTracker();
		}
		((View)map_view).setKeepScreenOn(track_position);
	}
	
	protected void loadPosition(SharedPreferences prefs) {
		// The presence of the size key marks a position written by savePosition. Without it the
		// transformation is left alone, and mapDataLoaded sets the first view instead.
		if (prefs.contains(STATE_KEY_POSITION_SIZE)) {
			double size = prefs.getFloat(STATE_KEY_POSITION_SIZE, 1);
			double lon = prefs.getFloat(STATE_KEY_POSITION_LONGITUDE, 0);
			double lat = prefs.getFloat(STATE_KEY_POSITION_LATITUDE, 0);
			double rot = prefs.getFloat(STATE_KEY_POSITION_ROTATION, 0);
			StreetMapRenderable map_renderable = map_view.getMapComponent().getMapRenderable();
			DrawPointTransformation trans =  map_renderable.getTransformation();
			trans.setPosition(lon, lat);
			trans.setSize(size);
			trans.setRotation(rot);
		}
	}
		
	protected void savePosition(SharedPreferences prefs) {
		try {
			SharedPreferences.Editor edit = prefs.edit();
			DrawPointTransformation trans =  map_view.getMapComponent().getMapRenderable().getTransformation();
			DoublePoint p = trans.getPosition();
			// SharedPreferences has no double type, so each value is narrowed to float and loses
			// precision beyond about seven significant digits.
			edit.putFloat(STATE_KEY_POSITION_LONGITUDE, (float)p.x);
			edit.putFloat(STATE_KEY_POSITION_LATITUDE, (float)p.y);
			edit.putFloat(STATE_KEY_POSITION_SIZE, (float)trans.getSize());
			edit.putFloat(STATE_KEY_POSITION_ROTATION, (float)trans.getRotation());
			edit.commit();
		} catch (Exception e) {
			Debug.error("saving of current position failed", e);
		}
	}
	
	protected BoundingBox getInitBoundingBox() {
		// Hook for choosing the first view when no position is saved. By default it is the whole
		// data extent.
		return getMapBoundingBox();
	}
	
	protected BoundingBox getMapBoundingBox() {
		BoundingBox bb = new BoundingBox();
		mapComponent.getFeatureDatabase().getBoundingBox(bb);
		if (bb.isEmpty()) { // default to whole world
			// Whole world in degrees: longitude -180 to 180 and latitude -90 to 90.
			bb.x = -180;
			bb.y = -90;
			bb.dx = 360;
			bb.dy = 180;
		}
		return bb;
	}
	
	protected void mapDataLoaded() {
		BoundingBox bb = getMapBoundingBox();
		StreetMapRenderable map_renderable = map_view.getMapComponent().getMapRenderable();
		DrawPointTransformation trans =  map_renderable.getTransformation();
		// Zoom is limited from 0.001 up to the larger side of the data extent. For example, dx 2
		// and dy 1 give a maximum size of 2.
		double max_size = Math.max(bb.dx, bb.dy);
		trans.setBounds(bb.x, bb.y, bb.x + bb.dx, bb.y + bb.dy, 0.001, max_size);
		((LinearPointTransformation)trans).enableMinimizeVerticalStretch(true);
		// A saved view is left untouched. Only the first run, with no stored size, jumps to the
		// initial bounding box.
		if(!preferences.contains(STATE_KEY_POSITION_SIZE))
			trans.setDisplayArea(getInitBoundingBox());
	}

	/**
	 * Applies a change at once while the activity is resumed, and otherwise queues the key for
	 * handleChangedPreferences.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener prefs_listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (is_running)
				handleChangedPreference(sharedPreferences, key);
			else
				changed_prefs.add(key);
		}
	};
	
}
