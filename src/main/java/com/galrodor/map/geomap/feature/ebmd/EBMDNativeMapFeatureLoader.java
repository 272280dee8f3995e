/*
 * Loads map files into one natively managed map database and answers feature-load requests by
 * handing the database to native code. The constructor allocates the database and two reusable
 * native points. addMap and the base class's file list fill the database, handleRequests passes
 * each request block to the native side, and dispose unloads every map before freeing the native
 * points and the database. numOfMaps counts the maps added since the last full unload and is used
 * as the index range for map names.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Debug;
import com.galrodor.jni.MicroMap.GeoMapDirect;
import com.galrodor.jni.MicroMap.MicroMapAPI;
import com.galrodor.jni.MicroMap.MicroMapLoader;
import com.galrodor.jni.MicroMap.UMAP_Database;
import com.galrodor.jni.MicroMap.UMAP_Point;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;

import java.util.Vector;

public class EBMDNativeMapFeatureLoader extends EBMDFeatureLoaderCommon {
    static {
        // Runs once when the class is first used, so the native library is loaded before any
        // MicroMapAPI call in this class.
        MicroMapLoader.loadLibrary();
    }

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes of native cache, used by the no-argument constructor.
     */
    protected static final int DEFAULT_CACHE_SIZE = 5*1024*1024;

    /**
     * Incremented only when addMap succeeds and reset to 0 by unloadMaps; getMapNames treats it as
     * the count of map indices 0 to n-1.
     */
    private int      numOfMaps = 0;

    protected UMAP_Database umapDatabase;
    /**
     * Native points created once in the constructor and reused as output corners by
     * getBoundingBox, so no allocation happens per call.
     */
    private UMAP_Point    umapP1   = null;
    private UMAP_Point    umapP2   = null;

 // --- Constructor -----------------------------------------

    public EBMDNativeMapFeatureLoader(String name, int cacheSize) {
        super(name);
        export_possible = true;

        umapDatabase = MicroMapAPI.databaseNew(cacheSize);
        MicroMapLoader.logInfo("database created with "+cacheSize+" bytes");

        umapP1 = MicroMapAPI.pointNew();
        umapP2 = MicroMapAPI.pointNew();
    }

    public EBMDNativeMapFeatureLoader() {
        this(null, DEFAULT_CACHE_SIZE);
    }

    public EBMDNativeMapFeatureLoader(int cacheSize) {
        this(null, cacheSize);
    }

    @Override
    public void init(SDFNode argProps, StreamLocator argLocator) throws Exception {
        // Drops maps loaded by an earlier init, so that a second init does not stack maps on top
        // of old ones.
        unloadMaps();

        super.init(argProps, argLocator);
    }

    @Override
	protected void addFiles(String[] fileNames) {
        for(int co=0; co<fileNames.length; co++)
            addMap(fileNames[co]);
    }

 // --- Setter/Getter ---------------------------------------

    @Override
	public void dispose() {
        // Maps are unloaded while the database still exists; the fields are nulled after freeing
        // so that a second dispose call skips them.
        unloadMaps();

        if (umapP1 != null) { MicroMapAPI.pointFree(umapP1); umapP1 = null; }
        if (umapP2 != null) { MicroMapAPI.pointFree(umapP2); umapP2 = null; }
        
        if (umapDatabase != null) { MicroMapAPI.databaseFree(umapDatabase); umapDatabase = null; }

        super.dispose();
    }

    public void setLocator(StreamLocator locator) { this.locator = locator; }

    public boolean addMap(String fileName) {
        if (fileName == null) return false;
        
        Debug.output("add map "+fileName);
        MicroMapLoader.logInfo("add EBMD file "+fileName);

        // A negative map id means the native load failed; in that case the count is left unchanged
        // and false is returned.
        int mapId = MicroMapAPI.databaseLoadMap(umapDatabase, fileName, "");
        if (mapId < 0) {
            Debug.error("loading map '"+fileName+"' failed");
            return false;
        }
        numOfMaps++;
        
        return true;
    }

    public void unloadMap(String fileName) {
        if (fileName != null) {
            Debug.output("unload map "+fileName);
            MicroMapLoader.logInfo("unload EBMD file "+fileName);
            MicroMapAPI.databaseUnloadMap(umapDatabase, fileName);
            numOfMaps--;
        }
    }

    @Override
	public void unloadMaps() {
        // Clears the base class's data first, then empties the native database; the database check
        // lets this run after dispose without touching freed memory.
        clear();
        if (umapDatabase != null) MicroMapAPI.databaseUnloadAllMaps(umapDatabase);
        numOfMaps = 0;
    }

    public void unloadData() { unloadMaps(); }

    public Vector getMapNames() {
        Vector mapList = new Vector();
        // Map names are read by index 0 to numOfMaps-1, so the result relies on that counter
        // matching what the database holds.
        for(int i=0; i<numOfMaps; i++) {
            mapList.add(MicroMapAPI.databaseGetMapName(umapDatabase, i));
        }
        return mapList;
    }

    public int getNumOfMaps() { return numOfMaps; }

    @Override
	public boolean getBoundingBox(BoundingBox bb) {
        // The box is cleared before the native call, so it stays empty when the database reports
        // no bounds.
        bb.clear();
        if (!MicroMapAPI.databaseGetBoundingBox(umapDatabase, umapP1, umapP2)) return false;
        bb.addPoint(MicroMapAPI.pointLongitude(umapP1), MicroMapAPI.pointLatitude(umapP1));
        bb.addPoint(MicroMapAPI.pointLongitude(umapP2), MicroMapAPI.pointLatitude(umapP2));
        return true;
    }

 // --- Handle requests -------------------------------------

    @Override
    protected void handleRequests(FeatureLoadBlock block) throws Exception {
        MicroMapLoader.logInfo("--> handle requests");

        // Passes this loader and the raw native database pointer, so the native side can read the
        // database directly and report back through this object; the loading step is fired only
        // after it returns.
        GeoMapDirect.handleRequests(this, umapDatabase.swigCPtr, block);

        fireLoadingStep();        

        MicroMapLoader.logInfo("<-- handle requests");
    }
}
