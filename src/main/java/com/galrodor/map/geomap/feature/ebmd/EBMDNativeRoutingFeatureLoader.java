/*
 * Plans a route with the native MicroMap router and turns the result into a RouteFeature that
 * carries the route shape and a crossing-by-crossing description. The two-argument constructor
 * creates a native router, path and point that every routing run reuses, and dispose frees them.
 * setNavigationConfig reads the routing profiles and guidance files into ebmdNavProfile and
 * wayDescriptionConfig, and calculateRoute depends on both. calculateRoute configures the router,
 * steps it while reporting progress, copies the path into umapPath, and then builds the crossing
 * description from a temporary path description and the shape from umapPath.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Debug;
import com.galrodor.jni.MicroMap.MicroMapAPI;
import com.galrodor.jni.MicroMap.MicroMapLoader;
import com.galrodor.jni.MicroMap.UMAP_Path;
import com.galrodor.jni.MicroMap.UMAP_PathDesc;
import com.galrodor.jni.MicroMap.UMAP_Point;
import com.galrodor.jni.MicroMap.UMAP_Router;
import com.galrodor.map.geomap.feature.navigation.CrossingDescription;
import com.galrodor.map.geomap.feature.navigation.CrossingDescriptionItem;
import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.feature.navigation.LocationTask;
import com.galrodor.map.geomap.feature.navigation.LocationTaskListener;
import com.galrodor.map.geomap.feature.navigation.NavigationConfig;
import com.galrodor.map.geomap.feature.navigation.NavigationFeatureLoader;
import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.feature.navigation.RoutingTask;
import com.galrodor.map.geomap.feature.navigation.RoutingTaskListener;
import com.galrodor.map.geomap.feature.navigation.WayDescriptionConfig;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;

import java.io.File;
import java.io.InputStream;

/**
 * This class implements a NavigationFeatureLoader using the native
 * MicroMap router.
 */
@SuppressWarnings("nls")
public class EBMDNativeRoutingFeatureLoader extends EBMDNativeNameFeatureLoader
   implements NavigationFeatureLoader
   {

   /**
    * File.separator joins the folder to the file name, so resources are looked up through the
    * locator with the platform's separator.
    */
   private static final String ROUTING_DIR =
      "routing" + File.separator;
   private static final String ROUTING_CONFIG =
      ROUTING_DIR + "routing_config.xsv";

   private static final String GUIDANCE_DIR =
      "guidance" + File.separator;
   private static final String GUIDANCE_SHORTCUTS =
      GUIDANCE_DIR + "guidance_shortcuts.csv";
   /**
    * Only a prefix: readDescriptionConfig appends the mode and ".xsv", which gives
    * "guidance/guidance_rules_feet.xsv" for vehicle type 1 where the separator is '/'.
    */
   private static final String GUIDANCE_RULES =
      GUIDANCE_DIR + "guidance_rules_";

   /** the current navigation profile */
   protected EBMDNavigationProfile ebmdNavProfile =
      new EBMDNavigationProfile();

   /** the MicroMap router */
   protected UMAP_Router umapRouter = null;
   
   /** an empty UMAP path instance used as target of router */
   protected UMAP_Path umapPath = null;

   /** an empty point used for accessing the path data */
   private UMAP_Point umapP1 = null;


   /** the configuration of the description to generate */
   private WayDescriptionConfig wayDescriptionConfig = null;


   /** flag to indicate that the routing config must be re-read */
   boolean updateRoutingConfig = false;

   /**
    * This is the default constructor called when creating instances
    * dynamically.
    */
   public EBMDNativeRoutingFeatureLoader()
      {
      }


   /**
    * This constructor also creates the native router, path and point.
    * @param  name   passed to the super constructor
    * @param  cacheSize   passed to the super constructor
    */
   public EBMDNativeRoutingFeatureLoader(String name, int cacheSize)
      {
      // The router and path are created against the inherited umapDatabase, so the super
      // constructor has to run first.
      super(name, cacheSize);
      this.umapRouter = MicroMapAPI.routerNew(this.umapDatabase);
      this.umapPath = MicroMapAPI.pathNew(this.umapDatabase);
      // Scratch point that getRouteShape overwrites for every path point it reads.
      this.umapP1 = MicroMapAPI.pointNew();
      }



   /**
    * This method is to be implemented to free additional resources,
    *  especially those in this loader class.
    */
   public void dispose()
      {
      // Each handle is freed once and then set to null, so a second dispose, or a loader made with
      // the default constructor, frees nothing twice. The super class is disposed last because the
      // router and path were created from its database.
      if(this.umapRouter != null)
         {
         MicroMapAPI.routerFree(this.umapRouter);
         this.umapRouter = null;
         }
      if(this.umapPath != null)
         {
         MicroMapAPI.pathFree(this.umapPath);
         this.umapPath = null;
         }
      if(this.umapP1 != null)
         {
         MicroMapAPI.pointFree(this.umapP1);
         this.umapP1 = null;
         }
      super.dispose();
      }


   /**
    *  locations are not used by this loader
    */
   public void addLocation(Location location)
      {
      }

   /**
    *  location lookup is not supported, the listener is told it failed
    */
   public void getLocation(LocationTask location, LocationTaskListener listener)
      {
      // A null listener is accepted and simply gets no callback.
      if(listener != null) listener.finished(false);
      }


   /**
    *  nothing to reset, locations are not used by this loader
    */
   public void resetLocations()
      {
      }


   /**
    * set the navigation parameters
    */
   public void setNavigationConfig(NavigationConfig config)
      {
      // config must not be null, because toString is called on it before anything else.
      Debug.output("navigation config: " + config.toString() +
         "  update: " + updateRoutingConfig);
      // readDescriptionConfig calls readRoutingConfig again. While updateRoutingConfig is true the
      // profiles are therefore read twice per call, because nothing here clears the flag.
      this.readRoutingConfig();
      this.readDescriptionConfig(config);
      }


   /**
    * calculate the route
    * @return  true, if a route was found and a description was generated
    */
   public boolean calculateRoute(RoutingTask task, RoutingTaskListener listener)
      {
      MicroMapLoader.logTrace("  --> route planning");
      int ico;
      float lastProgress;
      DoublePoint source = task.source;
      DoublePoint target = task.target;
      double len;
      RouteFeature result;

      // Clears the start and destination points and any result of the previous run, because the
      // router instance is shared across calls.
      MicroMapAPI.routerClear(this.umapRouter);
      Debug.output("calculate route with mode " +
         this.ebmdNavProfile.getConfig().getVehicleTypeString());

      // get the route profile
      String rprof = this.ebmdNavProfile.getRoutingProfile(task);
      // Without a profile string the method returns false and the listener never gets a finished
      // call; the same holds for every later false return.
      if(rprof == null)
         {
         Debug.error("could not create router configuration, missing files?");
         return false;
         }

      // configure the routing profile
      MicroMapAPI.routerConfigure(this.umapRouter, rprof);

      // now start routing
      MicroMapAPI.routerAddStartPoint(this.umapRouter, source.x, source.y,
          task.sourceSearchRadius, 10);
      // The destination is snapped within task.targetSearchRadius, in the same way as the start
      // point.
      MicroMapAPI.routerAddDestinationPoint(this.umapRouter, target.x, target.y,
          task.targetSearchRadius, 10);
      Debug.output("source: " + source + "  (r=" + task.sourceSearchRadius + ")");
      Debug.output("target: " + target + "  (r=" + task.targetSearchRadius + ")");
      Debug.output("profile: " + rprof);
      MicroMapAPI.routerStart(this.umapRouter);
      lastProgress = 0;
      listener.progress(lastProgress);
      // routerStep is called with 100 for as long as it returns true, and ico grows by 100 per
      // call, so it counts the requested iterations.
      for (ico=0; MicroMapAPI.routerStep(this.umapRouter, 100);
         ico+=100)
         {
         // produce the progress output;
         float progress = (float)MicroMapAPI.routerGetProgress(this.umapRouter);
         // Progress is reported only after it has risen by at least 0.01 since the last report.
         // For example, 0.005 is not reported, 0.012 is, and the next report then needs at least
         // 0.022.
         if(progress >= lastProgress + 0.01)
            {
            Debug.output("router progress: " + progress +
               " (itearations: " + ico + ")");
            listener.progress(progress);
            lastProgress = progress;
            }
         // The abort check runs before the iteration limit, so a user abort is logged as an
         // interruption rather than as the limit.
         if(task.isAborted()) // interrupted
            {
            Debug.warning("  routing interrupted");
            return false;
            }
         // ico equals 100000 on the pass after 1000 earlier successful steps, so the run is
         // abandoned at that point even if the router has not finished.
         if(ico>=100000)
            {
            Debug.warning("  routing stopped at " + progress + "%, " +
               100000 + " iterations reached");
            return false;
            }
         }
      // Completion is always reported as 100 once the stepping loop ends normally, whether or not
      // a route was found.
      listener.progress(100.0f);
      Debug.output("router status: " +
                 MicroMapAPI.routerGetStatus(this.umapRouter));

      // now get the path
      if(!MicroMapAPI.routerHasResult(this.umapRouter))
         {
         Debug.warning("  no route found");
         return false;
         }
      // The result is copied into the reused umapPath, which getRouteShape reads further down, so
      // the path must be fetched before the shape is built.
      MicroMapAPI.routerGetPath(this.umapRouter, this.umapPath);
      MicroMapAPI.pathModifyBegin(umapPath, true, false, true);
      MicroMapAPI.pathModifyEnd(umapPath, true, false, true);
      Debug.output("ROUTING:   ready");
      if(task.isAborted()) // interrupted
         {
         Debug.warning("  routing aborted");
         return false;
         }

      // now get the description
      Debug.output("ROUTING:  generate path description");
      // This path description is created fresh for each run and freed once the crossing
      // description has been built from it.
      UMAP_PathDesc pd = MicroMapAPI.pathDescNew(this.umapPath, true,
               this.ebmdNavProfile.getAllowedTypeCodesString());
      Debug.output("ROUTING:   ready");

      // compute the total distance
      len = MicroMapAPI.pathDescGetLength(pd);
      // The length is only logged. Distances in the result come from the per-item values read in
      // generateCrossingDescription.
      Debug.output("  route with length " + len + " found");
      result = new RouteFeature();
      result.setWayDescriptionConfig(this.wayDescriptionConfig);

      // get the real description
      String navModeStr = this.ebmdNavProfile.getConfig().getVehicleTypeString();
      Debug.output("ROUTING: get real way description for " + navModeStr);
      // Filtering by the vehicle type string happens before items are read, so the description
      // lists only the filtered points; rawIndex keeps each point's unfiltered position.
      MicroMapAPI.pathDescFilter(pd, navModeStr);
      result.crossingDescription = this.generateCrossingDescription(pd);
      Debug.output("ROUTING:   ready");

      // pd is freed before the shape is built, which works because getRouteShape reads umapPath
      // and not pd.
      MicroMapAPI.pathDescFree(pd);
      result.shape = this.getRouteShape();
      result.sourceText = task.sourceText;
      result.targetText = task.targetText;

      // A late abort throws away the finished result, and the listener is not told.
      if(task.isAborted()) // interrupted
         {
         Debug.warning("  routing aborted");
         return false;
         }
      listener.finished(result);
      MicroMapLoader.logTrace("  <-- route planning");
      return true;
      }


   /**
    * set the flag to indicate that the routing profile config files
    * must be re-read before the next routing run
    */
   public void setUpdateRoutingConfig(boolean update)
      {
      this.updateRoutingConfig = update;
      }


   /**
    * read the global routing configuration
    */
   private void readRoutingConfig()
      {
      // Files are read on the first call, when no description config exists yet, or whenever the
      // update flag is set. Otherwise the profiles read earlier stay in use.
      if(this.wayDescriptionConfig == null || this.updateRoutingConfig)
         {
         // Creating the config here guarantees that readDescriptionConfig can use
         // wayDescriptionConfig without a null check.
         if(this.wayDescriptionConfig == null)
            this.wayDescriptionConfig = new WayDescriptionConfig();
         try {
            // read the routing profiles
            InputStream cstream = locator.getStream(ROUTING_CONFIG);
            // A missing file or a read error is only logged, and ebmdNavProfile keeps whatever
            // profiles it held before.
            if(cstream == null)
               Debug.error("Could not find file " + ROUTING_CONFIG);
            else this.ebmdNavProfile.readProfiles(cstream);
            }
         catch(Exception e)
            {
            Debug.error("Error while reading routing config", e);
            }
         }
      }


   /**
    * generate the tracker config string for UMAP
    */
   protected String getTrackerConfig()
         {
         String typeCodesStr = this.ebmdNavProfile.getAllowedTypeCodesString();
         // Builds pipe-separated key=value pairs, for example
         // "model=Guidance|...|oneway=true|max_speed=<speed>|uturn=false|<type codes>". The
         // type-code string is appended last, without a key of its own.
         StringBuffer tb = new StringBuffer();
         tb.append("model=Guidance");
         tb.append("|hdop_ignore=1");
         tb.append("|hdop_perc=30");
         tb.append("|time_ignore=4");
         tb.append("|time_perc=1000");
         tb.append( "|start=30" );
         tb.append( "|oneway=" );
         tb.append(this.ebmdNavProfile.considerOnway()?"true":"false");
         tb.append("|max_speed=");
         tb.append(this.ebmdNavProfile.getMaxSpeed());
         // Vehicle types 1 and 2 allow U-turns, and every other type gets uturn=false.
         if(this.ebmdNavProfile.navConfig.vehicleType == 1)
            tb.append( "|uturn=true" );
            else if(this.ebmdNavProfile.navConfig.vehicleType == 2)
               tb.append( "|uturn=true" );
         else tb.append( "|uturn=false" );
         tb.append("|").append(typeCodesStr);
         return tb.toString();
         }


   /**
    * read the guidance description configuration
    */
   private void readDescriptionConfig(NavigationConfig newConfig)
      {
      // oldConfig is the profile's own config object. It is updated in place, so the next call
      // compares against the values applied here.
      NavigationConfig oldConfig = this.ebmdNavProfile.getConfig();
      String guidanceConfig = "car";

      this.readRoutingConfig();

      // check the parameters in config
      if(oldConfig.vehicleType != newConfig.vehicleType ||
         (oldConfig.guidanceLanguage == null ||
            !oldConfig.guidanceLanguage.equals(newConfig.guidanceLanguage)) ||
         (oldConfig.guidanceRegion == null ||
            !oldConfig.guidanceRegion.equals(newConfig.guidanceRegion)))
         {
         oldConfig.vehicleType = newConfig.vehicleType;
         oldConfig.guidanceLanguage = newConfig.guidanceLanguage;
         oldConfig.guidanceRegion = newConfig.guidanceRegion;
         // Vehicle type 1 selects the "feet" rules, and types 4 and every other type select "car".
         switch(newConfig.vehicleType)
            {
            case 1:
               guidanceConfig = "feet";
               break;
            case 4:
               guidanceConfig = "car";
               break;
            default:
               guidanceConfig = "car";
               break;
            }

         if(guidanceConfig == null)
            {
            // no file, use default
            this.wayDescriptionConfig.setDefaultRules();
            }
         else try {
            Debug.output("selected guidance shortcut file:  " + GUIDANCE_SHORTCUTS);
            // A missing shortcut file falls back to the default shortcuts, and the rules are still
            // read afterwards.
            InputStream shortcutsStream = locator.getStream(GUIDANCE_SHORTCUTS);
            if(shortcutsStream == null)
               {
               Debug.error("Could not find file "+GUIDANCE_SHORTCUTS);
               this.wayDescriptionConfig.setDefaultShortcuts();
               }
            else this.wayDescriptionConfig.readShortcuts(shortcutsStream);


            // read the feature description
            String ruleFileName = GUIDANCE_RULES + guidanceConfig + ".xsv";
            Debug.output("selected guidance rule file:  " + ruleFileName);
            // A missing rules file falls back to default rules. Otherwise the rules are read for
            // the new config's language and region.
            InputStream rulesStream = locator.getStream(ruleFileName);
            if(rulesStream == null)
               {
               Debug.error("Could not find file " + ruleFileName);
               this.wayDescriptionConfig.setDefaultRules();
               }
            else if(ruleFileName.endsWith(".xsv"))
               {
               this.wayDescriptionConfig.readRulesExcel(
                              rulesStream, newConfig.guidanceLanguage,
                              newConfig.guidanceRegion);
               }
            else Debug.error("Unknown file suffix for guidance rules");
            }
         catch(Exception e)
            {
            // After an exception the type restriction and merging setting below are still applied
            // to whatever the config holds.
            Debug.error("problem while reading guidance settings!", e);
            }
         // The description config is limited to the type codes the current profile allows, and a
         // null list leaves it unrestricted.
         String[] typeCodes = this.ebmdNavProfile.getAllowedTypeCodes();
         if(typeCodes != null)
            this.wayDescriptionConfig.restrictToAllowedFeatureTypes(typeCodes);

         // automatically switch off merging for foot
         if(newConfig.vehicleType == 1)
            this.wayDescriptionConfig.setMergingAllowed(false);
         else this.wayDescriptionConfig.setMergingAllowed(true);
         }

      // check the guidance verbosity
      if(oldConfig.guidanceVerbosity != newConfig.guidanceVerbosity)
         {
         oldConfig.guidanceVerbosity = newConfig.guidanceVerbosity;
         this.wayDescriptionConfig.setVerbosity(newConfig.guidanceVerbosity);
         }
      // The optimisation type is copied on every call, whether or not anything else changed.
      oldConfig.optType = newConfig.optType;
      }


   /**
    * get the configuration instance
    */
   protected WayDescriptionConfig getWayDescriptionConfig()
      {
      return this.wayDescriptionConfig;
      }


   /**
    * get the shape of the last route
    * @return  shape of the route
    */
   protected DoubleGeometryShape getRouteShape()
      {
      DoubleGeometryShape shape = new DoubleGeometryShape();
      int pointNum = 0;
      double lng;
      double lat;
      // Only meaningful after calculateRoute has filled umapPath. An empty path skips the loop and
      // yields an empty shape.
      if( MicroMapAPI.pathBeginPoints(this.umapPath) )
         do
            {
            // The shared point is overwritten for each point, so its coordinates are copied out
            // before the cursor moves on.
            MicroMapAPI.pathGetPoint(this.umapPath, this.umapP1);
            lng = MicroMapAPI.pointLongitude(this.umapP1);
            lat = MicroMapAPI.pointLatitude(this.umapP1);
            // The first point opens a new line and each following point extends it with a straight
            // segment.
            if(shape.size==0)
               shape.newLine(lng, lat);
               else shape.addLinearCurve(lng, lat);
            pointNum++;
            }while( MicroMapAPI.pathNextPoint(this.umapPath) );
      Debug.output("GUIDANCE:  route shape with " + pointNum + " points found");
      return shape;
      }


   /**
    * generate a description of the last route from the current path
      description.
    * @param  pd  path description
    * @return  a generated crossing description
    */
   protected CrossingDescription generateCrossingDescription(UMAP_PathDesc pd)
      {
      CrossingDescription result = null;
      CrossingDescriptionItem lastItem = null;
      CrossingDescriptionItem item;
      int bco; // branch counter
      long nco; // item counter
      long numOfItems = MicroMapAPI.pathDescGetSize(pd);
      // An empty or negative size returns null rather than an empty description.
      if(numOfItems <= 0) return result;
      result = new CrossingDescription();
      for(nco=0; nco<numOfItems; nco++)
         {
         item = new CrossingDescriptionItem();

         // access geocoordinates
         item.longitude = MicroMapAPI.pathDescGetLongitude(pd,nco);
         item.latitude = MicroMapAPI.pathDescGetLatitude(pd,nco);
         item.pointIndex = (int)MicroMapAPI.pathDescGetPointIndex(pd,nco);
         item.rawIndex = (int)MicroMapAPI.pathDescGetUnfilteredIndex(pd,nco);


         // access distances
         item.absoluteDistance = MicroMapAPI.pathDescGetLengthIndex(pd,nco);
         // The previous item's distance and time are filled in only when the next item is read,
         // because only then is the next absolute distance known. The previous item's typeCode,
         // already set, gives the speed. For example, absolute distances 0 and 150 with speed 10
         // for the first item's type give that item relativeDistance 150 and relativeTime 15, and
         // the second item absoluteTime 15.
         if(lastItem != null)
            {
            lastItem.relativeDistance =
               item.absoluteDistance-lastItem.absoluteDistance;
            double speed = this.ebmdNavProfile.getSpeed(lastItem.typeCode);
            // A zero or negative step gets zero time instead of a division. The last item never
            // gets relative values, because no later item follows it.
            if(lastItem.relativeDistance > 0)
               lastItem.relativeTime = lastItem.relativeDistance/speed;
               else lastItem.relativeTime = 0D;
            item.absoluteTime = lastItem.absoluteTime + lastItem.relativeTime;
            }
         else item.absoluteTime = 0D;

         // angles and direction
         item.absoluteDirection =
            MicroMapAPI.pathDescGetAbsAngle(pd,nco);
         // The last item is given a fixed relative direction of 180 instead of being asked for its
         // angle.
         if(nco == numOfItems-1)
            item.relativeDirection = 180D;
            else item.relativeDirection =
               MicroMapAPI.pathDescGetRelAngle(pd,nco);


         // attribute values
         item.typeCode = MicroMapAPI.pathDescGetTypeCode(pd,nco);
         item.streetName = MicroMapAPI.pathDescGetStreetName(pd,nco);
         item.streetNumber = MicroMapAPI.pathDescGetStreetNumber(pd,nco);
         item.roundaboutNumber =
            MicroMapAPI.pathDescGetRoundaboutNumber(pd,nco);

         // branch values
         item.crossingCounter =
            (int)MicroMapAPI.pathDescGetCrossingIndex(pd,nco);
         item.branchSize = (int)MicroMapAPI.pathDescGetBranchSize(pd,nco);
         item.branchNumber = (int)MicroMapAPI.pathDescGetBranchNumber(pd,nco);
         // Every branch array is sized to branchSize, so all four arrays stay the same length and
         // are indexed together by bco.
         item.branchTypeCode = new String[item.branchSize];
         item.branchRelativeDirection = new double[item.branchSize];
         item.branchAbsoluteDirection = new double[item.branchSize];
         item.branchForbidden = new boolean[item.branchSize];

         for(bco=0; bco<item.branchSize; bco++)
            {
            // branches must be accessed with item number and branch number
            item.branchTypeCode[bco] =
               MicroMapAPI.pathDescGetBranchTypeCode(pd,nco,bco);
            item.branchRelativeDirection[bco] =
               MicroMapAPI.pathDescGetBranchRelAngle(pd,nco,bco);
            item.branchAbsoluteDirection[bco] =
               MicroMapAPI.pathDescGetBranchAbsAngle(pd,nco,bco);
            item.branchForbidden[bco] =
               MicroMapAPI.pathDescGetBranchForbidden(pd,nco,bco);
            }
         result.addItem(item);
         lastItem = item;
         }
      return result;
      }


   }
