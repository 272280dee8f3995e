/*
 * Answers name lookups for a map database reached through the native MicroMapAPI, handing back a
 * NameEnumeration chosen by the task's type. An untyped task gets a grouped prefix search over all
 * names and falls back to the native geocoder. Typed tasks drill down from region to settlement,
 * street and house number, and each level reads from task.selectors the Name objects the level
 * above produced. Region tags become database group restrictions, settlement tags carry native
 * name indices, and street feature ids locate the line geometry. All enumerations share the
 * search, filter and point handles owned by the loader, so they run one at a time against the same
 * native state, and dispose() frees those handles.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Debug;
import com.galrodor.jni.MicroMap.MicroMapAPI;
import com.galrodor.jni.MicroMap.UMAP_Filter;
import com.galrodor.jni.MicroMap.UMAP_Point;
import com.galrodor.jni.MicroMap.UMAP_Search;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.names.EmptyNameEnumeration;
import com.galrodor.map.geomap.feature.names.Name;
import com.galrodor.map.geomap.feature.names.NameEnumeration;
import com.galrodor.map.geomap.feature.names.NameFeatureLoader;
import com.galrodor.map.geomap.feature.names.NameTask;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureEnumeration;
import com.galrodor.map.geomap.feature.vicinity.WGS84VicinityMeasure;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.geo.shape.Shape;
import com.galrodor.map.geomap.util.table.LOHashtable;
import com.galrodor.sdf.util.SDFStringTokenizer;

import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Relies on the inherited umapDatabase, enable_loading, getNumOfMaps and loadFeaturesInVicinity;
 * every native handle below is created from that database.
 */
public class EBMDNativeNameFeatureLoader
  extends EBMDNativeVicinityFeatureLoader
  implements NameFeatureLoader
{
  /**
   * The full-name tokenizer splits input on these characters, and the same string is passed to the
   * native name search as its separator config, so both sides agree on word boundaries.
   */
  public final static String SEP_STRING = " +-,.:;/\\&$";

  /**
   * Compared with NameTask.type in getNames and written to Name.type, so a Name returned at one
   * level can be recognised as a selector at the next.
   */
  public final static String NAME_TYPE_NUMBER = "number";
  public final static String NAME_TYPE_SETTLEMENT = "settlement";
  public final static String NAME_TYPE_REGION = "region";
  public final static String NAME_TYPE_STREET = "street";

  private final static String REGEXP_SEP_CHARS = "";
  private final static String REGEXP_FINAL_SEP_STRING = "#" + REGEXP_SEP_CHARS + "$";
  private final static String REGEXP_NOT_SEP_CHARS = "#.";

  /**
   * Order matters: getSettlementTypeCodeIndex ranks the first five codes by position, and the
   * static block joins all of them with '|' into FEATURE_TYPES_SETTLEMENT for native type filters.
   */
  private final static String[] FEATURE_TYPES_SETTLEMENT_SEQ = {
    "71010810", "71010881", "71010820", "71010882", "71010830", "71010884", "71010840",
    "71010883", "71010885", "71010850", "71010860", "71010870", "71010890", "71010900",
    "71010910", "71010920", "71010925", "71010926", "71010930"
  };
  /**
   * Filled by the static block and read by the settlement filters in
   * SettlementNameEnumeration.nextName and searchStreetNames.
   */
  private static String FEATURE_TYPES_SETTLEMENT = "";
  /**
   * Maps a settlement type code to a street search radius; codes missing from the table fall back
   * to 10000.0 in initStreetFilterBySettlements.
   */
  private static Hashtable SETTLEMENT_STREET_SEARCH_RADIUS = null;
  /**
   * Way type codes that select street lines, both when collecting street names and when testing
   * which street a house number lies nearest to.
   */
  private final static String[] FEATURE_TYPES_WAY_SEQ = {
    "31011010", "31011020", "31011030", "31011130", "31011040", "31011140", "31011050",
    "31011060", "31011070", "31011080", "31011081", "31011090", "31011091", "31011100",
    "31011110", "31011111", "31011150", "3102001", "3102002", "3102003", "3102004",
    "3102005", "3102006", "3102007", "3102008", "3102009", "3102010", "3102011",
    "3102012", "3102013", "9113000"
  };
  private static String FEATURE_TYPES_WAY = "";
  /**
   * Built-up area type codes; matching areas widen the street filter by their bounding boxes.
   */
  private final static String[] FEATURE_TYPES_BUILTUP_SEQ = { "2100000", "2116000" };
  private static String FEATURE_TYPES_BUILTUP = "";
  /**
   * Name fields tried in this order on a point or area; the first one the feature has supplies the
   * entry's text.
   */
  private static String[] NUMBER_NAME_TYPES = { "Hausnummer", "Sehenswuerdigkeit", "Name" };

  /**
   * Scratch buffer for feature ids, shared by every instance because it is static; callers grow it
   * to the needed size before fillFeatureIds writes into it, and nothing shrinks it.
   */
  private static long[] tmpFeatureIds = new long[32];
  
  /**
   * Orders the full-name keys once both search phases in FullNameEnumeration.restart are done.
   */
  private static StringProcompileComparator precompileStringCmp = new StringProcompileComparator();

  /**
   * Runs once at class load, so the joined type strings and the radius table are ready before any
   * instance builds a filter.
   */
  static
  {
    // type code lists joined with '|' for the native type code filters
    for(int index = 0; index < FEATURE_TYPES_SETTLEMENT_SEQ.length; index++)
    {
      // The separator goes before every code but the first, so the first two codes start the
      // string as "71010810|71010881".
      if (index > 0) { FEATURE_TYPES_SETTLEMENT += "|"; }
      FEATURE_TYPES_SETTLEMENT += FEATURE_TYPES_SETTLEMENT_SEQ[index];
    }
    for(int index = 0; index < FEATURE_TYPES_WAY_SEQ.length; index++)
    {
      if (index > 0) { FEATURE_TYPES_WAY += "|"; }
      FEATURE_TYPES_WAY += FEATURE_TYPES_WAY_SEQ[index];
    }
    for(int index = 0; index < FEATURE_TYPES_BUILTUP_SEQ.length; index++)
    {
      if (index > 0) { FEATURE_TYPES_BUILTUP += "|"; }
      FEATURE_TYPES_BUILTUP += FEATURE_TYPES_BUILTUP_SEQ[index];
    }

    // street search radius in meters around a settlement of the given type code
    SETTLEMENT_STREET_SEARCH_RADIUS = new Hashtable();
    SETTLEMENT_STREET_SEARCH_RADIUS.put("71010810", Double.valueOf(25000.0));
    SETTLEMENT_STREET_SEARCH_RADIUS.put("71010881", Double.valueOf(25000.0));
    SETTLEMENT_STREET_SEARCH_RADIUS.put("71010820", Double.valueOf(20000.0));
    SETTLEMENT_STREET_SEARCH_RADIUS.put("71010882", Double.valueOf(20000.0));
    SETTLEMENT_STREET_SEARCH_RADIUS.put("71010830", Double.valueOf(10000.0));
    SETTLEMENT_STREET_SEARCH_RADIUS.put("71010884", Double.valueOf(10000.0));
    SETTLEMENT_STREET_SEARCH_RADIUS.put("71010840", Double.valueOf(5000.0));
    SETTLEMENT_STREET_SEARCH_RADIUS.put("71010883", Double.valueOf(5000.0));
    SETTLEMENT_STREET_SEARCH_RADIUS.put("71010885", Double.valueOf(5000.0));
    SETTLEMENT_STREET_SEARCH_RADIUS.put("71010850", Double.valueOf(2500.0));
    SETTLEMENT_STREET_SEARCH_RADIUS.put("71010860", Double.valueOf(2500.0));
    SETTLEMENT_STREET_SEARCH_RADIUS.put("71010870", Double.valueOf(2500.0));
    SETTLEMENT_STREET_SEARCH_RADIUS.put("71010890", Double.valueOf(10000.0));
    SETTLEMENT_STREET_SEARCH_RADIUS.put("71010900", Double.valueOf(10000.0));
    SETTLEMENT_STREET_SEARCH_RADIUS.put("71010910", Double.valueOf(10000.0));
    SETTLEMENT_STREET_SEARCH_RADIUS.put("71010920", Double.valueOf(10000.0));
    SETTLEMENT_STREET_SEARCH_RADIUS.put("71010925", Double.valueOf(10000.0));
    SETTLEMENT_STREET_SEARCH_RADIUS.put("71010926", Double.valueOf(10000.0));
    SETTLEMENT_STREET_SEARCH_RADIUS.put("71010930", Double.valueOf(10000.0));
  }

  /**
   * Native name search shared by the full-name and typed enumerations; each user stops it before
   * starting a new search on it.
   */
  private UMAP_Search namesSearchByNameId = null;
  /**
   * One instance per level, reused across calls: getNames restarts the one it returns, so an
   * enumeration a caller still holds changes under it.
   */
  private FullNameEnumeration fullNameEnum = new FullNameEnumeration();
  private HQNameEnumeration       hqNameEnum = new HQNameEnumeration();
  private RegionNameEnumeration regionNameEnum = new RegionNameEnumeration();
  private SettlementNameEnumeration settlementNameEnum = new SettlementNameEnumeration();
  private StreetNameEnumeration     streetNameEnum = new StreetNameEnumeration();
  private NumberNameEnumeration     numberNameEnum = new NumberNameEnumeration();

  /**
   * regionSearch and settlementSearch hold the sorted results their enumerations page through
   * between nextName calls.
   */
  private UMAP_Search regionSearch = null;
  private UMAP_Search settlementSearch = null;
  private UMAP_Search streetSearch = null;
  
  
  private TypedNameEnumeration typedNameEnum = new TypedNameEnumeration();
  
  /**
   * One geometry search per shape kind. There are two multi-polyline searches so searchPOIs can
   * keep the selected street positioned in one while it walks other streets in the second.
   */
  private UMAP_Search umapAreaSearch = null;
  private UMAP_Search umapComposedLineSearch = null;
  private UMAP_Search umapComposedLine2Search = null;
  private UMAP_Search umapSingleLineSearch = null;
  private UMAP_Search umapPointSearch = null;
  
  /**
   * Each filter is cleared and refilled before use; umapStreetFilter gathers spheres and boxes
   * over one selector pass in searchStreetNames.
   */
  private UMAP_Filter umapSettlementFilter = null;
  private UMAP_Filter umapBuiltupFilter = null;
  private UMAP_Filter umapStreetFilter = null;
  private UMAP_Filter umapNumberFilter = null;
  
  /**
   * Scratch points that every native call taking them overwrites; callers copy the coordinates
   * into locals straight away.
   */
  private UMAP_Point umapP1 = null;
  private UMAP_Point umapP2 = null;
  
  /**
   * Caches the group string of each map, filled lazily by getGroups.
   */
  private LOHashtable groupsHash = new LOHashtable();
  
  
  /**
   * Leaves every native handle null; dispose() copes with that through its null checks.
   */
  public EBMDNativeNameFeatureLoader()
  {
    super();
  }

  /**
   * The superclass constructor runs first because it provides umapDatabase, from which every
   * search below is created.
   */
  public EBMDNativeNameFeatureLoader(String name, int cacheSize)
  {
    super(name, cacheSize);
    // These four name searches, the five geometry searches, four filters and two points are all
    // released in dispose().
    regionSearch = MicroMapAPI.searchNew(umapDatabase, MicroMapAPI.getSEARCH_NAMES());
    settlementSearch = MicroMapAPI.searchNew(umapDatabase, MicroMapAPI.getSEARCH_NAMES());
    streetSearch = MicroMapAPI.searchNew(umapDatabase, MicroMapAPI.getSEARCH_NAMES());
    namesSearchByNameId = MicroMapAPI.searchNew(umapDatabase, MicroMapAPI.getSEARCH_NAMES());
    
    umapAreaSearch = MicroMapAPI.searchNew(umapDatabase, MicroMapAPI.getSEARCH_POLYGON());
    umapComposedLineSearch = MicroMapAPI.searchNew(umapDatabase, MicroMapAPI.getSEARCH_MULTI_POLYLINE());
    umapComposedLine2Search = MicroMapAPI.searchNew(umapDatabase, MicroMapAPI.getSEARCH_MULTI_POLYLINE());
    umapSingleLineSearch = MicroMapAPI.searchNew(umapDatabase, MicroMapAPI.getSEARCH_POLYLINE());
    umapPointSearch = MicroMapAPI.searchNew(umapDatabase, MicroMapAPI.getSEARCH_POINT());
    
    umapSettlementFilter = MicroMapAPI.filterNew();
    umapBuiltupFilter = MicroMapAPI.filterNew();
    umapStreetFilter = MicroMapAPI.filterNew();
    umapNumberFilter = MicroMapAPI.filterNew();
    umapP1 = MicroMapAPI.pointNew();
    umapP2 = MicroMapAPI.pointNew();
  }
  
  /**
   * Resetting the enumerations first frees the street and number searches they own. The shared
   * handles follow, and super.dispose() runs last, after everything created from umapDatabase is
   * released. Each handle is set to null, so a second dispose() frees nothing twice.
   */
  public void dispose()
  {
    regionNameEnum.reset();
    settlementNameEnum.reset();
    streetNameEnum.reset();
    numberNameEnum.reset();
    
    if (regionSearch != null) {
      MicroMapAPI.searchFree(regionSearch); regionSearch = null;
    }
    if (settlementSearch != null) {
      MicroMapAPI.searchFree(settlementSearch); settlementSearch = null;
    }
    if (streetSearch != null) {
      MicroMapAPI.searchFree(streetSearch); streetSearch = null;
    }
    if (namesSearchByNameId != null) {
      MicroMapAPI.searchFree(namesSearchByNameId); namesSearchByNameId = null;
    }
    if (umapPointSearch != null) {
      MicroMapAPI.searchFree(umapPointSearch); umapPointSearch = null;
    }
    if (umapComposedLineSearch != null) {
      MicroMapAPI.searchFree(umapComposedLineSearch); umapComposedLineSearch = null;
    }
    if (umapComposedLine2Search != null) {
      MicroMapAPI.searchFree(umapComposedLine2Search); umapComposedLine2Search = null;
    }
    if (umapSingleLineSearch != null) {
      MicroMapAPI.searchFree(umapSingleLineSearch); umapSingleLineSearch = null;
    }
    if (umapAreaSearch != null) {
      MicroMapAPI.searchFree(umapAreaSearch); umapAreaSearch = null;
    }
    if (umapSettlementFilter != null) {
      MicroMapAPI.filterFree(umapSettlementFilter); umapSettlementFilter = null;
    }
    if (umapBuiltupFilter != null) {
      MicroMapAPI.filterFree(umapBuiltupFilter); umapBuiltupFilter = null;
    }
    if (umapStreetFilter != null) {
      MicroMapAPI.filterFree(umapStreetFilter); umapStreetFilter = null;
    }
    if (umapNumberFilter != null) {
      MicroMapAPI.filterFree(umapNumberFilter); umapNumberFilter = null;
    }
    if (umapP1 != null) {
      MicroMapAPI.pointFree(umapP1); umapP1 = null;
    }
    if (umapP2 != null) {
      MicroMapAPI.pointFree(umapP2); umapP2 = null;
    }
    
    super.dispose();
  }  

  
  /**
   * Returns the '|' separated group string of a map, fetched from the database once and then
   * served from the cache.
   */
  private String getGroups(long mapId)
  {
    String groups = (String)groupsHash.get(mapId);
    if (groups == null) {
      groups = MicroMapAPI.databaseGetGroups(umapDatabase, mapId);
      if (groups == null) {
        // A null from the database is cached as an empty string, so that map is not asked again
        // and getGroup can search the string without a null check.
        groups = "";
      }
      groupsHash.put(mapId, groups);
    }
    return groups;
  }

  /**
   * Finds prefix anywhere in the group string and returns the text from after it up to the next
   * '|'. For groups "country=A|state=B|" and prefix "state=", startPos is 10 and endPos is 17,
   * giving "B". Returns null when the prefix is absent or no '|' follows it.
   */
  private String getGroup(long mapId, String prefix)
  {
    String groups = getGroups(mapId);
    int startPos = groups.indexOf(prefix, 0);
    String group;
    
    if (startPos < 0) {
      group = null;
    }
    else {
      int endPos = groups.indexOf('|', startPos+1);
      if (endPos < 0) {
        group = null;
      }
      else {
        group = groups.substring(prefix.length()+startPos, endPos);
      }
    }
    
    return group;
  }

  private String getGroupState(long mapId)
  {
    // Null when the map has no "state=" group followed by '|'; settlement extensions then leave
    // the state out.
    String state = getGroup(mapId, "state=");
    return state;
  }

  /**
   * Ranks a settlement type code by its position among the first five codes of
   * FEATURE_TYPES_SETTLEMENT_SEQ, counting from 1; any other code, or null, ranks 5. For
   * "71010820" index 2 matches and 3 is returned; for "71010850" (index 9) the loop stops after
   * five entries and 5 is returned.
   */
  private int getSettlementTypeCodeIndex(String tc)
  {
    if (tc != null) { 
      int minLevel = 5;
      // Guards against a sequence shorter than five entries.
      if (minLevel > FEATURE_TYPES_SETTLEMENT_SEQ.length) {
        minLevel = FEATURE_TYPES_SETTLEMENT_SEQ.length;
      }
      for(int index = 0; index < minLevel; index++)   
      {
        if (tc.equals(FEATURE_TYPES_SETTLEMENT_SEQ[index])) { return index+1; }
      }
    }
    
    return 5;
  }

  
  public NameEnumeration getNames(NameTask task)
  {
    Debug.output(task.toString());
    
    // With loading disabled, every task gets the shared empty enumeration.
    if (!enable_loading) return EmptyNameEnumeration.INSTANCE;

    // Untyped tasks: unless highQuality is set, try the grouped name search first and use it if it
    // found keys; otherwise fall through to the geocoder.
    if (task.type == null) {
      if (!task.highQuality) {
        if (!fullNameEnum.restart(task)) {
          return EmptyNameEnumeration.INSTANCE;
        }
        if (fullNameEnum.hasResults()) { return fullNameEnum; }
      }
      // An aborted task yields null rather than the empty enumeration, so callers must handle
      // both.
      if (task.abort == true) {
        return null;
      }
      // The geocoder enumeration ignores the map count and restarts successfully even with no
      // results.
      if (!hqNameEnum.restart(task)) { return EmptyNameEnumeration.INSTANCE; }
      return hqNameEnum;
    } else if (task.type.equals(NAME_TYPE_REGION)) {
      // Choosing a higher level discards the lower levels' state. Street and number enumerations
      // build their native searches only once per reset, so the next street or number query
      // rebuilds them from the new selectors.
      settlementNameEnum.reset();
      streetNameEnum.reset();
      numberNameEnum.reset();
      if (!regionNameEnum.restart(task)) { return EmptyNameEnumeration.INSTANCE; }
      return regionNameEnum;
    } else if (task.type.equals(NAME_TYPE_SETTLEMENT)) {
      streetNameEnum.reset();
      numberNameEnum.reset();
      if (!settlementNameEnum.restart(task)) { return EmptyNameEnumeration.INSTANCE; }
      return settlementNameEnum;
    } else if (task.type.equals(NAME_TYPE_STREET)) {
      numberNameEnum.reset();
      if (!streetNameEnum.restart(task)) { return EmptyNameEnumeration.INSTANCE; }
      return streetNameEnum;
    } else if (task.type.equals(NAME_TYPE_NUMBER)) {
      if (!numberNameEnum.restart(task)) { return EmptyNameEnumeration.INSTANCE; }
      return numberNameEnum;
    } else {
      // Any other type string goes to the typed enumeration.
      if (!typedNameEnum.restart(task)) { return EmptyNameEnumeration.INSTANCE; }
      return typedNameEnum;
    }
  }
  
  
  /**
   * Common base that stores the task and offers restrictRegion to subclasses.
   */
  private abstract class BaseNameEnumeration implements NameEnumeration
  {
    protected NameTask task = null;
    
    /**
     * Succeeds only when the loader has at least one map; subclasses call it first and give up
     * when it fails.
     */
    public boolean restart(NameTask task)
    {
      this.task = task;
      return (getNumOfMaps() > 0);
    }
    
    /**
     * Turns region selectors into a database group restriction that later native searches run
     * under; callers clear it with databaseSetGroups(umapDatabase, null) once their search is
     * done. Each region adds its tag, which RegionNameEnumeration sets to the full "key=value"
     * group, or its value when untagged: tags "country=A" and "state=B" become
     * "country=A|state=B". With no region selectors the groups become an empty string; with no
     * selectors at all nothing is set.
     */
    protected void restrictRegion()
      {
        if (task.selectors == null) return;
        Vector<String> regionsSeq = new Vector<String>();
        
        for(int index = 0; index < task.selectors.length; index++)
        {
          Name name = task.selectors[index];
          if (name.type.equals(NAME_TYPE_REGION)) {
            if (name.tag != null) {
              regionsSeq.add(name.tag.toString());
            }
            else {
              regionsSeq.add(name.value);
            }
          }
        }
      
        String regionsStr = "";
        for(int index = 0; index < regionsSeq.size(); index++)
        {
          if (index > 0) { regionsStr += "|"; }
          regionsStr += regionsSeq.get(index);
        }

        MicroMapAPI.databaseSetGroups(umapDatabase, regionsStr);
      }
  }

  
  //-----------------------  full NameEnumeration implementation ----------------------------------------------------------------------------------------------------------------------------------------------------------------
  
  private class FullNameEnumeration extends BaseNameEnumeration
  {
    /**
     * Maps each key (an extended or base name) to the EBMDNativeName entries grouped under it.
     * nameKeys keeps the keys in insertion order until restart sorts them, and counter points to
     * the next key nextName returns.
     */
    Hashtable nameListTable = new Hashtable();
    Vector nameKeys = new Vector();
    int counter = 0;
    /**
     * Scratch name that nextName reuses on every call.
     */
    EBMDNativeName tmpMicroMapName = new EBMDNativeName();
    
    /**
     * Returns one key per call. The name carries the first entry's original name, its first
     * feature id and that feature's extension. If the key's entries are ambiguous, the name falls
     * back to the bare key with no feature ids and no extension, so the caller must narrow the
     * input.
     */
    public boolean nextName(Name name)
    {
      if (counter >= nameKeys.size()) { return false; }

      long startNextTime = System.currentTimeMillis();

      String baseName = ((MicroMapNameKey)nameKeys.elementAt(counter)).key;
      Vector nameList = (Vector)nameListTable.get(baseName);
      int nameListSize = nameList.size();
      if (nameListSize == 0) { return false; }

      tmpMicroMapName.copyFrom( (EBMDNativeName)nameList.elementAt(0) );
      name.value = tmpMicroMapName.getOrgName();
      name.extension = null;
      // Only a one-slot array is offered, and featureIdsNum takes whatever fillFeatureIds returns.
      name.featureIdsNum = 1;
      name.featureIds = new long[1];
      name.featureIdsNum = tmpMicroMapName.fillFeatureIds(name.featureIds, 0, null);
      int featureNum = tmpMicroMapName.getFeatureNum();
      // Reads the extension of that first feature so it can serve as the reference in the checks
      // below.
      tmpMicroMapName.setFeatureId(name.featureIds[0]);
      String firstExt = tmpMicroMapName.getNameExtension();
      name.extension = firstExt;
      // counter advances before the ambiguity check, so an ambiguous key is still used up.
      counter++;
      
      // A single entry with a single feature cannot be ambiguous and skips both checks.
      if ( (nameListSize > 1) || (featureNum > 1) )
      {
        boolean different = false;
        int nameIndex;
        
        // First check: whether any entry points to other features than the first one copied above.
        for(nameIndex = 0; nameIndex < nameListSize; nameIndex++)
        {
          EBMDNativeName toCheck = (EBMDNativeName)nameList.elementAt(nameIndex);
          if (toCheck.pointsToDifferentFeatures(tmpMicroMapName)) { different = true; break; }
        }
        
        // Second check, run only when all entries point to the same features: every feature of
        // every entry must have firstExt as its extension, ignoring case, where null only matches
        // null.
        for(nameIndex = 0; !different && (nameIndex < nameListSize); nameIndex++)
        {
          tmpMicroMapName.copyFrom( (EBMDNativeName)nameList.elementAt(nameIndex) );
          featureNum = tmpMicroMapName.getFeatureNum();
          // Grows the shared buffer when an entry has more features than it holds.
          if ((tmpFeatureIds == null) || (tmpFeatureIds.length < featureNum)) { tmpFeatureIds = new long[featureNum]; }
          tmpMicroMapName.fillFeatureIds(tmpFeatureIds, 0, null);
          
          for(int featureIndex = 0; featureIndex < featureNum; featureIndex++)
          {
            EBMDNativeName featureName = new EBMDNativeName(tmpMicroMapName);
            featureName.setFeatureId(tmpFeatureIds[featureIndex]);
            String testExt = featureName.getNameExtension();

            if (firstExt == null) {
              if (testExt != null) { different = true; break; }
            } else {
              if (testExt == null) { different = true; break; }
              if (firstExt.compareToIgnoreCase(testExt) != 0) { different = true; break; }
            }
          }
        }
        
        // Ambiguous key: the ids and extension are dropped and the key text itself is reported.
        if (different == true) {
          name.featureIdsNum = 0;
          name.extension = null;
          name.value = baseName;
        }
      }
      
      // An empty extension is reported as null, so callers only need to test for null.
      if ( (name.extension != null) && (name.extension.length() == 0)) {
        name.extension = null; 
      }

      long nextTime = System.currentTimeMillis() - startNextTime;
      Debug.output("next name: "+name.value+" ("+name.extension+"): "+nextTime+"ms");
      
      return true;
    }
    
    /**
     * Rebuilds the key table for task.value in two phases. First comes one search per growing
     * token prefix with no key limit, then one search on the whole cleaned input capped at
     * task.maxNames keys. Both phases add to the same table, so a name found by both is grouped
     * only once. Returns false on blank input, abort, no maps or any exception.
     */
    public boolean restart(NameTask task)
    {
      long startTotalTime = System.currentTimeMillis();

      if (!super.restart(task)) { return false; }
      
      // Blank input after trimming yields no enumeration.
      String path = task.value.trim();
      int pathLen = path.length();
      if (pathLen == 0) { return false; }
      // Strips ( ) * $ # { } ^ | [ ] so the input cannot change the structure of the native
      // pattern; the trimmed raw path is still what base-name and extension matching use.
      String escapedPath = path.replaceAll("[\\(\\)\\*\\$\\#\\{\\}\\^\\|\\[\\]]", "");

      // Results of the previous task are cleared only here, after the input checks have passed.
      nameListTable.clear();
      nameKeys.clear();
      counter = 0;
      
      try
      {
        long startExactSearchTime = System.currentTimeMillis();
        
        SDFStringTokenizer tokenizer = SDFStringTokenizer.allocate();
        tokenizer.reset(escapedPath, SEP_STRING);
        String currentPattern = "";
        // Each round appends the next token to the pattern (after REGEXP_SEP_CHARS), so input with
        // three tokens is searched three times with a growing pattern; the abort flag is checked
        // between rounds.
        while ( (task.abort != true) && (tokenizer.hasMoreTokens()) )
        {
          if (currentPattern.length() > 0) {
            currentPattern += REGEXP_SEP_CHARS; 
          }
          currentPattern += tokenizer.nextToken();
          searchNames(path, currentPattern + REGEXP_FINAL_SEP_STRING, Integer.MAX_VALUE);
        }
        long exactSearchTime = System.currentTimeMillis() - startExactSearchTime;
        
        // Hands the pooled tokenizer back before the abort exit.
        tokenizer.recycle();
        if (task.abort == true) { return false; }

        long startBeginSearchTime = System.currentTimeMillis();
        // This second phase is the only one bounded by task.maxNames keys.
        searchNames(path, escapedPath + REGEXP_NOT_SEP_CHARS, task.maxNames);
        Collections.sort(nameKeys, precompileStringCmp);
        long beginSearchTime = System.currentTimeMillis() - startBeginSearchTime;
        
        if (task.abort == true) { return false; }

        long totalTime = System.currentTimeMillis() - startTotalTime;
        Debug.output("NameEnumeration.restart(): total="+totalTime+"ms"
                   +" exact search="+exactSearchTime+"ms"
                   +"  begin search="+beginSearchTime+"ms");
      }
      catch(Exception ex) {
        Debug.error("reading names failed", ex);
        return false;
      }
      
      return true;
    }
    
    /**
     * True when restart found at least one key; getNames uses it to choose between this
     * enumeration and the geocoder.
     */
    public boolean hasResults()
    {
      return (nameKeys.size() > 0);
    }
    
    /**
     * Runs one native name search and folds its results into nameListTable and nameKeys. The
     * native result count is capped by task.maxNames through max_different, while the maxNames
     * parameter only stops the loop once that many keys exist. Results are read in
     * precompiled-name order.
     */
    private void searchNames(String path, String pattern, int maxNames)
    {
      int pathLen = path.length();  
      // Anchors the pattern at the start of the name and adds the same "<p1~0>" suffix that every
      // pattern in this file ends with.
      pattern = "^" + pattern + "<p1~0>";
      Debug.output("searchNames("+path+", "+pattern+")"
                 + " maximal number="+maxNames);
      
      long startNameSearchTime = System.currentTimeMillis();
      
      String config = "";
      config += "strategy=PrecompiledUnique";
      config += "|shapes=All";
      config += "|direct_access=true";
      config += "|separator=" + SEP_STRING;
      config += "|max_different=" + task.maxNames;
          
      // Stopping first discards the previous search's state on this shared handle.
      MicroMapAPI.searchStop(namesSearchByNameId);
      MicroMapAPI.searchGetNames(namesSearchByNameId, pattern, config);
      // The results are sorted by precompiled name before the loop, so keys are created in that
      // order.
      int size = (int)MicroMapAPI.searchGetNameSize(namesSearchByNameId);
      MicroMapAPI.searchNamesSortByPrecompiledName(namesSearchByNameId, size);
  
      long nameSearchTime = System.currentTimeMillis() - startNameSearchTime;
      Debug.output("  found "+size+" names ("+nameSearchTime+"ms)");
   
      // Precompiled once, outside the loop, for the getExtendedName calls.
      String precompiledPath = MicroMapAPI.precompileName(path);
      
      long startCombineTime = System.currentTimeMillis();
      EBMDNativeName tmpName = new EBMDNativeName();
      for(int nameIndex = 0; (task.abort != true) && (nameIndex < size); nameIndex++)
      {
        // tmpName is pointed at each result in turn; anything stored is a copy made with new
        // EBMDNativeName(tmpName).
        tmpName.reset(umapDatabase, namesSearchByNameId, nameIndex);
        String baseName = tmpName.getBaseName(path, nameListTable);
        
        int baseNameLen = baseName.length();
        // A base name no longer than the input is expanded into one entry per feature, keyed by
        // the extended name that getExtendedName derives; a null extended name drops that feature.
        if (baseNameLen <= pathLen)
        {
          int fnum = tmpName.getFeatureNum();
          if ((tmpFeatureIds == null) || (tmpFeatureIds.length < fnum))
          {
            tmpFeatureIds = new long[fnum];
          }
          fnum = tmpName.fillFeatureIds(tmpFeatureIds, 0, null);
          
          for(int featureIndex = 0; featureIndex < fnum; featureIndex++)
          {
            EBMDNativeName newName = new EBMDNativeName(tmpName);
            newName.setFeatureId(tmpFeatureIds[featureIndex]);
            String extName = newName.getExtendedName(precompiledPath, nameListTable);
            if (extName != null)
            {
              Vector nameList = (Vector)nameListTable.get(extName);
              if (nameList == null)
              {
                nameList = new Vector();
                nameListTable.put(extName, nameList);
                nameKeys.addElement(new MicroMapNameKey(extName));
              }
              nameList.addElement(new EBMDNativeName(newName));
            }
          }
        }
        else {
          // A base name longer than the input is grouped under itself. At most two entries are
          // kept, the second only when it points to other features than the first, which is enough
          // for nextName to treat the key as ambiguous.
          Vector nameList = (Vector)nameListTable.get(baseName);
          if (nameList == null)
          {
            nameList = new Vector();
            nameListTable.put(baseName, nameList);
            nameKeys.addElement(new MicroMapNameKey(baseName));
          }
          
          int numOfNames = nameList.size();
          if (numOfNames < 2)
          {
            EBMDNativeName firstName = null;
            if (numOfNames > 0) firstName = (EBMDNativeName)nameList.elementAt(0);
            if ( (firstName == null) || 
                 (tmpName.pointsToDifferentFeatures(firstName)) )
            {
              EBMDNativeName newName = new EBMDNativeName(tmpName);
              // The stored copy is filled with fillAll() before it is kept.
              newName.fillAll();
              nameList.addElement(newName);
            }
          }
        }
        
        // Checked after each result, so the limit can be reached partway through and the remaining
        // results are ignored.
        if (nameKeys.size() >= maxNames) { break;  }
      }
      long combineTime = System.currentTimeMillis() - startCombineTime;
      Debug.output("  found "+nameKeys.size()+" keys ("+combineTime+"ms)");
    }
  }
  
  //-----------------------  HQ NameEnumeration implementation ----------------------------------------------------------------------------------------------------------------------------------------------------------------

  private class HQNameEnumeration implements NameEnumeration
  {
    /**
     * Geocoder results that restart parses and nextName hands out in order.
     */
    int counter = 0;
    Name[] results = null;
    
    /**
     * Copies the next parsed result into name and returns false after the last one.
     */
    public boolean nextName(Name name)
    {
      if (counter >= results.length)
      {
        return false;
      }
      else
      {
        name.copyFrom(results[counter]);
        counter++;
        return true;
      }
    }
    
    /**
     * Sends task.value to the database geocoder with the result cap as config, then parses every
     * result string. Returns true even when no results came back, leaving an empty enumeration.
     */
    public boolean restart(NameTask task)
    {
      int resultNum = (int)MicroMapAPI.databaseSetGeocoding(umapDatabase, task.value, "max_num=" + task.maxNames);
      results = new Name[resultNum];
  
      for(int resultIndex = 0; resultIndex < resultNum; resultIndex++)
      {
        String res = MicroMapAPI.databaseGetGeocodingResult(umapDatabase, resultIndex);
        Name result = parseResult(res);
        results[resultIndex] = result;
      }
  
      counter = 0;
      return true;
    }

    /**
     * Parses '|' separated "key=value" pairs: output goes to value, lng to lon and lat to lat.
     * Other keys and tokens without '=' are ignored. For "output=Main St 1|lng=8.5|lat=47.3" the
     * name gets value "Main St 1", lon 8.5 and lat 47.3; a non-numeric lng or lat throws
     * NumberFormatException.
     */
    protected Name parseResult(String text)
    {
      Name result = new Name();
      
      StringTokenizer tokenizer = new StringTokenizer(text, "|");
      while (tokenizer.hasMoreElements())
      {
        String token = tokenizer.nextToken();
        int sep = token.indexOf('=');
        if (sep >= 0)
        {
          String key = token.substring(0, sep);
          String value = token.substring(sep+1);
          
          if (key.equals("output"))
          {
            result.value = value;
          }
          else if (key.equals("lng"))
          {
            result.lon = Double.parseDouble(value);
          }
          else if (key.equals("lat"))
          {
            result.lat = Double.parseDouble(value);
          }
        }
      }
      
      return result;
    }
  }

  //-----------------------  region NameEnumeration implementation ----------------------------------------------------------------------------------------------------------------------------------------------------------------

  private class RegionNameEnumeration extends BaseNameEnumeration
  {
    /**
     * Cursor into, and size of, the sorted group results held in regionSearch.
     */
    private int regionCounter = 0;
    private int regionSize = 0;
    
    /**
     * Each result is a "key=value" group string such as "state=B". The name's value is the part
     * after the first '=', and the full string is kept as tag so restrictRegion can pass it back
     * as a group. Results with an empty value are skipped.
     */
    public boolean nextName(Name name)
    {
      while (regionCounter < regionSize)
      {
        String kvValue = MicroMapAPI.searchGetNameValue(regionSearch, regionCounter);
        String value = kvValue;
        Debug.output("found "+kvValue);
        
        int eqPos = value.indexOf('=');
        // With eqPos > 0, a string that starts with '=' is kept whole.
        if (eqPos > 0) { 
          value = value.substring(eqPos + 1);
        }
        if (value.length() == 0) {
          regionCounter++;
          continue;
        }
          
        name.extension = null;
        name.featureIdsNum = 1;
        name.type = NAME_TYPE_REGION;
        name.value = value;
        name.tag = kvValue;
  
        regionCounter++;
        return true;
      }
      
      return false;
    }

    /**
     * Nothing to release here; the results live in the loader-owned regionSearch.
     */
    public void reset()
    {
    }
    
    /**
     * Searches group names rather than feature names. The pattern matches country or state groups
     * that contain the precompiled input X: "^country=.*X|^state=.*X<p1~0>".
     */
    public boolean restart(NameTask task)
    {
      long startTotalTime = System.currentTimeMillis();
      
      if (!super.restart(task)) {  return false;  }

      String precompiled = MicroMapAPI.precompileName(task.value);
      String pattern = "^country=.*" + precompiled;
      pattern = pattern + "|^state=.*" + precompiled;
      pattern += "<p1~0>";
      Debug.output("search region '"+pattern+"'");
      MicroMapAPI.searchStop(regionSearch);
      MicroMapAPI.searchGetGroups(regionSearch, pattern);

      regionCounter = 0;
      // The results are sorted by precompiled name so nextName returns them in that order.
      regionSize = (int)MicroMapAPI.searchGetNameSize(regionSearch);
      MicroMapAPI.searchNamesSortByPrecompiledName(regionSearch, regionSize);

      long totalTime = System.currentTimeMillis() - startTotalTime;
      Debug.output("RegionNameEnumeration.restart(): total="+totalTime+"ms");
      
      return true;
    }
  }
  
  //-----------------------  settlement NameEnumeration implementation ----------------------------------------------------------------------------------------------------------------------------------------------------------------

  private class SettlementNameEnumeration extends BaseNameEnumeration
  {
    /**
     * settlementCounter indexes the sorted name results; nextNames buffers the Names built from
     * one result, because one name may match several places.
     */
    private int settlementCounter = 0;
    private int settlementSize = 0;
    
    LinkedList<Name> nextNames = new LinkedList<Name>();
    
    /**
     * Takes the next buffered Name and refills the buffer from the next name result when it runs
     * empty. For each result the settlement points carrying that name are found. Each point gets
     * an extension built from a nearby settlement's "Stadtname" value and the map's state group,
     * such as "Othertown, B", so equal names can be told apart. Results yielding no points are
     * passed over.
     */
    public boolean nextName(Name name)
    {
      while (nextNames.size() == 0)
      {
        if (settlementCounter >= settlementSize)
          break;
  
        String value = MicroMapAPI.searchGetNameValue(settlementSearch, settlementCounter);
        EBMDNativeName nname = new EBMDNativeName(umapDatabase, settlementSearch, settlementCounter);
        
        // The filter keeps only settlement-typed points whose name is this result's native name
        // index.
        MicroMapAPI.filterClear(umapSettlementFilter);
        MicroMapAPI.filterAddTypeCode(umapSettlementFilter, FEATURE_TYPES_SETTLEMENT);
        MicroMapAPI.filterSetNameIndex(umapSettlementFilter, nname.getMapIndex(), nname.getTypeIndex(), nname.getNameIndex());
  
        nextNames.clear();
  
        long shapeMask = MicroMapAPI.getSHAPE_POINT();
        MicroMapAPI.searchStop(umapPointSearch);
        if (MicroMapAPI.searchBegin(umapPointSearch, umapSettlementFilter))
          do
          {
            long fid = MicroMapAPI.searchGetObjectId(umapPointSearch);
            long mid = MicroMapAPI.searchGetMapId(umapPointSearch);
  
            // global feature id: shape mask, map id and object id
            long gfid = 0;
            // The shape mask goes in bits 48 to 55, the map id in bits 32 to 47 and the object id
            // in bits 0 to 31; mask 1, map 3 and object 7 give 0x0001000300000007.
            gfid |= (shapeMask & 0xFF) << 48;
            gfid |= (mid & 0xFFFF) << 32;
            gfid |= (fid & 0xFFFFFFFFL);
    
            String tc = MicroMapAPI.searchGetTypeCode(umapPointSearch);
            int tcIndex = getSettlementTypeCodeIndex(tc);
            
            MicroMapAPI.searchGetPoint(umapPointSearch, umapP1);
            double lng = MicroMapAPI.pointLongitude(umapP1);
            double lat = MicroMapAPI.pointLatitude(umapP1);
            
            WGS84VicinityMeasure measure = new WGS84VicinityMeasure(lng, lat);
            // The rank and point feed loadFeaturesInVicinity with a 50000.0 radius. The first
            // feature found whose "Stadtname" property is non-empty and differs from this name
            // becomes the neighbour in the extension.
            VicinityFeatureEnumeration ve = loadFeaturesInVicinity(FEATURE_TYPES_SETTLEMENT_SEQ, tcIndex, measure, 50000.0);
            Feature feature = null;
            
            String nearSettlement = null;
            while ( (feature = ve.nextFeature(null)) != null)
            {
              Object o = feature.properties.getProperty("Stadtname");
              if (o == null) { continue; }
              String str = o.toString();
              if ( (str.length() > 0) && !str.equals(value) ) {
                nearSettlement = str;
                break;
              }
            }
    
            Name n = new Name();
            n.featureIdsNum = 1;
            n.featureIds = new long[1];
            n.featureIds[0] = gfid;
            n.type = NAME_TYPE_SETTLEMENT;
            n.value = value;
            String state = getGroupState(mid);
            // With a neighbour the extension is "neighbour, state", or just the neighbour when
            // there is no state. Without a neighbour it is the state alone, and with neither it is
            // not assigned.
            if (nearSettlement != null)
            {
                n.extension = nearSettlement;
                if (state != null){
                	String extension = n.extension;
                	n.extension = extension + ", ";
                	n.extension += getGroupState(mid);
                }
            }
            else if (state != null)
            {
              n.extension = getGroupState(mid);
            }
            // The native name becomes the tag; StreetNameEnumeration later reads its map, type and
            // name indices from a settlement selector's tag.
            n.tag = nname;
  
            nextNames.add(n);
          }
          while (MicroMapAPI.searchNext(umapPointSearch));
        
        settlementCounter++;
        
        // Sorting by extension fixes the order in which this result's places are handed out.
        if (nextNames.size() > 0)
        { Collections.sort(nextNames, NameExtComparator.INSTANCE);
        }    
      }
  
      if (nextNames.size() == 0)
      {
        return false;
      }
      else
      {
        Name n = nextNames.removeFirst();
        name.copyFrom(n);
        return true;
      }
    }

    public void reset()
    {
    }
    
    /**
     * Runs the name search under the region restriction from the selectors, then lifts the
     * restriction so later searches are not narrowed. An empty precompiled input falls back to
     * "^[a-zA-Z]{3}", meaning names starting with three ASCII letters, instead of matching
     * nothing.
     */
    public boolean restart(NameTask task)
      {
        long startTotalTime = System.currentTimeMillis();
        
        if (!super.restart(task)) {  return false;  }
  
        nextNames.clear();
        restrictRegion();
        
        String pattern = MicroMapAPI.precompileName(task.value);
        if (pattern.length() > 0) {
          pattern = "^" + pattern + "<p1~0>";
        } else {
          pattern = "^[a-zA-Z]{3}";
        }
        
        // Only "Stadtname" fields on point and ring shapes are searched, with the result count
        // capped at task.maxNames.
        String config = "";
        config += "strategy=PrecompiledUnique";
        config += "|shapes=Point,Ring";
        config += "|separator=" + SEP_STRING;
        config += "|max_different=" + task.maxNames;
        config += "|types=Stadtname";
        
        Debug.output("search settlement '"+pattern+"' with config '"+config+"'");
        MicroMapAPI.searchStop(settlementSearch);
        MicroMapAPI.searchGetNames(settlementSearch, pattern, config);
        
        settlementCounter = 0;
        settlementSize = (int)MicroMapAPI.searchGetNameSize(settlementSearch);
        MicroMapAPI.searchNamesSortByPrecompiledName(settlementSearch, settlementSize);
        
        MicroMapAPI.databaseSetGroups(umapDatabase, null);
        
        long totalTime = System.currentTimeMillis() - startTotalTime;
        Debug.output("SettlementNameEnumeration.restart(): total="+totalTime+"ms");
        
        return true;
      }
  }

  //-----------------------  street NameEnumeration implementation ----------------------------------------------------------------------------------------------------------------------------------------------------------------

  private class StreetNameEnumeration extends BaseNameEnumeration
  {
    /**
     * Cursor over the filtered names in umapStreetNameSearch, which is built once per reset from
     * the settlement selectors.
     */
    private int streetCounter = 0;
    private int streetSize = 0;
    private UMAP_Search umapStreetNameSearch = null;

    /**
     * Features sharing one street name, waiting to be handed out in groups by extension.
     */
    private LinkedList<EBMDNativeName> composedNames = new LinkedList<EBMDNativeName>();
    
    /**
     * Object id buffer; its length, 10, is also the object count below which searchStreetNames
     * first locates a settlement by its objects.
     */
    private long[] settlementIds = new long[10];
    
    /**
     * Set for each name group; when true, the emitted names carry their extension.
     */
    boolean multipleExtensions = false;

    
    /**
     * Names are sorted, so equal names sit next to each other. A name that occurs once is returned
     * directly. A run of equal names is collected into composedNames and returned one group per
     * call, where a group is consecutive entries the extension comparator ranks equal, sharing one
     * Name with all their feature ids. A run of three features with extensions A, A, B gives one
     * Name with two ids, then one with one id.
     */
    public boolean nextName(Name name)
    {
      while (composedNames.size() == 0)
      {
        if (streetCounter >= streetSize) return false;

        String baseName = MicroMapAPI.searchGetNameValue(umapStreetNameSearch, streetCounter);
        String nextName = null;
        if (streetCounter+1 < streetSize) {
          nextName = MicroMapAPI.searchGetNameValue(umapStreetNameSearch, streetCounter+1);
        }
          
        // Peeks at the following name; at the last index nextName stays null and the single-name
        // branch is taken.
        if (baseName.equals(nextName))
        {
          // several features share this street name: collect them all
          addComposedName(umapStreetNameSearch, streetCounter); 
          addComposedName(umapStreetNameSearch, streetCounter+1);
          streetCounter += 2;
          
          while (streetCounter < streetSize)
          {
            nextName = MicroMapAPI.searchGetNameValue(umapStreetNameSearch, streetCounter);
            if (!baseName.equals(nextName)) { break; }
            
            addComposedName(umapStreetNameSearch, streetCounter);
  
            streetCounter++;  
          }
          
          Collections.sort(composedNames, EBMDNativeNameExtComparator.INSTANCE);
          
          // lastExtension takes the first non-null extension; any later extension that is null or
          // differs from it sets the flag.
          multipleExtensions = false;
          String lastExtension = null;
          ListIterator<EBMDNativeName> liter = composedNames.listIterator();
          while (liter.hasNext())
          {
            String newExtension = liter.next().getNameExtension();
            if (lastExtension == null) {
              lastExtension = newExtension;
            } else if ((newExtension != null) && (newExtension.equals(lastExtension))) {
              continue;
            } else {
              multipleExtensions = true;
            }
          }
          // With differing extensions, only entries whose extension names a selected settlement
          // are kept, unless that would leave none.
          if (multipleExtensions)
          {
            LinkedList<EBMDNativeName> tmpList = new LinkedList<EBMDNativeName>();
            liter = composedNames.listIterator();
            while (liter.hasNext()) 
            {
              EBMDNativeName nname = liter.next();
              if (hasValidExtension(nname)) { tmpList.add(nname); }
            }
            if (tmpList.size() > 0) {
              composedNames = tmpList;
            }
          }
        }
        else
        {
          // Single feature: its id is built from shape mask, map index and value index, laid out
          // like the settlement ids.
          EBMDNativeName nname = new EBMDNativeName(umapDatabase, umapStreetNameSearch, streetCounter);

          String value = nname.getOrgName();
          long fid = MicroMapAPI.searchGetNameValueIndex(umapStreetNameSearch, streetCounter);
          long mid = nname.getMapIndex();
          long shapeMask = nname.getShapeMask();
          
          long gfid = 0;
          gfid |= (shapeMask & 0xFF) << 48;
          gfid |= (mid & 0xFFFF) << 32;
          gfid |= (fid & 0xFFFFFFFFL);
  
          name.extension = nname.getNameExtension();
          name.featureIdsNum = 1;
          name.featureIds = new long[1];
          name.featureIds[0] = gfid;
          name.type = NAME_TYPE_STREET;
          name.value = value;
          name.tag = new EBMDNativeName(umapDatabase, umapStreetNameSearch, streetCounter);
  
          streetCounter++;
  
          return true;
        }
      }
      
      int fsize = composedNames.size();

      if (fsize == 0) return false;

      // Sized for the whole list, but only the first fnum slots get filled, and featureIdsNum says
      // how many.
      long[] fids = new long[fsize];
      
      EBMDNativeName nname;
      int fnum = 0;
      EBMDNativeName bcName = composedNames.get(fnum);
      fids[0] = bcName.getFeatureId();
      
      // Stops at the first entry the comparator ranks differently from the first; because the list
      // is sorted, that entry starts the next group.
      for(fnum = 1; fnum < fsize; fnum++)
      {
        nname = composedNames.get(fnum);
        int cmp = EBMDNativeNameExtComparator.INSTANCE.compare(bcName, nname);
        if (cmp != 0) { break; } 
        fids[fnum] = nname.getFeatureId();
      }

      // The extension is shown only when the run had differing extensions; otherwise the bare name
      // already identifies the group.
      name.extension = multipleExtensions ? bcName.getNameExtension() : null;
      name.featureIdsNum = fnum;
      name.featureIds = fids;
      name.type = NAME_TYPE_STREET;
      name.value = bcName.getOrgName();
      name.tag = bcName;

      // Removes the emitted group from the head of the list.
      for(int featureIndex = 0; featureIndex < fnum; featureIndex++)
      { composedNames.remove(); }
      
      return true;
    }

    /**
     * Appends one result to composedNames, with a feature id that createFeatureId builds from the
     * value index.
     */
    EBMDNativeName addComposedName(UMAP_Search search, int counter)
    {
      EBMDNativeName nname = new EBMDNativeName(umapDatabase, search, counter);

      long fid = MicroMapAPI.searchGetNameValueIndex(search, counter);
      fid = nname.createFeatureId(fid);
      nname.setFeatureId(fid);
      
      composedNames.add(nname);
      
      return nname;
    }
    
    /**
     * An entry without an extension always passes. Otherwise its extension must contain the value
     * of some settlement selector: extension "Othertown, B" passes for selector "Othertown".
     */
    boolean hasValidExtension(EBMDNativeName nname)
    {
      String ext = nname.getNameExtension();
      if (ext != null) 
      {
        for(int selectorIndex = 0; selectorIndex < task.selectors.length; selectorIndex++)
        {
          Name settlementName = task.selectors[selectorIndex];
          if (!settlementName.type.equals(NAME_TYPE_SETTLEMENT)) continue;
          if (ext.indexOf(settlementName.value) >= 0) { return true; }
        }
        return false;
      }
      return true;
    }
    
    /**
     * Frees the collected street names, so the next restart rebuilds them from the selectors
     * current at that time.
     */
    public void reset()
    {
      if (umapStreetNameSearch != null)
      {
        MicroMapAPI.searchFree(umapStreetNameSearch);
        umapStreetNameSearch = null;
      }
      
      composedNames.clear();
    }
    
    /**
     * Collecting street names is costly and happens only when no search exists; later restarts
     * just filter it by the new input. searchNamesFilter returns the match count, and those
     * matches are then sorted. Returns false when no search could be built.
     */
    public boolean restart(NameTask task)
    {
      long startTotalTime = System.currentTimeMillis();
  
      if (!super.restart(task)) {  return false;  }
  
      if (umapStreetNameSearch == null) {
        searchStreetNames();
      }
      if (umapStreetNameSearch == null) {
        return false;
      }
      
      String pattern = MicroMapAPI.precompileName(task.value);
      pattern += "<p1~0>";
  
      streetSize = (int)MicroMapAPI.searchNamesFilter(umapStreetNameSearch, pattern);
      MicroMapAPI.searchNamesSortByPrecompiledName(umapStreetNameSearch, streetSize);
      
      streetCounter = 0;
  
      long totalTime = System.currentTimeMillis() - startTotalTime;
      Debug.output("StreetNameEnumeration.restart(): total="+totalTime+"ms");
      composedNames.clear();
      
      return true;
    }
    
    /**
     * For each settlement selector, whose tag must be the EBMDNativeName set by
     * SettlementNameEnumeration, builds a street filter of way types limited to the area around
     * that settlement. It then adds the "Strassenname" of every matching line to
     * umapStreetNameSearch. A selector for which no area restriction was found adds nothing, and
     * with no settlement selector at all the search stays null.
     */
    private void searchStreetNames()
    {
      restrictRegion();
      
      for(int selectorIndex = 0; selectorIndex < task.selectors.length; selectorIndex++)
      {
        Name name = task.selectors[selectorIndex];
        if (!name.type.equals(NAME_TYPE_SETTLEMENT)) continue;
        EBMDNativeName nativeName = (EBMDNativeName)name.tag;

        // All three filters are rebuilt for each selector; the settlement and built-up filters
        // match features by this settlement's native name index.
        MicroMapAPI.filterClear(umapStreetFilter);
        MicroMapAPI.filterAddTypeCode(umapStreetFilter, FEATURE_TYPES_WAY);
        
        MicroMapAPI.filterClear(umapSettlementFilter);
        MicroMapAPI.filterAddTypeCode(umapSettlementFilter, FEATURE_TYPES_SETTLEMENT);
        MicroMapAPI.filterSetNameIndex(umapSettlementFilter,
            nativeName.getMapIndex(), nativeName.getTypeIndex(), nativeName.getNameIndex());

        MicroMapAPI.filterClear(umapBuiltupFilter);
        MicroMapAPI.filterAddTypeCode(umapBuiltupFilter, FEATURE_TYPES_BUILTUP);
        MicroMapAPI.filterSetNameIndex(umapBuiltupFilter,
            nativeName.getMapIndex(), nativeName.getTypeIndex(), nativeName.getNameIndex());
        
        boolean restrictionAdded = false;
        
        int maxFeatures = MicroMapAPI.databaseGetObjectNum(umapDatabase, 
            nativeName.getMapIndex(), nativeName.getTypeIndex(), nativeName.getNameIndex());
        // With few objects, 10000.0 spheres go around the settlement's own objects first.
        // Otherwise, or when that found none, spheres sized by type go around settlement points,
        // and the objects are tried again as a last resort. Built-up areas are added in every
        // case.
        if (maxFeatures < settlementIds.length)
        { 
            restrictionAdded = initStreetFilterByObjects(nativeName);
        }
            
        if (!restrictionAdded) { restrictionAdded = initStreetFilterBySettlements(); }
        if (!restrictionAdded) { restrictionAdded = initStreetFilterByObjects(nativeName); }
        
        {
          if (addStreetFilterByBuiltupAreas()) { restrictionAdded = true; }
        }
        
        // The search is created even when this selector adds no names, so restart can go on with
        // an empty result.
        if (umapStreetNameSearch == null)
        {
          umapStreetNameSearch = MicroMapAPI.searchNew(umapDatabase, MicroMapAPI.getSEARCH_NAMES());
        }
        
        // The group restriction from restrictRegion is cleared on both paths.
        if (!restrictionAdded) {
          MicroMapAPI.databaseSetGroups(umapDatabase, null);
          continue;
        }
        
        MicroMapAPI.searchStop(umapComposedLineSearch);
        if (MicroMapAPI.searchBegin(umapComposedLineSearch, umapStreetFilter))
          do 
          {
            // Lines without a "Strassenname" field are passed over.
            int nameIdx = MicroMapAPI.searchGetNameFieldIndex(umapComposedLineSearch, "Strassenname");
            if (nameIdx >= 0) {
              MicroMapAPI.searchAddNameAndFeatureId(umapStreetNameSearch, umapComposedLineSearch, nameIdx);
            }
          }
          while (MicroMapAPI.searchNext(umapComposedLineSearch));
        
        MicroMapAPI.databaseSetGroups(umapDatabase, null);
      }
    }

    /**
     * Adds a sphere for each settlement point matching the name, sized by its type code:
     * "71010850" gives 2500.0, and a code missing from the table gives 10000.0. Returns whether
     * any point was found.
     */
    boolean initStreetFilterBySettlements()
    {
      boolean restrictionAdded = false;
      
      MicroMapAPI.searchStop(umapPointSearch);
      if (MicroMapAPI.searchBegin(umapPointSearch, umapSettlementFilter))
        do 
        {
          MicroMapAPI.searchGetPoint(umapPointSearch, umapP1);
          double lng = MicroMapAPI.pointLongitude(umapP1);
          double lat = MicroMapAPI.pointLatitude(umapP1);
          
          String tc = MicroMapAPI.searchGetTypeCode(umapPointSearch);
          Double dist1 = (Double)SETTLEMENT_STREET_SEARCH_RADIUS.get(tc);
          double radius = (dist1 == null) ? 10000.0 : dist1.doubleValue();
                  
          MicroMapAPI.filterAddSphere(umapStreetFilter, 
                                      lng, lat, radius);

          Debug.output("found "+tc+" at ["+lng+","+lat+"]");
          restrictionAdded = true;
        }
        while (MicroMapAPI.searchNext(umapPointSearch));

      return restrictionAdded;
    }

    /**
     * Adds each matching built-up area's bounding box to the street filter and returns whether any
     * was found.
     */
    boolean addStreetFilterByBuiltupAreas()
    {
      boolean restrictionAdded = false;
      
      MicroMapAPI.searchStop(umapAreaSearch);
      if (MicroMapAPI.searchBegin(umapAreaSearch, umapBuiltupFilter))
        do 
        {
          // The corners are copied to locals before umapP1 and umapP2 are used again.
          MicroMapAPI.searchGetBoundingBox(umapAreaSearch, umapP1, umapP2);
          double lng1 = MicroMapAPI.pointLongitude(umapP1);
          double lat1 = MicroMapAPI.pointLatitude(umapP1);
          double lng2 = MicroMapAPI.pointLongitude(umapP2);
          double lat2 = MicroMapAPI.pointLatitude(umapP2);  
           
          MicroMapAPI.filterAddBoundingBox(umapStreetFilter, lng1, lat1, lng2, lat2);
          Debug.output("found builtup area  at ["+lng1+","+lat1+"]->["+lng2+","+lat2+"]");
          restrictionAdded = true;
        }
        while (MicroMapAPI.searchNext(umapAreaSearch));
     
      return restrictionAdded;
    }
    
    /**
     * Reads up to settlementIds.length object ids for the settlement's name, jumps the point
     * search to each one and adds a 10000.0 sphere around it. Ids that do not resolve are logged
     * and skipped.
     */
    boolean initStreetFilterByObjects(EBMDNativeName nativeName)
    {
      boolean restrictionAdded = false;
      int found = MicroMapAPI.databaseGetObjectIds(umapDatabase, 
          nativeName.getMapIndex(), nativeName.getTypeIndex(), nativeName.getNameIndex(),
          settlementIds, settlementIds.length);
      for(int objectIndex = 0; objectIndex < found; objectIndex++)
      {
        long fid = settlementIds[objectIndex];
        MicroMapAPI.searchStop(umapPointSearch);
        MicroMapAPI.searchGoToId(umapPointSearch, nativeName.getMapIndex(), fid);
        if (!MicroMapAPI.searchValid(umapPointSearch)) {
          Debug.error("invalid point id "+fid);
        } else {
          String tc = MicroMapAPI.searchGetTypeCode(umapPointSearch);
          Debug.output("  -->  tc="+tc);
          MicroMapAPI.searchGetPoint(umapPointSearch, umapP1);
          double lng = MicroMapAPI.pointLongitude(umapP1);
          double lat = MicroMapAPI.pointLatitude(umapP1);
          MicroMapAPI.filterAddSphere(umapStreetFilter, lng, lat, 10000.0);
          restrictionAdded = true;
        }
      }
      return restrictionAdded;
    }
    
  }
  
  //-----------------------  house number NameEnumeration implementation ----------------------------------------------------------------------------------------------------------------------------------------------------------------
  
  private class NumberNameEnumeration extends BaseNameEnumeration
  {
    /**
     * Largest distance from the street line at which a point or area counts as belonging to that
     * street; crossings use 10.0 instead.
     */
    private final static double MAX_DIST = 50.0;
    
    private int numberCounter = 0;
    private int numberSize = 0;
    private UMAP_Search umapNumberNameSearch = null;
    
    /**
     * Point shapes for area and crossing entries, keyed by the counter value stored as their
     * shapeId.
     */
    LOHashtable shapeContainer = new LOHashtable();
    
    /**
     * One house number candidate. distance -1.0 marks a rejected entry. removable means the entry
     * has no street name of its own and may be dropped when another street is nearer. shapeId -2
     * marks entries that still need a shape from shapeContainer.
     */
    class FoundName
    {
      public double longitude = Double.MAX_VALUE;
      public double latitude = Double.MAX_VALUE;
      public int mapId = -1;
      public int objId = -1;
      public int nameIdx = -1;
      public int nameTypeIdx = -1;
      public double distance = -1.0;
      public boolean removable = true;
      public long shapeId = -1;
    }
    
    /**
     * Returns the filtered entries in sorted order, each with a point-shaped id made from map
     * index and value index. The type index read for the entry is the key into shapeContainer, and
     * any shape stored under it becomes the tag.
     */
    public boolean nextName(Name name)
    {
      if (numberCounter >= numberSize) { return false; }
      
      String value = MicroMapAPI.searchGetNameValue(umapNumberNameSearch, numberCounter);
      long shapeMask = MicroMapAPI.getSHAPE_POINT();
      long fid = MicroMapAPI.searchGetNameValueIndex(umapNumberNameSearch, numberCounter);
      long sid = MicroMapAPI.searchGetNameTypeIndex(umapNumberNameSearch, numberCounter);
      long mid = MicroMapAPI.searchGetNameMapIndex(umapNumberNameSearch, numberCounter);

      long gfid = 0;
      gfid |= (shapeMask & 0xFF) << 48;
      gfid |= (mid & 0xFFFF) << 32;
      gfid |= (fid & 0xFFFFFFFFL);
      
      name.extension = null;
      name.featureIdsNum = 1;
      name.featureIds = new long[1];
      name.featureIds[0] = gfid;
      name.type = NAME_TYPE_NUMBER;
      name.value = value;
      Shape shape = (Shape)shapeContainer.get(sid);
      if (shape != null) {
        name.tag = shape;
      }
      
      numberCounter++;
      
      return true;
    }
    
    /**
     * Frees the collected numbers and their shapes, so the next restart rebuilds them from the
     * current street selectors.
     */
    public void reset()
    {
      if (umapNumberNameSearch != null) {
        MicroMapAPI.searchFree(umapNumberNameSearch);
        umapNumberNameSearch = null;
      }
      
      shapeContainer.clear();
    }
    
    /**
     * Builds the number search only once per reset and removes entries with doubled ids, then
     * filters it by the input on every restart. Without a street selector no search is created and
     * this returns false.
     */
    public boolean restart(NameTask task)
    {
      long startTotalTime = System.currentTimeMillis();
      
      if (!super.restart(task)) {  return false; }
  
      if (umapNumberNameSearch == null) {
        searchHouseNumbers();
        if (umapNumberNameSearch != null) {
          MicroMapAPI.searchNamesRemoveDoubleIds(umapNumberNameSearch);
        }
      }
      if (umapNumberNameSearch == null) {
        return false;
      }
      
      // The filter runs on the collected set, so input only narrows what searchPOIs found.
      String pattern = MicroMapAPI.precompileName(task.value) + "<p1~0>";
      numberSize = (int)MicroMapAPI.searchNamesFilter(umapNumberNameSearch, pattern);
      MicroMapAPI.searchNamesSortByPrecompiledName(umapNumberNameSearch, numberSize);
      numberCounter = 0;
  
      long totalTime = System.currentTimeMillis() - startTotalTime;
      Debug.output("StreetNameEnumeration.restart(): total="+totalTime+"ms");
      
      return true;
    }
    
    /**
     * Collects candidates under the region restriction, copies each one into the native name
     * search by its ids, then lifts the restriction.
     */
    private void searchHouseNumbers()
    {
      restrictRegion();
      
      LinkedList<FoundName> poiList = new LinkedList<FoundName>();
      searchPOIs(poiList);
      
      int num = poiList.size();
      for(int poiIndex = 0; poiIndex < num; poiIndex++)
      {
        FoundName n = poiList.get(poiIndex);
        if (n.distance < 0.0) { continue; }
        
        MicroMapAPI.searchAddNameByIds(umapNumberNameSearch, 
                                       n.mapId, n.nameTypeIdx, n.nameIdx,
                                       n.mapId, n.shapeId, n.objId);
      }
      
      MicroMapAPI.databaseSetGroups(umapDatabase, null);
    }
    
    static final String STREET_NAME = "Strassenname";
    
    
    /**
     * For each street selector and each of its feature ids, finds point and area features with a
     * number name near the street, rejects removable ones lying nearer another street, and adds
     * crossing streets. Entries not already in poiList are then appended. shapeContainer and the
     * shape counter start again from zero on every call.
     */
    private void searchPOIs(LinkedList<FoundName> poiList)
    {
      shapeContainer.clear();
      long shapeCounter = 0;
      
      if (task.selectors == null) { return; }

      for(int selectorIndex = 0; selectorIndex < task.selectors.length; selectorIndex++)
      {
        Name name = task.selectors[selectorIndex];
        if (!name.type.equals(NAME_TYPE_STREET)) { continue; }
        
        String streetName = MicroMapAPI.precompileName(name.value);
        umapNumberNameSearch = MicroMapAPI.searchNew(umapDatabase, MicroMapAPI.getSEARCH_NAMES());

        for(int featureIndex = 0; featureIndex < name.featureIdsNum; featureIndex++)
        {
          // Decodes the id packed as in the settlement and street enumerations: the low 32 bits
          // hold the object, bits 32 to 47 the map.
          int fid = (int)(name.featureIds[featureIndex] & 0xFFFFFFFFL);
          int mid = (int)((name.featureIds[featureIndex] >> 32) & 0xFFFF);

          MicroMapAPI.searchStop(umapComposedLineSearch);
          // The street stays positioned in umapComposedLineSearch for every distance test below.
          MicroMapAPI.searchGoToId(umapComposedLineSearch, mid, fid);
          if (!MicroMapAPI.searchValid(umapComposedLineSearch)) {
            Debug.error("invalid street id ["+mid+":"+fid+"]");
            continue;
          }

          LinkedList<FoundName> newPoiList = new LinkedList<FoundName>();
          
          MicroMapAPI.searchGetBoundingBox(umapComposedLineSearch, umapP1, umapP2);
          double lng1 = MicroMapAPI.pointLongitude(umapP1);
          double lat1 = MicroMapAPI.pointLatitude(umapP1);
          double lng2 = MicroMapAPI.pointLongitude(umapP2);
          double lat2 = MicroMapAPI.pointLatitude(umapP2);
       
          // about 50 m in degrees, used to widen the street's bounding box
          final double dypm = 0.00044966016774644586;
          double dxpm = dypm * Math.cos(Math.PI * lat1 / 180.0);
      
          // Widens the box on every side so numbers just beyond the street's ends are found.
          lng1 -= dxpm;
          lng2 += dxpm;
          lat1 -= dypm;
          lat2 += dypm;
          
          MicroMapAPI.filterClear(umapNumberFilter);
          MicroMapAPI.filterAddBoundingBox(umapNumberFilter, lng1, lat1, lng2, lat2);
          MicroMapAPI.searchStop(umapPointSearch);
          if (MicroMapAPI.searchBegin(umapPointSearch, umapNumberFilter) )
            do {
              MicroMapAPI.searchGetPoint(umapPointSearch, umapP1);
              double lng = MicroMapAPI.pointLongitude(umapP1);
              double lat = MicroMapAPI.pointLatitude(umapP1);
              
              // Distance from the point to the nearest point of the selected street line.
              double dist = MicroMapAPI.searchGetNearestPoint(umapComposedLineSearch, lng, lat, umapP2);
              if (dist > MAX_DIST) { continue; }
  
              boolean removable = true;
              String poiStreetName = MicroMapAPI.searchGetName(umapPointSearch, STREET_NAME);
              // A point that names a street must name this one, compared in precompiled form, and
              // is then never removable; a point without a street name is kept as removable for
              // now.
              if (poiStreetName != null)
              {
                poiStreetName = MicroMapAPI.precompileName(poiStreetName);
                if (!poiStreetName.equals(streetName)) { continue; }
                removable = false;
              }
              int nameIdx = -1;
              // Stops at the first field in NUMBER_NAME_TYPES that the point has.
              for(int nameTypeIndex = 0; (nameIdx < 0) && (nameTypeIndex < NUMBER_NAME_TYPES.length); nameTypeIndex++)
              { nameIdx = MicroMapAPI.searchGetNameFieldIndex(umapPointSearch, NUMBER_NAME_TYPES[nameTypeIndex]); }
              
              if (nameIdx < 0) { continue; }
              
              FoundName n = new FoundName();
              n.longitude = lng;
              n.latitude = lat;
              n.mapId = (int)MicroMapAPI.searchGetMapId(umapPointSearch);
              n.objId = (int)MicroMapAPI.searchGetObjectId(umapPointSearch);              
              n.nameIdx = (int)MicroMapAPI.searchGetNameValueIndex(umapPointSearch, nameIdx);
              n.nameTypeIdx = (int)MicroMapAPI.searchGetNameTypeIndex(umapPointSearch, nameIdx);
              n.distance = dist;
              n.removable = removable;
              newPoiList.add(n);
            }
            while (MicroMapAPI.searchNext(umapPointSearch));
          
          // A separate filter for areas, created and freed for each feature, holding only the
          // widened box.
          UMAP_Filter areaFilter = MicroMapAPI.filterNew();
          MicroMapAPI.filterAddBoundingBox(areaFilter, lng1, lat1, lng2, lat2);
          
          MicroMapAPI.searchStop(umapAreaSearch);
          if (MicroMapAPI.searchBegin(umapAreaSearch, areaFilter))
            do
            {
              // Only areas that carry a "Hausnummer" name are considered.
              String areaNumberName = MicroMapAPI.searchGetName(umapAreaSearch, "Hausnummer");
              if (areaNumberName == null) { continue; }
              
              MicroMapAPI.searchGetPoint(umapAreaSearch, umapP1);
              double lng = MicroMapAPI.pointLongitude(umapP1);
              double lat = MicroMapAPI.pointLatitude(umapP1);
              
              double dist = MicroMapAPI.searchGetNearestPoint(umapComposedLineSearch, lng, lat, umapP2);
              if (dist > MAX_DIST) { continue; }

              boolean removable = true;
              String areaStreetName = MicroMapAPI.searchGetName(umapAreaSearch, STREET_NAME);
              if (areaStreetName != null)
              {
                areaStreetName = MicroMapAPI.precompileName(areaStreetName);
                if (!areaStreetName.equals(streetName)) { continue; }
                removable = false;
              }
              int nameIdx = -1;
              for(int nameTypeIndex = 0; (nameIdx < 0) && (nameTypeIndex < NUMBER_NAME_TYPES.length); nameTypeIndex++)
              { nameIdx = MicroMapAPI.searchGetNameFieldIndex(umapAreaSearch, NUMBER_NAME_TYPES[nameTypeIndex]); }
              
              if (nameIdx < 0) { continue; }
              
              FoundName n = new FoundName();
              n.longitude = lng;
              n.latitude = lat;
              n.mapId = (int)MicroMapAPI.searchGetMapId(umapAreaSearch);
              n.objId = (int)MicroMapAPI.searchGetObjectId(umapAreaSearch);              
              n.nameIdx = (int)MicroMapAPI.searchGetNameValueIndex(umapAreaSearch, nameIdx);
              n.nameTypeIdx = (int)MicroMapAPI.searchGetNameTypeIndex(umapAreaSearch, nameIdx);
              n.distance = dist;
              n.removable = removable;
              // Areas get a point shape during the merge below.
              n.shapeId = -2;
              newPoiList.add(n);
            }
            while (MicroMapAPI.searchNext(umapAreaSearch));
          MicroMapAPI.filterFree(areaFilter);
  
          // drop removable entries that lie nearer to another street
          MicroMapAPI.filterClear(umapStreetFilter);
          MicroMapAPI.filterAddBoundingBox(umapStreetFilter, lng1, lat1, lng2, lat2);
          MicroMapAPI.filterAddTypeCode(umapStreetFilter, FEATURE_TYPES_WAY);
          MicroMapAPI.searchStop(umapComposedLine2Search);
          // The second line search walks every way in the box while umapComposedLineSearch keeps
          // the selected street. Because the comparison is strict, a line at equal distance, such
          // as the street itself, does not reject an entry.
          if (MicroMapAPI.searchBegin(umapComposedLine2Search, umapStreetFilter)) {
            do {
              int num = newPoiList.size();
              for(int newPoiIndex = 0; newPoiIndex < num; newPoiIndex++)
              {
                FoundName n = newPoiList.get(newPoiIndex);
                if (!n.removable || (n.distance < 0.0)) { continue; }
                  
                // Entries already rejected or not removable are skipped above, so each removable
                // one is tested against every way.
                double newDist = MicroMapAPI.searchGetNearestPoint(umapComposedLine2Search, n.longitude, n.latitude, umapP1);
                if (newDist < n.distance) {
                  n.distance = -1.0;
                }
              }
            } while (MicroMapAPI.searchNext(umapComposedLine2Search));
          }

          // crossing streets are offered as additional entries
          MicroMapAPI.filterSetEdgeIterationMode(umapStreetFilter, MicroMapAPI.getEDGE_ITERATION_ALL());
          // With the edge iteration mode set, each other street name is taken once, at the first
          // edge whose start node lies within 10.0 of the selected street.
          MicroMapAPI.searchStop(umapSingleLineSearch);
          Hashtable foundCrossings = new Hashtable();
          if (MicroMapAPI.searchBegin(umapSingleLineSearch, umapStreetFilter)) {
            do {
              int streetNameFieldIdx = MicroMapAPI.searchGetNameFieldIndex(umapSingleLineSearch, STREET_NAME);
              if (streetNameFieldIdx >= 0) {
                String streetName2 = MicroMapAPI.searchGetNameValue(umapSingleLineSearch, streetNameFieldIdx);
                // Names here are compared raw, not in precompiled form, against the selector's
                // value.
                if ( (streetName2 != null) &&
                    !streetName2.equals(name.value) &&
                    (foundCrossings.get(streetName2) == null) ) {
                  MicroMapAPI.searchGetStartNode(umapSingleLineSearch, umapP1);
                  double lng = MicroMapAPI.pointLongitude(umapP1);
                  double lat = MicroMapAPI.pointLatitude(umapP1);
                  double dist = MicroMapAPI.searchGetNearestPoint(umapComposedLineSearch, lng, lat, umapP2);
                  if (dist > 10.0 ) {
                    continue;
                  } 
                  foundCrossings.put(streetName2, streetName2);
                  FoundName n = new FoundName();
                  n.longitude = lng;
                  n.latitude = lat;
                  n.mapId = (int)MicroMapAPI.searchGetMapId(umapSingleLineSearch);
                  n.objId = (int)MicroMapAPI.searchGetObjectId(umapSingleLineSearch);              
                  n.nameIdx = (int)MicroMapAPI.searchGetNameValueIndex(umapSingleLineSearch, streetNameFieldIdx);
                  n.nameTypeIdx = (int)MicroMapAPI.searchGetNameTypeIndex(umapSingleLineSearch, streetNameFieldIdx);
                  n.distance = dist;
                  n.removable = false;
                  n.shapeId = -2;
                  newPoiList.add(n);
                } 
              }
            } while (MicroMapAPI.searchNext(umapSingleLineSearch)); 
          
          }

          // Merge step: rejected entries are skipped, as are those matching an earlier poiList
          // entry in both coordinates and name index.
          int num = newPoiList.size();
          for(int newPoiIndex = 0; newPoiIndex < num; newPoiIndex++) { 
            FoundName n = newPoiList.get(newPoiIndex);
            if (n.distance < 0.0) { continue; }
            
            Boolean dublicated = false;
            int poiCount = poiList.size();
            for(int dupIndex = 0; dupIndex < poiCount; dupIndex++)
            {
              FoundName other = poiList.get(dupIndex);
              if ( (n.longitude == other.longitude) &&
                   (n.latitude == other.latitude) &&
                   (n.nameIdx == other.nameIdx) ) {
                dublicated = true;
                break;
              }
            }
            if (!dublicated) {
              // Entries marked -2 get the next counter value as shapeId and their point stored in
              // shapeContainer; other entries keep shapeId -1.
              Shape shape = new DoublePointShape(n.longitude, n.latitude);
              if (n.shapeId == -2) {
                n.shapeId = shapeCounter;
                shapeContainer.put(shapeCounter, shape);
                shapeCounter++;
              }
            
              poiList.add(n);
            }
          }
        }
      }
    }
  }
  
  
  //-----------------------  typed NameEnumeration implementation ----------------------------------------------------------------------------------------------------------------------------------------------------------------

  private class TypedNameEnumeration extends BaseNameEnumeration
  {
    public boolean nextName(Name name)
    {
      return false;
    }
    
    /**
     * Runs a group search for the precompiled input on the shared names search and logs the count;
     * nextName hands out no names.
     */
    public boolean restart(NameTask task)
    {
      long startTotalTime = System.currentTimeMillis();
      if (!super.restart(task)) {  return false;  }

      String pattern = MicroMapAPI.precompileName(task.value) + "<p1~0>";
      
      MicroMapAPI.searchStop(namesSearchByNameId);
      MicroMapAPI.searchGetGroups(namesSearchByNameId, pattern);
      
      int size = (int)MicroMapAPI.searchGetNameSize(namesSearchByNameId);
      Debug.output("  found "+size+" names");
      
      
      long totalTime = System.currentTimeMillis() - startTotalTime;
      Debug.output("TypeNameEnumeration.restart(): total="+totalTime+"ms");
      
      return true;
    }
  }
}
