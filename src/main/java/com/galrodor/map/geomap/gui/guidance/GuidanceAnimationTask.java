/*
 * Turns incoming GPS fixes into a smoothed map position and drives the guidance view frame by
 * frame. onLocationChanged corrects each fix's timestamp and keeps the newest three copies in a
 * sliding window. The matching methods turn that window into matchLocation and request a map
 * update. beforeMapUpdate then publishes GuidanceData and positions, rotates and zooms the map.
 * afterMapUpdate measures the frame time and schedules the next matching step through
 * DelayedMatcher after 100 ms. updateRoute must run whenever the module's route changes, so the
 * cached polyline, its length and the maneuver lengths match the new route.
 */
package com.galrodor.map.geomap.gui.guidance;

import com.galrodor.map.geomap.feature.navigation.Location;
import com.galrodor.map.geomap.feature.navigation.LocationTask;
import com.galrodor.map.geomap.feature.navigation.RouteFeature;
import com.galrodor.map.geomap.feature.navigation.WayDescription;
import com.galrodor.map.geomap.feature.navigation.WayDescriptionItem;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoublePointBuffer;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.geo.PolylineMatchInfo;
import com.galrodor.map.geomap.gui.MapUpdateListener;
import com.galrodor.map.geomap.layout.street.transform.DrawPointTransformation;
import com.galrodor.map.geomap.util.holder.DoubleHolder;

class GuidanceAnimationTask implements MapUpdateListener, LocationListener
{
    GuidanceModule      guidanceModule = null;
    GuidanceData        gData = new GuidanceData();
    /**
     * Index of the maneuver item cached by matchRoute; -1 means none, so the next match always
     * recomputes prevLength and nextLength.
     */
    int                 curItemIndex = -1;

    RouteFeature        route = null;
    DoublePointBuffer   routePolyline = null;
    double              routeLength = 0.0;
    /**
     * prevLength and nextLength are polyline lengths from the route start to the previous and the
     * current item's crossing point, bounding the current maneuver segment.
     */
    double              prevLength = 0.0;
    double              nextLength = 0.0;

    long                lastReload = 0;
    Location            matchLocation = null;
    Location            lastLocation = new Location();
    /**
     * Sliding window of up to three timestamp-corrected fixes, oldest first; lastLocationsNum
     * counts the filled slots.
     */
    Location[]          lastLocations = new Location[3];
    int                 lastLocationsNum = 0;
    long                matchStartTime = 0;
    /**
     * Time from the last matching start to the end of the following render. It is used to predict
     * the fix time for the next frame and to limit the zoom rate.
     */
    long                lastFrameTime = 0;
    private boolean     autoZoom = false;

    /**
     * Smallest observed lag between the system clock and a GPS timestamp; starts at Long.MAX_VALUE
     * so the first fix sets it.
     */
    long                gpsTimeDiff = Long.MAX_VALUE;
    long                lastFixedTimeStamp = 0;

    int                 speedZoomIndex = 0;
    PolylineMatchInfo   matchInfo = new PolylineMatchInfo();

    public GuidanceAnimationTask (GuidanceModule guidanceModule, boolean autoZoom)
    {
      this.guidanceModule = guidanceModule;
      this.autoZoom = autoZoom;
    }

    /**
     * Caches the module's route shape and length and resets the maneuver state, so the next
     * matchRoute recomputes it.
     */
    public void updateRoute()
    {
      route = guidanceModule.route;
      curItemIndex = -1;
      prevLength = 0.0;
      nextLength = 0.0;
      
      if (route != null)
      {
        routePolyline = (DoublePointBuffer) route.shape;
        routeLength = GeometryUtils.getPolylineLength(routePolyline);
      }
      else
      {
        routePolyline = null;
        routeLength = 0.0;
      }
    }

    /**
     * Shifts a GPS timestamp onto the system clock by the smallest lag seen, so late deliveries
     * keep their earlier time. Example: a fix stamped 1000 arrives at 1300 (lag 300); a fix
     * stamped 2000 arrives at 2250 (lag 250), giving a corrected stamp of 2250. This method always
     * returns true.
     */
    protected boolean fixGPSTimeStamp (Location location)
    {
      long diffFromUp = System.currentTimeMillis() - location.timeStamp;
      if (diffFromUp < gpsTimeDiff) gpsTimeDiff = diffFromUp;
      long fixedStamp = location.timeStamp + gpsTimeDiff;
      // Corrected stamps must advance by at least 10 ms. Example: a fix stamped 2005 arriving at
      // 2600 would give 2255, below 2260. The lag is then re-based to 595 and the stamp becomes
      // 2600.
      if (fixedStamp < lastFixedTimeStamp + 10)
      {
        gpsTimeDiff = diffFromUp;
        lastFixedTimeStamp = 0;
        fixedStamp = location.timeStamp + gpsTimeDiff;
      }
      lastFixedTimeStamp = fixedStamp;
      location.timeStamp = fixedStamp;

      return (true);
    }

    // ==========================================================================
    // listener implementation
    // ==========================================================================

    @Override
    public void onLocationChanged (Location location)
    {
      // The raw fix goes to the overlay and the GPX logger. Only a copy gets the corrected
      // timestamp, so the caller's object keeps its own time.
      guidanceModule.locationOverlay.addGPSLocation(location);
      Location locCopy = new Location(location);
      if (fixGPSTimeStamp(locCopy) == false) return;

      // Once the window is full, entries shift left, dropping the oldest fix.
      if (lastLocationsNum >= lastLocations.length)
      {
        for (int i = 0; i < lastLocations.length - 1; i++)
          lastLocations[i] = lastLocations[i + 1];
        lastLocations[lastLocations.length - 1] = locCopy;
      }
      else
        lastLocations[lastLocationsNum++] = locCopy;
      if (guidanceModule.gpxLogger != null)
      {
        guidanceModule.gpxLogger.addLocation(location);
      }
      guidanceModule.mapComponent.addLocation(locCopy);
    }

    @Override
    public void onSensorChanged (SensorData sensordata)
    {
    }

    // ==========================================================================
    // guidance computations
    // ==========================================================================

    protected void matchRoute()
    {
      // Requires a non-null route. matchLocation is projected onto the route polyline, and the
      // nearest point index selects the current maneuver item.
      WayDescription wd = route.getGuidanceWayDescription();
      int num = wd.getNumOfItems();
      if (num <= 0)
      {
        return;
      }

      PolylineMatchInfo matchInfo = new PolylineMatchInfo();
      GeometryUtils.getPolylineDistance(routePolyline,
          matchLocation.posX, matchLocation.posY, matchInfo);
      int index = matchInfo.prevIndex;

      WayDescriptionItem lastItem = wd.getItem(num - 1);

      int itemIndex = wd.getItemIndexByPointIndex(index);
      WayDescriptionItem curItem = itemIndex >= 0 ? wd.getItem(itemIndex)
          : null;
      WayDescriptionItem nextItem = itemIndex >= 0 && itemIndex + 1 < num ? wd
          .getItem(itemIndex + 1) : null;
      WayDescriptionItem prevItem = itemIndex >= 1 ? wd.getItem(itemIndex - 1)
          : null;

      // The polyline lengths are recomputed only when the matched item changes, not on every
      // frame.
      if (itemIndex != curItemIndex)
      {
        curItemIndex = itemIndex;
        if (curItem != null)
        {
          if (prevItem != null)
          {
            prevLength = GeometryUtils.getPolylineLength(
                (DoublePointBuffer) route.shape, 0,
                prevItem.crossing.pointIndex + 1);
          }
          else
            prevLength = 0.0;
          nextLength = GeometryUtils.getPolylineLength(
              (DoublePointBuffer) route.shape, 0,
              curItem.crossing.pointIndex + 1);
        }
      }

      if (curItem != null && guidanceModule.listener != null)
      {
        // way description
        double rel = 1.0 - ((double) (matchInfo.fullMatchDistance - prevLength))
            / ((double) (nextLength - prevLength));
        double manDist;
        if (prevItem != null)
        {
          manDist = (curItem.crossing.absoluteDistance - prevItem.crossing.absoluteDistance)
              * rel;
        }
        else
        {
          manDist = curItem.crossing.absoluteDistance * rel;
        }

        // Remaining distance scales the last item's absolute distance by the unmatched fraction of
        // the polyline length.
        double rDist = 1.0 - matchInfo.fullMatchDistance / routeLength;
        gData.remainDistance = lastItem.crossing.absoluteDistance * rDist;
        if (matchLocation instanceof LocationTask)
        {
          gData.remainTime = ((LocationTask) matchLocation).remainTime;
        }
        else
          gData.remainTime = 0.0;

        gData.curItem = curItem;
        gData.nextItem = nextItem;
        gData.manDistance = manDist;
      }
    }

    /**
     * Per-frame fields are reset to -1 or null first, so the listener sees unknown values when
     * there is no route or no matched item. Called only when a listener is set.
     */
    protected void setupGuidanceData()
    {
      gData.roadName = null;
      gData.maxSpeed = -1.0;
      if (matchLocation instanceof LocationTask)
      {
        LocationTask lT = (LocationTask) matchLocation;
        gData.roadName = lT.streetName;
        // Falls back to the street number when there is no street name.
        if (gData.roadName == null) gData.roadName = lT.streetNumber;
        gData.maxSpeed = lT.maxSpeed;
      }
      gData.passedDistance = guidanceModule.guidanceDistance;
      gData.passedTime = (System.currentTimeMillis() - guidanceModule.guidanceStartTime) / 1000.0;
      gData.speed = matchLocation.speed;

      gData.altitude = matchLocation.altitude;

      gData.remainDistance = -1.0;
      gData.remainTime = -1.0;
      gData.curItem = null;
      gData.nextItem = null;
      gData.manDistance = -1.0;
      if (route != null)
      {
        matchRoute();
      }
      if (gData.curItem != null)
      {
        guidanceModule.checkManeuverMessage(gData);
      }
      guidanceModule.listener.onGuidanceData(gData);
    }

    /**
     * Edits a clone of the current transformation and sets it back in one step.
     */
    protected void setupMapPosition()
    {
      DrawPointTransformation rt = guidanceModule.mapComponent
          .getMapRenderable().getTransformation().cloneTransform();
      double dX = matchLocation.dirX;
      double dY = matchLocation.dirY;
      if (autoZoom)
      {
        double pX = matchLocation.posX;
        double pY = matchLocation.posY;

        double nextDist = 0.0;
        if (matchLocation instanceof LocationTask)
        {
          LocationTask locT = (LocationTask) matchLocation;
          dX = locT.viewDirX;
          dY = locT.viewDirY;
          double nextX = locT.nextX;
          double nextY = locT.nextY;
          // 6371009 m is the mean Earth radius, converting the angular distance to the next point
          // into metres.
          nextDist = GeometryUtils.sphereDistanceDeg(matchLocation.posX, matchLocation.posY, nextX, nextY) * 6371009.0;
        }

        // interpolate the scale from the speed table (pairs of km/h and scale)
        double[] t = GuidanceModule.SPEED_SCALE_TABLE;
        // Converts speed from m/s to km/h.
        double kmh = matchLocation.speed * 3.6;
        double scale = t[t.length - 1];
        // The table holds flattened (km/h, scale) pairs, interpolated linearly. With pairs
        // (0,100), (50,200), (100,400), 75 km/h gives 200 + 200 × 0.5 = 300. Speeds above the last
        // km/h entry keep the last scale.
        for (int i = 2; i < t.length; i += 2)
        {
          if (t[i] >= kmh)
          {
            scale = (kmh - t[i - 2]) / (t[i] - t[i - 2]);
            scale = t[i - 1] + (t[i + 1] - t[i - 1]) * scale;
            break;
          }
        }
        
        // Keeps the view at least 1.3 times the distance to the next point, so that point stays
        // visible.
        if (scale < nextDist * 1.3) scale = nextDist * 1.3;
        
        double oldScale = rt.getMetricSize();
        if (lastFrameTime > 0)
        {
          // Limits how fast the zoom changes per frame. A 250 ms frame gives a maxFactor of 1.05,
          // so the scale moves at most 5%. Before any frame has been measured, the old scale is
          // kept.
          double maxFactor = 1.0 + ((double) lastFrameTime) / 5000.0;
          if (scale < oldScale / maxFactor)
          {
            scale = oldScale / maxFactor;
          }
          else if (scale > oldScale * maxFactor)
          {
            scale = oldScale * maxFactor;
          }
        }
        else
          scale = oldScale;

        rt.setMetricSize(scale);
      }

      rt.setPosition(matchLocation.posX, matchLocation.posY);
      rt.setRotation(dX, dY);
      guidanceModule.mapComponent.getMapRenderable().setTransformation(rt);
    }

    @Override
    public void beforeMapUpdate()
    {
      // Nothing is drawn until a matching step has produced matchLocation.
      if (matchLocation == null) return;
      long curTime = System.currentTimeMillis();
      
      guidanceModule.updateGuidanceDistance(matchLocation);
      guidanceModule.locationOverlay.updateLocation(matchLocation);

      if (guidanceModule.listener != null)
      {
        setupGuidanceData();
      }

      setupMapPosition();
      // Feature loading is requested at most every 3 s and only when the worker is idle.
      // lastReload is updated only on a request, so a busy worker is retried on the next frame.
      if (curTime - lastReload >= 3000)
      {
        if (guidanceModule.mapComponent.getFeatureDatabase().getWorkerThread()
            .isIdle())
        {
          guidanceModule.mapComponent.requestLoading();
          lastReload = curTime;
        }
      }
    }

    Location getLastLocation()
    {
      return (lastLocationsNum == 0 ? null : lastLocations[lastLocationsNum - 1]);
    }

    @Override
    public void afterMapUpdate()
    {
      long curTime = System.currentTimeMillis();
      // Frame duration is measured from the matching start to the end of this render.
      if (matchStartTime > 0)
        lastFrameTime = curTime - matchStartTime;
      if (guidanceModule.isGuidance())
      {
        delayedMatching();
      }
    }

    /**
     * Uses the newest fix unsmoothed and triggers rerouting when it is too far from the route and
     * no calculation is running.
     */
    protected void matchGPSOnly()
    {
      matchStartTime = System.currentTimeMillis();

      matchLocation = getLastLocation();

      if (route != null && matchLocation != null)
      {
        // check whether route needs to be recalculated
        double dist = GeometryUtils.getPolylineDistance(routePolyline,
            matchLocation.posX, matchLocation.posY, null);
        if (dist > 0.0002 && !guidanceModule.isCalculatingRoute())
        {
          guidanceModule.reroute();
        }
      }

      triggerRepaint();
    }


    protected void matchGPSRegression(boolean checkForRouteLeaving)
    {
      matchStartTime = System.currentTimeMillis();
      matchLocation = getLastLocation();

      // Returns without a repaint when there is no location producer.
      if (guidanceModule.locationProducer == null)
        return;
      
      if (lastLocationsNum != 0)
      {
        Location l = new Location();
        // If every fix is stale, the newest raw fix from above stays as matchLocation.
        if (linearRegression(lastLocations, 0, lastLocationsNum, l))
          matchLocation = l;

        if (checkForRouteLeaving && route != null)
        {
          l = lastLocations[lastLocationsNum-1];
          GeometryUtils.getPolylineDistance(routePolyline, l.posX, l.posY, matchInfo);
          // Route leaving is judged on the newest raw fix, not the regressed position, with a 5 m
          // threshold.
          if (6371009.0 * GeometryUtils.sphereDistanceDeg (l.posX, l.posY, matchInfo.posX, matchInfo.posY) > 5.0)
          {
            if (!guidanceModule.isCalculatingRoute())
              guidanceModule.reroute();
          }
        }
      }

      triggerRepaint();
    }
    
    /**
     * Copies the regressed position and heading into the task, using the heading as the view
     * direction too. Returns false when there are no fixes or all are older than 5 s.
     */
    protected boolean matchGPSRegression(LocationTask locT)
    {
      if (lastLocationsNum == 0)
        return (false);
      
      Location l = new Location();
      boolean ok = linearRegression(lastLocations, 0, lastLocationsNum, l);
      if (ok)
      {
        locT.posX = l.posX;
        locT.posY = l.posY;
        locT.dirX = l.dirX;
        locT.dirY = l.dirY;
        locT.viewDirX = l.dirX;
        locT.viewDirY = l.dirY;
        return (true);
      }
      
      return (false);
    }

    /**
     * Least-squares line through interleaved (t, p) pairs; returns the fitted p at t and stores
     * the slope in grad. An empty array returns 0 and a single pair returns its value, both
     * leaving grad untouched. Example: (-2000,10), (-1000,12), (0,14) give slope 0.002 and 14 at t
     * = 0.
     */
    protected double linearRegression(double[] points, double t, DoubleHolder grad)
    {
      if (points.length < 2)
        return (0.0);
      if (points.length < 4)
        return (points[1]);
      
      int num = points.length / 2;
      // compute sum of points
      double sumT = 0.0;
      double sumP = 0.0;
      double sumT2 = 0.0;
      double sumTP = 0.0;
      for (int i = 0; i < points.length; i += 2)
      {
        double x = points[i];
        double y = points[i + 1];
        sumT += x;
        sumP += y;
        sumT2 += x * x;
        sumTP += x * y;
      }
      
      double gradV = sumT2 - sumT*sumT / (double) num;
      // If every t is equal, there is no slope: the method returns 0 and leaves grad unset.
      if (gradV == 0.0) return (0.0);
      
      gradV = (sumTP - sumT*sumP / (double) num) / gradV;
      double offsV = sumP / (double) num - gradV * sumT / (double) num;
      if (grad != null) grad.value = gradV;
      return (gradV * t + offsV);
    }
    
    protected boolean linearRegression(Location[] locs, int start, int end, Location match)
    {
      // Targets the time this frame will be shown: matching start plus the last frame duration.
      match.timeStamp = matchStartTime + lastFrameTime;
      // Drops fixes more than 5 s older than the target. This relies on the window being in
      // ascending time order.
      while (start < end && match.timeStamp - locs[start].timeStamp > 5000)
        start++;
      if (start >= end)
        return (false);
      
      DoubleHolder grad = new DoubleHolder();
      double[] points = new double[(end - start) * 2];
      // Times are relative to the target, so evaluating the fit at 0 yields the predicted
      // position.
      for (int i = start; i < end; i++)
        points[(i - start)*2] = locs[i].timeStamp - match.timeStamp;
      for (int i = start; i < end; i++)
        points[(i - start)*2 + 1] = locs[i].posX;
      match.posX = linearRegression(points, 0.0, grad);
      match.dirX = grad.value;
      for (int i = start; i < end; i++)
        points[(i - start)*2 + 1] = locs[i].posY;
      match.posY = linearRegression(points, 0.0, grad);
      match.dirY = grad.value;
      
      // The gradient is degrees per millisecond, so the distance covered in 1000 ms is the speed
      // in m/s.
      match.speed = GeometryUtils.sphereDistanceDeg(match.posX, match.posY, match.posX + match.dirX * 1000.0, match.posY + match.dirY * 1000.0) * 6371009.0;
      
      return (true);
    }
    
    /**
     * Without a route, falls back to regression with route-leaving checks.
     */
    protected void matchRouteOnly()
    {
      if (route == null)
      {
        matchGPSRegression(true);
        return;
      }
      matchStartTime = System.currentTimeMillis();
      matchLocation = getLastLocation();

      if (lastLocationsNum == 0)
      {
        triggerRepaint();
        return;
      }
      
      // compute most probable position
      int regPts = lastLocationsNum * 2;
      double[] points = new double[regPts];
      int pI = 0;
      PolylineMatchInfo matchInfo = new PolylineMatchInfo();
      long curTime = matchStartTime + lastFrameTime;
      double minDist = 0.0;
      for (int i = 0; i < lastLocationsNum; i++)
      {
        Location l = lastLocations[i];
        points[pI++] = l.timeStamp - curTime;
        double dist = GeometryUtils.getPolylineDistance(routePolyline,
            l.posX, l.posY, matchInfo);
        points[pI++] = matchInfo.fullMatchDistance;
        // Overwritten on each pass, so after the loop minDist holds the newest fix's distance to
        // the route.
        minDist = dist;
      }
      
      if (minDist > 0.0002 && !guidanceModule.isCalculatingRoute())
      {
        guidanceModule.reroute();
        triggerRepaint();
        return;
      }
      
      matchLocation = new Location();
      matchLocation.timeStamp = curTime;
      matchLocation.speed = lastLocations[lastLocationsNum - 1].speed;
      // All fixes in the window are used here; there is no 5 s cutoff.
      double v = linearRegression(points, 0.0, null);
      GeometryUtils.getPolylinePosition (routePolyline, v, matchInfo);
      matchLocation.posX = matchInfo.posX;
      matchLocation.posY = matchInfo.posY;
      
      DoublePoint adPos = new DoublePoint();
      // If the look-ahead point coincides with the match, as at the route end, dirX and dirY keep
      // their Location defaults.
      GeometryUtils.getPolylinePosition (routePolyline, matchInfo.fullMatchDistance + 0.0003, adPos, null);
      double dX = adPos.x - matchInfo.posX;
      double dY = adPos.y - matchInfo.posY;
      if (dX != 0.0 || dY != 0.0)
      {
        // direction towards a point slightly ahead on the route
        matchLocation.dirX = dX;
        matchLocation.dirY = dY;
      }

      triggerRepaint();
    }

    protected void triggerRepaint()
    {
      if (guidanceModule.isGuidance() && guidanceModule.running)
        guidanceModule.mapComponent.requestMapUpdate(this);
    }

    /**
     * Together with afterMapUpdate this forms the loop: match, repaint, render, then match again
     * 100 ms later.
     */
    protected void delayedMatching()
    {
      if (guidanceModule.isGuidance())
        guidanceModule.mapComponent.asyncExec(new DelayedMatcher
            (guidanceModule, this), 100);
    }

    protected void matchMicroMap()
    {
      LocationTask locT = new LocationTask();
      MicroMapMatchListener lL = new MicroMapMatchListener(guidanceModule, this, locT);
      matchMicroMap (lL);
    }



    /**
     * Asynchronous: the map component reports the result to the listener, with the timestamp
     * targeted like the regression.
     */
    protected void matchMicroMap(MicroMapMatchListener lL)
    {
      matchStartTime = System.currentTimeMillis();
      lL.locationTask.timeStamp = matchStartTime + lastFrameTime;
      guidanceModule.mapComponent.getLocation(lL.locationTask, lL);
    }


}
