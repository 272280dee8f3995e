package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.geo.BoundingBox;

import java.util.Hashtable;
import java.util.Vector;

/**
   Base worker thread EBMD feature loader capable of handling
   one or more EBMD tile files
*/
public abstract class EBMDFeatureLoaderBase
     extends com.galrodor.map.geomap.feature.ebmd.EBMDFeatureLoaderCommon {

  /**
   * This private field hides the protected ebmdFileHandlers of EBMDFeatureLoaderCommon, and every
   * method here uses this one. null means the handlers have not been created yet.
   */
  private Vector ebmdFileHandlers = null;

  /**
   * Map ids are handed out from 0 in order of first use. After 65536 distinct names the short
   * counter wraps and ids repeat.
   */
  private short map_id_counter = 0;
  private Hashtable map_name_to_id = new Hashtable();
  private Hashtable map_id_to_name = new Hashtable();

  /**
     create new ebmd loader base class (this class)
   */
  public EBMDFeatureLoaderBase() {
    super();
  }

  /**
     create new ebmd loader base class (this class)
     @param name name of the loader
   */
  public EBMDFeatureLoaderBase(String name) {
    super(name);
  }

  /**
     get bounding box
   */
  public boolean getBoundingBox(BoundingBox bb) {
    checkInitialization();
    bb.clear();

    BoundingBox tmp_bb = new BoundingBox();

    // With no handlers the box stays cleared, and true is still returned.
    int fileNum = ebmdFileHandlers == null ? 0 : ebmdFileHandlers.size();

    for (int fileIndex=0;fileIndex<fileNum;fileIndex++) {
      EBMDFileHandler ebmdFileHandler = (EBMDFileHandler)ebmdFileHandlers.elementAt(fileIndex);
      ebmdFileHandler.getBoundingBox(tmp_bb);
      bb.addBoundingBox(tmp_bb);
    }

    return true;
  }

  /**
     make sure the ebmd loader is initialize properly
   */
  public void checkInitialization() {
    // Handlers are created lazily only while the list is null, which is also the case after
    // dispose.
    if (ebmdFileHandlers == null) {
      createFileHandlers();
    }
  }

  /**
     Offers the possibility to create the file handlers on demand,
     if this was not done when adding the files.
     Does nothing by default; to be extended by subclasses.
   */
  public void createFileHandlers() {
  }

  /**
     add a file handler to the loader
   */
  public void addFileHandler(EBMDFileHandler handler) {
    if (ebmdFileHandlers == null) {
      ebmdFileHandlers = new Vector();
    }
    ebmdFileHandlers.addElement(handler);
  }

  /**
     get map id for specified name; if map name unknown, create new map entry 
   */
  protected short getMapIdFromName(String map_name) {
    Short map_id = (Short)map_name_to_id.get(map_name);
    if (map_id == null) {
      // this map name was still unknown so far ...
      map_id = new Short(map_id_counter);
      map_name_to_id.put(map_name,map_id);
      map_id_to_name.put(map_id,map_name);
      map_id_counter++;
    }
    return(map_id);
  }

  /**
     get map name for specified id
   */
  protected String getMapNameFromId(short map_id) {
    return((String)map_id_to_name.get(new Short(map_id)));
  }

  /**
     EBMD features don`t have an unique world id. This module generates one
     (ebmd_id must only be unique in the map(file) where the specified feature
     is located)
     @param map_name name of the ebmd file
     @param ebmd_id feature id of the ebmd feature
     @return world feature id
   */
  public long getFeatureId(String map_name, long ebmd_id) {
    short map_id = getMapIdFromName(map_name);
    // The upper 16 bits hold the map id and the lower 48 bits the file-local id; higher bits of
    // ebmd_id are dropped. Example: map id 2 and ebmd_id 0x1234 give 0x0002000000001234.
    return((((long)map_id) & 0x0000ffffL) << 48 | ebmd_id & 0x0000ffffffffffffL);
  }

  /**
     map name extracted from map_id in world id
     @param feature_id EBMD world id
     @return map_name
   */
  public String getMapName(long feature_id) {
    // The unsigned shift isolates the top 16 bits, and the cast to short restores negative map ids
    // as they are stored in the table.
    short map_id = (short)(feature_id >>> 48);
    return(getMapNameFromId(map_id));
  }

  /**
     ebmd_id extracted from feature id
     @param feature_id EBMD world id
     @return lower 48 bits of id
   */
  public final static long getEbmdId(long feature_id) {
    return(feature_id & 0x0000ffffffffffffL);
  }

  protected void handleRequests(FeatureLoadBlock block)
       throws Exception {

    checkInitialization();

    int fileNum = ebmdFileHandlers == null ? 0 : ebmdFileHandlers.size();

    if (fileNum == 0) {
      Debug.warning("no EBMD file available");
    }
    else {

      for (int fileIndex=0;fileIndex<fileNum;fileIndex++) {
        // Abort is checked only between files, not during one handler's work.
        if (isAbortRequest()) {
          break;
        }

        EBMDFileHandler ebmdFileHandler = (EBMDFileHandler)ebmdFileHandlers.elementAt(fileIndex);

        // A failing handler is logged and the next file still gets the requests. The loading step
        // is reported only on success.
        try {
          ebmdFileHandler.handleRequests(block.requests);

          fireLoadingStep();
        }
        catch (Exception e) {
          Debug.warning("ebmd handler "+ebmdFileHandler+" failed to handle load requests ("+e+")");
          e.printStackTrace();
        }
      }
    }
  }

  public void dispose() {
    if (ebmdFileHandlers != null) {
      int fileNum = ebmdFileHandlers.size();
      for (int fileIndex=0;fileIndex<fileNum;fileIndex++) {
        EBMDFileHandler ebmdFileHandler = (EBMDFileHandler)ebmdFileHandlers.elementAt(fileIndex);
        ebmdFileHandler.dispose();
      }
      ebmdFileHandlers.removeAllElements();
      // Set to null so a later checkInitialization calls createFileHandlers again.
      ebmdFileHandlers = null;
    }

    if (properties != null) {
      properties = null;
    }

    super.dispose();
  }

}
