/*
 * Each method hands its arguments to the matching MicroMapJNI native and returns what comes back,
 * with only the conversions the class comment lists. The handle types are Point, Database, Filter,
 * Search, Router, Restrictions, Path, PathDesc, Tracker and Guide; each is made by a ...New call
 * and released by the matching ...Free call, and most other calls take an existing handle first.
 * Results that do not fit one return value come back through Points or Paths the caller has made,
 * or through arrays the caller sizes. The class has no fields, so all state between calls lives
 * behind the native pointers.
 */
package com.galrodor.jni.MicroMap;

/**
 * This is a static front for MicroMapJNI. Besides turning wrapper objects into raw pointers with
 * getCPtr and a zero pointer from a constructor-style call into null, it narrows double arguments
 * to the natives' float, passes boolean as the natives' char and turns char results into boolean.
 */
public class MicroMapAPI {
  /**
   * This value is read from the native library on every call, so it is not a Java compile-time
   * constant. It cannot be a switch case label, and each call crosses into native code; keep the
   * result in a field if it is read often. The same holds for every get... method above pointNew.
   */
  public static int getSEARCH_POINT() {
    return MicroMapJNI.UMAP_SEARCH_POINT_get();
  }

  public static int getSEARCH_POLYLINE() {
    return MicroMapJNI.UMAP_SEARCH_POLYLINE_get();
  }

  public static int getSEARCH_MULTI_POLYLINE() {
    return MicroMapJNI.UMAP_SEARCH_MULTI_POLYLINE_get();
  }

  public static int getSEARCH_POLYGON() {
    return MicroMapJNI.UMAP_SEARCH_POLYGON_get();
  }

  public static int getSEARCH_ADJACENCY() {
    return MicroMapJNI.UMAP_SEARCH_ADJACENCY_get();
  }

  public static int getSEARCH_NAMES() {
    return MicroMapJNI.UMAP_SEARCH_NAMES_get();
  }

  public static int getEDGE_ITERATION_ONCE() {
    return MicroMapJNI.UMAP_EDGE_ITERATION_ONCE_get();
  }

  public static int getEDGE_ITERATION_ALL() {
    return MicroMapJNI.UMAP_EDGE_ITERATION_ALL_get();
  }

  public static int getEDGE_ITERATION_ADJACENCY() {
    return MicroMapJNI.UMAP_EDGE_ITERATION_ADJACENCY_get();
  }

  public static int getEDGE_ITERATION_INCIDENCY() {
    return MicroMapJNI.UMAP_EDGE_ITERATION_INCIDENCY_get();
  }

  /**
   * searchGetNameShapeTypes also returns an int, the type these four getters return, so the two
   * can be compared without conversion.
   */
  public static int getSHAPE_POINT() {
    return MicroMapJNI.UMAP_SHAPE_POINT_get();
  }

  public static int getSHAPE_LINE() {
    return MicroMapJNI.UMAP_SHAPE_LINE_get();
  }

  public static int getSHAPE_RING() {
    return MicroMapJNI.UMAP_SHAPE_RING_get();
  }

  public static int getSHAPE_ALL() {
    return MicroMapJNI.UMAP_SHAPE_ALL_get();
  }

  public static int getSIDE_NONE() {
    return MicroMapJNI.UMAP_SIDE_NONE_get();
  }

  public static int getSIDE_LEFT() {
    return MicroMapJNI.UMAP_SIDE_LEFT_get();
  }

  public static int getSIDE_RIGHT() {
    return MicroMapJNI.UMAP_SIDE_RIGHT_get();
  }

  /**
   * trackerAddSensorData and guideAddSensorData take fix as a plain int, so any of these six
   * values passes straight through, and so does any other int.
   */
  public static int getFIX_UNKNOWN() {
    return MicroMapJNI.UMAP_FIX_UNKNOWN_get();
  }

  public static int getFIX_NONE() {
    return MicroMapJNI.UMAP_FIX_NONE_get();
  }

  public static int getFIX_2D() {
    return MicroMapJNI.UMAP_FIX_2D_get();
  }

  public static int getFIX_3D() {
    return MicroMapJNI.UMAP_FIX_3D_get();
  }

  public static int getFIX_DGPS() {
    return MicroMapJNI.UMAP_FIX_DGPS_get();
  }

  public static int getFIX_PPS() {
    return MicroMapJNI.UMAP_FIX_PPS_get();
  }

  public static int getROUTER_RUNNING() {
    return MicroMapJNI.UMAP_ROUTER_RUNNING_get();
  }

  public static int getROUTER_STOPPED() {
    return MicroMapJNI.UMAP_ROUTER_STOPPED_get();
  }

  public static int getROUTER_NO_START_FOUND() {
    return MicroMapJNI.UMAP_ROUTER_NO_START_FOUND_get();
  }

  public static int getROUTER_NO_DESTINATION_FOUND() {
    return MicroMapJNI.UMAP_ROUTER_NO_DESTINATION_FOUND_get();
  }

  public static int getROUTER_NO_CONNECTION_FOUND() {
    return MicroMapJNI.UMAP_ROUTER_NO_CONNECTION_FOUND_get();
  }

  public static int getROUTER_FINISHED_WITH_RESULT() {
    return MicroMapJNI.UMAP_ROUTER_FINISHED_WITH_RESULT_get();
  }

  /**
   * guideRouterStart, guideGetPosition, guideGetSpeed and guideGetEta take resopt as an int, the
   * type these four getters return.
   */
  public static int getGUIDE_RESULT_BEST_PATH() {
    return MicroMapJNI.UMAP_GUIDE_RESULT_BEST_PATH_get();
  }

  public static int getGUIDE_RESULT_ROUTE() {
    return MicroMapJNI.UMAP_GUIDE_RESULT_ROUTE_get();
  }

  public static int getGUIDE_RESULT_SENSOR() {
    return MicroMapJNI.UMAP_GUIDE_RESULT_SENSOR_get();
  }

  public static int getGUIDE_RESULT_NO() {
    return MicroMapJNI.UMAP_GUIDE_RESULT_NO_get();
  }

  /**
   * A zero pointer from the native side comes back as null rather than as a wrapper, so every
   * ...New result here needs a null check. Release the Point through pointFree; no other method in
   * this class frees it.
   */
  public static UMAP_Point pointNew() {
    // The native call returns the address as a long. Zero is the only value treated as failure;
    // any other value, including a negative one, is wrapped.
    long cPtr = MicroMapJNI.UMAP_pointNew();
    return (cPtr == 0) ? null : new UMAP_Point(cPtr);
  }

  public static void pointFree(UMAP_Point p) {
    // The wrapper p is passed next to its raw pointer, so the Java object stays referenced for the
    // whole native call. After the call p is still a live Java object, and nothing here stops it
    // from being passed to another call.
    MicroMapJNI.UMAP_pointFree(UMAP_Point.getCPtr(p), p);
  }

  public static double pointLongitude(UMAP_Point p) {
    // The result is a double, but pointSet hands the native side only floats. A coordinate set as
    // 8.123456789 has already become about 8.123457 before storage, and reading it back cannot
    // restore the lost digits.
    return MicroMapJNI.UMAP_pointLongitude(UMAP_Point.getCPtr(p), p);
  }

  public static double pointLatitude(UMAP_Point p) {
    return MicroMapJNI.UMAP_pointLatitude(UMAP_Point.getCPtr(p), p);
  }

  public static double pointAltitude(UMAP_Point p) {
    return MicroMapJNI.UMAP_pointAltitude(UMAP_Point.getCPtr(p), p);
  }

  public static boolean pointValid(UMAP_Point p) {
    // Any nonzero native result counts as true, not only 1. The same != 0 test turns every flag
    // result in this class into a boolean.
    return MicroMapJNI.UMAP_pointValid(UMAP_Point.getCPtr(p), p) != 0;
  }

  public static void pointSet(UMAP_Point p, double x, double y, double z) {
    // Each double is cast to float before crossing. A float keeps 24 significant bits, so a
    // coordinate of 150.0 has a step of 2^-16, about 0.0000153, and finer differences vanish.
    MicroMapJNI.UMAP_pointSet(UMAP_Point.getCPtr(p), p, (float)x, (float)y, (float)z);
  }

  public static void logDynamicStatistic() {
    // No handle is passed, so neither this call nor clearDynamicStatistic can be aimed at one
    // particular database or search.
    MicroMapJNI.UMAP_logDynamicStatistic();
  }

  public static void clearDynamicStatistic() {
    MicroMapJNI.UMAP_clearDynamicStatistic();
  }

  public static String precompileName(String org) {
    // Takes and returns a plain string and needs no handle from this class.
    return MicroMapJNI.UMAP_precompileName(org);
  }

  /**
   * max_size_in_bytes goes straight to the native side unchecked. A zero pointer back yields null.
   */
  public static UMAP_Database databaseNew(long max_size_in_bytes) {
    long cPtr = MicroMapJNI.UMAP_databaseNew(max_size_in_bytes);
    return (cPtr == 0) ? null : new UMAP_Database(cPtr);
  }

  public static void databaseFree(UMAP_Database db) {
    // Search, Router, Path and Tracker handles are built from a database pointer, but nothing in
    // this class tracks them. The order in which they and the database are freed is left to the
    // caller.
    MicroMapJNI.UMAP_databaseFree(UMAP_Database.getCPtr(db), db);
  }

  public static int databaseLoadMap(UMAP_Database db, String file_name, String groups) {
    // The int result is passed through without interpretation. Unlike the flag calls, it is not
    // compared with zero here.
    return MicroMapJNI.UMAP_databaseLoadMap(UMAP_Database.getCPtr(db), db, file_name, groups);
  }

  public static void databaseLoadMaps(UMAP_Database db, String dir_name) {
    // No result is returned, so whether any map loaded can only be checked with a later call.
    MicroMapJNI.UMAP_databaseLoadMaps(UMAP_Database.getCPtr(db), db, dir_name);
  }

  public static void databaseUnloadMap(UMAP_Database db, String file_name) {
    MicroMapJNI.UMAP_databaseUnloadMap(UMAP_Database.getCPtr(db), db, file_name);
  }

  public static void databaseUnloadAllMaps(UMAP_Database db) {
    MicroMapJNI.UMAP_databaseUnloadAllMaps(UMAP_Database.getCPtr(db), db);
  }

  public static void databaseSetLocale(UMAP_Database db, String locale) {
    MicroMapJNI.UMAP_databaseSetLocale(UMAP_Database.getCPtr(db), db, locale);
  }

  public static String databaseGetLocale(UMAP_Database db) {
    // This class keeps no copy of the locale, so the value is read back from the native side, not
    // from a Java field.
    return MicroMapJNI.UMAP_databaseGetLocale(UMAP_Database.getCPtr(db), db);
  }

  public static void databaseSetGroups(UMAP_Database db, String groups) {
    MicroMapJNI.UMAP_databaseSetGroups(UMAP_Database.getCPtr(db), db, groups);
  }

  public static String databaseGetGroups(UMAP_Database db, long map_id) {
    // Takes a long map_id, while databaseGetMapName and databaseGetMapProperty take an int index.
    // An int widens silently into this call, but a long passed to those needs an explicit cast.
    return MicroMapJNI.UMAP_databaseGetGroups(UMAP_Database.getCPtr(db), db, map_id);
  }

  /**
   * The two corners travel as caller-made Points passed by pointer. The boolean is the only value
   * returned directly.
   */
  public static boolean databaseGetBoundingBox(UMAP_Database db, UMAP_Point south_east, UMAP_Point north_west) {
    return MicroMapJNI.UMAP_databaseGetBoundingBox(UMAP_Database.getCPtr(db), db, UMAP_Point.getCPtr(south_east), south_east, UMAP_Point.getCPtr(north_west), north_west) != 0;
  }

  public static boolean databaseHasNameType(UMAP_Database db, String name_type) {
    return MicroMapJNI.UMAP_databaseHasNameType(UMAP_Database.getCPtr(db), db, name_type) != 0;
  }

  public static int databaseGetMaxMapIndex(UMAP_Database db) {
    // Returns an int, the same type as the index that databaseGetMapName and
    // databaseGetMapProperty take.
    return MicroMapJNI.UMAP_databaseGetMaxMapIndex(UMAP_Database.getCPtr(db), db);
  }

  public static String databaseGetMapName(UMAP_Database db, int index) {
    return MicroMapJNI.UMAP_databaseGetMapName(UMAP_Database.getCPtr(db), db, index);
  }

  public static String databaseGetMapProperty(UMAP_Database db, int index, String key) {
    return MicroMapJNI.UMAP_databaseGetMapProperty(UMAP_Database.getCPtr(db), db, index, key);
  }

  public static int databaseGetObjectNum(UMAP_Database db, long name_map_id, long name_type_id, long map_value_id) {
    // The three ids are longs passed unchanged. databaseGetObjectIds takes the same three in the
    // same order, plus an output array and its size.
    return MicroMapJNI.UMAP_databaseGetObjectNum(UMAP_Database.getCPtr(db), db, name_map_id, name_type_id, map_value_id);
  }

  /**
   * max_size is passed separately from result, and nothing here checks it against result.length,
   * so keep it no larger than the array. The count comes back as an int although max_size is a
   * long.
   */
  public static int databaseGetObjectIds(UMAP_Database db, long name_map_id, long name_type_id, long name_value_id, long[] result, long max_size) {
    return MicroMapJNI.UMAP_databaseGetObjectIds(UMAP_Database.getCPtr(db), db, name_map_id, name_type_id, name_value_id, result, max_size);
  }

  /**
   * The size rule of databaseGetObjectIds applies here too: max_size is not checked against
   * result.length.
   */
  public static int databaseGetObjectIdsTP(UMAP_Database db, long name_map_id, long name_type_id, long name_value_id, String cmp_type, String cmp_beg, long[] result, long max_size) {
    return MicroMapJNI.UMAP_databaseGetObjectIdsTP(UMAP_Database.getCPtr(db), db, name_map_id, name_type_id, name_value_id, cmp_type, cmp_beg, result, max_size);
  }

  public static long databaseSetGeocoding(UMAP_Database db, String search_str, String cfg_str) {
    // This class keeps nothing between this call and databaseGetGeocodingResult, so any link
    // between the returned long and the idx read later lives behind db's pointer.
    return MicroMapJNI.UMAP_databaseSetGeocoding(UMAP_Database.getCPtr(db), db, search_str, cfg_str);
  }

  public static String databaseGetGeocodingResult(UMAP_Database db, long idx) {
    return MicroMapJNI.UMAP_databaseGetGeocodingResult(UMAP_Database.getCPtr(db), db, idx);
  }

  public static UMAP_Filter filterNew() {
    long cPtr = MicroMapJNI.UMAP_filterNew();
    return (cPtr == 0) ? null : new UMAP_Filter(cPtr);
  }

  public static void filterFree(UMAP_Filter f) {
    MicroMapJNI.UMAP_filterFree(UMAP_Filter.getCPtr(f), f);
  }

  public static void filterClear(UMAP_Filter f) {
    MicroMapJNI.UMAP_filterClear(UMAP_Filter.getCPtr(f), f);
  }

  public static void filterAddBoundingBox(UMAP_Filter f, double south_west_x, double south_west_y, double north_east_x, double north_east_y) {
    // The order is south-west x, y, then north-east x, y. databaseGetBoundingBox and
    // searchGetBoundingBox take the south_east corner first and north_west second, so corner order
    // does not carry over between these calls.
    MicroMapJNI.UMAP_filterAddBoundingBox(UMAP_Filter.getCPtr(f), f, (float)south_west_x, (float)south_west_y, (float)north_east_x, (float)north_east_y);
  }

  public static void filterAddSphere(UMAP_Filter f, double center_x, double center_y, double radius_in_meter) {
    // The radius goes through the same float cast as the centre. A radius of 0.1 arrives as about
    // 0.100000001.
    MicroMapJNI.UMAP_filterAddSphere(UMAP_Filter.getCPtr(f), f, (float)center_x, (float)center_y, (float)radius_in_meter);
  }

  public static void filterAddTypeCode(UMAP_Filter f, String type_code) {
    MicroMapJNI.UMAP_filterAddTypeCode(UMAP_Filter.getCPtr(f), f, type_code);
  }

  public static void filterAddTypeCodeI(UMAP_Filter f, String type_code, double min_size_in_meter) {
    // min_size_in_meter is narrowed to float. Apart from that, the call matches filterAddTypeCode.
    MicroMapJNI.UMAP_filterAddTypeCodeI(UMAP_Filter.getCPtr(f), f, type_code, (float)min_size_in_meter);
  }

  public static void filterSetNameIndex(UMAP_Filter f, long map_id, long type_id, long value_id) {
    // Ids keep their full long width. Only coordinate, size and time values are narrowed in this
    // class, never ids.
    MicroMapJNI.UMAP_filterSetNameIndex(UMAP_Filter.getCPtr(f), f, map_id, type_id, value_id);
  }

  /**
   * mode is a plain int, and nothing here limits it to the getEDGE_ITERATION_* values.
   */
  public static void filterSetEdgeIterationMode(UMAP_Filter f, int mode) {
    MicroMapJNI.UMAP_filterSetEdgeIterationMode(UMAP_Filter.getCPtr(f), f, mode);
  }

  /**
   * feature_type is a long while the getSEARCH_* getters return int. Such an int widens to long
   * here without a cast.
   */
  public static UMAP_Search searchNew(UMAP_Database db, long feature_type) {
    long cPtr = MicroMapJNI.UMAP_searchNew(UMAP_Database.getCPtr(db), db, feature_type);
    return (cPtr == 0) ? null : new UMAP_Search(cPtr);
  }

  /**
   * The copy gets its own fresh Search wrapper, or null when the native call returns zero.
   */
  public static UMAP_Search searchNewCopy(UMAP_Search s) {
    long cPtr = MicroMapJNI.UMAP_searchNewCopy(UMAP_Search.getCPtr(s), s);
    return (cPtr == 0) ? null : new UMAP_Search(cPtr);
  }

  public static void searchFree(UMAP_Search s) {
    // Only s's pointer travels here. filterFree and databaseFree are separate calls that this one
    // does not make.
    MicroMapJNI.UMAP_searchFree(UMAP_Search.getCPtr(s), s);
  }

  public static boolean searchBegin(UMAP_Search s, UMAP_Filter f) {
    return MicroMapJNI.UMAP_searchBegin(UMAP_Search.getCPtr(s), s, UMAP_Filter.getCPtr(f), f) != 0;
  }

  public static boolean searchBeginOrderedByDistance(UMAP_Search s, UMAP_Filter f, double anchor_x, double anchor_y) {
    // The anchor is cast to float like every coordinate here, so two anchors closer than one float
    // step, such as about 0.0000153 near 150, arrive identical.
    return MicroMapJNI.UMAP_searchBeginOrderedByDistance(UMAP_Search.getCPtr(s), s, UMAP_Filter.getCPtr(f), f, (float)anchor_x, (float)anchor_y) != 0;
  }

  public static boolean searchBeginOrderedByDistanceA(UMAP_Search s, UMAP_Filter f, double anchor_x, double anchor_y, double max_dist_in_meter) {
    // max_dist_in_meter is narrowed to float along with the anchor. Apart from that limit, the
    // call matches searchBeginOrderedByDistance.
    return MicroMapJNI.UMAP_searchBeginOrderedByDistanceA(UMAP_Search.getCPtr(s), s, UMAP_Filter.getCPtr(f), f, (float)anchor_x, (float)anchor_y, (float)max_dist_in_meter) != 0;
  }

  public static boolean searchNext(UMAP_Search s) {
    return MicroMapJNI.UMAP_searchNext(UMAP_Search.getCPtr(s), s) != 0;
  }

  public static boolean searchValid(UMAP_Search s) {
    return MicroMapJNI.UMAP_searchValid(UMAP_Search.getCPtr(s), s) != 0;
  }

  public static void searchStop(UMAP_Search s) {
    MicroMapJNI.UMAP_searchStop(UMAP_Search.getCPtr(s), s);
  }

  public static void searchGoToId(UMAP_Search s, long map_id, long object_id) {
    // map_id and object_id have the same long types that searchGetMapId and searchGetObjectId
    // return, so those values can be passed back here without conversion.
    MicroMapJNI.UMAP_searchGoToId(UMAP_Search.getCPtr(s), s, map_id, object_id);
  }

  public static void searchAdjacencyBegin(UMAP_Search s, UMAP_Filter f, UMAP_Point p, long map_id, long type_id, boolean ignore_reverse) {
    // ignore_reverse becomes char 1 or 0 through toChar. map_id and type_id are both longs, so
    // swapping them still compiles.
    MicroMapJNI.UMAP_searchAdjacencyBegin(UMAP_Search.getCPtr(s), s, UMAP_Filter.getCPtr(f), f, UMAP_Point.getCPtr(p), p, map_id, type_id, toChar(ignore_reverse));
  }

  public static long searchGetMapId(UMAP_Search s) {
    return MicroMapJNI.UMAP_searchGetMapId(UMAP_Search.getCPtr(s), s);
  }

  public static long searchGetObjectId(UMAP_Search s) {
    return MicroMapJNI.UMAP_searchGetObjectId(UMAP_Search.getCPtr(s), s);
  }

  public static String searchGetTypeCode(UMAP_Search s) {
    return MicroMapJNI.UMAP_searchGetTypeCode(UMAP_Search.getCPtr(s), s);
  }

  public static void searchGetBoundingBox(UMAP_Search s, UMAP_Point south_east, UMAP_Point north_west) {
    // The corners come back through the two caller-made Points in south_east, north_west order;
    // nothing is returned directly.
    MicroMapJNI.UMAP_searchGetBoundingBox(UMAP_Search.getCPtr(s), s, UMAP_Point.getCPtr(south_east), south_east, UMAP_Point.getCPtr(north_west), north_west);
  }

  public static double searchGetBoundingBoxArea(UMAP_Search s) {
    return MicroMapJNI.UMAP_searchGetBoundingBoxArea(UMAP_Search.getCPtr(s), s);
  }

  public static double searchGetBoundingBoxDiagLength(UMAP_Search s) {
    return MicroMapJNI.UMAP_searchGetBoundingBoxDiagLength(UMAP_Search.getCPtr(s), s);
  }

  public static double searchGetDistance(UMAP_Search s) {
    return MicroMapJNI.UMAP_searchGetDistance(UMAP_Search.getCPtr(s), s);
  }

  public static boolean searchPointIsInside(UMAP_Search s, double point_x, double point_y) {
    return MicroMapJNI.UMAP_searchPointIsInside(UMAP_Search.getCPtr(s), s, (float)point_x, (float)point_y) != 0;
  }

  /**
   * This returns nothing, so the start node can only come back through p. Pass a Point the caller
   * already holds, such as one from pointNew.
   */
  public static void searchGetStartNode(UMAP_Search s, UMAP_Point p) {
    MicroMapJNI.UMAP_searchGetStartNode(UMAP_Search.getCPtr(s), s, UMAP_Point.getCPtr(p), p);
  }

  public static double searchGetLengthInMeter(UMAP_Search s) {
    return MicroMapJNI.UMAP_searchGetLengthInMeter(UMAP_Search.getCPtr(s), s);
  }

  public static double searchGetMaxSpeed(UMAP_Search s) {
    return MicroMapJNI.UMAP_searchGetMaxSpeed(UMAP_Search.getCPtr(s), s);
  }

  public static int searchGetHouseNumberPosition(UMAP_Search s, String hnr, UMAP_Point p) {
    // p is a Point the caller already holds, passed by pointer after hnr, and the int comes back
    // directly.
    return MicroMapJNI.UMAP_searchGetHouseNumberPosition(UMAP_Search.getCPtr(s), s, hnr, UMAP_Point.getCPtr(p), p);
  }

  public static double searchGetNearestPoint(UMAP_Search s, double org_x, double org_y, UMAP_Point best) {
    // org is narrowed to float before the call. best is passed by pointer, and the double is
    // returned directly.
    return MicroMapJNI.UMAP_searchGetNearestPoint(UMAP_Search.getCPtr(s), s, (float)org_x, (float)org_y, UMAP_Point.getCPtr(best), best);
  }

  public static boolean searchIsOneWay(UMAP_Search s) {
    return MicroMapJNI.UMAP_searchIsOneWay(UMAP_Search.getCPtr(s), s) != 0;
  }

  /**
   * This returns nothing, so the destination node can only come back through p, as with
   * searchGetStartNode.
   */
  public static void searchGetDestNode(UMAP_Search s, UMAP_Point p) {
    MicroMapJNI.UMAP_searchGetDestNode(UMAP_Search.getCPtr(s), s, UMAP_Point.getCPtr(p), p);
  }

  public static long searchGetBackDirectionObjectId(UMAP_Search s) {
    // Returns a long, the same type as searchGetObjectId, so the two values can be compared
    // directly.
    return MicroMapJNI.UMAP_searchGetBackDirectionObjectId(UMAP_Search.getCPtr(s), s);
  }

  public static boolean searchBeginPoints(UMAP_Search s) {
    // The four searchBeginPoints variants differ only in the optional box and minimum size, and
    // both of those are narrowed to float. All four return their flag through the != 0 test.
    return MicroMapJNI.UMAP_searchBeginPoints(UMAP_Search.getCPtr(s), s) != 0;
  }

  public static boolean searchBeginPointsI(UMAP_Search s, double min_size_in_meter) {
    return MicroMapJNI.UMAP_searchBeginPointsI(UMAP_Search.getCPtr(s), s, (float)min_size_in_meter) != 0;
  }

  public static boolean searchBeginPointsB(UMAP_Search s, double south_west_x, double south_west_y, double north_east_x, double north_east_y) {
    // The box uses the same south-west then north-east order as filterAddBoundingBox.
    return MicroMapJNI.UMAP_searchBeginPointsB(UMAP_Search.getCPtr(s), s, (float)south_west_x, (float)south_west_y, (float)north_east_x, (float)north_east_y) != 0;
  }

  public static boolean searchBeginPointsBI(UMAP_Search s, double south_west_x, double south_west_y, double north_east_x, double north_east_y, double min_size_in_meter) {
    return MicroMapJNI.UMAP_searchBeginPointsBI(UMAP_Search.getCPtr(s), s, (float)south_west_x, (float)south_west_y, (float)north_east_x, (float)north_east_y, (float)min_size_in_meter) != 0;
  }

  public static boolean searchNextPoint(UMAP_Search s) {
    return MicroMapJNI.UMAP_searchNextPoint(UMAP_Search.getCPtr(s), s) != 0;
  }

  public static void searchStopPoints(UMAP_Search s) {
    MicroMapJNI.UMAP_searchStopPoints(UMAP_Search.getCPtr(s), s);
  }

  /**
   * This returns nothing, so the current point can only come back through p.
   */
  public static void searchGetPoint(UMAP_Search s, UMAP_Point p) {
    MicroMapJNI.UMAP_searchGetPoint(UMAP_Search.getCPtr(s), s, UMAP_Point.getCPtr(p), p);
  }

  public static long searchGetPointIndex(UMAP_Search s) {
    // searchGetPointIndex and searchGetPartIndex return longs, while searchGetPointSeq reports ids
    // in an int array, so a point index compared with one of those ids needs a widening.
    return MicroMapJNI.UMAP_searchGetPointIndex(UMAP_Search.getCPtr(s), s);
  }

  public static long searchGetPartIndex(UMAP_Search s) {
    return MicroMapJNI.UMAP_searchGetPartIndex(UMAP_Search.getCPtr(s), s);
  }

  /**
   * x, y and id are parallel arrays sharing one maxSize. Nothing here checks that each holds at
   * least maxSize entries.
   */
  public static long searchGetPointSeq(UMAP_Search s, float[] x, float[] y, int[] id, long maxSize) {
    // x and y are already float arrays, so nothing is narrowed on this path. The result comes back
    // as a long, unlike the int of databaseGetObjectIds.
    return MicroMapJNI.UMAP_searchGetPointSeq(UMAP_Search.getCPtr(s), s, x, y, id, maxSize);
  }

  public static boolean searchGetPointComplete(UMAP_Search s) {
    return MicroMapJNI.UMAP_searchGetPointComplete(UMAP_Search.getCPtr(s), s) != 0;
  }

  public static long searchGetNames(UMAP_Search s, String search_str, String cfg) {
    // search_str and cfg are passed unchanged. This class applies no processing of its own to any
    // string argument.
    return MicroMapJNI.UMAP_searchGetNames(UMAP_Search.getCPtr(s), s, search_str, cfg);
  }

  public static void searchAddName(UMAP_Search s, UMAP_Search s2, long field_id2) {
    // s and s2 are two Search handles passed in that order, with field_id2 last. Nothing here
    // stops s and s2 from being the same object.
    MicroMapJNI.UMAP_searchAddName(UMAP_Search.getCPtr(s), s, UMAP_Search.getCPtr(s2), s2, field_id2);
  }

  public static void searchAddNameAndFeatureId(UMAP_Search s, UMAP_Search s2, long field_id2) {
    MicroMapJNI.UMAP_searchAddNameAndFeatureId(UMAP_Search.getCPtr(s), s, UMAP_Search.getCPtr(s2), s2, field_id2);
  }

  public static void searchAddNameByIds(UMAP_Search s, long map_id, long type_id, long value_id, long replace_map_id, long replace_type_id, long replace_value_id) {
    // There are six long ids: map, type and value, then the replace_ triple in the same order. All
    // are longs, so a swapped pair still compiles.
    MicroMapJNI.UMAP_searchAddNameByIds(UMAP_Search.getCPtr(s), s, map_id, type_id, value_id, replace_map_id, replace_type_id, replace_value_id);
  }

  public static void searchNamesRemoveDoubleIds(UMAP_Search s) {
    MicroMapJNI.UMAP_searchNamesRemoveDoubleIds(UMAP_Search.getCPtr(s), s);
  }

  public static void searchNamesSortByName(UMAP_Search s, long size) {
    // size is a long passed on unchecked. searchNamesSortByPrecompiledName takes the same
    // argument.
    MicroMapJNI.UMAP_searchNamesSortByName(UMAP_Search.getCPtr(s), s, size);
  }

  public static void searchNamesSortByPrecompiledName(UMAP_Search s, long size) {
    MicroMapJNI.UMAP_searchNamesSortByPrecompiledName(UMAP_Search.getCPtr(s), s, size);
  }

  public static long searchNamesFilter(UMAP_Search s, String regex) {
    // regex is passed as a plain string; nothing in this class compiles or checks it with
    // java.util.regex.
    return MicroMapJNI.UMAP_searchNamesFilter(UMAP_Search.getCPtr(s), s, regex);
  }

  public static void searchAddAreaNames(UMAP_Search s) {
    MicroMapJNI.UMAP_searchAddAreaNames(UMAP_Search.getCPtr(s), s);
  }

  public static void searchAddAreaNamesF(UMAP_Search s, UMAP_Filter f) {
    MicroMapJNI.UMAP_searchAddAreaNamesF(UMAP_Search.getCPtr(s), s, UMAP_Filter.getCPtr(f), f);
  }

  public static long searchGetGroups(UMAP_Search s, String search_str) {
    return MicroMapJNI.UMAP_searchGetGroups(UMAP_Search.getCPtr(s), s, search_str);
  }

  public static long searchGetNameSize(UMAP_Search s) {
    return MicroMapJNI.UMAP_searchGetNameSize(UMAP_Search.getCPtr(s), s);
  }

  public static String searchGetName(UMAP_Search s, String name_type) {
    return MicroMapJNI.UMAP_searchGetName(UMAP_Search.getCPtr(s), s, name_type);
  }

  public static int searchGetNameFieldIndex(UMAP_Search s, String name_type) {
    // The name getters take field_id as a long, but this one returns an int, which widens without
    // a cast when it is passed to them.
    return MicroMapJNI.UMAP_searchGetNameFieldIndex(UMAP_Search.getCPtr(s), s, name_type);
  }

  public static String searchGetNameType(UMAP_Search s, long field_id) {
    return MicroMapJNI.UMAP_searchGetNameType(UMAP_Search.getCPtr(s), s, field_id);
  }

  public static String searchGetNameValue(UMAP_Search s, long field_id) {
    return MicroMapJNI.UMAP_searchGetNameValue(UMAP_Search.getCPtr(s), s, field_id);
  }

  public static String searchGetNameValuePrecompiled(UMAP_Search s, long field_id) {
    return MicroMapJNI.UMAP_searchGetNameValuePrecompiled(UMAP_Search.getCPtr(s), s, field_id);
  }

  public static long searchGetNameMapIndex(UMAP_Search s, long field_id) {
    return MicroMapJNI.UMAP_searchGetNameMapIndex(UMAP_Search.getCPtr(s), s, field_id);
  }

  public static long searchGetNameTypeIndex(UMAP_Search s, long field_id) {
    return MicroMapJNI.UMAP_searchGetNameTypeIndex(UMAP_Search.getCPtr(s), s, field_id);
  }

  public static long searchGetNameValueIndex(UMAP_Search s, long field_id) {
    return MicroMapJNI.UMAP_searchGetNameValueIndex(UMAP_Search.getCPtr(s), s, field_id);
  }

  public static long searchGetNameQuality(UMAP_Search s, long field_id) {
    return MicroMapJNI.UMAP_searchGetNameQuality(UMAP_Search.getCPtr(s), s, field_id);
  }

  public static int searchGetNameShapeTypes(UMAP_Search s, long field_id) {
    return MicroMapJNI.UMAP_searchGetNameShapeTypes(UMAP_Search.getCPtr(s), s, field_id);
  }

  public static UMAP_Router routerNew(UMAP_Database db) {
    long cPtr = MicroMapJNI.UMAP_routerNew(UMAP_Database.getCPtr(db), db);
    return (cPtr == 0) ? null : new UMAP_Router(cPtr);
  }

  public static void routerFree(UMAP_Router r) {
    MicroMapJNI.UMAP_routerFree(UMAP_Router.getCPtr(r), r);
  }

  public static void routerClear(UMAP_Router r) {
    MicroMapJNI.UMAP_routerClear(UMAP_Router.getCPtr(r), r);
  }

  public static void routerConfigure(UMAP_Router r, String config_str) {
    MicroMapJNI.UMAP_routerConfigure(UMAP_Router.getCPtr(r), r, config_str);
  }

  public static void routerSetRestrictions(UMAP_Router r, UMAP_Restrictions res) {
    // restrictionsAdd needs a Router, and this call needs Restrictions, so the Router has to exist
    // first. This class does not fix whether the restrictions are filled before or after this
    // call.
    MicroMapJNI.UMAP_routerSetRestrictions(UMAP_Router.getCPtr(r), r, UMAP_Restrictions.getCPtr(res), res);
  }

  public static void routerAddStartPoint(UMAP_Router r, double x, double y, double max_radius, long max_num) {
    // max_radius is narrowed to float, but max_num stays a long. routerAddDestinationPoint and
    // guideSetDestination take the same four values in the same order.
    MicroMapJNI.UMAP_routerAddStartPoint(UMAP_Router.getCPtr(r), r, (float)x, (float)y, (float)max_radius, max_num);
  }

  public static void routerAddDestinationPoint(UMAP_Router r, double x, double y, double max_radius, long max_num) {
    MicroMapJNI.UMAP_routerAddDestinationPoint(UMAP_Router.getCPtr(r), r, (float)x, (float)y, (float)max_radius, max_num);
  }

  public static boolean routerStart(UMAP_Router r) {
    return MicroMapJNI.UMAP_routerStart(UMAP_Router.getCPtr(r), r) != 0;
  }

  public static boolean routerStep(UMAP_Router r, long num) {
    // num is passed unchanged as a long, and the result goes through the != 0 test like the other
    // flags.
    return MicroMapJNI.UMAP_routerStep(UMAP_Router.getCPtr(r), r, num) != 0;
  }

  public static boolean routerHasResult(UMAP_Router r) {
    return MicroMapJNI.UMAP_routerHasResult(UMAP_Router.getCPtr(r), r) != 0;
  }

  public static double routerGetProgress(UMAP_Router r) {
    return MicroMapJNI.UMAP_routerGetProgress(UMAP_Router.getCPtr(r), r);
  }

  /**
   * The status is a plain int. Compare it with the getROUTER_* getters at run time, because those
   * are not compile-time constants.
   */
  public static int routerGetStatus(UMAP_Router r) {
    return MicroMapJNI.UMAP_routerGetStatus(UMAP_Router.getCPtr(r), r);
  }

  public static String routerGetConfigString(UMAP_Router r) {
    // This class keeps no copy of what routerConfigure was given, so the string comes from the
    // native side.
    return MicroMapJNI.UMAP_routerGetConfigString(UMAP_Router.getCPtr(r), r);
  }

  /**
   * This returns nothing, so the route can only come back through pa. pa must be a Path the caller
   * already holds, for example from pathNew or routerNewPath.
   */
  public static void routerGetPath(UMAP_Router r, UMAP_Path pa) {
    MicroMapJNI.UMAP_routerGetPath(UMAP_Router.getCPtr(r), r, UMAP_Path.getCPtr(pa), pa);
  }

  /**
   * Unlike routerGetPath, which fills a Path the caller supplies, this returns a new Path handle.
   * It is null on a zero pointer, and it is released with pathFree like any other Path.
   */
  public static UMAP_Path routerNewPath(UMAP_Router r) {
    long cPtr = MicroMapJNI.UMAP_routerNewPath(UMAP_Router.getCPtr(r), r);
    return (cPtr == 0) ? null : new UMAP_Path(cPtr);
  }

  public static UMAP_Restrictions restrictionsNew() {
    long cPtr = MicroMapJNI.UMAP_restrictionsNew();
    return (cPtr == 0) ? null : new UMAP_Restrictions(cPtr);
  }

  public static void restrictionsFree(UMAP_Restrictions res) {
    MicroMapJNI.UMAP_restrictionsFree(UMAP_Restrictions.getCPtr(res), res);
  }

  public static void restrictionsClear(UMAP_Restrictions res) {
    MicroMapJNI.UMAP_restrictionsClear(UMAP_Restrictions.getCPtr(res), res);
  }

  /**
   * A Router is passed along with the Restrictions, so the router has to exist before restrictions
   * are added through it.
   */
  public static boolean restrictionsAdd(UMAP_Restrictions res, UMAP_Router r, String values) {
    return MicroMapJNI.UMAP_restrictionsAdd(UMAP_Restrictions.getCPtr(res), res, UMAP_Router.getCPtr(r), r, values) != 0;
  }

  public static UMAP_Path pathNew(UMAP_Database db) {
    long cPtr = MicroMapJNI.UMAP_pathNew(UMAP_Database.getCPtr(db), db);
    // Unlike routerNewPath, the Path here is made from a Database alone.
    return (cPtr == 0) ? null : new UMAP_Path(cPtr);
  }

  public static void pathFree(UMAP_Path pa) {
    MicroMapJNI.UMAP_pathFree(UMAP_Path.getCPtr(pa), pa);
  }

  public static void pathClear(UMAP_Path pa) {
    MicroMapJNI.UMAP_pathClear(UMAP_Path.getCPtr(pa), pa);
  }

  public static void pathModifyBegin(UMAP_Path pa, boolean no_offroad, boolean no_segment, boolean no_reverse) {
    // The three flags are converted by toChar in parameter order. pathModifyEnd takes the same
    // three in the same order, so swapping no_segment and no_reverse compiles silently.
    MicroMapJNI.UMAP_pathModifyBegin(UMAP_Path.getCPtr(pa), pa, toChar(no_offroad), toChar(no_segment), toChar(no_reverse));
  }

  public static void pathModifyEnd(UMAP_Path pa, boolean no_offroad, boolean no_segment, boolean no_reverse) {
    MicroMapJNI.UMAP_pathModifyEnd(UMAP_Path.getCPtr(pa), pa, toChar(no_offroad), toChar(no_segment), toChar(no_reverse));
  }

  public static boolean pathBeginPoints(UMAP_Path pa) {
    // pathBeginPoints, pathGetPoint and pathNextPoint each pass only the Path pointer. This class
    // holds no cursor, so any position between the calls is kept behind pa.
    return MicroMapJNI.UMAP_pathBeginPoints(UMAP_Path.getCPtr(pa), pa) != 0;
  }

  public static void pathGetPoint(UMAP_Path pa, UMAP_Point p) {
    MicroMapJNI.UMAP_pathGetPoint(UMAP_Path.getCPtr(pa), pa, UMAP_Point.getCPtr(p), p);
  }

  public static boolean pathNextPoint(UMAP_Path pa) {
    return MicroMapJNI.UMAP_pathNextPoint(UMAP_Path.getCPtr(pa), pa) != 0;
  }

  /**
   * x, y, map_id and obj_id are parallel arrays sharing one maxSize. Nothing here checks their
   * lengths against it or against each other.
   */
  public static long pathGetPointSeq(UMAP_Path pa, float[] x, float[] y, long[] map_id, long[] obj_id, long maxSize) {
    // x and y are float arrays and map_id and obj_id are long arrays, while searchGetPointSeq uses
    // an int id array, so buffers for one sequence call do not fit the other.
    return MicroMapJNI.UMAP_pathGetPointSeq(UMAP_Path.getCPtr(pa), pa, x, y, map_id, obj_id, maxSize);
  }

  public static void pathWriteGpxFile(UMAP_Path pa, String file) {
    // Returns nothing, so this class gives no sign whether the file was written. file is a plain
    // path string.
    MicroMapJNI.UMAP_pathWriteGpxFile(UMAP_Path.getCPtr(pa), pa, file);
  }

  /**
   * start is a caller-made Point passed by pointer together with the limits max_dist and
   * max_length.
   */
  public static boolean pathPoiBegin(UMAP_Path pa, UMAP_Filter f, double max_dist, double max_length, UMAP_Point start) {
    return MicroMapJNI.UMAP_pathPoiBegin(UMAP_Path.getCPtr(pa), pa, UMAP_Filter.getCPtr(f), f, (float)max_dist, (float)max_length, UMAP_Point.getCPtr(start), start) != 0;
  }

  public static boolean pathPoiNext(UMAP_Path pa) {
    return MicroMapJNI.UMAP_pathPoiNext(UMAP_Path.getCPtr(pa), pa) != 0;
  }

  public static long pathPoiGetMapId(UMAP_Path pa) {
    return MicroMapJNI.UMAP_pathPoiGetMapId(UMAP_Path.getCPtr(pa), pa);
  }

  public static long pathPoiGetObjectId(UMAP_Path pa) {
    return MicroMapJNI.UMAP_pathPoiGetObjectId(UMAP_Path.getCPtr(pa), pa);
  }

  public static double pathPoiGetDistance(UMAP_Path pa) {
    return MicroMapJNI.UMAP_pathPoiGetDistance(UMAP_Path.getCPtr(pa), pa);
  }

  public static double pathPoiGetLength(UMAP_Path pa) {
    return MicroMapJNI.UMAP_pathPoiGetLength(UMAP_Path.getCPtr(pa), pa);
  }

  public static void pathPoiGetMatchedPoint(UMAP_Path pa, UMAP_Point res) {
    // res is filled by pointer, as start was passed in pathPoiBegin. Distance and length come back
    // directly as doubles from their own calls.
    MicroMapJNI.UMAP_pathPoiGetMatchedPoint(UMAP_Path.getCPtr(pa), pa, UMAP_Point.getCPtr(res), res);
  }

  /**
   * A zero pointer back yields null. Release a non-null result with pathDescFree.
   */
  public static UMAP_PathDesc pathDescNew(UMAP_Path pa, boolean extended, String tc) {
    // extended becomes char 1 or 0 through toChar, and tc goes on as a plain string.
    long cPtr = MicroMapJNI.UMAP_pathDescNew(UMAP_Path.getCPtr(pa), pa, toChar(extended), tc);
    return (cPtr == 0) ? null : new UMAP_PathDesc(cPtr);
  }

  public static void pathDescFree(UMAP_PathDesc pd) {
    MicroMapJNI.UMAP_pathDescFree(UMAP_PathDesc.getCPtr(pd), pd);
  }

  public static void pathDescClear(UMAP_PathDesc pd) {
    MicroMapJNI.UMAP_pathDescClear(UMAP_PathDesc.getCPtr(pd), pd);
  }

  public static void pathDescFilter(UMAP_PathDesc pd, String filter) {
    MicroMapJNI.UMAP_pathDescFilter(UMAP_PathDesc.getCPtr(pd), pd, filter);
  }

  public static double pathDescGetLength(UMAP_PathDesc pd) {
    return MicroMapJNI.UMAP_pathDescGetLength(UMAP_PathDesc.getCPtr(pd), pd);
  }

  public static long pathDescGetSize(UMAP_PathDesc pd) {
    // Returns a long, and every per-entry getter takes a long idx, so a long loop counter needs no
    // cast. Nothing here checks idx against this size.
    return MicroMapJNI.UMAP_pathDescGetSize(UMAP_PathDesc.getCPtr(pd), pd);
  }

  public static long pathDescGetUnfilteredIndex(UMAP_PathDesc pd, long idx) {
    return MicroMapJNI.UMAP_pathDescGetUnfilteredIndex(UMAP_PathDesc.getCPtr(pd), pd, idx);
  }

  public static String pathDescGetStreetName(UMAP_PathDesc pd, long idx) {
    return MicroMapJNI.UMAP_pathDescGetStreetName(UMAP_PathDesc.getCPtr(pd), pd, idx);
  }

  public static String pathDescGetStreetNumber(UMAP_PathDesc pd, long idx) {
    return MicroMapJNI.UMAP_pathDescGetStreetNumber(UMAP_PathDesc.getCPtr(pd), pd, idx);
  }

  public static String pathDescGetTypeCode(UMAP_PathDesc pd, long idx) {
    return MicroMapJNI.UMAP_pathDescGetTypeCode(UMAP_PathDesc.getCPtr(pd), pd, idx);
  }

  public static double pathDescGetMaxSpeed(UMAP_PathDesc pd, long idx) {
    return MicroMapJNI.UMAP_pathDescGetMaxSpeed(UMAP_PathDesc.getCPtr(pd), pd, idx);
  }

  public static double pathDescGetLongitude(UMAP_PathDesc pd, long idx) {
    return MicroMapJNI.UMAP_pathDescGetLongitude(UMAP_PathDesc.getCPtr(pd), pd, idx);
  }

  public static double pathDescGetLatitude(UMAP_PathDesc pd, long idx) {
    return MicroMapJNI.UMAP_pathDescGetLatitude(UMAP_PathDesc.getCPtr(pd), pd, idx);
  }

  public static double pathDescGetLengthIndex(UMAP_PathDesc pd, long idx) {
    return MicroMapJNI.UMAP_pathDescGetLengthIndex(UMAP_PathDesc.getCPtr(pd), pd, idx);
  }

  public static double pathDescGetRelAngle(UMAP_PathDesc pd, long idx) {
    return MicroMapJNI.UMAP_pathDescGetRelAngle(UMAP_PathDesc.getCPtr(pd), pd, idx);
  }

  public static double pathDescGetAbsAngle(UMAP_PathDesc pd, long idx) {
    return MicroMapJNI.UMAP_pathDescGetAbsAngle(UMAP_PathDesc.getCPtr(pd), pd, idx);
  }

  public static long pathDescGetPointIndex(UMAP_PathDesc pd, long idx) {
    return MicroMapJNI.UMAP_pathDescGetPointIndex(UMAP_PathDesc.getCPtr(pd), pd, idx);
  }

  public static long pathDescGetBranchSize(UMAP_PathDesc pd, long idx) {
    return MicroMapJNI.UMAP_pathDescGetBranchSize(UMAP_PathDesc.getCPtr(pd), pd, idx);
  }

  public static long pathDescGetBranchNumber(UMAP_PathDesc pd, long idx) {
    return MicroMapJNI.UMAP_pathDescGetBranchNumber(UMAP_PathDesc.getCPtr(pd), pd, idx);
  }

  public static String pathDescGetBranchTypeCode(UMAP_PathDesc pd, long idx, long branch_idx) {
    // The branch getters take idx first and branch_idx second. Both are longs, so swapping them
    // compiles without warning.
    return MicroMapJNI.UMAP_pathDescGetBranchTypeCode(UMAP_PathDesc.getCPtr(pd), pd, idx, branch_idx);
  }

  public static double pathDescGetBranchRelAngle(UMAP_PathDesc pd, long idx, long branch_idx) {
    return MicroMapJNI.UMAP_pathDescGetBranchRelAngle(UMAP_PathDesc.getCPtr(pd), pd, idx, branch_idx);
  }

  public static double pathDescGetBranchAbsAngle(UMAP_PathDesc pd, long idx, long branch_idx) {
    return MicroMapJNI.UMAP_pathDescGetBranchAbsAngle(UMAP_PathDesc.getCPtr(pd), pd, idx, branch_idx);
  }

  public static boolean pathDescGetBranchForbidden(UMAP_PathDesc pd, long idx, long branch_idx) {
    // Like every flag here, any nonzero native value means true.
    return MicroMapJNI.UMAP_pathDescGetBranchForbidden(UMAP_PathDesc.getCPtr(pd), pd, idx, branch_idx) != 0;
  }

  public static long pathDescGetCrossingIndex(UMAP_PathDesc pd, long idx) {
    return MicroMapJNI.UMAP_pathDescGetCrossingIndex(UMAP_PathDesc.getCPtr(pd), pd, idx);
  }

  public static int pathDescGetRoundaboutNumber(UMAP_PathDesc pd, long idx) {
    // Returns an int, unlike the long index results of the other getters here.
    return MicroMapJNI.UMAP_pathDescGetRoundaboutNumber(UMAP_PathDesc.getCPtr(pd), pd, idx);
  }

  public static UMAP_Tracker trackerNew(UMAP_Database db) {
    long cPtr = MicroMapJNI.UMAP_trackerNew(UMAP_Database.getCPtr(db), db);
    return (cPtr == 0) ? null : new UMAP_Tracker(cPtr);
  }

  public static void trackerFree(UMAP_Tracker t) {
    MicroMapJNI.UMAP_trackerFree(UMAP_Tracker.getCPtr(t), t);
  }

  public static void trackerClear(UMAP_Tracker t) {
    MicroMapJNI.UMAP_trackerClear(UMAP_Tracker.getCPtr(t), t);
  }

  public static void trackerConfigure(UMAP_Tracker t, String cfg) {
    MicroMapJNI.UMAP_trackerConfigure(UMAP_Tracker.getCPtr(t), t, cfg);
  }

  /**
   * fix is a plain int and sat a long, and neither is checked here. Unlike guideAddSensorData,
   * this call carries no z value.
   */
  public static void trackerAddSensorData(UMAP_Tracker t, double x, double y, double prec, double time, double hdop, long sat, int fix, boolean new_route) {
    // time is cast to float like the coordinates. Near 1,000,000,000 the float step is 64, so
    // times closer than that collapse to one value.
    MicroMapJNI.UMAP_trackerAddSensorData(UMAP_Tracker.getCPtr(t), t, (float)x, (float)y, (float)prec, (float)time, (float)hdop, sat, fix, toChar(new_route));
  }

  public static void trackerForceNewRoute(UMAP_Tracker t) {
    MicroMapJNI.UMAP_trackerForceNewRoute(UMAP_Tracker.getCPtr(t), t);
  }

  public static void trackerPopFrontRoute(UMAP_Tracker t) {
    MicroMapJNI.UMAP_trackerPopFrontRoute(UMAP_Tracker.getCPtr(t), t);
  }

  public static long trackerGetHistoryRouteNumber(UMAP_Tracker t) {
    // Returns a long, and trackerGetHistoryRoutePath takes a long idx. Nothing here checks one
    // against the other.
    return MicroMapJNI.UMAP_trackerGetHistoryRouteNumber(UMAP_Tracker.getCPtr(t), t);
  }

  public static void trackerGetHistoryRoutePath(UMAP_Tracker t, UMAP_Path pa, long idx) {
    // Here pa comes before idx, while trackerGetRouteOptionPath takes idx before pa. Because the
    // types differ, a swap fails to compile instead of passing silently.
    MicroMapJNI.UMAP_trackerGetHistoryRoutePath(UMAP_Tracker.getCPtr(t), t, UMAP_Path.getCPtr(pa), pa, idx);
  }

  public static long trackerGetRouteOptionNumber(UMAP_Tracker t) {
    return MicroMapJNI.UMAP_trackerGetRouteOptionNumber(UMAP_Tracker.getCPtr(t), t);
  }

  public static void trackerGetRouteOptionPath(UMAP_Tracker t, long idx, UMAP_Path pa) {
    MicroMapJNI.UMAP_trackerGetRouteOptionPath(UMAP_Tracker.getCPtr(t), t, idx, UMAP_Path.getCPtr(pa), pa);
  }

  public static void trackerGetRouteOptionPosition(UMAP_Tracker t, long idx, UMAP_Point p) {
    // The position comes back through p by pointer, while the distance and error value for the
    // same idx come back directly as doubles.
    MicroMapJNI.UMAP_trackerGetRouteOptionPosition(UMAP_Tracker.getCPtr(t), t, idx, UMAP_Point.getCPtr(p), p);
  }

  public static double trackerGetRouteOptionDistance(UMAP_Tracker t, long idx) {
    return MicroMapJNI.UMAP_trackerGetRouteOptionDistance(UMAP_Tracker.getCPtr(t), t, idx);
  }

  public static double trackerGetRouteOptionErrorValue(UMAP_Tracker t, long idx) {
    return MicroMapJNI.UMAP_trackerGetRouteOptionErrorValue(UMAP_Tracker.getCPtr(t), t, idx);
  }

  /**
   * r, t and pa are all passed to the native side in one call. A zero pointer back yields null.
   */
  public static UMAP_Guide guideNew(UMAP_Router r, UMAP_Tracker t, UMAP_Path pa, String cfg) {
    long cPtr = MicroMapJNI.UMAP_guideNew(UMAP_Router.getCPtr(r), r, UMAP_Tracker.getCPtr(t), t, UMAP_Path.getCPtr(pa), pa, cfg);
    return (cPtr == 0) ? null : new UMAP_Guide(cPtr);
  }

  public static void guideFree(UMAP_Guide g) {
    MicroMapJNI.UMAP_guideFree(UMAP_Guide.getCPtr(g), g);
  }

  public static void guideClear(UMAP_Guide g) {
    MicroMapJNI.UMAP_guideClear(UMAP_Guide.getCPtr(g), g);
  }

  /**
   * Each call builds a new Router wrapper around the pointer the guide hands back. Two calls
   * therefore give two distinct Java objects even if the native pointer is the same, so compare
   * them with UMAP_Router.getCPtr, not ==. A zero pointer yields null.
   */
  public static UMAP_Router guideGetRouter(UMAP_Guide g) {
    long cPtr = MicroMapJNI.UMAP_guideGetRouter(UMAP_Guide.getCPtr(g), g);
    return (cPtr == 0) ? null : new UMAP_Router(cPtr);
  }

  /**
   * Each call builds a new Tracker wrapper, as guideGetRouter does for Router. Compare results
   * with UMAP_Tracker.getCPtr, not ==. A zero pointer yields null.
   */
  public static UMAP_Tracker guideGetTracker(UMAP_Guide g) {
    long cPtr = MicroMapJNI.UMAP_guideGetTracker(UMAP_Guide.getCPtr(g), g);
    return (cPtr == 0) ? null : new UMAP_Tracker(cPtr);
  }

  public static void guideSetDestination(UMAP_Guide g, double x, double y, double max_radius, long max_num) {
    MicroMapJNI.UMAP_guideSetDestination(UMAP_Guide.getCPtr(g), g, (float)x, (float)y, (float)max_radius, max_num);
  }

  /**
   * resopt is a plain int passed on unchecked. guideGetPosition, guideGetSpeed and guideGetEta
   * take the same kind of argument.
   */
  public static boolean guideRouterStart(UMAP_Guide g, int resopt, double max_radius, long max_num) {
    return MicroMapJNI.UMAP_guideRouterStart(UMAP_Guide.getCPtr(g), g, resopt, (float)max_radius, max_num) != 0;
  }

  public static boolean guideRouterStep(UMAP_Guide g, long num) {
    return MicroMapJNI.UMAP_guideRouterStep(UMAP_Guide.getCPtr(g), g, num) != 0;
  }

  /**
   * This takes the same sensor fields as trackerAddSensorData, plus z right after y. Mixing up the
   * two call shapes shifts every later argument by one slot: prec lands in z, time in prec, and so
   * on down to fix.
   */
  public static void guideAddSensorData(UMAP_Guide g, double x, double y, double z, double prec, double time, double hdop, long sat, int fix, boolean new_route) {
    MicroMapJNI.UMAP_guideAddSensorData(UMAP_Guide.getCPtr(g), g, (float)x, (float)y, (float)z, (float)prec, (float)time, (float)hdop, sat, fix, toChar(new_route));
  }

  /**
   * p, dir and s are caller-made handles passed by pointer alongside the int result.
   */
  public static int guideGetPosition(UMAP_Guide g, double time, int resopt, UMAP_Point p, UMAP_Point dir, UMAP_Search s) {
    // time is narrowed to float here and in guideGetSpeed and guideGetEta, so the same 64-unit
    // step near 1,000,000,000 applies.
    return MicroMapJNI.UMAP_guideGetPosition(UMAP_Guide.getCPtr(g), g, (float)time, resopt, UMAP_Point.getCPtr(p), p, UMAP_Point.getCPtr(dir), dir, UMAP_Search.getCPtr(s), s);
  }

  public static double guideGetSpeed(UMAP_Guide g, double time, int resopt) {
    return MicroMapJNI.UMAP_guideGetSpeed(UMAP_Guide.getCPtr(g), g, (float)time, resopt);
  }

  public static double guideGetEta(UMAP_Guide g, double time, int resopt) {
    return MicroMapJNI.UMAP_guideGetEta(UMAP_Guide.getCPtr(g), g, (float)time, resopt);
  }

  /**
   * level is a plain int passed on unchecked. logWrite takes the same kind of level.
   */
  public static void logOpen(String file, int level) {
    MicroMapJNI.UMAP_logOpen(file, level);
  }

  public static void logClose() {
    // These log calls go to the native library and are separate from Debug and LogWriter. Nothing
    // in this class routes one into the other.
    MicroMapJNI.UMAP_logClose();
  }

  public static void logWrite(int level, String key, String message) {
    // level is passed unchanged; this class does not map it to or from the LogWriter levels.
    MicroMapJNI.UMAP_logWrite(level, key, message);
  }

  /**
   * C bool travels as a Java char: 1 for true, 0 for false.
   */
  private static char toChar(boolean b) {
    // true maps to 1 and false to 0, so only these two char values are ever sent. This mirrors the
    // != 0 test used on results.
    return b ? (char)1 : (char)0;
  }

}
