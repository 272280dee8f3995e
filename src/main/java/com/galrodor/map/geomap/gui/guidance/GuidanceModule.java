package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.feature.navigation.NavigationConfig;
import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.feature.navigation.RoutingTask;
import com.galrodor.map.geomap.feature.navigation.WayDescription;
import com.galrodor.map.geomap.feature.navigation.WayDescriptionItem;
import com.galrodor.map.geomap.feature.navigation.WayDescriptionTextConfig;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.gui.MapComponent;
import com.galrodor.map.geomap.layout.street.MapLayer;
import com.galrodor.map.geomap.layout.street.top.ScaleBarLayer;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.layout.svg.VectorImage;
import com.galrodor.map.geomap.render.RenderColor;
import com.galrodor.map.geomap.render.RenderFont;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Location and guidance support for a MapComponent. It integrates all location and 
 * guidance related objects and provides simplified access.
 */
public class GuidanceModule  {
 
  // ids of guidance related features
  
  /** feature id of the current route feature */
  public static final int FEATURE_ID_ROUTE = 1;
  
  // parameters of route recalculation
  
  /** the distance to the current route after which the route will be recalculated */
  static final double REROUTE_DISTANCE = (double)5;
  
  // gpx file tags
  
  /** gpx tag for the target position */
  static final String TAG_TARGET_LON="targetLon";
  /** gpx tag for the target position */
  static final String TAG_TARGET_LAT="targetLat";
  /** gpx tag for the target position */
  static final String TAG_TARGET_LABEL="targetLabel";
  /** gpx tag for the vehicle type */
  static final String TAG_VEHICLE_TYPE="vehicleType";
  /** gpx tag for the optimization type */
  static final String TAG_OPTIMIZATION_TYPE="optimizationType";
  
  /** speed to scale lookup table, stored as pairs of values */
  static double[] SPEED_SCALE_TABLE = {
    0, 150,
    20, 150,
    40, 300,
    60, 400,
    90, 800,
    120, 1200,
    500, 5000
  };
  
  
  // updating and animation
  
  /** the mapcomponent used to present the guidance data */
  MapComponent mapComponent = null;
  
  /** flag if guidance is running or not */
  boolean running = false;

  /** listener for guidance events */
  GuidanceListener listener = null;
  
  /** object used to simply update the map with the current location */
  SimpleTracking simpleTracker = null;
  
  
  // overlays for locations and markers
  
  /** visible marker support */
  protected MarkerOverlay markerOverlay = new MarkerOverlay();
  
  /** location animation */
  protected LocationOverlay locationOverlay = new LocationOverlay();

  
  // guidance
  
  /** current location producer */
  LocationProducer locationProducer = null;
  
  /** animation task for guidance/tracking */
  GuidanceAnimationTask animationTask = null;
  
  
  // markers
   
  /** marker font */
  RenderFont markerFont = new RenderFont("Arial",1,14);
  
  /** list of current markers */
  Vector userMarkers = new Vector();
  
  /** list of current markers */
  Vector bookmarkMarkers = new Vector();
  
  /** marker for the current start position of the route */
  StringMarker routeStartMarker = null;
  /** marker for the current end position of the route */
  StringMarker routeEndMarker = null;
  
  /** color for the route start marker */
  RenderColor routeStartColor = new RenderColor(150,230,150);
  
  /** color for the route end marker */
  RenderColor routeEndColor = new RenderColor(230,150,150);
  
  /** current marker for active route description */
  StringMarker routeDescriptionMarker = null;
  
  
  // routes
  
  /** current pending route task */
  RoutingTask routingTask = null;
  
  /** route information for navigation */
  RouteFeature route = null;
  
  /** currently active route description (or -1 for none) */
  int routeDescriptionIndex = 0;

  
  // navigation parameters
  
  /** configuration for navigation - language, units, vehicle and optimization type */
  NavigationConfig navConfig = new NavigationConfig();
  
  /** additional navigation configuration */
  NavigationConfig config = new NavigationConfig();
  
  
  // track statistics
  
  /** time stamp of guidance start */
  long guidanceStartTime = 0L;
  
  /** distance traveled since guidance start (in meters) */
  double guidanceDistance = (double)0;

  /** last time stamp of reroute recalculation */
  long lastRerouteTime = 0L;

  // gpx tracking
  
  /** directory for gpx files or null, used to automatically trace movements with enableGPXLog **/
  File gpxLogDir = null;
  
  /** object for logging gpx data */
  GPXLogger gpxLogger = null;
  
  /** pattern for formatting log file names */
  SimpleDateFormat gpxFilenamePattern = new SimpleDateFormat("'trace-'yyyy'.'MM'.'dd'-'HH'.'mm'.'ss'.gpx'");
  
  
  /** if the current position should be shown as map center */
  boolean showPosition = false;
  /** if the map should follow the current heading */
  boolean trackPosition = false;
  
  /**
   * Point index of the maneuver last prompted. -1 means none, so the first item of a new route
   * always resets the prompt flags.
   */
  int lastManeuverPointIndex = -1;
  boolean farMessage = false, soonMessage = false, nearMessage = false;
  WayDescriptionTextConfig farTextConfig = null, soonTextConfig = null, nearTextConfig = null;

  
  /** last time stamp of the guidance distance calculation */
  long lastDistanceCalcTime = 0L;
  
  /** last reference X for guidance distance calculation */
  double lastDistanceCalcX = (double)0;

  /** last reference Y for guidance distance calculation */
  double lastDistanceCalcY = (double)0;


  /**
   * initializes the guidance module for a mapcomponent
   */
  public GuidanceModule(MapComponent mapComponent) {
    this.mapComponent = mapComponent;
    // Field initializers run before this body, so autoZoom is already false here.
    this.autoZoom = false;
    
    // The marker overlay is registered at construction, so markers show without further setup.
    enableMarker(true);
    // This pushes the initial vehicle type to the map component. It needs mapComponent to be
    // assigned first.
    setVehicleType(4);
    
    // Far and soon prompts keep the distance to the next maneuver unreplaced. Near prompts keep
    // the distance to the maneuver instead; enableNextDistancePrompts can change the near setting.
    farTextConfig = new WayDescriptionTextConfig();
    farTextConfig.replaceDistanceNextManeuver = false; 
    soonTextConfig = new WayDescriptionTextConfig();
    soonTextConfig.replaceDistanceNextManeuver = false; 
    nearTextConfig = new WayDescriptionTextConfig();
    nearTextConfig.replaceDistanceToManeuver = false; 
  }


  // automatic zoom during guidance
  
  private boolean autoZoom = false;
  
  /**
   * enables the map zoom during guidance. Default is false
   */
  public void enableAutoZoom(boolean r) {
    autoZoom = r;
  }
  

  
  // guidance voice config

  /**
   * prompt config: enable names in prompts
   */
  public void enableNamesForPrompts(boolean r) {
    farTextConfig.enableNames(r);
    soonTextConfig.enableNames(r);
    nearTextConfig.enableNames(r);
  }
  
  
  /**
   * prompt config: enable real distances to the next maneuver in near prompts
   */
  public void enableNextDistancePrompts(boolean r) {
    nearTextConfig.replaceDistanceNextManeuver = r;
  }
  
  
  // simple position tracking
  
  
  /**
   * sets the state of position tracking in non guidance state.
   * this will track the map position to the current gps location.
   */
  public void enableSimpleTracker(boolean enableTrackPosition, boolean trackRotation) {
    // An existing tracker is reused and restarted with the new options. It takes over the current
    // running state.
    if(simpleTracker==null)
      simpleTracker = new SimpleTracking(this);
    simpleTracker.start(enableTrackPosition, trackRotation);
    simpleTracker.setRunning(running);
  }
  
  
  /**
   * turns off simple tracking
   */
  public void disableSimpleTracker() {
    // The tracker is stopped and dropped, so the next enable creates a new one.
    if(simpleTracker!=null) {
      simpleTracker.stop();
      simpleTracker = null;
    }
  }
  
  
  /**
   * sets the running state of the guidance module.
   * certain services like position tracking only run when the module is marked "running"
   * @param r if true, the animation task is attached to the location producer, else it is detached
   */
  public void setRunning(boolean r) {
    // Only a real change in state attaches or detaches the animation task, so a repeated call
    // never adds the listener twice.
    if(running!=r) {
      running = r;
      
      if(simpleTracker!=null)
        simpleTracker.setRunning(r);
      
      if(r) {
        // turn the animation on
        if(animationTask!=null && locationProducer!=null) {
          // The task is attached only when both the task and a producer exist. Otherwise only the
          // flag and the tracker state change.
          locationProducer.addLocationListener(animationTask, 1);
          mapComponent.requestMapUpdate(animationTask);
        }
      } else {
        // turn the animation off
        if(animationTask!=null && locationProducer!=null)
          locationProducer.removeLocationListener(animationTask);
      }
    }
  }
  
  
  /**
   * if set to true, the sequence of gps locations is shown
   */
  public void showGPSLocations(boolean f) {
    locationOverlay.enableShowGPSLocations(f);
  }
  
  
  /**
   * if true, the accuracy is shown around the current location
   */
  public void showAccuracy(boolean f) {
    locationOverlay.enableShowAccuracy(f);
  }
  
  
  /**
   * adds or removes the location renderable from the map component
   */
  public void enableLocationOverlay(boolean value) {
    if(value) {
      // The component is set before the overlay is added and cleared only after it is removed, so
      // the overlay never renders without a component.
      locationOverlay.setMapComponent(mapComponent);
      mapComponent.addOverlayRenderable(locationOverlay);
    } else {
      mapComponent.removeOverlayRenderable(locationOverlay);
      locationOverlay.setMapComponent(null);
    }
    
    // The GPS trail is shown exactly while the overlay is enabled.
    showGPSLocations(value);
  }
  
  //////////////////////////////////////////////////////////////////////////////////////////////////////////
  // GPX tracking and replay
  //////////////////////////////////////////////////////////////////////////////////////////////////////////

  
  /**
   * the current log directory for gpx traces or null if none is set
   */
  public File getGPXLogDir() {
    return gpxLogDir;
  }
  
  
  /**
   * the current directory for gpx traces, used for auto tracing.
   * if null (default), no traces are written
   */
  public void setGPXLogDir(File filesDir) {
    gpxLogDir = filesDir;
  }
  
  
  /**
   * sets the gpx log state of the track module. If true, movements will be logged to a gpx file in the
   * gpx log directory
   */
  public void enableGPXLog(boolean value) {
    if(value) {
      if(gpxLogger==null) {
        // create the GPXLogger
        gpxLogger = new GPXLogger();
        // When logging is enabled during a running guidance, a trace starts right away. Otherwise
        // startGuidance starts it.
        if(isGuidance())
          startGPXLog(); // log the guidance if one is running
      }
    } else if(gpxLogger!=null) {
      // remove the GPXLogger
      gpxLogger.stop();
      gpxLogger = null;
    }
  }
  
  
  /**
   * returns true if gpx logging is enabled.
   */
  public boolean isGPXLogEnabled() {
    return gpxLogger!=null;
  }
  
  
  /**
   * called automatically by guidance module when guidance is started
   */
  public void startGPXLog() {
    // Nothing is logged while locations come from a GPX or route simulator, so a replay is not
    // written again as a new trace.
    if(gpxLogger!=null && gpxLogDir!=null && !(locationProducer instanceof GPXSimulator) && !(locationProducer instanceof RouteSimulator)) {
      // The pattern gives names of the form trace-yyyy.MM.dd-HH.mm.ss.gpx, so a new file starts
      // for each guidance start with a different second.
      String filename = gpxFilenamePattern.format(new Date());
      StringMarker m = getRouteEndMarker();
      Hashtable tags = null;
      // Target and routing tags are written only when a destination exists. startGPXLogSimulation
      // reads the same tags back to restore the destination, vehicle type and optimization type.
      if(m!=null) {
        tags = new Hashtable();
        tags.put(TAG_TARGET_LON, Double.toString(m.lon));
        tags.put(TAG_TARGET_LAT, Double.toString(m.lat));
        tags.put(TAG_TARGET_LABEL, m.getText());
        tags.put(TAG_VEHICLE_TYPE, Integer.toString(getVehicleType()));
        tags.put(TAG_OPTIMIZATION_TYPE, Integer.toString(getOptimizationType()));
      }
      gpxLogger.start(new File(gpxLogDir, filename), tags);
    }
  }
  
  
  public void stopGPXLog() {
    if(gpxLogger!=null)
      gpxLogger.stop();
  }
  
  
  //////////////////////////////////////////////////////////////////////////////////////////////////////////
  // guidance listener
  //////////////////////////////////////////////////////////////////////////////////////////////////////////

  
  /**
   * listener for guidance events
   */
  public void setGuidanceListener( GuidanceListener l) {
    this.listener = l;
  }

  
  //////////////////////////////////////////////////////////////////////////////////////////////////////////
  // locations and markers
  //////////////////////////////////////////////////////////////////////////////////////////////////////////

  
  /**
   * access to marker overlay renderable
   */
  public MarkerOverlay getMarkerOverlay() {
    return markerOverlay;
  }
  
  
  /**
   * updates the location overlay to reflect a new location
   */
  public void updateLocation(Location l) {
    locationOverlay.updateLocation(l);
  }
  
  
  /**
   * adds a gps location to the location overlay
   */
  public void addGPSLoaction(Location l) {
    locationOverlay.addGPSLocation(l);
  }
  
  
  //////////////////////////////////////////////////////////////////////////////////////////////////////////
  // markers
  //////////////////////////////////////////////////////////////////////////////////////////////////////////

  
  /**
   * adds a marker to the map
   */
  public void addAddressMarker(double x, double y) {
    addAddressMarker(x,y,null);
  }
  
  
  /**
   * adds a marker to the map of a given postal address. a temporary marker "..." is used while searching for the 
   * address
   */
  public void addAddressMarker(double x, double y, OnMarkerListener onMarkerListener) {
    
    // create a dummy marker while searching for the address
    DoublePoint p = new DoublePoint(); 
    // x and y are pixel positions. They are converted in place to map coordinates before the
    // placeholder marker is created.
    p.x = x; p.y = y;
    mapComponent.screenToMap(p);
    final StringMarker m1 = new StringMarker(p.x,p.y,"...", MARKER_COLOR_DEFAULT);
    addUserMarker(m1);
    
    // try to find the postal address
    mapComponent.findAddress(p.x, p.y, new GuidanceOnPostalAddressListener(this, m1, p, onMarkerListener));
  }

  
  /**
   * enables the user markers for this module
   */
  public void enableMarker(boolean value) {
    if(value) {
      // The same ordering as for the location overlay: attach the component before adding, detach
      // it after removing.
      markerOverlay.setMapComponent(mapComponent);
      mapComponent.addOverlayRenderable(markerOverlay);
    } else {
      mapComponent.removeOverlayRenderable(markerOverlay);
      markerOverlay.setMapComponent(null);
    }
  }
  
  
  /**
   * enables the correction of the map view to display the current gps position as the map center
   */
  public void enableShowPosition(boolean r) {
    showPosition = r;
  }
  
  
  /**
   * enables tracking of the current heading. the rotation will be set so that the current heading is showing upwards
   * if r is set to true.
   */
  public void enableTrackPosition(boolean r) {
    trackPosition = r;
  }
  
  
  /**
   * adds a marker to the map
   */
  public void addMarker(Marker m) {
    markerOverlay.addMarker(m);
  }
  
  
  /**
   * updates the markers on the map
   */
  public void updateMarkers() {
    markerOverlay.requestRendering();
  }
  
  
  /**
   * tries to find a marker at the given pixel position. if no marker is found at the position
   * null is returned. 
   * @return marker found at the given position or null if no marker found 
   */
  public Marker getMarkerAt(double x, double y) {
    return markerOverlay.getMarkerAt(mapComponent.getRenderEngine(), x, y);
  }
  
  
  /**
   * @return the number of user markers stored currently.
   */
  public int getUserMarkerNum() {
    return userMarkers.size();
  }
  
  
  /**
   * @return user marker at the given position
   */
  public Marker getUserMarker(int index) {
    return (Marker)userMarkers.elementAt(index);
  }
  
  
  /**
   * tries to find a marker at the given pixel position. if no marker is found at the position
   * null is returned
   * @return marker found at the given position or null if no marker found 
   */
  public StringMarker getStringMarkerAt(double x, double y) {
    Marker m = getMarkerAt(x, y);
    
    if(m instanceof StringMarker)
      m = (StringMarker)m;
    else
      m = null;
    
    return (StringMarker)m;
  }


  /**
   * return the bookmark marker with the given id or null if none
   */
  public BookmarkMarker getBookmarkMarker(int bookmark_id) {
    for(int i=0; i<bookmarkMarkers.size(); i++) {
      Marker m = (Marker)bookmarkMarkers.get(i);
      if(m instanceof BookmarkMarker) {
        BookmarkMarker bm = (BookmarkMarker)m;
        if(bm.id==bookmark_id)
          return bm;
      }
    }
    return null;
  }
  
  
  /**
   * checks if the specified marker is a current user marker.
   */
  public boolean isUserMarker(Marker m) {
    return userMarkers.indexOf(m)>=0;
  }
  
  
  /**
   * checks if the specified marker is a current bookmark marker.
   */
  public boolean isBookmarkMarker(Marker m) {
    return bookmarkMarkers.indexOf(m)>=0;
  }
  
  
  /**
   * removes the marker from the map
   */
  public void removeMarker(Marker m) {
    // Route references are cleared so they never point at a marker that is no longer on the map.
    if(m==routeStartMarker)
      routeStartMarker = null;
    if(m==routeEndMarker)
      routeEndMarker = null;
    if(m==routeDescriptionMarker)
      routeDescriptionMarker = null;
    
    userMarkers.remove(m);
    bookmarkMarkers.remove(m);
    
    markerOverlay.removeMarker(m);
  }
  
  
  /**
   * clears all user markers
   */
  public void clearUserMarkers() {
    // The route start and end references are dropped without restoring their marker colors, since
    // those markers leave the map.
    for(int i=0; i<userMarkers.size(); i++)
      markerOverlay.removeMarker((Marker)userMarkers.elementAt(i));
    userMarkers.removeAllElements();
    
    routeStartMarker = null;
    routeEndMarker = null;
  }
  
  
  public static final RenderColor MARKER_COLOR_DEFAULT = RenderColor.WHITE;
  public static final RenderColor MARKER_COLOR_BOOKMARK= new RenderColor(255,255,150);

  
  /**
   * adds a bookmark marker with a label at the specified position.
   */
  public BookmarkMarker addBookmarkMarker(int id, String label, double lon, double lat) {
    BookmarkMarker bookmarkMarker = new BookmarkMarker(id, lon, lat, label, MARKER_COLOR_BOOKMARK);
    addBookmarkMarker(bookmarkMarker);
    return bookmarkMarker;
  }
  
  
  /**
   * adds a marker at the specified position with a label.
   */
  public StringMarker addUserMarker(final String label, double lon, double lat) {
    final StringMarker m = new StringMarker(lon,lat,label, MARKER_COLOR_DEFAULT);
    addUserMarker(m);
    return m;
  }


  /**
   * adds a bookmark marker to the map
   */
  public void addBookmarkMarker(BookmarkMarker m) {
    bookmarkMarkers.add(m);
    addMarker(m);
  }


  /**
   * adds a user marker to the map, removing the oldest one if five markers are present
   */
  public void addUserMarker(Marker m) {
    // remove if limit is reached
    if(userMarkers.size()>=5) {
      Marker firstMarker = (Marker)userMarkers.remove(0);
      removeMarker(firstMarker);
    }      
    userMarkers.add(m);
    addMarker(m);
  }

  
  //////////////////////////////////////////////////////////////////////////////////////////////////////////
  // guidance management
  //////////////////////////////////////////////////////////////////////////////////////////////////////////

  
  /**
   * clears the route and the user markers and reapplies the navigation config
   */
  public void reset() {
    // The route is cleared before the markers. The navigation config is then pushed again, even if
    // unchanged.
    clearRoute();
    
    clearUserMarkers();
    
    mapComponent.setNavigationConfig(navConfig);
  }

  
  /**
   * sets the used measurement system for guidance
   */
  public void setMeasurementSystem(int measurement) {
    if(navConfig.measurement!=measurement) {
      navConfig.measurement = measurement;
      mapComponent.setNavigationConfig(navConfig);
    }
    
    MapLayer ruler = mapComponent.getMapRenderable().getMapLayer("ScaleBar");
    // The instanceof check also covers a missing layer, since getMapLayer may return null.
    if(ruler instanceof ScaleBarLayer) { // this check is to be sure that we only set the units for the real scale bar layer and not something else
      // Measurement systems 1 and 2 are passed through as scale bar units. Any other value uses
      // units 0.
      int r = 0;
      if(measurement==1) 
        r = 1; 
      if(measurement==2) 
        r = 2; 
      ScaleBarLayer sb = (ScaleBarLayer)ruler;
      sb.setUnits(r);
    }
  }
  
  
  /**
   * @return the currently used measurement system
   */
  public int getMeasurementSystem() {
    return navConfig.measurement;
  }
  
  
  /**
   * sets the current vehicle type used to find a route
   */
  public void setVehicleType(int type) {
    if(navConfig.vehicleType!=type) {
      navConfig.vehicleType = type;
      mapComponent.setNavigationConfig(navConfig);
    }
  }
  
  
  /**
   * returns the current vehicle type used to find a route
   */
  public int getVehicleType() {
    return navConfig.vehicleType;
  }
  
  
  /**
   * sets the type of route optimization
   */
  public void setOptimizationType(int type) {
    if(navConfig.optType!=type) {
      navConfig.optType = type;
      mapComponent.setNavigationConfig(navConfig);
    }
  }
  
  
  /**
   * returns the current optimization type setting
   */
  public int getOptimizationType() {
    return navConfig.optType;
  }
  
  
  /**
   * sets the current locale for the guidance texts.
   * Set both parameters to null to enable the default language. 
   */
  public void setLocale(String language, String region) {
    // The config is pushed unless all four values are null, or unless the stored language and
    // region are both non-null and equal to the new ones.
    if((language!=null || navConfig.guidanceLanguage!=null || region!=null || navConfig.guidanceRegion!=null) && (navConfig.guidanceLanguage==null || (!navConfig.guidanceLanguage.equals(language) || (navConfig.guidanceRegion==null || !navConfig.guidanceRegion.equals(region))))) {
      navConfig.guidanceLanguage = language;
      navConfig.guidanceRegion = region;
      mapComponent.setNavigationConfig(navConfig);
    }
  }
  
  
  /**
   * @return the current guidance language or null if default 
   */
  public String getLanguage() {
    return navConfig.guidanceLanguage;
  }
  
  
  /**
   * @return the current guidance region or null if default 
   */
  public String getRegion() {
    return navConfig.guidanceRegion;
  }
  
  
  /**
   * changes the guidance verbosity.
   */
  public void setGuidanceVerbosity(int v) {
    if(navConfig.guidanceVerbosity!=v) {
      navConfig.guidanceVerbosity = v;
      mapComponent.setNavigationConfig(navConfig);
    }
  }
  
  
  /**
   * returns the current guidance verbosity.
   */
  public int getGuidanceVerbosity() {
    return navConfig.guidanceVerbosity;
  }
  
  
  public void setLocationIcon(VectorImage image, double scale) {
    this.locationOverlay.setIcon(image, scale);
  }
  
  
  /**
   * set the images to render a location in guidance or simulation
   * 
   * @param mainImage main image to render
   * @param shadowImage image to render a shadow of the main image
   * @param scale scale for the images
   * @param perspective if to render with perspective distortion
   * @param rotate if the images should be rotated with car orientation
   */
  public void setLocationIcon(VectorImage mainImage, VectorImage shadowImage, double scale, boolean perspective, boolean rotate) {
    locationOverlay.setIcon(mainImage, shadowImage, scale, perspective, rotate);
  }
  
  
  //////////////////////////////////////////////////////////////////////////////////////////////////////////
  // route management
  //////////////////////////////////////////////////////////////////////////////////////////////////////////


  /**
   * marks a new start for guidance. the marker parameter can be null to reset the start.
   */
  public void setRouteStartMarker(final StringMarker m) {
    // The previous start marker gets its normal color back: the bookmark color for bookmarks,
    // white otherwise.
    if(routeStartMarker!=null) {
      if(routeStartMarker instanceof BookmarkMarker)
        routeStartMarker.setColor(MARKER_COLOR_BOOKMARK);
      else
        routeStartMarker.setColor(MARKER_COLOR_DEFAULT);
    }
    if(m!=null)
      m.setColor(routeStartColor);
    
    routeStartMarker = m;
    
    // A changed start makes the current route invalid, so it is removed. The end marker setter
    // keeps the route and resets the statistics instead.
    removeRoute();
    updateMarkers();
  }
  
  
  /**
   * @return the current start marker for guidance or null if none set
   */
  public StringMarker getRouteStartMarker() {
    return routeStartMarker;
  }
  
  
  /**
   * @return the current destination marker for guidance or null if none set
   */
  public StringMarker getRouteEndMarker() {
    return routeEndMarker;
  }
  
  
  /**
   * @return true if the current route mode is cruise mode - guidance without destination
   */
  public boolean isCruiseMode() {
    return routeEndMarker==null; 
  }

  
  /**
   * marks a new destination for guidance. the marker parameter can be null to remove the destination.
   */
  public void setRouteEndMarker(final StringMarker m) {
    if(routeEndMarker!=null) {
      if(routeEndMarker instanceof BookmarkMarker)
        routeEndMarker.setColor(MARKER_COLOR_BOOKMARK);
      else
        routeEndMarker.setColor(MARKER_COLOR_DEFAULT);
    }
    if(m!=null)
      m.setColor(routeEndColor);
    
    routeEndMarker = m;
    
    updateMarkers();
    // A new destination restarts the time and distance counted for this guidance.
    resetGuidanceStatistics();
  }
  
  
  /**
   * recalculates the current route with exchanged start and destination. The start and destination
   * markers must not be null - otherwise nothing is done.
   */
  public void revertRoute() {
    if(routeStartMarker!=null && routeEndMarker!=null) {
      StringMarker startM = routeEndMarker;
      StringMarker endM = routeStartMarker;
      // Nulling the fields first keeps the setters from recoloring the swapped markers with the
      // bookmark or default color as the previous route markers.
      routeStartMarker = null;
      routeEndMarker = null;
      
      setRouteStartMarker(startM);
      setRouteEndMarker(endM);
      calculateRoute();
    }
  }
  
  
  /**
   * recalculates the route to the current destination marker
   */
  protected void reroute() {
    // The timestamp is updated even in cruise mode, where no route is calculated.
    lastRerouteTime = System.currentTimeMillis();
    if(routeEndMarker!=null) {
      abortRouteCalc();
      removeRoute();
      if(animationTask!=null)
        animationTask.updateRoute();

      // Only the target is filled in here. Unlike calculateRoute(StringMarker, StringMarker), no
      // source is set.
      routingTask = new RoutingTask();
      routingTask.target = new DoublePoint(routeEndMarker.lon,routeEndMarker.lat);
      routingTask.targetText = routeEndMarker.getText();
      
      if(listener!=null)
        listener.onRouteCalcStart(routingTask);
      mapComponent.calculateRoute(routingTask, new GuidanceRoutingTaskListener(this, routingTask));
    }
  }
  
  
  /**
   * removes markers and routes
   */
  public void clearRoute() {
    setRouteStartMarker(null);
    setRouteEndMarker(null);
    removeRoute();
  }
  
  
  public void removeRoute() {
    if(route!=null) {
      // disable current description marker - the route features will be removed
      showRouteDescription(-1);
      route = null;
      
      // remove route feature
      mapComponent.getMapRenderable().removeDynamicFeature((long)FEATURE_ID_ROUTE);
      // The map is redrawn whenever a route is removed.
      mapComponent.requestMapUpdate(); // a change in the route always updates the map component
      
      if(listener!=null)
        listener.onRouteClear();
    }
  }
  
  
  /**
   * starts a new route calculation between the current start and end markers. nothing is done if one of them is not set
   */
  public void calculateRoute() {
    if(routeStartMarker!=null && routeEndMarker!=null) {

      // reset current route
      abortRouteCalc();
      removeRoute();
      
      // start new route calculation
      calculateRoute(routeStartMarker, routeEndMarker);
      if(listener!=null)
        listener.onRouteCalcStart(routingTask);
    }
  }


  /**
   * starts a new route calculation from the specified start to the specified end marker
   */
  protected void calculateRoute(StringMarker startMarker, StringMarker endMarker) {
    routingTask = new RoutingTask();
    routingTask.source = new DoublePoint(startMarker.lon,startMarker.lat);
    routingTask.sourceText = startMarker.getText();
    routingTask.target = new DoublePoint(endMarker.lon,endMarker.lat);
    routingTask.targetText = endMarker.getText();
    mapComponent.calculateRoute(routingTask, new GuidanceRoutingTaskListener(this, routingTask));
  }


  /**
   * if true, there is a pending routing job in the system
   */
  public boolean isCalculatingRoute() {
    // A routing task stays set after it was started, so this reports whether one was ever started.
    return routingTask!=null;
  }
  
  
  /**
   * aborts the currently calculating route, if any
   */
  public void abortRouteCalc() {
    // The task is only asked to abort; the reference is kept.
    if(routingTask!=null)
      routingTask.abort();
  }
  
  
  /**
   * sets the current calculated route or null to clear the route and its markers. if a description is active, it is reset.
   */
  public void setRoute(RouteFeature route) {
    if(route!=null)
      this.route = route;
    
    if(route==null) {
      // A null route also clears the start and end markers.
      clearRoute(); // remove the markers from the map
    } else {
      // add the new route to the map
      route.id = FEATURE_ID_ROUTE;
      route.type = "route";
      mapComponent.getMapRenderable().addDynamicFeature(route);
      
      // we start guidance really from scratch here
      showRouteDescription(-1);
      // Setting this to -1 lets the first maneuver of the new route reset the far, soon and near
      // flags.
      lastManeuverPointIndex = -1;
    }
  }
  
  
  /**
   * returns the current route feature.
   */
  public RouteFeature getRoute() { return route; }
  
  
  //////////////////////////////////////////////////////////////////////////////////////////////////////////
  // guidance
  //////////////////////////////////////////////////////////////////////////////////////////////////////////

  
  /**
   * sets the location producer - a running guidance is stopped.
   * The guidance must be restarted if necessary in this case.
   */
  public void setLocationProducer(LocationProducer location) {
    // The animation task and the tracker are attached to the old producer, so both are stopped
    // first. The caller must restart guidance.
    stopGuidance(); // start will be called manually
    disableSimpleTracker();
    
    this.locationProducer = location;
    
    // we need to recalculate the trackable locations - in case we are in a non guidance state
    mapComponent.resetLocations();
  }


  /**
   * returns the current location producer
   */
  public LocationProducer getLocationProducer() {
    return locationProducer;
  }
  
  
  /**
   * @return true if guidance is running
   */
  public boolean isGuidance() {
    // Guidance is considered running exactly while an animation task exists.
    return animationTask!=null;
  }
  
  
  /**
   * resets the guidance statistics - time and distance.
   */
  public void resetGuidanceStatistics() {
    guidanceStartTime = System.currentTimeMillis();
    guidanceDistance = (double)0;
  }
  
  
  /**
   * updates the complete traveled distance since the start of the guidance
   */
  public void updateGuidanceDistance(Location l) {
    long t = System.currentTimeMillis();
    
    // calculate distance every second
    if(t-lastDistanceCalcTime>=1000L) {
      lastDistanceCalcTime = t;
      
      // first distance of the session - no reference for diff
      if(guidanceDistance==(double)0) {
        // A distance of exactly 0 means no reference point has been taken yet. Double.MIN_VALUE is
        // the smallest positive double, so it marks the reference as set without adding any real
        // distance. resetGuidanceStatistics sets the total back to 0, so the next fix becomes the
        // new reference.
        guidanceDistance = Double.MIN_VALUE; // set non 0 value to indicate the reference is set
        lastDistanceCalcX = l.posX;
        lastDistanceCalcY = l.posY;
        return;
      }
      // update distance
      double diff = GeometryUtils.sphereDistanceDeg(lastDistanceCalcX, lastDistanceCalcY, l.posX, l.posY) * 6.371009E06;
      guidanceDistance+=diff;
      lastDistanceCalcX = l.posX;
      lastDistanceCalcY = l.posY;
    }
  }


  /**
   * starts a replay of the given gpx file as location source and starts the guidance.
   * @param filename the gpx file to be loaded
   * @param offset the start offset of the playback, used if greater than 0
   */
  public void startGPXLogSimulation(String filename, int offset) throws Exception {
    // create configuration for simulation
       GPXSimulator gpxSim = new GPXSimulator(mapComponent, filename);
       if(offset>0)
         gpxSim.setStartOffset(offset);
       
       // This stops any running guidance and simple tracker before the simulator becomes the
       // location source.
       setLocationProducer(gpxSim);
       Hashtable tags = gpxSim.getTags();
       
       // create guidance targets according to the tags from gpx file
       if(tags!=null) {
         // A missing latitude or longitude tag makes parseDouble throw. Any parse failure falls
         // back to cruise mode without a destination.
         try {
           double lon = Double.parseDouble((String)tags.get(TAG_TARGET_LON));
           double lat = Double.parseDouble((String)tags.get(TAG_TARGET_LAT));
           String label = (String)tags.get(TAG_TARGET_LABEL);
           String vehicleType = (String)tags.get(TAG_VEHICLE_TYPE);
           // The vehicle and optimization types are applied only when present, and before the
           // destination marker is set.
           if(vehicleType!=null)
             setVehicleType(Integer.parseInt(vehicleType));
           String optimizationType = (String)tags.get(TAG_OPTIMIZATION_TYPE);
           if(optimizationType!=null)
             setOptimizationType(Integer.parseInt(optimizationType));
           setRouteEndMarker(addUserMarker(label, lon, lat));
         } catch(Exception ex) {
           setRouteEndMarker(null);
         }
       } else {
         setRouteEndMarker(null);
       }
       
       startGuidance();
  }
  
  
  
  /**
   * sets a selected marker as new destination of the current route and starts the guidance. 
   */
  public void startGuidance(final StringMarker m) {
    // Clearing the start marker also removes the current route.
    setRouteStartMarker(null);
    setRouteEndMarker(m);
    startGuidance();
  }
  
  
  /**
   * starts the current guidance using the current location producer. nothing is done if none is set. 
   */
  public void startGuidance() {
    disableSimpleTracker(); // not longer needed 
    
    if(locationProducer!=null) {
      if(listener!=null)
        listener.onGuidanceStart();

      enableLocationOverlay(true);
      showAccuracy(false);
      
      // The task is created and attached only once per guidance. Repeated calls only refresh the
      // route and redraw.
      if(animationTask==null) {
        animationTask = new GuidanceAnimationTask(this, autoZoom);
        locationProducer.addLocationListener(animationTask, 1);
      }
      
      // Tiled loading stays on only during guidance; stopGuidance turns it off again.
      mapComponent.getFeatureDatabase().enableTiledLoading(true);
      mapComponent.requestLoading();
      
      animationTask.updateRoute();
      
      // request a map update driven by the animation task
      mapComponent.requestMapUpdate(animationTask);
      
      // The log starts last, after the destination and producer are in place, so its tags reflect
      // the current target.
      startGPXLog();
    }
  }
  
  
  protected void checkManeuverMessage(GuidanceData gData) {
    WayDescriptionItem curItem = gData.curItem;
    double manDistance = gData.manDistance;
    double speed = gData.speed;
    // Items whose maneuver point lies before the last announced one are ignored. A later maneuver
    // point resets all three prompt flags, so each of far, soon and near fires at most once per
    // maneuver.
    if(curItem.crossing.pointIndex>=lastManeuverPointIndex) {
      if(lastManeuverPointIndex<curItem.crossing.pointIndex) {
        lastManeuverPointIndex = curItem.crossing.pointIndex;
        farMessage = false;
        soonMessage = false;
        nearMessage = false;
      }
      
      // speed-based way-description prompt time estimation
      double promptTime;
      // if speed is zero, no time based prompt is triggered
      if(speed==(double)0)
        promptTime = Double.MAX_VALUE;
      else
        promptTime = manDistance/speed;
      // This is the distance left after two more time units at the current speed: 100 at speed 15
      // gives 70. Negative results are clamped to -1. The item is changed in place before it is
      // passed to the listener.
      curItem.distanceToManeuver = manDistance - speed*2;
      if(curItem.distanceToManeuver<(double)0)
        curItem.distanceToManeuver = -1;
      // The far prompt also needs more than 800 of distance, so short maneuver gaps never get a
      // far prompt even when the time window matches.
      if(!farMessage && (60<=promptTime && promptTime<=90) && manDistance>800) {
        if(listener!=null)
          listener.onManeuverMessage(curItem, farTextConfig);
        farMessage = true;
      }
      // At speeds of 2 or less the time estimate is not usable. The soon prompt then fires when
      // the distance is between 200 and 300.
      if(!soonMessage && ((10<=promptTime && promptTime<=20) || (speed<=2 && (200<=manDistance && manDistance<=300)))) {
        if(listener!=null)
          listener.onManeuverMessage(curItem, soonTextConfig);
        soonMessage = true;
      } 
      // The near prompt fires at 5 time units or less, or, when slow, within a distance of 25.
      if(!nearMessage && (promptTime<=5 || (speed<=2 && manDistance<=25))) {
        if(listener!=null)
          listener.onManeuverMessage(curItem, nearTextConfig);
        nearMessage = true;
      }
    }
  }
  


  /**
   * stops the current guidance
   */
  public void stopGuidance() {
    if(isGuidance()) {
      enableLocationOverlay(false);
      mapComponent.getFeatureDatabase().enableTiledLoading(false);
      mapComponent.getMapRenderable().setAnimationTask(null);
      // The task is detached from the producer before the reference is dropped. isGuidance turns
      // false after this.
      locationProducer.removeLocationListener(animationTask);
      animationTask = null;
      if(listener!=null)
        listener.onGuidanceStop();
      
      stopGPXLog();
    }
  }
  
  
  //////////////////////////////////////////////////////////////////////////////////////////////////////////
  // guidance way description
  //////////////////////////////////////////////////////////////////////////////////////////////////////////

  
  /**
   * show the given description item or remove the marker if no description item is given
   */
  public void showRouteDescription(int index) {
    if(routeDescriptionMarker!=null) {
      removeMarker(routeDescriptionMarker);
      routeDescriptionMarker = null;
    }
    
    routeDescriptionIndex = index;
    // A non-negative index requires a current route with a way description. The map is then moved
    // to center on the maneuver crossing.
    if(index>=0) {
      WayDescriptionItem wayDesc = route.getGuidanceWayDescription().getItem(index);
      
      String description;
      // Without a listener a fixed placeholder label is shown.
      if(listener!=null)
        description = listener.createManeuverLabel(wayDesc);
      else
        description = "<description>";
      
      routeDescriptionMarker = new StringMarker(wayDesc.crossing.longitude,wayDesc.crossing.latitude,description,MARKER_COLOR_DEFAULT);
      addMarker(routeDescriptionMarker);
      
      DrawPointTransformation transformation = mapComponent.getMapNavigator().getTransformation();
      transformation.setPosition(wayDesc.crossing.longitude, wayDesc.crossing.latitude);
      mapComponent.getMapNavigator().setTransformation(transformation);
    }
  }
  
  
  /**
   * step forward in the route description  
   */
  public void nextRouteDescription() {
    if(route!=null) {
      WayDescription wayDesc = route.getGuidanceWayDescription();
      if(wayDesc!=null && wayDesc.getNumOfItems()>0) {
        // With no description shown, stepping forward starts at the first item. The last item is
        // never passed.
        if(routeDescriptionMarker==null)
          showRouteDescription(0);
        else if(routeDescriptionIndex<wayDesc.getNumOfItems()-1)
          showRouteDescription(routeDescriptionIndex+1);
      }
    }
  }
  
  
  /**
   * step backward in the route description  
   */
  public void previousRouteDescription() {
    if(route!=null) {
      WayDescription wayDesc = route.getGuidanceWayDescription();
      if(wayDesc!=null && route!=null && wayDesc!=null && wayDesc.getNumOfItems()>0) {
        // With no description shown, stepping back starts at the last item. Index 0 is never
        // passed.
        if(routeDescriptionMarker==null)
          showRouteDescription(wayDesc.getNumOfItems()-1);
        else if(routeDescriptionIndex>0)
          showRouteDescription(routeDescriptionIndex-1);
      }
    }
  }
  
  
  public void dispose() {
    // Guidance is stopped before the tracker, so the location producer is detached from both.
    stopGuidance();
    disableSimpleTracker();
  }    
  
}
