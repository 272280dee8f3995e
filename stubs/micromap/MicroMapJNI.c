/*
 * A stand-in for libMicroMapJNI, the native MicroMap map reader, geocoder and router that the EBMD
 * native loaders call through MicroMapJNI and GeoMapDirect. That library is not part of this tree.
 * This one implements every native of both classes and answers as a library without map data
 * would: a database takes the names of the map files it loads but holds no features, searches end
 * at once, the router finds no start, guides and trackers know no position, elevation tiles are not
 * decoded, and the log calls write the log. The Maven build compiles it with gcc into
 * libMicroMapJNI-<os.arch>.so among the classes, where MicroMapLoader finds it.
 */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define J(type, name) JNIEXPORT type JNICALL Java_com_galrodor_jni_MicroMap_MicroMapJNI_UMAP_1##name
#define N(type, name) JNIEXPORT type JNICALL Java_com_galrodor_jni_MicroMap_MicroMapJNI_##name
#define G(type, name) JNIEXPORT type JNICALL Java_com_galrodor_jni_MicroMap_GeoMapDirect_##name
#define C(name, value) J(jint, name##_1get)(JNIEnv *env, jclass cls) { return value; }
#define E JNIEnv *env, jclass cls
/* an object argument: its pointer and its Java proxy */
#define H(a) jlong a, jobject a##_
#define PTR(type, h) ((type *)(intptr_t)(h))

enum { ROUTER_STOPPED = 0, ROUTER_NO_START_FOUND = 3, LOG_ERROR = 10, LOG_INFO = 40 };

/* the loaded map files with the groups they were loaded with */
typedef struct { int n; char **names, **groups; char *locale; } Database;
typedef struct { jfloat lon, lat, alt; jchar valid; } Point;
typedef struct { jint status; char *config; } Router;
typedef struct { jlong router, tracker; } Guide;

static char *log_name = NULL;
static int log_level = 0;
static FILE *log_file = NULL;

static char *str_copy(JNIEnv *env, jstring s)
{
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static jstring str(JNIEnv *env, const char *s) { return s ? (*env)->NewStringUTF(env, s) : NULL; }

/* Objects without state: searches, filters, paths, descriptions, trackers and restrictions. */
static jlong obj(size_t size) { return (jlong)(intptr_t)calloc(1, size); }
static void drop(jlong h) { free(PTR(void, h)); }

/* The file is opened on the first line written, so a log that is never written stays absent. */
static void log_line(int level, const char *key, const char *msg)
{
    if (!log_name || level > log_level) return;
    if (!log_file && !(log_file = fopen(log_name, "a"))) return;
    fprintf(log_file, "%d %s: %s\n", level, key ? key : "", msg ? msg : "");
    fflush(log_file);
}

/* A map is taken if its file can be opened; its index is returned, or -1. */
static jint load_map(Database *db, const char *file, const char *groups)
{
    FILE *f = fopen(file, "rb");
    if (!f) return -1;
    fclose(f);
    db->names = realloc(db->names, (db->n + 1) * sizeof(char *));
    db->groups = realloc(db->groups, (db->n + 1) * sizeof(char *));
    db->names[db->n] = strdup(file);
    db->groups[db->n] = strdup(groups ? groups : "");
    return db->n++;
}

static void unload_map(Database *db, int i)
{
    free(db->names[i]);
    free(db->groups[i]);
    memmove(db->names + i, db->names + i + 1, (db->n - i - 1) * sizeof(char *));
    memmove(db->groups + i, db->groups + i + 1, (db->n - i - 1) * sizeof(char *));
    db->n--;
}

static void free_database(Database *db)
{
    if (!db) return;
    while (db->n > 0) unload_map(db, db->n - 1);
    free(db->names);
    free(db->groups);
    free(db->locale);
    free(db);
}

static jint no_elevation(void)
{
    log_line(LOG_ERROR, "MicroMap", "elevation tiles are not decoded by the stand-in library");
    return -1;
}

/* ---- MicroMapJNI ---- */
C(ROUTER_1STOPPED, 0)
C(ROUTER_1RUNNING, 1)
C(ROUTER_1FINISHED_1WITH_1RESULT, 2)
C(ROUTER_1NO_1START_1FOUND, 3)
C(ROUTER_1NO_1DESTINATION_1FOUND, 4)
C(ROUTER_1NO_1CONNECTION_1FOUND, 5)
C(GUIDE_1RESULT_1NO, 0)
C(GUIDE_1RESULT_1SENSOR, 1)
C(GUIDE_1RESULT_1BEST_1PATH, 2)
C(GUIDE_1RESULT_1ROUTE, 3)
C(SEARCH_1POINT, 1)
C(SEARCH_1POLYLINE, 2)
C(SEARCH_1POLYGON, 3)
C(SEARCH_1MULTI_1POLYLINE, 4)
C(SEARCH_1NAMES, 5)
C(SEARCH_1ADJACENCY, 6)
C(EDGE_1ITERATION_1ONCE, 0)
C(EDGE_1ITERATION_1ALL, 1)
C(EDGE_1ITERATION_1INCIDENCY, 2)
C(EDGE_1ITERATION_1ADJACENCY, 3)
C(SHAPE_1POINT, 1)
C(SHAPE_1LINE, 2)
C(SHAPE_1RING, 4)
C(SHAPE_1ALL, 7)
C(SIDE_1RIGHT, 1)
C(SIDE_1LEFT, 2)
C(SIDE_1NONE, 0)
C(FIX_1UNKNOWN, 0)
C(FIX_1NONE, 1)
C(FIX_12D, 2)
C(FIX_13D, 3)
C(FIX_1DGPS, 4)
C(FIX_1PPS, 5)
N(jlong, new_1UMAP_1Database)(E) { return obj(sizeof(Database)); }
N(void, delete_1UMAP_1Database)(E, jlong db) { free_database(PTR(Database, db)); }
J(jlong, databaseNew)(E, jlong max_size) { return obj(sizeof(Database)); }
J(void, databaseLoadMaps)(E, H(db), jstring dir)
{
    char *d = str_copy(env, dir);
    DIR *dh = (PTR(Database, db) && d) ? opendir(d) : NULL;
    struct dirent *e;
    char path[4096];
    while (dh && (e = readdir(dh)) != NULL)
    {
        size_t len = strlen(e->d_name);
        if (len > 5 && strcmp(e->d_name + len - 5, ".ebmd") == 0)
        {
            snprintf(path, sizeof(path), "%s/%s", d, e->d_name);
            load_map(PTR(Database, db), path, "");
        }
    }
    if (dh) closedir(dh);
    free(d);
}
J(jstring, databaseGetMapName)(E, H(db), jint i)
{
    Database *d = PTR(Database, db);
    return (d && i >= 0 && i < d->n) ? str(env, d->names[i]) : NULL;
}
J(jstring, databaseGetMapProperty)(E, H(a1), jint a2, jstring a3) { return NULL; }
J(jint, databaseGetMaxMapIndex)(E, H(db)) { return PTR(Database, db) ? PTR(Database, db)->n - 1 : -1; }
J(jint, databaseLoadMap)(E, H(db), jstring file, jstring groups)
{
    char *f = str_copy(env, file), *g = str_copy(env, groups);
    jint id = (PTR(Database, db) && f) ? load_map(PTR(Database, db), f, g) : -1;
    free(f);
    free(g);
    return id;
}
J(void, databaseUnloadAllMaps)(E, H(db))
{
    Database *d = PTR(Database, db);
    while (d && d->n > 0) unload_map(d, d->n - 1);
}
J(void, databaseUnloadMap)(E, H(db), jstring file)
{
    Database *d = PTR(Database, db);
    char *f = str_copy(env, file);
    for (int i = 0; d && f && i < d->n; i++)
    {
        if (strcmp(d->names[i], f) == 0) { unload_map(d, i); break; }
    }
    free(f);
}
J(jchar, databaseHasNameType)(E, H(a1), jstring a2) { return 0; }
J(jlong, databaseSetGeocoding)(E, H(a1), jstring a2, jstring a3) { return 0; }
J(jstring, databaseGetGeocodingResult)(E, H(a1), jlong a2) { return NULL; }
J(void, databaseSetLocale)(E, H(db), jstring locale)
{
    Database *d = PTR(Database, db);
    if (d) { free(d->locale); d->locale = str_copy(env, locale); }
}
J(jstring, databaseGetLocale)(E, H(db)) { return PTR(Database, db) ? str(env, PTR(Database, db)->locale) : NULL; }
J(void, databaseSetGroups)(E, H(db), jstring groups) {}
J(jstring, databaseGetGroups)(E, H(db), jlong map)
{
    Database *d = PTR(Database, db);
    return (d && map >= 0 && map < d->n) ? str(env, d->groups[map]) : NULL;
}
J(jint, databaseGetObjectNum)(E, H(a1), jlong a2, jlong a3, jlong a4) { return 0; }
J(jint, databaseGetObjectIds)(E, H(a1), jlong a2, jlong a3, jlong a4, jlongArray a5, jlong a6) { return 0; }
J(jint, databaseGetObjectIdsTP)(E, H(a1), jlong a2, jlong a3, jlong a4, jstring a5, jstring a6, jlongArray a7, jlong a8) { return 0; }
J(jchar, databaseGetBoundingBox)(E, H(a1), H(a2), H(a3)) { return 0; }
J(void, databaseFree)(E, H(db)) { free_database(PTR(Database, db)); }
N(jlong, new_1UMAP_1Point)(E) { return obj(sizeof(Point)); }
N(void, delete_1UMAP_1Point)(E, jlong p) { drop(p); }
J(void, pointFree)(E, H(p)) { drop(p); }
J(jfloat, pointLatitude)(E, H(p)) { return PTR(Point, p) ? PTR(Point, p)->lat : 0; }
J(jfloat, pointLongitude)(E, H(p)) { return PTR(Point, p) ? PTR(Point, p)->lon : 0; }
J(jfloat, pointAltitude)(E, H(p)) { return PTR(Point, p) ? PTR(Point, p)->alt : 0; }
J(jlong, pointNew)(E) { return obj(sizeof(Point)); }
J(void, pointSet)(E, H(p), jfloat x, jfloat y, jfloat z)
{
    Point *pt = PTR(Point, p);
    if (pt) { pt->lon = x; pt->lat = y; pt->alt = z; pt->valid = 1; }
}
J(jchar, pointGetPosition)(E, H(p), jfloatArray x, jfloatArray y)
{
    Point *pt = PTR(Point, p);
    if (!pt || !pt->valid) return 0;
    (*env)->SetFloatArrayRegion(env, x, 0, 1, &pt->lon);
    (*env)->SetFloatArrayRegion(env, y, 0, 1, &pt->lat);
    return 1;
}
J(jchar, pointValid)(E, H(p)) { return PTR(Point, p) ? PTR(Point, p)->valid : 0; }
N(jlong, new_1UMAP_1Search)(E) { return obj(1); }
N(void, delete_1UMAP_1Search)(E, jlong h) { drop(h); }
J(jlong, searchNew)(E, H(db), jlong type) { return obj(1); }
J(void, searchFree)(E, H(h)) { drop(h); }
J(jlong, searchNewCopy)(E, H(s)) { return obj(1); }
J(jchar, searchValid)(E, H(a1)) { return 0; }
J(jchar, searchNext)(E, H(a1)) { return 0; }
J(jchar, searchBegin)(E, H(a1), H(a2)) { return 0; }
J(jchar, searchNextPoint)(E, H(a1)) { return 0; }
J(jchar, searchBeginPoints)(E, H(a1)) { return 0; }
J(jchar, searchBeginPointsI)(E, H(a1), jfloat a2) { return 0; }
J(jchar, searchBeginPointsB)(E, H(a1), jfloat a2, jfloat a3, jfloat a4, jfloat a5) { return 0; }
J(jchar, searchBeginPointsBI)(E, H(a1), jfloat a2, jfloat a3, jfloat a4, jfloat a5, jfloat a6) { return 0; }
J(jchar, searchBeginOrderedByDistance)(E, H(a1), H(a2), jfloat a3, jfloat a4) { return 0; }
J(jchar, searchBeginOrderedByDistanceA)(E, H(a1), H(a2), jfloat a3, jfloat a4, jfloat a5) { return 0; }
J(void, searchStop)(E, H(a1)) {}
J(void, searchStopPoints)(E, H(a1)) {}
J(void, searchGetBoundingBox)(E, H(a1), H(a2), H(a3)) {}
J(void, searchGoToId)(E, H(a1), jlong a2, jlong a3) {}
J(void, searchGetPoint)(E, H(a1), H(a2)) {}
J(jlong, searchGetPointSeq)(E, H(a1), jfloatArray a2, jfloatArray a3, jintArray a4, jlong a5) { return 0; }
J(jlong, searchGetPartIndex)(E, H(a1)) { return 0; }
J(jlong, searchGetPointIndex)(E, H(a1)) { return 0; }
J(jchar, searchGetPointComplete)(E, H(a1)) { return 0; }
J(jlong, searchGetNameSize)(E, H(a1)) { return 0; }
J(jstring, searchGetName)(E, H(a1), jstring a2) { return NULL; }
J(jlong, searchGetNames)(E, H(a1), jstring a2, jstring a3) { return 0; }
J(jstring, searchGetNameValuePrecompiled)(E, H(a1), jlong a2) { return NULL; }
J(jstring, precompileName)(E, jstring name)
{
    /* keeps letters, digits and non-ASCII bytes, in lower case */
    char *s = str_copy(env, name), *w = s;
    if (!s) return NULL;
    for (char *r = s; *r; r++)
    {
        unsigned char ch = (unsigned char)*r;
        if (ch >= 0x80 || isalnum(ch)) *w++ = (char)tolower(ch);
    }
    *w = 0;
    jstring result = str(env, s);
    free(s);
    return result;
}
J(jstring, searchGetNameType)(E, H(a1), jlong a2) { return NULL; }
J(jstring, searchGetNameValue)(E, H(a1), jlong a2) { return NULL; }
J(jlong, searchGetNameQuality)(E, H(a1), jlong a2) { return 0; }
J(jint, searchGetNameShapeTypes)(E, H(a1), jlong a2) { return 0; }
J(jint, searchGetNameFieldIndex)(E, H(s), jstring type) { return -1; }
J(jlong, searchGetNameTypeIndex)(E, H(a1), jlong a2) { return 0; }
J(jlong, searchGetNameValueIndex)(E, H(a1), jlong a2) { return 0; }
J(jlong, searchGetObjectId)(E, H(a1)) { return 0; }
J(jlong, searchGetBackDirectionObjectId)(E, H(a1)) { return 0; }
J(jlong, searchGetMapId)(E, H(a1)) { return 0; }
J(jstring, searchGetTypeCode)(E, H(a1)) { return NULL; }
J(jlong, searchGetNameMapIndex)(E, H(a1), jlong a2) { return 0; }
J(jfloat, searchGetLengthInMeter)(E, H(a1)) { return 0; }
J(jfloat, searchGetBoundingBoxArea)(E, H(a1)) { return 0; }
J(jfloat, searchGetBoundingBoxDiagLength)(E, H(a1)) { return 0; }
J(jfloat, searchGetMaxSpeed)(E, H(a1)) { return 0; }
J(jfloat, searchGetNearestPoint)(E, H(s), jfloat x, jfloat y, H(best)) { return -1; }
J(jlong, searchNamesFilter)(E, H(a1), jstring a2) { return 0; }
J(void, searchNamesSortByName)(E, H(a1), jlong a2) {}
J(void, searchNamesSortByPrecompiledName)(E, H(a1), jlong a2) {}
J(void, searchNamesRemoveDoubleIds)(E, H(a1)) {}
J(jlong, searchGetGroups)(E, H(a1), jstring a2) { return 0; }
J(void, searchGetStartNode)(E, H(a1), H(a2)) {}
J(void, searchGetDestNode)(E, H(a1), H(a2)) {}
J(void, searchAddName)(E, H(a1), H(a2), jlong a3) {}
J(void, searchAddNameAndFeatureId)(E, H(a1), H(a2), jlong a3) {}
J(void, searchAddNameByIds)(E, H(a1), jlong a2, jlong a3, jlong a4, jlong a5, jlong a6, jlong a7) {}
J(jfloat, searchGetDistance)(E, H(a1)) { return 0; }
J(jint, searchGetHouseNumberPosition)(E, H(s), jstring number, H(p)) { return -1; }
J(void, searchAdjacencyBegin)(E, H(a1), H(a2), H(a3), jlong a4, jlong a5, jchar a6) {}
J(jchar, searchPointIsInside)(E, H(a1), jfloat a2, jfloat a3) { return 0; }
J(void, searchAddAreaNames)(E, H(a1)) {}
J(void, searchAddAreaNamesF)(E, H(a1), H(a2)) {}
J(jchar, searchIsOneWay)(E, H(a1)) { return 0; }
N(jlong, new_1UMAP_1Filter)(E) { return obj(1); }
N(void, delete_1UMAP_1Filter)(E, jlong h) { drop(h); }
J(jlong, filterNew)(E) { return obj(1); }
J(void, filterFree)(E, H(h)) { drop(h); }
J(void, filterAddTypeCode)(E, H(a1), jstring a2) {}
J(void, filterAddTypeCodeI)(E, H(a1), jstring a2, jfloat a3) {}
J(void, filterAddSphere)(E, H(a1), jfloat a2, jfloat a3, jfloat a4) {}
J(void, filterAddBoundingBox)(E, H(a1), jfloat a2, jfloat a3, jfloat a4, jfloat a5) {}
J(void, filterClear)(E, H(a1)) {}
J(void, filterSetEdgeIterationMode)(E, H(a1), jint a2) {}
J(void, filterSetNameIndex)(E, H(a1), jlong a2, jlong a3, jlong a4) {}
N(jlong, new_1UMAP_1Path)(E) { return obj(1); }
N(void, delete_1UMAP_1Path)(E, jlong h) { drop(h); }
J(jlong, pathNew)(E, H(db)) { return obj(1); }
J(void, pathFree)(E, H(h)) { drop(h); }
J(void, pathClear)(E, H(a1)) {}
J(jlong, pathGetPointSeq)(E, H(a1), jfloatArray a2, jfloatArray a3, jlongArray a4, jlongArray a5, jlong a6) { return 0; }
J(jchar, pathBeginPoints)(E, H(a1)) { return 0; }
J(jchar, pathNextPoint)(E, H(a1)) { return 0; }
J(void, pathGetPoint)(E, H(a1), H(a2)) {}
J(jchar, pathPoiBegin)(E, H(a1), H(a2), jfloat a3, jfloat a4, H(a5)) { return 0; }
J(jchar, pathPoiNext)(E, H(a1)) { return 0; }
J(jfloat, pathPoiGetDistance)(E, H(a1)) { return 0; }
J(jfloat, pathPoiGetLength)(E, H(a1)) { return 0; }
J(jlong, pathPoiGetObjectId)(E, H(a1)) { return 0; }
J(jlong, pathPoiGetMapId)(E, H(a1)) { return 0; }
J(void, pathPoiGetMatchedPoint)(E, H(a1), H(a2)) {}
J(void, pathWriteGpxFile)(E, H(pa), jstring file)
{
    char *f = str_copy(env, file);
    FILE *out = f ? fopen(f, "w") : NULL;
    if (out)
    {
        fputs("<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" creator=\"MicroMap\"><trk><trkseg/></trk></gpx>\n", out);
        fclose(out);
    }
    free(f);
}
J(void, pathModifyBegin)(E, H(a1), jchar a2, jchar a3, jchar a4) {}
J(void, pathModifyEnd)(E, H(a1), jchar a2, jchar a3, jchar a4) {}
N(jlong, new_1UMAP_1PathDesc)(E) { return obj(1); }
N(void, delete_1UMAP_1PathDesc)(E, jlong h) { drop(h); }
J(jlong, pathDescNew)(E, H(pa), jchar extended, jstring tc) { return obj(1); }
J(void, pathDescFree)(E, H(h)) { drop(h); }
J(jlong, pathDescGetSize)(E, H(a1)) { return 0; }
J(jlong, pathDescGetBranchSize)(E, H(a1), jlong a2) { return 0; }
J(jlong, pathDescGetBranchNumber)(E, H(a1), jlong a2) { return 0; }
J(void, pathDescFilter)(E, H(a1), jstring a2) {}
J(void, pathDescClear)(E, H(a1)) {}
J(jfloat, pathDescGetLength)(E, H(a1)) { return 0; }
J(jfloat, pathDescGetLengthIndex)(E, H(a1), jlong a2) { return 0; }
J(jfloat, pathDescGetAbsAngle)(E, H(a1), jlong a2) { return 0; }
J(jfloat, pathDescGetRelAngle)(E, H(a1), jlong a2) { return 0; }
J(jfloat, pathDescGetBranchAbsAngle)(E, H(a1), jlong a2, jlong a3) { return 0; }
J(jfloat, pathDescGetBranchRelAngle)(E, H(a1), jlong a2, jlong a3) { return 0; }
J(jfloat, pathDescGetLatitude)(E, H(a1), jlong a2) { return 0; }
J(jfloat, pathDescGetLongitude)(E, H(a1), jlong a2) { return 0; }
J(jlong, pathDescGetPointIndex)(E, H(a1), jlong a2) { return 0; }
J(jstring, pathDescGetStreetName)(E, H(a1), jlong a2) { return NULL; }
J(jstring, pathDescGetStreetNumber)(E, H(a1), jlong a2) { return NULL; }
J(jstring, pathDescGetTypeCode)(E, H(a1), jlong a2) { return NULL; }
J(jfloat, pathDescGetMaxSpeed)(E, H(a1), jlong a2) { return 0; }
J(jint, pathDescGetRoundaboutNumber)(E, H(a1), jlong a2) { return 0; }
J(jlong, pathDescGetCrossingIndex)(E, H(a1), jlong a2) { return 0; }
J(jlong, pathDescGetUnfilteredIndex)(E, H(a1), jlong a2) { return 0; }
J(jstring, pathDescGetBranchTypeCode)(E, H(a1), jlong a2, jlong a3) { return NULL; }
J(jchar, pathDescGetBranchForbidden)(E, H(a1), jlong a2, jlong a3) { return 0; }
N(jlong, new_1UMAP_1Router)(E) { return obj(sizeof(Router)); }
N(void, delete_1UMAP_1Router)(E, jlong r) { if (PTR(Router, r)) free(PTR(Router, r)->config); drop(r); }
J(jlong, routerNew)(E, H(db)) { return obj(sizeof(Router)); }
J(void, routerFree)(E, H(r)) { if (PTR(Router, r)) free(PTR(Router, r)->config); drop(r); }
J(void, routerClear)(E, H(r)) { if (PTR(Router, r)) PTR(Router, r)->status = ROUTER_STOPPED; }
J(void, routerAddStartPoint)(E, H(a1), jfloat a2, jfloat a3, jfloat a4, jlong a5) {}
J(void, routerAddDestinationPoint)(E, H(a1), jfloat a2, jfloat a3, jfloat a4, jlong a5) {}
J(jchar, routerStart)(E, H(r)) { if (PTR(Router, r)) PTR(Router, r)->status = ROUTER_NO_START_FOUND; return 0; }
J(jchar, routerStep)(E, H(a1), jlong a2) { return 0; }
J(jint, routerGetStatus)(E, H(r)) { return PTR(Router, r) ? PTR(Router, r)->status : ROUTER_STOPPED; }
J(jfloat, routerGetProgress)(E, H(a1)) { return 0; }
J(void, routerGetPath)(E, H(a1), H(a2)) {}
J(void, routerConfigure)(E, H(r), jstring cfg)
{
    Router *rt = PTR(Router, r);
    if (rt) { free(rt->config); rt->config = str_copy(env, cfg); }
}
J(jlong, routerNewPath)(E, H(r)) { return obj(1); }
J(jchar, routerHasResult)(E, H(a1)) { return 0; }
J(void, routerSetRestrictions)(E, H(a1), H(a2)) {}
J(jstring, routerGetConfigString)(E, H(r))
{
    Router *rt = PTR(Router, r);
    return rt ? str(env, rt->config ? rt->config : "") : NULL;
}
J(void, clearDynamicStatistic)(E) {}
J(void, logDynamicStatistic)(E) { log_line(LOG_INFO, "MicroMap", "dynamic statistic: no map data"); }
N(jlong, new_1UMAP_1Guide)(E) { return obj(sizeof(Guide)); }
N(void, delete_1UMAP_1Guide)(E, jlong g) { drop(g); }
J(jlong, guideNew)(E, H(r), H(t), H(pa), jstring cfg)
{
    jlong g = obj(sizeof(Guide));
    if (g) { PTR(Guide, g)->router = r; PTR(Guide, g)->tracker = t; }
    return g;
}
J(void, guideFree)(E, H(g)) { drop(g); }
J(void, guideAddSensorData)(E, H(a1), jfloat a2, jfloat a3, jfloat a4, jfloat a5, jfloat a6, jfloat a7, jlong a8, jint a9, jchar a10) {}
J(void, guideClear)(E, H(a1)) {}
J(jchar, guideRouterStart)(E, H(g), jint resopt, jfloat max_radius, jlong max_num)
{
    Router *rt = PTR(Guide, g) ? PTR(Router, PTR(Guide, g)->router) : NULL;
    if (rt) rt->status = ROUTER_NO_START_FOUND;
    return 0;
}
J(jchar, guideRouterStep)(E, H(a1), jlong a2) { return 0; }
J(jfloat, guideGetEta)(E, H(a1), jfloat a2, jint a3) { return 0; }
J(jfloat, guideGetSpeed)(E, H(a1), jfloat a2, jint a3) { return 0; }
J(jint, guideGetPosition)(E, H(g), jfloat time, jint resopt, H(p), H(dir), H(s)) { return -3; }
J(jlong, guideGetRouter)(E, H(g)) { return PTR(Guide, g) ? PTR(Guide, g)->router : 0; }
J(jlong, guideGetTracker)(E, H(g)) { return PTR(Guide, g) ? PTR(Guide, g)->tracker : 0; }
J(void, guideSetDestination)(E, H(a1), jfloat a2, jfloat a3, jfloat a4, jlong a5) {}
N(jlong, new_1UMAP_1Tracker)(E) { return obj(1); }
N(void, delete_1UMAP_1Tracker)(E, jlong h) { drop(h); }
J(jlong, trackerNew)(E, H(db)) { return obj(1); }
J(void, trackerFree)(E, H(h)) { drop(h); }
J(void, trackerAddSensorData)(E, H(a1), jfloat a2, jfloat a3, jfloat a4, jfloat a5, jfloat a6, jlong a7, jint a8, jchar a9) {}
J(void, trackerClear)(E, H(a1)) {}
J(void, trackerForceNewRoute)(E, H(a1)) {}
J(void, trackerPopFrontRoute)(E, H(a1)) {}
J(void, trackerConfigure)(E, H(a1), jstring a2) {}
J(jlong, trackerGetRouteOptionNumber)(E, H(a1)) { return 0; }
J(void, trackerGetRouteOptionPosition)(E, H(a1), jlong a2, H(a3)) {}
J(void, trackerGetRouteOptionDirection)(E, H(a1), jlong a2, jfloatArray a3) {}
J(jfloat, trackerGetRouteOptionDistance)(E, H(a1), jlong a2) { return 0; }
J(jfloat, trackerGetRouteOptionErrorValue)(E, H(a1), jlong a2) { return 0; }
J(void, trackerGetRouteOptionPath)(E, H(a1), jlong a2, H(a3)) {}
J(jlong, trackerGetHistoryRouteNumber)(E, H(a1)) { return 0; }
J(void, trackerGetHistoryRoutePath)(E, H(a1), H(a2), jlong a3) {}
N(jlong, new_1UMAP_1Restrictions)(E) { return obj(1); }
N(void, delete_1UMAP_1Restrictions)(E, jlong h) { drop(h); }
J(jlong, restrictionsNew)(E) { return obj(1); }
J(void, restrictionsFree)(E, H(h)) { drop(h); }
J(void, restrictionsClear)(E, H(a1)) {}
J(jchar, restrictionsAdd)(E, H(a1), H(a2), jstring a3) { return 0; }
J(void, logOpen)(E, jstring file, jint level)
{
    if (log_file) fclose(log_file);
    log_file = NULL;
    free(log_name);
    log_name = str_copy(env, file);
    log_level = level;
}
J(void, logWrite)(E, jint level, jstring key, jstring message)
{
    char *k = str_copy(env, key), *m = str_copy(env, message);
    log_line(level, k, m);
    free(k);
    free(m);
}
J(void, logClose)(E)
{
    if (log_file) fclose(log_file);
    log_file = NULL;
    free(log_name);
    log_name = NULL;
}

/* ---- GeoMapDirect ---- */
G(jboolean, isValidLibrary)(E, jstring id)
{
    char *s = str_copy(env, id);
    jboolean valid = s && strcmp(s, "API-1|NavDroyd") == 0;
    free(s);
    return valid;
}
G(jint, lzmaDecode)(E, jbyteArray buffer, jshortArray elevations) { return no_elevation(); }
G(jint, getElevationTile)(E, jbyteArray buffer, jshortArray elevations) { return no_elevation(); }
G(void, handleRequests)(E, jobject loader, jlong db, jobject block) {}
G(jstring, getFeatureDescription)(E, jlong feature, jlong map, jstring language) { return NULL; }
