/*
 * Wraps one hit of a native name search and reads its details from the native side lazily, caching
 * each value after the first read. reset stores the search and hit index, reads the name at once
 * and marks every other value as unknown with -1. The index getters feed getFeatureNum, which must
 * run before fillFeatureIds reads the map, type and name indices straight from their fields.
 * Feature ids pack shape mask, map index and object id into one long, and text extensions are
 * cached per feature id in a table shared by every instance.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.jni.MicroMap.GeoMapDirect;
import com.galrodor.jni.MicroMap.MicroMapAPI;
import com.galrodor.jni.MicroMap.UMAP_Database;
import com.galrodor.jni.MicroMap.UMAP_Search;
import com.galrodor.map.geomap.util.table.LOHashtable;

import java.util.Hashtable;

public class EBMDNativeName
{
    /**
     * Scratch buffers shared by all instances; tmpIds grows when a request needs more room, and
     * tmpId takes the single id read by getFeatureId.
     */
    private static long[] tmpIds  = new long[32];
    private static long[] tmpId   = new long[1];
    /**
     * Shared across all instances and keyed by packed feature id, so an extension text is fetched
     * from native code once per feature.
     */
    private static LOHashtable extendedCache = new LOHashtable();

    // for internal use only !!!!!!!
    private UMAP_Database database = null;
    private UMAP_Search  search = null;
    /**
     * Index of this hit within the search; all lazy native reads pass it along with search.
     */
    private long counter = -1L;

    // buffered name data
    private String name = null;
    private String nameTranslated = null;
    private String nameExt = null;

    /**
     * After reset each of these holds -1 until its getter reads the native value.
     */
    private long mapIdx = 0;
    private long nameIdx = 0;
    private long typeIdx = 0;
    private int  shapeMask = 0;
    private int  featureNum = 0;
    private long featureId = -1;

    public EBMDNativeName() { }

    public EBMDNativeName(UMAP_Database database, UMAP_Search search, int counter) {
        reset(database, search, counter);
    }

    public EBMDNativeName(EBMDNativeName other) {
        copyFrom(other);
    }

    public void reset(UMAP_Database database, UMAP_Search search, int counter) {
        this.database = database;
        this.search   = search;
        this.counter  = counter;

        // Only the name is read eagerly; everything else stays -1 until first asked for.
        name = MicroMapAPI.searchGetNameValue(search, counter);
        nameExt = null;
        nameTranslated = null;
        mapIdx = -1;
        nameIdx = -1;
        typeIdx = -1;
        shapeMask = -1;
        featureNum = -1;
        featureId = -1;
    }

    private String getNameTranslated() {
        if (nameTranslated == null)
            nameTranslated = MicroMapAPI.searchGetNameValuePrecompiled(search, counter);
        return nameTranslated;
    }

    public long getMapIndex() {
        if (mapIdx < 0) mapIdx = MicroMapAPI.searchGetNameMapIndex(search, counter);
        return mapIdx;
    }

    public long getNameIndex() {
        if (nameIdx < 0) nameIdx = MicroMapAPI.searchGetNameValueIndex(search, counter);
        return nameIdx;
    }

    public long getTypeIndex() {
        if (typeIdx < 0) typeIdx = MicroMapAPI.searchGetNameTypeIndex(search, counter);
        return typeIdx;
    }

    public long getShapeMask() {
        if (shapeMask < 0) shapeMask = MicroMapAPI.searchGetNameShapeTypes(search, counter);
        return shapeMask;
    }

    public int getFeatureNum() {
        // Calling the three getters here also fills mapIdx, typeIdx and nameIdx, which
        // fillFeatureIds then reads directly from the fields.
        if (featureNum < 0) featureNum = MicroMapAPI.databaseGetObjectNum(database,
                                                                          getMapIndex(),
                                                                          getTypeIndex(),
                                                                          getNameIndex());
        return featureNum;
    }

    public long getFeatureId() {
        // An id is only resolved when the name maps to exactly one feature; otherwise the stored
        // value is returned, which is -1 after reset unless setFeatureId set it.
        if (getFeatureNum() == 1) {
            fillFeatureIds(tmpId, 0, null);
            featureId = tmpId[0];
        }
        return featureId;
    }

    public void fillAll() {
        getNameTranslated();
        getShapeMask();
        getFeatureId();
    }

    public boolean pointsToDifferentFeatures(EBMDNativeName other) {
        // Different names always count as different features; with equal names, an unresolved map
        // index on the other object counts as the same feature, and otherwise the two map indices
        // are compared.
        return !name.equals(other.name) ? true :
               other.mapIdx < 0 ? false : getMapIndex() != other.mapIdx;
    }

    public void copyFrom(EBMDNativeName other) {
        database = other.database;
        search   = other.search;
        counter  = other.counter;

        name           = other.name;
        nameTranslated = other.nameTranslated;
        nameExt        = other.nameExt;

        mapIdx         = other.mapIdx;
        nameIdx        = other.nameIdx;
        typeIdx        = other.typeIdx;
        shapeMask      = other.shapeMask;
        featureNum     = other.featureNum;
        featureId      = other.featureId;
    }

    /**
     * Forces this name to a single known feature; the cached extension is dropped because it
     * depends on the feature id.
     */
    public void setFeatureId(long fid) {
        if (featureNum != 1 || featureId != fid) {
            featureNum = 1;
            featureId = fid;
            nameExt = null;
        }
    }

    public String getOrgName() { return name; }

    public String getBaseName(String path, Hashtable nameList)
    {
        int plen = path.length();
        int nlen = name.length();
        boolean nonWhiteFound = false;

        // Scans the name from the end of the typed path and cuts at the first separator that
        // follows a non-separator, e.g. path "Ma", name "Main St. 5" gives "Main"; if the path is
        // as long as the name or longer, the whole name is returned.
        for(int pco=plen; pco<nlen; pco++) {
            char ch = name.charAt(pco);
            if (" +-,.:;/\\&$".indexOf(ch) >= 0) {
                if (nonWhiteFound)
                    return name.substring(0, pco);
            }
            else nonWhiteFound = true;
        }

        return name;
    }

    public String getNameExtension() {
        if (nameExt == null) {
            // With no single feature id (fid < 0) the description is still fetched natively but is
            // only kept in this object, not in the shared cache.
            long fid = getFeatureId();
            nameExt = fid >= 0 ? (String)extendedCache.get(fid) : null;
            if (nameExt == null) {
                nameExt = GeoMapDirect.getFeatureDescription(database.swigCPtr, fid, name);
                if (fid >= 0) extendedCache.put(fid, nameExt);
            }
        }
        return nameExt;
    }

    public String getExtendedName(String precompiledPath,
                                  Hashtable      nameList)
    {
        String ext = getNameExtension();

        if (ext == null || ext.length() == 0) return name;

        // Name and extension are joined with a space and precompiled, and are returned only if the
        // precompiled text starts with the precompiled path, ignoring case; otherwise the result
        // is null.
        String extName           = name+' '+ext;
        String precompiledExtName = MicroMapAPI.precompileName(extName);
        int precompiledPathLen   = precompiledPath.length();

        if (precompiledExtName.length() < precompiledPathLen)
            return null;

        if (!precompiledExtName.regionMatches(true, 0,
                                              precompiledPath, 0, precompiledPathLen))
            return null;

        return extName;
    }

    /** Fill an array with feature ID's of all features related to this name object.
        @param result the result array for the feature IDs
        @param offset the array position where the first feature is inserted at.
        @param ext region name the features are restricted to, or null
        @return the number of feature IDs inserted into the 'result' array */
    public int fillFeatureIds(long[] result, int offset, String ext)
    {
        // The count is limited to both the free room after offset and the feature count; e.g. an
        // array of 10, offset 8 and 5 features loads at most 2.
        int toLoad = result.length-offset;
        if (getFeatureNum() < toLoad) toLoad = featureNum;
        if (toLoad <= 0) return 0;

        // A known single feature id is returned without a native lookup.
        if (featureId >= 0) {
            result[offset] = featureId;
            return 1;
        }

        if (tmpIds.length < toLoad) tmpIds = new long[toLoad];

        int loaded;
        // A non-null ext restricts the lookup to features whose "Regionsname" attribute matches
        // it.
        if (ext != null)
            loaded = (int)MicroMapAPI.databaseGetObjectIdsTP(database,
                                                             mapIdx, typeIdx, nameIdx,
                                                             "Regionsname", ext,
                                                             tmpIds, toLoad);
        else
            loaded = (int)MicroMapAPI.databaseGetObjectIds(database,
                                                           mapIdx, typeIdx, nameIdx,
                                                           tmpIds, toLoad);

        for(int id_co=0; id_co<loaded; id_co++)
            result[offset+id_co] = createFeatureId(tmpIds[id_co]);

        return loaded;
    }

    /** Creates a feature id from a database feature id. */
    public long createFeatureId(long objId) {
        // Bits 48 to 55 hold the shape mask, bits 32 to 47 the map index, and bits 0 to 31 the
        // object id; e.g. shape 3, map 2, object 0x10 gives 0x0003000200000010.
        long fid = 0;
        fid |= (getShapeMask()&0xFF) << 48;
        fid |= (getMapIndex()&0xFFFF) << 32;
        fid |= objId & 0xFFFFFFFFL;
        return fid;
    }

    public String toString() {
        String result = "";

        result += "co="+counter + "  ";
        result += "[map="+mapIdx + ", name="+nameIdx + "] ";
        result += " type="+typeIdx;
        result += " shape="+shapeMask;
        result += " fnum="+featureNum;
        result += " name=";
        result += name==null ? "<noname>" : "'"+name+"'";
        if (nameExt != null) {
            result += " (";
            result += nameExt;
            result += ")";
        }
        if (featureId >= 0) {
            result += ": featureId=";
            result += featureId;
        }
        return result;
    }
}
