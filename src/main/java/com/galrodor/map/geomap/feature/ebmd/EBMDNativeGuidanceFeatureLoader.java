/*
 * Extends the native routing loader with live guidance through the MicroMap native interface.
 * Location fixes go to a guide object. getLocation asks the guide for the matched position,
 * heading, speed, ETA and street data of the current segment. Rerouting runs from the current
 * matched position to a target. When no match on the road network is found, a temporary offroad
 * tracker is built around the nearest allowed features; it is dropped once the guide matches
 * again. Native handles are created only by the constructor taking a prefix and are released in
 * dispose. The four scratch points are shared by every getLocation call.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Debug;
import com.galrodor.jni.MicroMap.MicroMapAPI;
import com.galrodor.jni.MicroMap.MicroMapLoader;
import com.galrodor.jni.MicroMap.UMAP_Guide;
import com.galrodor.jni.MicroMap.UMAP_PathDesc;
import com.galrodor.jni.MicroMap.UMAP_Point;
import com.galrodor.jni.MicroMap.UMAP_Search;
import com.galrodor.jni.MicroMap.UMAP_Tracker;
import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.feature.navigation.LocationTask;
import com.galrodor.map.geomap.feature.navigation.LocationTaskListener;
import com.galrodor.map.geomap.feature.navigation.NavigationConfig;
import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.feature.navigation.RoutingTask;
import com.galrodor.map.geomap.feature.navigation.RoutingTaskListener;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.util.holder.DoubleHolder;

public class EBMDNativeGuidanceFeatureLoader extends EBMDNativeRoutingFeatureLoader
{
	/**
	 * Compared with the distance in metres covered by the one-second look-ahead, so 1 m means 1
	 * m/s.
	 */
	private static final double MIN_SPEED_FOR_DIRECTION=1.0;

	private UMAP_Search locSearch=null;
	private UMAP_Tracker tracker=null;
	/**
	 * Set only while no match on the net is found; it receives the same fixes as the guide, with
	 * an extra accuracy margin.
	 */
	private UMAP_Tracker offroadTracker=null;
	/**
	 * 0 means no offroad search has run since the last net match. -1 means a search found no
	 * nearby feature, which blocks further searches until a net match resets it. Otherwise it
	 * holds the measure of the last of up to ten features found.
	 */
	private double offroadAccuracy=0.0;
	private UMAP_Guide guide=null;
	/**
	 * Scratch points. mp1 gets the matched position and mp2 the point giving the travel direction.
	 * mp3 gets the position one second ahead or the offroad route option. mp4 gets the
	 * look-ahead's second output and then the segment's destination node.
	 */
	private UMAP_Point mp1=null;
	private UMAP_Point mp2=null;
	private UMAP_Point mp3=null;
	private UMAP_Point mp4=null;

	public EBMDNativeGuidanceFeatureLoader()
	{
		super();
	}
	public EBMDNativeGuidanceFeatureLoader(String prefix,int cacheSizeKb)
	{
		super(prefix,cacheSizeKb);
		locSearch=MicroMapAPI.searchNew(umapDatabase,MicroMapAPI.getSEARCH_POLYLINE());
		tracker=MicroMapAPI.trackerNew(umapDatabase);
		// The guide is built on the superclass's router and path plus the tracker created just
		// above, so the tracker must exist first.
		guide=MicroMapAPI.guideNew(umapRouter,tracker,umapPath,"maxForcastTime=30.0 | maxForcastDist=500");
		mp1=MicroMapAPI.pointNew();
		mp2=MicroMapAPI.pointNew();
		mp3=MicroMapAPI.pointNew();
		mp4=MicroMapAPI.pointNew();
	}
	public EBMDNativeGuidanceFeatureLoader(int cacheSizeKb)
	{
		this(null,cacheSizeKb);
	}

	public boolean isDisposed() {return disposed;}

	@Override
	public void dispose()
	{
		if (mp1!=null) {MicroMapAPI.pointFree(mp1);mp1=null;}
		if (mp2!=null) {MicroMapAPI.pointFree(mp2);mp2=null;}
		if (mp3!=null) {MicroMapAPI.pointFree(mp3);mp3=null;}
		if (mp4!=null) {MicroMapAPI.pointFree(mp4);mp4=null;}
		if (guide!=null) {MicroMapAPI.guideFree(guide);guide=null;}
		if (tracker!=null) {MicroMapAPI.trackerFree(tracker);tracker=null;}
		if (offroadTracker!=null) {MicroMapAPI.trackerFree(offroadTracker);offroadTracker=null;}
		if (locSearch!=null) {MicroMapAPI.searchFree(locSearch);locSearch=null;}
		super.dispose();
	}

	@Override
	public void setNavigationConfig(NavigationConfig newConfig)
	{
		super.setNavigationConfig(newConfig);

		String trackerConfig=getTrackerConfig();
		Debug.output("Tracker config: "+trackerConfig);
		// Reconfigures the tracker after the superclass has taken the new config.
		MicroMapAPI.trackerConfigure(tracker,trackerConfig);
	}

	@Override
	public void addLocation(Location location)
	{
		MicroMapLoader.logTrace("--> add location");

		// Widens the reported accuracy by the profile's minimum and clamps at 0; for example, 5 +
		// (-8) gives -3, which becomes 0. Timestamps are converted from milliseconds to seconds.
		double accuracy=location.accuracy;
		accuracy+=ebmdNavProfile.getMinAccuracy();
		if (accuracy<0) {accuracy=0;}

		MicroMapAPI.guideAddSensorData(guide,
										location.posX,location.posY,location.altitude,
										accuracy,
										((double)location.timeStamp)/1000.0,
										2.0,
										8L,
										0,
										false);
		if (offroadTracker!=null)
		{
			MicroMapAPI.trackerAddSensorData(offroadTracker,
											location.posX,location.posY,
											accuracy+offroadAccuracy,
											((double)location.timeStamp)/1000.0,
											2.0,
											8L,
											0,
											false);
		}

		MicroMapLoader.logTrace("<-- add location");
	}

	@Override
	public void resetLocations()
	{
		// Clears only the main tracker; the guide and any offroad tracker keep their data.
		MicroMapAPI.trackerClear(tracker);
	}

	@Override
	public void getLocation(LocationTask task,LocationTaskListener listener)
	{
		MicroMapLoader.logTrace("--> get location");
		double t=((double)task.timeStamp)/1000.0;
		// -3 means no position at all, and accuracy -1 reports that failure. -2 is a position off
		// the net. -1 or higher is on the net, and only then are speed, ETA and the one-second
		// look-ahead read.
		int idx=MicroMapAPI.guideGetPosition(guide,t,0,mp1,mp2,locSearch);
		if (idx==-3)
		{
			task.accuracy=-1.0;
			if (listener!=null) {listener.finished(false);}
			return;
		}
		task.posX=MicroMapAPI.pointLongitude(mp1);
		task.posY=MicroMapAPI.pointLatitude(mp1);
		task.altitude=MicroMapAPI.pointAltitude(mp1);
		int idx2=-3;
		double speed=0;
		double eta=0;
		if (idx>=-1)
		{
			speed=MicroMapAPI.guideGetSpeed(guide,t,0);
			eta=MicroMapAPI.guideGetEta(guide,t,0);
			idx2=MicroMapAPI.guideGetPosition(guide,t+1.0,0,mp3,mp4,null);
		}
		// idx2 starts at -3, so it falls below -1 whenever the look-ahead was not read.
		if ((idx<-1)||(idx2<-1))
		{
			// Searches once per offroad episode: accuracy is set to -1 first, so finding no
			// feature keeps the search from repeating.
			if ((offroadTracker==null)&&(offroadAccuracy>=0))
			{
				offroadAccuracy=-1.0;
				String[] typeCodes=ebmdNavProfile.getAllowedTypeCodes();
				if (typeCodes!=null)
				{
					EBMDNativeVicinityFeatureLoader.EBMDVicinityEnumeration ve;
					ve=new EBMDNativeVicinityFeatureLoader.EBMDVicinityEnumeration(typeCodes,typeCodes.length,task.posX,task.posY,10000.0);
					DoubleHolder measure=new DoubleHolder();
					for(int co=0;co<10;co++)
					{
						if (ve.nextFeature(measure)==null) {break;}
						offroadAccuracy=measure.value;
					}
				}
				if (offroadAccuracy>=0)
				{
					MicroMapLoader.logInfo("create offroad tracker with accuracy "+offroadAccuracy+"m, no position on net found");
					offroadTracker=MicroMapAPI.trackerNew(umapDatabase);
					// Distance model with both directions, u-turns, the profile's top speed and
					// allowed types, seeded with the current position and the found margin.
					StringBuffer tb=new StringBuffer();
					tb.append("model=Distance");
					tb.append("|oneway=false");
					tb.append("|max_speed=");tb.append(ebmdNavProfile.getMaxSpeed());
					tb.append("|uturn=true");
					tb.append("|types=").append(ebmdNavProfile.getAllowedTypeCodesString());
					String trackerProfile=tb.toString();
					Debug.output("offroad tracker profile: "+trackerProfile);
					MicroMapAPI.trackerConfigure(offroadTracker,trackerProfile);
					MicroMapAPI.trackerAddSensorData(offroadTracker,
													task.posX,task.posY,
													offroadAccuracy,
													t,
													2.0,
													8L,
													0,
													false);
				}
			}
			if (offroadTracker!=null)
			{
				MicroMapAPI.trackerGetRouteOptionPosition(offroadTracker,0,mp3);
				task.nextX=MicroMapAPI.pointLongitude(mp3);
				task.nextY=MicroMapAPI.pointLatitude(mp3);
				// Off the net, the view direction is the plain travel direction. The listener
				// still reports success.
				task.dirX=MicroMapAPI.pointLongitude(mp2)-task.posX;
				task.dirY=MicroMapAPI.pointLatitude(mp2)-task.posY;
				task.viewDirX=task.dirX;
				task.viewDirY=task.dirY;
				task.roadDistance=MicroMapAPI.trackerGetRouteOptionDistance(offroadTracker,0);
			}
			else
			{
				// -1 tells the caller that no road distance is known.
				task.roadDistance=-1.0;
			}
			if (listener!=null) {listener.finished(true);}
			return;
		}
		// Back on the net, the offroad tracker is freed and the margin is reset to 0 so that a
		// later loss of the net starts a fresh search.
		if (offroadTracker!=null)
		{
			MicroMapLoader.logInfo("remove offroad tracker, position on net found");
			MicroMapAPI.trackerFree(offroadTracker);
			offroadTracker=null;
		}
		offroadAccuracy=0.0;

		task.dirX=MicroMapAPI.pointLongitude(mp2)-task.posX;
		task.dirY=MicroMapAPI.pointLatitude(mp2)-task.posY;
		task.viewDirX=MicroMapAPI.pointLongitude(mp3)-task.posX;
		task.viewDirY=MicroMapAPI.pointLatitude(mp3)-task.posY;
		task.speed=speed;
		task.remainTime=(eta-t);
		task.roadDistance=0.0;

		// distance in metres on the earth sphere
		double dir_dist=6.371009E06*GeometryUtils.sphereDistanceDeg(task.posX,task.posY,task.posX+task.viewDirX,task.posY+task.viewDirY);
		// sphereDistanceDeg times the mean Earth radius gives metres. A look-ahead under 1 m gives
		// no usable heading, so the travel direction is used instead.
		if (dir_dist<MIN_SPEED_FOR_DIRECTION)
		{
			task.viewDirX=task.dirX;
			task.viewDirY=task.dirY;
		}
		// Reads from the search the guide filled above, using attribute names as stored in the map
		// data.
		task.streetName=MicroMapAPI.searchGetName(locSearch,"Strassenname");
		task.streetNumber=MicroMapAPI.searchGetName(locSearch,"Strassennummer");
		task.maxSpeed=MicroMapAPI.searchGetMaxSpeed(locSearch);
		MicroMapAPI.searchGetDestNode(locSearch,mp4);
		task.nextX=MicroMapAPI.pointLongitude(mp4);
		task.nextY=MicroMapAPI.pointLatitude(mp4);

		if (listener!=null) {listener.finished(true);}
		MicroMapLoader.logTrace("<-- get location");
	}

	@Override
	public boolean calculateRoute(RoutingTask task,RoutingTaskListener listener)
	{
		MicroMapLoader.logTrace("--> calculate route");
		boolean result;
		// A null source means rerouting from the current matched position.
		if (task.source==null)
			result=doRerouting(task,listener);
		else
			result=super.calculateRoute(task,listener);
		MicroMapLoader.logTrace("<-- calculate route: "+result);
		return result;
	}

	public boolean doRerouting(RoutingTask task,RoutingTaskListener listener)
	{
		MicroMapLoader.logTrace("  --> rerouting");
		DoublePoint source=task.source;
		DoublePoint target=task.target;
		Debug.output("calculate reroute with mode "+ebmdNavProfile.getConfig().getVehicleTypeString());
		LocationTask locationTask=new LocationTask();
		locationTask.timeStamp=System.currentTimeMillis();
		// A null listener makes getLocation only fill the task.
		getLocation(locationTask,null);
		DoublePoint source1=new DoublePoint(locationTask.posX,locationTask.posY);
		// Replaces the task's source so the routing profile is built for the current position.
		task.source=source1;
		String rprof=ebmdNavProfile.getRoutingProfile(task);
		if (rprof==null)
		{
			Debug.error("could not create router configuration, missing files?");
			return false;
		}
		MicroMapAPI.routerConfigure(umapRouter,rprof);
		MicroMapLoader.logTrace("  rerouting source: "+task.source);
		MicroMapAPI.guideSetDestination(guide,target.x,target.y,task.targetSearchRadius,10L);
		Debug.output("rerouting from ["+locationTask.posX+","+locationTask.posY+"]");
		Debug.output("rerouting to ["+target.x+","+target.y+"]");
		MicroMapAPI.guideRouterStart(guide,0,task.sourceSearchRadius,10L);
		float lastProgress=0;
		listener.progress(lastProgress);
		int ico=0;
		// Each step runs 100 units and ico counts them, so the cap of 100000 allows 1000 steps.
		// Progress is reported only after a rise of at least 0.01. Aborts and failures return
		// false without calling listener.finished.
		while(MicroMapAPI.guideRouterStep(guide,100))
		{
			float progress=(float)MicroMapAPI.routerGetProgress(umapRouter);
			if (progress>=(lastProgress+0.01))
			{
				Debug.output("router progress: "+progress+" (itearations: "+ico+")");
				listener.progress(progress);
				lastProgress=progress;
			}
			if (task.isAborted())
			{
				Debug.warning("  routing interrupted");
				return false;
			}
			if (ico>=100000)
			{
				Debug.warning("  routing stopped at "+progress+"%, "+100000+" iterations reached");
				return false;
			}
			ico+=100;
		}
		listener.progress(100.0f);
		Debug.output("router status: "+MicroMapAPI.routerGetStatus(umapRouter));
		if (!MicroMapAPI.routerHasResult(umapRouter))
		{
			Debug.warning("  no route found");
			return false;
		}
		MicroMapAPI.pathModifyBegin(umapPath,true,true,true);
		MicroMapAPI.pathModifyEnd(umapPath,true,false,true);
		if (task.isAborted())
		{
			Debug.warning("  routing aborted");
			return false;
		}
		Debug.output("GUIDANCE:  generate path description");
		// The description is filtered by vehicle type before the crossings are derived. It is
		// freed right after, since only the crossing description is kept.
		UMAP_PathDesc pathDesc=MicroMapAPI.pathDescNew(umapPath,true,ebmdNavProfile.getAllowedTypeCodesString());
		Debug.output("GUIDANCE:   ready");
		double len=MicroMapAPI.pathDescGetLength(pathDesc);
		Debug.output("  route with length "+len+" found");
		RouteFeature result=new RouteFeature();
		result.setWayDescriptionConfig(getWayDescriptionConfig());
		String navModeStr=ebmdNavProfile.getConfig().getVehicleTypeString();
		Debug.output("GUIDANCE: get real way description for "+navModeStr);
		MicroMapAPI.pathDescFilter(pathDesc,navModeStr);
		result.crossingDescription=generateCrossingDescription(pathDesc);
		Debug.output("GUIDANCE:   ready");
		MicroMapAPI.pathDescFree(pathDesc);
		result.shape=getRouteShape();
		result.sourceText=task.sourceText;
		result.targetText=task.targetText;
		if (task.isAborted())
		{
			Debug.warning("  routing aborted");
			return false;
		}
		// The listener receives a route only on success, after a last abort check.
		listener.finished(result);
		MicroMapLoader.logTrace("  <-- rerouting");
		return true;
	}
}
