package com.galrodor.jni.MicroMap;

/**
 * This is a static front for MicroMapJNI, and every method forwards its arguments unchanged. The
 * only work done in Java is turning wrapper objects into raw pointers with getCPtr, and turning a
 * zero pointer from a constructor-style call into null.
 */
public class MicroMap {
  /**
   * This value is read from the native library on every call, so it is not a Java compile-time
   * constant. It cannot be a switch case label, and each call crosses into native code; keep the
   * result in a field if it is read often. The same holds for every get... method above pointNew.
   */
  public static int getSEARCH_POINT() {
    return MicroMapJNI.SEARCH_POINT_get();
  }

  public static int getSEARCH_POLYLINE() {
    return MicroMapJNI.SEARCH_POLYLINE_get();
  }

  public static int getSEARCH_MULTI_POLYLINE() {
    return MicroMapJNI.SEARCH_MULTI_POLYLINE_get();
  }

  public static int getSEARCH_POLYGON() {
    return MicroMapJNI.SEARCH_POLYGON_get();
  }

  public static int getSEARCH_ADJACENCY() {
    return MicroMapJNI.SEARCH_ADJACENCY_get();
  }

  public static int getSEARCH_NAMES() {
    return MicroMapJNI.SEARCH_NAMES_get();
  }

  public static int getEDGE_ITERATION_ONCE() {
    return MicroMapJNI.EDGE_ITERATION_ONCE_get();
  }

  public static int getEDGE_ITERATION_ALL() {
    return MicroMapJNI.EDGE_ITERATION_ALL_get();
  }

  public static int getEDGE_ITERATION_ADJACENCY() {
    return MicroMapJNI.EDGE_ITERATION_ADJACENCY_get();
  }

  public static int getEDGE_ITERATION_INCIDENCY() {
    return MicroMapJNI.EDGE_ITERATION_INCIDENCY_get();
  }

  public static int getSHAPE_POINT() {
    return MicroMapJNI.SHAPE_POINT_get();
  }

  public static int getSHAPE_LINE() {
    return MicroMapJNI.SHAPE_LINE_get();
  }

  public static int getSHAPE_RING() {
    return MicroMapJNI.SHAPE_RING_get();
  }

  public static int getSHAPE_ALL() {
    return MicroMapJNI.SHAPE_ALL_get();
  }

  public static int getSIDE_NONE() {
    return MicroMapJNI.SIDE_NONE_get();
  }

  public static int getSIDE_LEFT() {
    return MicroMapJNI.SIDE_LEFT_get();
  }

  public static int getSIDE_RIGHT() {
    return MicroMapJNI.SIDE_RIGHT_get();
  }

  public static int getFIX_UNKNOWN() {
    return MicroMapJNI.FIX_UNKNOWN_get();
  }

  public static int getFIX_NONE() {
    return MicroMapJNI.FIX_NONE_get();
  }

  public static int getFIX_2D() {
    return MicroMapJNI.FIX_2D_get();
  }

  public static int getFIX_3D() {
    return MicroMapJNI.FIX_3D_get();
  }

  public static int getFIX_DGPS() {
    return MicroMapJNI.FIX_DGPS_get();
  }

  public static int getFIX_PPS() {
    return MicroMapJNI.FIX_PPS_get();
  }

  public static int getROUTER_RUNNING() {
    return MicroMapJNI.ROUTER_RUNNING_get();
  }

  public static int getROUTER_STOPPED() {
    return MicroMapJNI.ROUTER_STOPPED_get();
  }

  public static int getROUTER_NO_START_FOUND() {
    return MicroMapJNI.ROUTER_NO_START_FOUND_get();
  }

  public static int getROUTER_NO_DESTINATION_FOUND() {
    return MicroMapJNI.ROUTER_NO_DESTINATION_FOUND_get();
  }

  public static int getROUTER_NO_CONNECTION_FOUND() {
    return MicroMapJNI.ROUTER_NO_CONNECTION_FOUND_get();
  }

  public static int getROUTER_FINISHED_WITH_RESULT() {
    return MicroMapJNI.ROUTER_FINISHED_WITH_RESULT_get();
  }

  public static int getGUIDE_RESULT_BEST_PATH() {
    return MicroMapJNI.GUIDE_RESULT_BEST_PATH_get();
  }

  public static int getGUIDE_RESULT_ROUTE() {
    return MicroMapJNI.GUIDE_RESULT_ROUTE_get();
  }

  public static int getGUIDE_RESULT_SENSOR() {
    return MicroMapJNI.GUIDE_RESULT_SENSOR_get();
  }

  public static int getGUIDE_RESULT_NO() {
    return MicroMapJNI.GUIDE_RESULT_NO_get();
  }

  /**
   * A zero pointer from the native side comes back as null rather than as a wrapper, so every
   * ...New result here needs a null check. Release the Point through pointFree; no other method in
   * this class frees it.
   */
  public static Point pointNew() {
    long cPtr = MicroMapJNI.pointNew();
    return (cPtr == 0) ? null : new Point(cPtr, false);
  }

  public static void pointFree(Point p) {
    // The wrapper p is passed next to its raw pointer, so the Java object stays referenced for the
    // whole native call. After the call p is still a live Java object, and nothing here stops it
    // from being passed to another call.
    MicroMapJNI.pointFree(Point.getCPtr(p), p);
  }

  public static double pointLongitude(Point p) {
    return MicroMapJNI.pointLongitude(Point.getCPtr(p), p);
  }

  public static double pointLatitude(Point p) {
    return MicroMapJNI.pointLatitude(Point.getCPtr(p), p);
  }

  public static double pointAltitude(Point p) {
    return MicroMapJNI.pointAltitude(Point.getCPtr(p), p);
  }

  public static boolean pointValid(Point p) {
    return MicroMapJNI.pointValid(Point.getCPtr(p), p);
  }

  public static void pointSet(Point p, double x, double y, double z) {
    MicroMapJNI.pointSet(Point.getCPtr(p), p, x, y, z);
  }

  public static void logDynamicStatistic() {
    MicroMapJNI.logDynamicStatistic();
  }

  public static void clearDynamicStatistic() {
    MicroMapJNI.clearDynamicStatistic();
  }

  public static String precompileName(String org) {
    return MicroMapJNI.precompileName(org);
  }

  /**
   * max_size_in_bytes goes straight to the native side unchecked. A zero pointer back yields null.
   */
  public static Database databaseNew(long max_size_in_bytes) {
    long cPtr = MicroMapJNI.databaseNew(max_size_in_bytes);
    return (cPtr == 0) ? null : new Database(cPtr, false);
  }

  public static void databaseFree(Database db) {
    MicroMapJNI.databaseFree(Database.getCPtr(db), db);
  }

  public static int databaseLoadMap(Database db, String file_name, String groups) {
    return MicroMapJNI.databaseLoadMap(Database.getCPtr(db), db, file_name, groups);
  }

  public static void databaseLoadMaps(Database db, String dir_name) {
    MicroMapJNI.databaseLoadMaps(Database.getCPtr(db), db, dir_name);
  }

  public static void databaseUnloadMap(Database db, String file_name) {
    MicroMapJNI.databaseUnloadMap(Database.getCPtr(db), db, file_name);
  }

  public static void databaseUnloadAllMaps(Database db) {
    MicroMapJNI.databaseUnloadAllMaps(Database.getCPtr(db), db);
  }

  public static void databaseSetLocale(Database db, String locale) {
    MicroMapJNI.databaseSetLocale(Database.getCPtr(db), db, locale);
  }

  public static String databaseGetLocale(Database db) {
    return MicroMapJNI.databaseGetLocale(Database.getCPtr(db), db);
  }

  public static void databaseSetGroups(Database db, String groups) {
    MicroMapJNI.databaseSetGroups(Database.getCPtr(db), db, groups);
  }

  public static String databaseGetGroups(Database db, long map_id) {
    return MicroMapJNI.databaseGetGroups(Database.getCPtr(db), db, map_id);
  }

  /**
   * The two corners travel as caller-made Points passed by pointer. The boolean is the only value
   * returned directly.
   */
  public static boolean databaseGetBoundingBox(Database db, Point south_east, Point north_west) {
    return MicroMapJNI.databaseGetBoundingBox(Database.getCPtr(db), db, Point.getCPtr(south_east), south_east, Point.getCPtr(north_west), north_west);
  }

  public static boolean databaseHasNameType(Database db, String name_type) {
    return MicroMapJNI.databaseHasNameType(Database.getCPtr(db), db, name_type);
  }

  public static int databaseGetMaxMapIndex(Database db) {
    return MicroMapJNI.databaseGetMaxMapIndex(Database.getCPtr(db), db);
  }

  public static String databaseGetMapName(Database db, int index) {
    return MicroMapJNI.databaseGetMapName(Database.getCPtr(db), db, index);
  }

  public static String databaseGetMapProperty(Database db, int index, String key) {
    return MicroMapJNI.databaseGetMapProperty(Database.getCPtr(db), db, index, key);
  }

  public static int databaseGetObjectNum(Database db, long name_map_id, long name_type_id, long map_value_id) {
    return MicroMapJNI.databaseGetObjectNum(Database.getCPtr(db), db, name_map_id, name_type_id, map_value_id);
  }

  /**
   * max_size is passed separately from result, and nothing here checks it against result.length,
   * so keep it no larger than the array. The count comes back as an int although max_size is a
   * long.
   */
  public static int databaseGetObjectIds(Database db, long name_map_id, long name_type_id, long name_value_id, long[] result, long max_size) {
    return MicroMapJNI.databaseGetObjectIds(Database.getCPtr(db), db, name_map_id, name_type_id, name_value_id, result, max_size);
  }

  /**
   * The size rule of databaseGetObjectIds applies here too: max_size is not checked against
   * result.length.
   */
  public static int databaseGetObjectIdsTP(Database db, long name_map_id, long name_type_id, long name_value_id, String cmp_type, String cmp_beg, long[] result, long max_size) {
    return MicroMapJNI.databaseGetObjectIdsTP(Database.getCPtr(db), db, name_map_id, name_type_id, name_value_id, cmp_type, cmp_beg, result, max_size);
  }

  public static long databaseSetGeocoding(Database db, String search_str, String cfg_str) {
    return MicroMapJNI.databaseSetGeocoding(Database.getCPtr(db), db, search_str, cfg_str);
  }

  public static String databaseGetGeocodingResult(Database db, long idx) {
    return MicroMapJNI.databaseGetGeocodingResult(Database.getCPtr(db), db, idx);
  }

  public static Filter filterNew() {
    long cPtr = MicroMapJNI.filterNew();
    return (cPtr == 0) ? null : new Filter(cPtr, false);
  }

  public static void filterFree(Filter f) {
    MicroMapJNI.filterFree(Filter.getCPtr(f), f);
  }

  public static void filterClear(Filter f) {
    MicroMapJNI.filterClear(Filter.getCPtr(f), f);
  }

  public static void filterAddBoundingBox(Filter f, double south_west_x, double south_west_y, double north_east_x, double north_east_y) {
    MicroMapJNI.filterAddBoundingBox(Filter.getCPtr(f), f, south_west_x, south_west_y, north_east_x, north_east_y);
  }

  public static void filterAddSphere(Filter f, double center_x, double center_y, double radius_in_meter) {
    MicroMapJNI.filterAddSphere(Filter.getCPtr(f), f, center_x, center_y, radius_in_meter);
  }

  public static void filterAddTypeCode(Filter f, String type_code) {
    MicroMapJNI.filterAddTypeCode(Filter.getCPtr(f), f, type_code);
  }

  public static void filterAddTypeCodeI(Filter f, String type_code, double min_size_in_meter) {
    MicroMapJNI.filterAddTypeCodeI(Filter.getCPtr(f), f, type_code, min_size_in_meter);
  }

  public static void filterSetNameIndex(Filter f, long map_id, long type_id, long value_id) {
    MicroMapJNI.filterSetNameIndex(Filter.getCPtr(f), f, map_id, type_id, value_id);
  }

  /**
   * mode is a plain int, and nothing here limits it to the getEDGE_ITERATION_* values.
   */
  public static void filterSetEdgeIterationMode(Filter f, int mode) {
    MicroMapJNI.filterSetEdgeIterationMode(Filter.getCPtr(f), f, mode);
  }

  /**
   * feature_type is a long while the getSEARCH_* getters return int. Such an int widens to long
   * here without a cast.
   */
  public static Search searchNew(Database db, long feature_type) {
    long cPtr = MicroMapJNI.searchNew(Database.getCPtr(db), db, feature_type);
    return (cPtr == 0) ? null : new Search(cPtr, false);
  }

  /**
   * The copy gets its own fresh Search wrapper, or null when the native call returns zero.
   */
  public static Search searchNewCopy(Search s) {
    long cPtr = MicroMapJNI.searchNewCopy(Search.getCPtr(s), s);
    return (cPtr == 0) ? null : new Search(cPtr, false);
  }

  public static void searchFree(Search s) {
    MicroMapJNI.searchFree(Search.getCPtr(s), s);
  }

  public static boolean searchBegin(Search s, Filter f) {
    return MicroMapJNI.searchBegin(Search.getCPtr(s), s, Filter.getCPtr(f), f);
  }

  public static boolean searchBeginOrderedByDistance(Search s, Filter f, double anchor_x, double anchor_y) {
    return MicroMapJNI.searchBeginOrderedByDistance(Search.getCPtr(s), s, Filter.getCPtr(f), f, anchor_x, anchor_y);
  }

  public static boolean searchBeginOrderedByDistanceA(Search s, Filter f, double anchor_x, double anchor_y, double max_dist_in_meter) {
    return MicroMapJNI.searchBeginOrderedByDistanceA(Search.getCPtr(s), s, Filter.getCPtr(f), f, anchor_x, anchor_y, max_dist_in_meter);
  }

  public static boolean searchNext(Search s) {
    return MicroMapJNI.searchNext(Search.getCPtr(s), s);
  }

  public static boolean searchValid(Search s) {
    return MicroMapJNI.searchValid(Search.getCPtr(s), s);
  }

  public static void searchStop(Search s) {
    MicroMapJNI.searchStop(Search.getCPtr(s), s);
  }

  public static void searchGoToId(Search s, long map_id, long object_id) {
    MicroMapJNI.searchGoToId(Search.getCPtr(s), s, map_id, object_id);
  }

  public static void searchAdjacencyBegin(Search s, Filter f, Point p, long map_id, long type_id, boolean ignore_reverse) {
    MicroMapJNI.searchAdjacencyBegin(Search.getCPtr(s), s, Filter.getCPtr(f), f, Point.getCPtr(p), p, map_id, type_id, ignore_reverse);
  }

  public static long searchGetMapId(Search s) {
    return MicroMapJNI.searchGetMapId(Search.getCPtr(s), s);
  }

  public static long searchGetObjectId(Search s) {
    return MicroMapJNI.searchGetObjectId(Search.getCPtr(s), s);
  }

  public static String searchGetTypeCode(Search s) {
    return MicroMapJNI.searchGetTypeCode(Search.getCPtr(s), s);
  }

  public static void searchGetBoundingBox(Search s, Point south_east, Point north_west) {
    MicroMapJNI.searchGetBoundingBox(Search.getCPtr(s), s, Point.getCPtr(south_east), south_east, Point.getCPtr(north_west), north_west);
  }

  public static double searchGetBoundingBoxArea(Search s) {
    return MicroMapJNI.searchGetBoundingBoxArea(Search.getCPtr(s), s);
  }

  public static double searchGetBoundingBoxDiagLength(Search s) {
    return MicroMapJNI.searchGetBoundingBoxDiagLength(Search.getCPtr(s), s);
  }

  public static double searchGetDistance(Search s) {
    return MicroMapJNI.searchGetDistance(Search.getCPtr(s), s);
  }

  public static boolean searchPointIsInside(Search s, double point_x, double point_y) {
    return MicroMapJNI.searchPointIsInside(Search.getCPtr(s), s, point_x, point_y);
  }

  /**
   * This returns nothing, so the start node can only come back through p. Pass a Point the caller
   * already holds, such as one from pointNew.
   */
  public static void searchGetStartNode(Search s, Point p) {
    MicroMapJNI.searchGetStartNode(Search.getCPtr(s), s, Point.getCPtr(p), p);
  }

  public static double searchGetLengthInMeter(Search s) {
    return MicroMapJNI.searchGetLengthInMeter(Search.getCPtr(s), s);
  }

  public static double searchGetMaxSpeed(Search s) {
    return MicroMapJNI.searchGetMaxSpeed(Search.getCPtr(s), s);
  }

  public static int searchGetHouseNumberPosition(Search s, String hnr, Point p) {
    return MicroMapJNI.searchGetHouseNumberPosition(Search.getCPtr(s), s, hnr, Point.getCPtr(p), p);
  }

  public static double searchGetNearestPoint(Search s, double org_x, double org_y, Point best) {
    return MicroMapJNI.searchGetNearestPoint(Search.getCPtr(s), s, org_x, org_y, Point.getCPtr(best), best);
  }

  public static boolean searchIsOneWay(Search s) {
    return MicroMapJNI.searchIsOneWay(Search.getCPtr(s), s);
  }

  /**
   * This returns nothing, so the destination node can only come back through p, as with
   * searchGetStartNode.
   */
  public static void searchGetDestNode(Search s, Point p) {
    MicroMapJNI.searchGetDestNode(Search.getCPtr(s), s, Point.getCPtr(p), p);
  }

  public static long searchGetBackDirectionObjectId(Search s) {
    return MicroMapJNI.searchGetBackDirectionObjectId(Search.getCPtr(s), s);
  }

  public static boolean searchBeginPoints(Search s) {
    return MicroMapJNI.searchBeginPoints(Search.getCPtr(s), s);
  }

  public static boolean searchBeginPointsI(Search s, double min_size_in_meter) {
    return MicroMapJNI.searchBeginPointsI(Search.getCPtr(s), s, min_size_in_meter);
  }

  public static boolean searchBeginPointsB(Search s, double south_west_x, double south_west_y, double north_east_x, double north_east_y) {
    return MicroMapJNI.searchBeginPointsB(Search.getCPtr(s), s, south_west_x, south_west_y, north_east_x, north_east_y);
  }

  public static boolean searchBeginPointsBI(Search s, double south_west_x, double south_west_y, double north_east_x, double north_east_y, double min_size_in_meter) {
    return MicroMapJNI.searchBeginPointsBI(Search.getCPtr(s), s, south_west_x, south_west_y, north_east_x, north_east_y, min_size_in_meter);
  }

  public static boolean searchNextPoint(Search s) {
    return MicroMapJNI.searchNextPoint(Search.getCPtr(s), s);
  }

  public static void searchStopPoints(Search s) {
    MicroMapJNI.searchStopPoints(Search.getCPtr(s), s);
  }

  /**
   * This returns nothing, so the current point can only come back through p.
   */
  public static void searchGetPoint(Search s, Point p) {
    MicroMapJNI.searchGetPoint(Search.getCPtr(s), s, Point.getCPtr(p), p);
  }

  public static long searchGetPointIndex(Search s) {
    return MicroMapJNI.searchGetPointIndex(Search.getCPtr(s), s);
  }

  public static long searchGetPartIndex(Search s) {
    return MicroMapJNI.searchGetPartIndex(Search.getCPtr(s), s);
  }

  /**
   * x, y and id are parallel arrays sharing one maxSize. Nothing here checks that each holds at
   * least maxSize entries.
   */
  public static long searchGetPointSeq(Search s, float[] x, float[] y, int[] id, long maxSize) {
    return MicroMapJNI.searchGetPointSeq(Search.getCPtr(s), s, x, y, id, maxSize);
  }

  public static boolean searchGetPointComplete(Search s) {
    return MicroMapJNI.searchGetPointComplete(Search.getCPtr(s), s);
  }

  public static long searchGetNames(Search s, String search_str, String cfg) {
    return MicroMapJNI.searchGetNames(Search.getCPtr(s), s, search_str, cfg);
  }

  public static void searchAddName(Search s, Search s2, long field_id2) {
    MicroMapJNI.searchAddName(Search.getCPtr(s), s, Search.getCPtr(s2), s2, field_id2);
  }

  public static void searchAddNameAndFeatureId(Search s, Search s2, long field_id2) {
    MicroMapJNI.searchAddNameAndFeatureId(Search.getCPtr(s), s, Search.getCPtr(s2), s2, field_id2);
  }

  public static void searchAddNameByIds(Search s, long map_id, long type_id, long value_id, long replace_map_id, long replace_type_id, long replace_value_id) {
    MicroMapJNI.searchAddNameByIds(Search.getCPtr(s), s, map_id, type_id, value_id, replace_map_id, replace_type_id, replace_value_id);
  }

  public static void searchNamesRemoveDoubleIds(Search s) {
    MicroMapJNI.searchNamesRemoveDoubleIds(Search.getCPtr(s), s);
  }

  public static void searchNamesSortByName(Search s, long size) {
    MicroMapJNI.searchNamesSortByName(Search.getCPtr(s), s, size);
  }

  public static void searchNamesSortByPrecompiledName(Search s, long size) {
    MicroMapJNI.searchNamesSortByPrecompiledName(Search.getCPtr(s), s, size);
  }

  public static long searchNamesFilter(Search s, String regex) {
    return MicroMapJNI.searchNamesFilter(Search.getCPtr(s), s, regex);
  }

  public static void searchAddAreaNames(Search s) {
    MicroMapJNI.searchAddAreaNames(Search.getCPtr(s), s);
  }

  public static void searchAddAreaNamesF(Search s, Filter f) {
    MicroMapJNI.searchAddAreaNamesF(Search.getCPtr(s), s, Filter.getCPtr(f), f);
  }

  public static long searchGetGroups(Search s, String search_str) {
    return MicroMapJNI.searchGetGroups(Search.getCPtr(s), s, search_str);
  }

  public static long searchGetNameSize(Search s) {
    return MicroMapJNI.searchGetNameSize(Search.getCPtr(s), s);
  }

  public static String searchGetName(Search s, String name_type) {
    return MicroMapJNI.searchGetName(Search.getCPtr(s), s, name_type);
  }

  public static int searchGetNameFieldIndex(Search s, String name_type) {
    return MicroMapJNI.searchGetNameFieldIndex(Search.getCPtr(s), s, name_type);
  }

  public static String searchGetNameType(Search s, long field_id) {
    return MicroMapJNI.searchGetNameType(Search.getCPtr(s), s, field_id);
  }

  public static String searchGetNameValue(Search s, long field_id) {
    return MicroMapJNI.searchGetNameValue(Search.getCPtr(s), s, field_id);
  }

  public static String searchGetNameValuePrecompiled(Search s, long field_id) {
    return MicroMapJNI.searchGetNameValuePrecompiled(Search.getCPtr(s), s, field_id);
  }

  public static long searchGetNameMapIndex(Search s, long field_id) {
    return MicroMapJNI.searchGetNameMapIndex(Search.getCPtr(s), s, field_id);
  }

  public static long searchGetNameTypeIndex(Search s, long field_id) {
    return MicroMapJNI.searchGetNameTypeIndex(Search.getCPtr(s), s, field_id);
  }

  public static long searchGetNameValueIndex(Search s, long field_id) {
    return MicroMapJNI.searchGetNameValueIndex(Search.getCPtr(s), s, field_id);
  }

  public static long searchGetNameQuality(Search s, long field_id) {
    return MicroMapJNI.searchGetNameQuality(Search.getCPtr(s), s, field_id);
  }

  public static int searchGetNameShapeTypes(Search s, long field_id) {
    return MicroMapJNI.searchGetNameShapeTypes(Search.getCPtr(s), s, field_id);
  }

  public static Router routerNew(Database db) {
    long cPtr = MicroMapJNI.routerNew(Database.getCPtr(db), db);
    return (cPtr == 0) ? null : new Router(cPtr, false);
  }

  public static void routerFree(Router r) {
    MicroMapJNI.routerFree(Router.getCPtr(r), r);
  }

  public static void routerClear(Router r) {
    MicroMapJNI.routerClear(Router.getCPtr(r), r);
  }

  public static void routerConfigure(Router r, String config_str) {
    MicroMapJNI.routerConfigure(Router.getCPtr(r), r, config_str);
  }

  public static void routerSetRestrictions(Router r, Restrictions res) {
    MicroMapJNI.routerSetRestrictions(Router.getCPtr(r), r, Restrictions.getCPtr(res), res);
  }

  public static void routerAddStartPoint(Router r, double x, double y, double max_radius, long max_num) {
    MicroMapJNI.routerAddStartPoint(Router.getCPtr(r), r, x, y, max_radius, max_num);
  }

  public static void routerAddDestinationPoint(Router r, double x, double y, double max_radius, long max_num) {
    MicroMapJNI.routerAddDestinationPoint(Router.getCPtr(r), r, x, y, max_radius, max_num);
  }

  public static boolean routerStart(Router r) {
    return MicroMapJNI.routerStart(Router.getCPtr(r), r);
  }

  public static boolean routerStep(Router r, long num) {
    return MicroMapJNI.routerStep(Router.getCPtr(r), r, num);
  }

  public static boolean routerHasResult(Router r) {
    return MicroMapJNI.routerHasResult(Router.getCPtr(r), r);
  }

  public static double routerGetProgress(Router r) {
    return MicroMapJNI.routerGetProgress(Router.getCPtr(r), r);
  }

  /**
   * The status is a plain int. Compare it with the getROUTER_* getters at run time, because those
   * are not compile-time constants.
   */
  public static int routerGetStatus(Router r) {
    return MicroMapJNI.routerGetStatus(Router.getCPtr(r), r);
  }

  public static String routerGetConfigString(Router r) {
    return MicroMapJNI.routerGetConfigString(Router.getCPtr(r), r);
  }

  /**
   * This returns nothing, so the route can only come back through pa. pa must be a Path the caller
   * already holds, for example from pathNew or routerNewPath.
   */
  public static void routerGetPath(Router r, Path pa) {
    MicroMapJNI.routerGetPath(Router.getCPtr(r), r, Path.getCPtr(pa), pa);
  }

  /**
   * Unlike routerGetPath, which fills a Path the caller supplies, this returns a new Path handle.
   * It is null on a zero pointer, and it is released with pathFree like any other Path.
   */
  public static Path routerNewPath(Router r) {
    long cPtr = MicroMapJNI.routerNewPath(Router.getCPtr(r), r);
    return (cPtr == 0) ? null : new Path(cPtr, false);
  }

  public static Restrictions restrictionsNew() {
    long cPtr = MicroMapJNI.restrictionsNew();
    return (cPtr == 0) ? null : new Restrictions(cPtr, false);
  }

  public static void restrictionsFree(Restrictions res) {
    MicroMapJNI.restrictionsFree(Restrictions.getCPtr(res), res);
  }

  public static void restrictionsClear(Restrictions res) {
    MicroMapJNI.restrictionsClear(Restrictions.getCPtr(res), res);
  }

  /**
   * A Router is passed along with the Restrictions, so the router has to exist before restrictions
   * are added through it.
   */
  public static boolean restrictionsAdd(Restrictions res, Router r, String values) {
    return MicroMapJNI.restrictionsAdd(Restrictions.getCPtr(res), res, Router.getCPtr(r), r, values);
  }

  public static Path pathNew(Database db) {
    long cPtr = MicroMapJNI.pathNew(Database.getCPtr(db), db);
    return (cPtr == 0) ? null : new Path(cPtr, false);
  }

  public static void pathFree(Path pa) {
    MicroMapJNI.pathFree(Path.getCPtr(pa), pa);
  }

  public static void pathClear(Path pa) {
    MicroMapJNI.pathClear(Path.getCPtr(pa), pa);
  }

  public static void pathModifyBegin(Path pa, boolean no_offroad, boolean no_segment, boolean no_reverse) {
    MicroMapJNI.pathModifyBegin(Path.getCPtr(pa), pa, no_offroad, no_segment, no_reverse);
  }

  public static void pathModifyEnd(Path pa, boolean no_offroad, boolean no_segment, boolean no_reverse) {
    MicroMapJNI.pathModifyEnd(Path.getCPtr(pa), pa, no_offroad, no_segment, no_reverse);
  }

  public static boolean pathBeginPoints(Path pa) {
    return MicroMapJNI.pathBeginPoints(Path.getCPtr(pa), pa);
  }

  public static void pathGetPoint(Path pa, Point p) {
    MicroMapJNI.pathGetPoint(Path.getCPtr(pa), pa, Point.getCPtr(p), p);
  }

  public static boolean pathNextPoint(Path pa) {
    return MicroMapJNI.pathNextPoint(Path.getCPtr(pa), pa);
  }

  /**
   * x, y, map_id and obj_id are parallel arrays sharing one maxSize. Nothing here checks their
   * lengths against it or against each other.
   */
  public static long pathGetPointSeq(Path pa, float[] x, float[] y, long[] map_id, long[] obj_id, long maxSize) {
    return MicroMapJNI.pathGetPointSeq(Path.getCPtr(pa), pa, x, y, map_id, obj_id, maxSize);
  }

  public static void pathWriteGpxFile(Path pa, String file) {
    MicroMapJNI.pathWriteGpxFile(Path.getCPtr(pa), pa, file);
  }

  /**
   * start is a caller-made Point passed by pointer together with the limits max_dist and
   * max_length.
   */
  public static boolean pathPoiBegin(Path pa, Filter f, double max_dist, double max_length, Point start) {
    return MicroMapJNI.pathPoiBegin(Path.getCPtr(pa), pa, Filter.getCPtr(f), f, max_dist, max_length, Point.getCPtr(start), start);
  }

  public static boolean pathPoiNext(Path pa) {
    return MicroMapJNI.pathPoiNext(Path.getCPtr(pa), pa);
  }

  public static long pathPoiGetMapId(Path pa) {
    return MicroMapJNI.pathPoiGetMapId(Path.getCPtr(pa), pa);
  }

  public static long pathPoiGetObjectId(Path pa) {
    return MicroMapJNI.pathPoiGetObjectId(Path.getCPtr(pa), pa);
  }

  public static double pathPoiGetDistance(Path pa) {
    return MicroMapJNI.pathPoiGetDistance(Path.getCPtr(pa), pa);
  }

  public static double pathPoiGetLength(Path pa) {
    return MicroMapJNI.pathPoiGetLength(Path.getCPtr(pa), pa);
  }

  public static void pathPoiGetMatchedPoint(Path pa, Point res) {
    MicroMapJNI.pathPoiGetMatchedPoint(Path.getCPtr(pa), pa, Point.getCPtr(res), res);
  }

  /**
   * A zero pointer back yields null. Release a non-null result with pathDescFree.
   */
  public static PathDesc pathDescNew(Path pa, boolean extended, String tc) {
    long cPtr = MicroMapJNI.pathDescNew(Path.getCPtr(pa), pa, extended, tc);
    return (cPtr == 0) ? null : new PathDesc(cPtr, false);
  }

  public static void pathDescFree(PathDesc pd) {
    MicroMapJNI.pathDescFree(PathDesc.getCPtr(pd), pd);
  }

  public static void pathDescClear(PathDesc pd) {
    MicroMapJNI.pathDescClear(PathDesc.getCPtr(pd), pd);
  }

  public static void pathDescFilter(PathDesc pd, String filter) {
    MicroMapJNI.pathDescFilter(PathDesc.getCPtr(pd), pd, filter);
  }

  public static double pathDescGetLength(PathDesc pd) {
    return MicroMapJNI.pathDescGetLength(PathDesc.getCPtr(pd), pd);
  }

  public static long pathDescGetSize(PathDesc pd) {
    return MicroMapJNI.pathDescGetSize(PathDesc.getCPtr(pd), pd);
  }

  public static long pathDescGetUnfilteredIndex(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetUnfilteredIndex(PathDesc.getCPtr(pd), pd, idx);
  }

  public static String pathDescGetStreetName(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetStreetName(PathDesc.getCPtr(pd), pd, idx);
  }

  public static String pathDescGetStreetNumber(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetStreetNumber(PathDesc.getCPtr(pd), pd, idx);
  }

  public static String pathDescGetTypeCode(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetTypeCode(PathDesc.getCPtr(pd), pd, idx);
  }

  public static double pathDescGetMaxSpeed(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetMaxSpeed(PathDesc.getCPtr(pd), pd, idx);
  }

  public static double pathDescGetLongitude(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetLongitude(PathDesc.getCPtr(pd), pd, idx);
  }

  public static double pathDescGetLatitude(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetLatitude(PathDesc.getCPtr(pd), pd, idx);
  }

  public static double pathDescGetLengthIndex(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetLengthIndex(PathDesc.getCPtr(pd), pd, idx);
  }

  public static double pathDescGetRelAngle(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetRelAngle(PathDesc.getCPtr(pd), pd, idx);
  }

  public static double pathDescGetAbsAngle(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetAbsAngle(PathDesc.getCPtr(pd), pd, idx);
  }

  public static long pathDescGetPointIndex(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetPointIndex(PathDesc.getCPtr(pd), pd, idx);
  }

  public static long pathDescGetBranchSize(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetBranchSize(PathDesc.getCPtr(pd), pd, idx);
  }

  public static long pathDescGetBranchNumber(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetBranchNumber(PathDesc.getCPtr(pd), pd, idx);
  }

  public static String pathDescGetBranchTypeCode(PathDesc pd, long idx, long branch_idx) {
    return MicroMapJNI.pathDescGetBranchTypeCode(PathDesc.getCPtr(pd), pd, idx, branch_idx);
  }

  public static double pathDescGetBranchRelAngle(PathDesc pd, long idx, long branch_idx) {
    return MicroMapJNI.pathDescGetBranchRelAngle(PathDesc.getCPtr(pd), pd, idx, branch_idx);
  }

  public static double pathDescGetBranchAbsAngle(PathDesc pd, long idx, long branch_idx) {
    return MicroMapJNI.pathDescGetBranchAbsAngle(PathDesc.getCPtr(pd), pd, idx, branch_idx);
  }

  public static boolean pathDescGetBranchForbidden(PathDesc pd, long idx, long branch_idx) {
    return MicroMapJNI.pathDescGetBranchForbidden(PathDesc.getCPtr(pd), pd, idx, branch_idx);
  }

  public static long pathDescGetCrossingIndex(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetCrossingIndex(PathDesc.getCPtr(pd), pd, idx);
  }

  public static int pathDescGetRoundaboutNumber(PathDesc pd, long idx) {
    return MicroMapJNI.pathDescGetRoundaboutNumber(PathDesc.getCPtr(pd), pd, idx);
  }

  public static Tracker trackerNew(Database db) {
    long cPtr = MicroMapJNI.trackerNew(Database.getCPtr(db), db);
    return (cPtr == 0) ? null : new Tracker(cPtr, false);
  }

  public static void trackerFree(Tracker t) {
    MicroMapJNI.trackerFree(Tracker.getCPtr(t), t);
  }

  public static void trackerClear(Tracker t) {
    MicroMapJNI.trackerClear(Tracker.getCPtr(t), t);
  }

  public static void trackerConfigure(Tracker t, String cfg) {
    MicroMapJNI.trackerConfigure(Tracker.getCPtr(t), t, cfg);
  }

  /**
   * fix is a plain int and sat a long, and neither is checked here. Unlike guideAddSensorData,
   * this call carries no z value.
   */
  public static void trackerAddSensorData(Tracker t, double x, double y, double prec, double time, double hdop, long sat, int fix, boolean new_route) {
    MicroMapJNI.trackerAddSensorData(Tracker.getCPtr(t), t, x, y, prec, time, hdop, sat, fix, new_route);
  }

  public static void trackerForceNewRoute(Tracker t) {
    MicroMapJNI.trackerForceNewRoute(Tracker.getCPtr(t), t);
  }

  public static void trackerPopFrontRoute(Tracker t) {
    MicroMapJNI.trackerPopFrontRoute(Tracker.getCPtr(t), t);
  }

  public static long trackerGetHistoryRouteNumber(Tracker t) {
    return MicroMapJNI.trackerGetHistoryRouteNumber(Tracker.getCPtr(t), t);
  }

  public static void trackerGetHistoryRoutePath(Tracker t, Path pa, long idx) {
    MicroMapJNI.trackerGetHistoryRoutePath(Tracker.getCPtr(t), t, Path.getCPtr(pa), pa, idx);
  }

  public static long trackerGetRouteOptionNumber(Tracker t) {
    return MicroMapJNI.trackerGetRouteOptionNumber(Tracker.getCPtr(t), t);
  }

  public static void trackerGetRouteOptionPath(Tracker t, long idx, Path pa) {
    MicroMapJNI.trackerGetRouteOptionPath(Tracker.getCPtr(t), t, idx, Path.getCPtr(pa), pa);
  }

  public static void trackerGetRouteOptionPosition(Tracker t, long idx, Point p) {
    MicroMapJNI.trackerGetRouteOptionPosition(Tracker.getCPtr(t), t, idx, Point.getCPtr(p), p);
  }

  public static double trackerGetRouteOptionDistance(Tracker t, long idx) {
    return MicroMapJNI.trackerGetRouteOptionDistance(Tracker.getCPtr(t), t, idx);
  }

  public static double trackerGetRouteOptionErrorValue(Tracker t, long idx) {
    return MicroMapJNI.trackerGetRouteOptionErrorValue(Tracker.getCPtr(t), t, idx);
  }

  /**
   * r, t and pa are all passed to the native side in one call. A zero pointer back yields null.
   */
  public static Guide guideNew(Router r, Tracker t, Path pa, String cfg) {
    long cPtr = MicroMapJNI.guideNew(Router.getCPtr(r), r, Tracker.getCPtr(t), t, Path.getCPtr(pa), pa, cfg);
    return (cPtr == 0) ? null : new Guide(cPtr, false);
  }

  public static void guideFree(Guide g) {
    MicroMapJNI.guideFree(Guide.getCPtr(g), g);
  }

  public static void guideClear(Guide g) {
    MicroMapJNI.guideClear(Guide.getCPtr(g), g);
  }

  /**
   * Each call builds a new Router wrapper around the pointer the guide hands back. Two calls
   * therefore give two distinct Java objects even if the native pointer is the same, so compare
   * them with Router.getCPtr, not ==. A zero pointer yields null.
   */
  public static Router guideGetRouter(Guide g) {
    long cPtr = MicroMapJNI.guideGetRouter(Guide.getCPtr(g), g);
    return (cPtr == 0) ? null : new Router(cPtr, false);
  }

  /**
   * Each call builds a new Tracker wrapper, as guideGetRouter does for Router. Compare results
   * with Tracker.getCPtr, not ==. A zero pointer yields null.
   */
  public static Tracker guideGetTracker(Guide g) {
    long cPtr = MicroMapJNI.guideGetTracker(Guide.getCPtr(g), g);
    return (cPtr == 0) ? null : new Tracker(cPtr, false);
  }

  public static void guideSetDestination(Guide g, double x, double y, double max_radius, long max_num) {
    MicroMapJNI.guideSetDestination(Guide.getCPtr(g), g, x, y, max_radius, max_num);
  }

  /**
   * resopt is a plain int passed on unchecked. guideGetPosition, guideGetSpeed and guideGetEta
   * take the same kind of argument.
   */
  public static boolean guideRouterStart(Guide g, int resopt, double max_radius, long max_num) {
    return MicroMapJNI.guideRouterStart(Guide.getCPtr(g), g, resopt, max_radius, max_num);
  }

  public static boolean guideRouterStep(Guide g, long num) {
    return MicroMapJNI.guideRouterStep(Guide.getCPtr(g), g, num);
  }

  /**
   * This takes the same sensor fields as trackerAddSensorData, plus z right after y. Mixing up the
   * two call shapes shifts every later argument by one slot: prec lands in z, time in prec, and so
   * on down to fix.
   */
  public static void guideAddSensorData(Guide g, double x, double y, double z, double prec, double time, double hdop, long sat, int fix, boolean new_route) {
    MicroMapJNI.guideAddSensorData(Guide.getCPtr(g), g, x, y, z, prec, time, hdop, sat, fix, new_route);
  }

  /**
   * p, dir and s are caller-made handles passed by pointer alongside the int result.
   */
  public static int guideGetPosition(Guide g, double time, int resopt, Point p, Point dir, Search s) {
    return MicroMapJNI.guideGetPosition(Guide.getCPtr(g), g, time, resopt, Point.getCPtr(p), p, Point.getCPtr(dir), dir, Search.getCPtr(s), s);
  }

  public static double guideGetSpeed(Guide g, double time, int resopt) {
    return MicroMapJNI.guideGetSpeed(Guide.getCPtr(g), g, time, resopt);
  }

  public static double guideGetEta(Guide g, double time, int resopt) {
    return MicroMapJNI.guideGetEta(Guide.getCPtr(g), g, time, resopt);
  }

  public static void testFile(Database db, String fileName) {
    MicroMapJNI.testFile(Database.getCPtr(db), db, fileName);
  }

  /**
   * level is a plain int passed on unchecked. logWrite takes the same kind of level.
   */
  public static void logOpen(String file, int level) {
    MicroMapJNI.logOpen(file, level);
  }

  public static void logClose() {
    MicroMapJNI.logClose();
  }

  public static void logWrite(int level, String key, String message) {
    MicroMapJNI.logWrite(level, key, message);
  }

}
