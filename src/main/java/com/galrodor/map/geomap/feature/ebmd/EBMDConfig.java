/*
 * Reads the key/value header of an EBMD map from a BitReader into bit sizes, version numbers, type
 * codes, shape types and attribute flags, then derives the map's world bounding box. init must run
 * before any lookup, because the index-to-typecode array and the bounding box are only built at
 * its end. The getters only read the tables init filled: typecode to index, index to typecode,
 * typecode to shape type, and attribute name to used flag.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.util.io.BitReader;
import com.galrodor.sdf.util.SDFStringTokenizer;

import java.util.Enumeration;
import java.util.Hashtable;

/**
   The configuration of an EBMD map
 */
public class EBMDConfig {

  public final static double WORLD_XOFFSET = -180;
  public final static double WORLD_XFAC = 8.381903171539307e-08;
  public final static double WORLD_UNIT = 2.3283064365386963e-10;
  public final static double WORLD_XSIZE = 360;
  public final static double WORLD_YOFFSET = -90;
  public final static double WORLD_YFAC = 4.190951585769653e-08;
  public final static double WORLD_YSIZE = 180;

  String map_name = null;

  boolean blockNameFeatureIndex = false;
  long bbAnchorX = 0;
  long bbAnchorY = 0;
  int bbBitSize = 0;  
  double bbMinX = 0;
  double bbMinY = 0;
  double bbMaxX = 0;
  double bbMaxY = 0;
  double precision = 0;
  int coordinateSizeX = 0;
  int coordinateSizeY = 0;
  int nodeBitsSize = 0;
  int pointBitsSize = 0;
  int edgeNodeBitsSize = 0;
  int edgePointBitsSize = 0;
  int areaNodeBitsSize = 0;
  int areaPointBitsSize = 0;
  int typeCodeSize = 0;
  int edgeLengthSize = 0;
  int lengthDimSize = 0;
  int lengthValueSize = 0;
  double lengthUnit = 0;
  int intermediateBitOffset = 0;
  int subTileAddressSize = 0;
  int majorVersion = 0;
  int minorVersion = 0;
  int maxTileDepth = 0;
  int nameTypeSize = 0;
  int typeCodeBitMask = 0; 
  int allTypeCodeBitMask = 0;
  int tileTypeCodeBitMask = 0; 
  /**
   * Stays 1 unless the header carries a Size.Flag entry.
   */
  int flagSize = 1;

  BoundingBox bb = null;

  /**
   * Largest type index seen in TypeCode entries; it sets the length of the reverse lookup array.
   */
  int maxTypeIndex = 0;

  private String[] typeCodeByIndex = null;
  /**
   * Maps typecode string to its Integer type index; filled only by TypeCode entries.
   */
  private Hashtable typeCodesByCode = new Hashtable();
  /**
   * Filled by both TypeCode and ShapeType entries, so for the same code the entry read later in
   * the header wins.
   */
  private Hashtable shapeTypes = new Hashtable();
  private Hashtable attrUsage = new Hashtable();

  private final static String TC_SEP1 = "|"; // separator in TypeCode strings

  /**
     initialize configuration from MicroMap file header
   */
  public void init(BitReader reader) throws Exception {

    // The timestamp only feeds the timing message at the end of init.
    long timestamp = System.currentTimeMillis();

    maxTypeIndex = 0;

    // The header begins with a 32-bit count of key/value string pairs, and exactly that many pairs
    // are read.
    int size = reader.readIntBits(32);

    for(int i=0;i<size;i++) {

      String key = reader.readString();
      String value = reader.readString();

      if (key.equals("Block.NameFeatureIndex")) {
        blockNameFeatureIndex = (value.equals("true"));
      }
      else if (key.equals("Size.CoordinateX")) {
        coordinateSizeX = Integer.parseInt(value);
      }
      else if (key.equals("Size.CoordinateY")) {
        coordinateSizeY = Integer.parseInt(value);
      }
      else if (key.equals("Size.TypeCode")) {
        typeCodeSize = Integer.parseInt(value);
      }
      else if (key.equals("Size.NodeBits")) {
        nodeBitsSize = Integer.parseInt(value);
      }
      else if (key.equals("Size.PointBits")) {
        pointBitsSize = Integer.parseInt(value);
      }
      else if (key.equals("Size.EdgeNodeBits")) {
        edgeNodeBitsSize = Integer.parseInt(value);
      }
      else if (key.equals("Size.EdgePointBits")) {
        edgePointBitsSize = Integer.parseInt(value);
      }
      else if (key.equals("Size.AreaNodeBits")) {
        areaNodeBitsSize = Integer.parseInt(value);
      }
      else if (key.equals("Size.AreaPointBits")) {
        areaPointBitsSize = Integer.parseInt(value);
      }
      else if (key.equals("Size.EdgeLength")) {
        edgeLengthSize = Integer.parseInt(value);
      }
      else if (key.equals("Size.EdgeLengthDimension")) {
        // Empty values for these optional length keys leave the previous value, while other
        // numeric keys throw NumberFormatException on empty or malformed text and abort init.
        if (value.length() > 0) {
          lengthDimSize = Integer.parseInt(value);
        }
      }
      else if (key.equals("Size.EdgeLengthValue")) {
        if (value.length() > 0) {
          lengthValueSize = Integer.parseInt(value);
        }
      }
      else if (key.equals("Length.Unit")) {
        if (value.length() > 0) {
          lengthUnit = Double.valueOf(value).doubleValue();
        }
      }
      else if (key.equals("BB.AnchorX")) {
        bbAnchorX = Long.parseLong(value);
      }
      else if (key.equals("BB.AnchorY")) {
        bbAnchorY = Long.parseLong(value);
      }
      else if (key.equals("Size.IntermediateBitOffset")) {
        intermediateBitOffset = Integer.parseInt(value);
      }
      else if (key.equals("BB.BitSize")) {
        bbBitSize = Integer.parseInt(value);
      }
      else if (key.equals("BB.MinX")) {
        bbMinX = Double.valueOf(value).doubleValue();
      }
      else if (key.equals("BB.MinY")) {
        bbMinY = Double.valueOf(value).doubleValue();
      }
      else if (key.equals("BB.MaxX")) {
        bbMaxX = Double.valueOf(value).doubleValue();
      }
      else if (key.equals("BB.MaxY")) {
        bbMaxY = Double.valueOf(value).doubleValue();
      }
      else if (key.equals("Size.SubTileAddress")) {
        subTileAddressSize = Integer.parseInt(value);
      }
      else if (key.equals("Size.TypeCodeBitMask")) {
        typeCodeBitMask = Integer.parseInt(value);
      }
      else if (key.equals("Size.AllTypeCodeBitMask")) {
        allTypeCodeBitMask = Integer.parseInt(value);
      }
      else if (key.equals("Size.TileTypeCodeBitMask")) {
        tileTypeCodeBitMask = Integer.parseInt(value);
      }
      else if (key.equals("Version.Major")) {
        majorVersion = Integer.parseInt(value);
      }
      else if (key.equals("Version.Minor")) {
        minorVersion = Integer.parseInt(value);
      }
      else if (key.equals("Size.MaxTileDepth")) {
        maxTileDepth = Integer.parseInt(value);
      }
      else if (key.equals("Size.NameTypeBits")) {
        nameTypeSize = Integer.parseInt(value);
      }
      else if (key.equals("Shape.Precision")) {
        precision = Double.valueOf(value).doubleValue();
      }
      else if (key.equals("Size.Flag")) {
        flagSize = Integer.parseInt(value);
      }
      else if (key.startsWith("TypeCode.")) {
        // Strips the "TypeCode." prefix (9 characters); the remainder is the typecode.
        String code = key.substring(9);
        SDFStringTokenizer tok = SDFStringTokenizer.allocate();
        // The tokenizer also returns each "|" as a token. For "5|a,b|LINE" the tokens are "5",
        // "|", "a,b", "|", "LINE"; for "5||LINE" the parents token is itself "|", so no further
        // separator is skipped. The parents list is stepped over and not stored.
        tok.reset(value,TC_SEP1,true);

        int typeIndex = Integer.valueOf((String)tok.nextToken()).intValue();
        if (tok.hasMoreTokens()) {
          tok.nextElement(); // separator
          String parents = (String)tok.nextElement();
          if (!parents.equals(TC_SEP1) && tok.hasMoreElements()) {
            tok.nextElement(); // separator
          }
          if (tok.hasMoreTokens()) {
            String shapeType = (String)tok.nextElement();
            // A shape-type token equal to "|" means the field was empty, as in "5|a||", so an
            // empty shape type is stored.
            if (shapeType.equals(TC_SEP1)) {
              shapeType = ""; // no shape type (= no coordinate data)
            }
            else {
              if (tok.hasMoreElements()) tok.nextElement(); // separator
            }
            shapeTypes.put(code,shapeType);
          }
        }
        tok.recycle();

        if (typeIndex > maxTypeIndex) {
          maxTypeIndex = typeIndex;
        }

        // A repeated typecode key overwrites the earlier index, but maxTypeIndex keeps the highest
        // index ever seen.
        typeCodesByCode.put(code, new Integer(typeIndex));

      }
      else if (key.startsWith("ShapeType.")) {
        String code = key.substring(10);
        shapeTypes.put(code,value);
      }
      else if (key.startsWith("UseAttribute.")) {
        String code = key.substring(13);
        boolean b = false;
        // Only the exact text "true" after trimming counts as used; any other value stores false.
        if ("true".equals(value.trim())) {
          b = true;
        }
        attrUsage.put(code,new Boolean(b));
      }
      else {
        // Unknown keys are only logged, so new header entries do not break loading.
        Debug.warning("UNHANDLED  key="+key+" value="+value);
      }
    }

    // generate backward lookup table
    typeCodeByIndex = new String[maxTypeIndex + 1];
    // Index slots with no typecode stay null. If two codes share an index, the code enumerated
    // last from the Hashtable wins. A negative index throws ArrayIndexOutOfBoundsException.
    Enumeration idxEnum = typeCodesByCode.keys();
    while (idxEnum.hasMoreElements()) {
      String key = (String)idxEnum.nextElement();
      int idx = ((Integer)typeCodesByCode.get(key)).intValue();
      typeCodeByIndex[idx] = key;
    }

    double world_bbox_x = WORLD_XOFFSET + bbAnchorX * WORLD_XFAC;
    double world_bbox_y = WORLD_YOFFSET + bbAnchorY * WORLD_YFAC;
    // (1 << (30 - b)) * 4 equals 2^(32 - b) units but keeps the int shift below 31, so bbBitSize 0
    // still gives a positive 1 << 30. For bbBitSize 10, the width is 2^22 * WORLD_XFAC. The code
    // assumes bbBitSize is between 0 and 30.
    double world_bbox_sx = (1 << ((32 - bbBitSize) - 2)) * WORLD_XFAC * 4.0;
    double world_bbox_sy = (1 << ((32 - bbBitSize) - 2)) * WORLD_YFAC * 4.0;

    bb = new BoundingBox(world_bbox_x, world_bbox_y,
                         world_bbox_sx, world_bbox_sy);

    long dt = System.currentTimeMillis() - timestamp;

    Debug.output("reading EBMD configuration in "+dt+"ms");
  }

  /**
     get typeindex for specifed typecode
   */
  public int getTypeIndex(String code) {
    int i;
    // Returns -1 both for null and for an unregistered code, so callers must check for -1 before
    // indexing.
    if (code == null) {
      // a null code matches no registered typecode
      i = -1;
    }
    else {
      Integer index = (Integer)typeCodesByCode.get(code);
      if (index == null) {
        i = -1;
      }
      else {
        i = index.intValue();
      }
    }
    return i;
  }

  /**
     get typecode for specified index
   */
  public String getTypeCode(int index) {
    // Returns null for an index no code uses. It throws if the index is outside 0..maxTypeIndex,
    // or NullPointerException if init has not run.
    return(typeCodeByIndex[index]);
  }

  /**
     get number of registered typecodes
   */
  public int getTypeCodeNum() {
    return(typeCodesByCode.size());
  }

  /**
     get list of all typecodes
   */
  public Enumeration getTypeCodes() {
    return(typeCodesByCode.keys());
  }

  /**
     get shape type of specified typecode
   */
  public String getShapeType(String code) {
    // Returns null for null or for a code with no shape type, and "" for a type declared without
    // coordinate data.
    return(code == null ? null : (String)shapeTypes.get(code));
  }

  /**
     check if specified attribute is used
   */
  public boolean attrUsed(String attr) {
    Boolean res = (Boolean)attrUsage.get(attr);
    // Attributes absent from the header count as unused.
    return res == null ? false : res.booleanValue();
  }

  /**
     get EBMD version
   */
  public String getVersion() {
    // For example, major 0 and minor 6 give "0.6".
    return majorVersion + "." + minorVersion;
  }

}
