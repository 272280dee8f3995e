/*
 * Reads the name-index header of an SMD data stream and answers name lookups by locating the index
 * block for a query path. The constructor reads a header from the reader's current position,
 * listing each index path with its name count and block size. The blocks follow the header back to
 * back, so their start offsets are summed into a path-keyed table. getNames turns a NameTask into
 * a path, looks up the part before the last '=' and hands the block offset and remaining value to
 * a NameIndexEnumeration. normalize maps each character through a static table built once from the
 * pair list.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.map.geomap.feature.names.EmptyNameEnumeration;
import com.galrodor.map.geomap.feature.names.Name;
import com.galrodor.map.geomap.feature.names.NameEnumeration;
import com.galrodor.map.geomap.feature.names.NameTask;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.compression.NumberCompressorV2;
import com.galrodor.map.geomap.util.io.DataReader;

import java.util.Hashtable;

public class SMDNameIndex
{
  int         root_pos = 0;
  /**
   * Maps an index path string to its NameIndexEntry; filled once by loadIndices and only read
   * afterwards.
   */
  Hashtable   indices  = new Hashtable();

  /**
   * Held after construction and handed to each NameIndexEnumeration, which reads its block from
   * this same reader.
   */
  DataReader  reader;

  // pairs of (character, replacement)
  static char decompose_map[] = null;
  /**
   * Even slots hold a source character code and the next odd slot its replacement, giving 74 pairs
   * in 148 slots.
   */
  static
  { decompose_map = new char[ 148 ];
    decompose_map[0] = 94;
    decompose_map[0 + 1] = 32;
    decompose_map[2] = 95;
    decompose_map[2 + 1] = 32;
    decompose_map[4] = 96;
    decompose_map[4 + 1] = 32;
    decompose_map[6] = 160;
    decompose_map[6 + 1] = 32;
    decompose_map[8] = 168;
    decompose_map[8 + 1] = 32;
    decompose_map[10] = 170;
    decompose_map[10 + 1] = 'a';
    decompose_map[12] = 175;
    decompose_map[12 + 1] = 32;
    decompose_map[14] = 178;
    decompose_map[14 + 1] = '2';
    decompose_map[16] = 179;
    decompose_map[16 + 1] = '3';
    decompose_map[18] = 180;
    decompose_map[18 + 1] = 32;
    decompose_map[20] = 181;
    decompose_map[20 + 1] = 956;
    decompose_map[22] = 184;
    decompose_map[22 + 1] = 32;
    decompose_map[24] = 185;
    decompose_map[24 + 1] = '1';
    decompose_map[26] = 186;
    decompose_map[26 + 1] = 'o';
    decompose_map[28] = 188;
    decompose_map[28 + 1] = '1';
    decompose_map[30] = 189;
    decompose_map[30 + 1] = '1';
    decompose_map[32] = 190;
    decompose_map[32 + 1] = '3';
    decompose_map[34] = 192;
    decompose_map[34 + 1] = 'A';
    decompose_map[36] = 193;
    decompose_map[36 + 1] = 'A';
    decompose_map[38] = 194;
    decompose_map[38 + 1] = 'A';
    decompose_map[40] = 195;
    decompose_map[40 + 1] = 'A';
    decompose_map[42] = 196;
    decompose_map[42 + 1] = 'A';
    decompose_map[44] = 197;
    decompose_map[44 + 1] = 'A';
    decompose_map[46] = 199;
    decompose_map[46 + 1] = 'C';
    decompose_map[48] = 200;
    decompose_map[48 + 1] = 'E';
    decompose_map[50] = 201;
    decompose_map[50 + 1] = 'E';
    decompose_map[52] = 202;
    decompose_map[52 + 1] = 'E';
    decompose_map[54] = 203;
    decompose_map[54 + 1] = 'E';
    decompose_map[56] = 204;
    decompose_map[56 + 1] = 'I';
    decompose_map[58] = 205;
    decompose_map[58 + 1] = 'I';
    decompose_map[60] = 206;
    decompose_map[60 + 1] = 'I';
    decompose_map[62] = 207;
    decompose_map[62 + 1] = 'I';
    decompose_map[64] = 209;
    decompose_map[64 + 1] = 'N';
    decompose_map[66] = 210;
    decompose_map[66 + 1] = 'O';
    decompose_map[68] = 211;
    decompose_map[68 + 1] = 'O';
    decompose_map[70] = 212;
    decompose_map[70 + 1] = 'O';
    decompose_map[72] = 213;
    decompose_map[72 + 1] = 'O';
    decompose_map[74] = 214;
    decompose_map[74 + 1] = 'O';
    decompose_map[76] = 217;
    decompose_map[76 + 1] = 'U';
    decompose_map[78] = 218;
    decompose_map[78 + 1] = 'U';
    decompose_map[80] = 219;
    decompose_map[80 + 1] = 'U';
    decompose_map[82] = 220;
    decompose_map[82 + 1] = 'U';
    decompose_map[84] = 221;
    decompose_map[84 + 1] = 'Y';
    decompose_map[86] = 224;
    decompose_map[86 + 1] = 'a';
    decompose_map[88] = 225;
    decompose_map[88 + 1] = 'a';
    decompose_map[90] = 226;
    decompose_map[90 + 1] = 'a';
    decompose_map[92] = 227;
    decompose_map[92 + 1] = 'a';
    decompose_map[94] = 228;
    decompose_map[94 + 1] = 'a';
    decompose_map[96] = 229;
    decompose_map[96 + 1] = 'a';
    decompose_map[98] = 231;
    decompose_map[98 + 1] = 'c';
    decompose_map[100] = 232;
    decompose_map[100 + 1] = 'e';
    decompose_map[102] = 233;
    decompose_map[102 + 1] = 'e';
    decompose_map[104] = 234;
    decompose_map[104 + 1] = 'e';
    decompose_map[106] = 235;
    decompose_map[106 + 1] = 'e';
    decompose_map[108] = 236;
    decompose_map[108 + 1] = 'i';
    decompose_map[110] = 237;
    decompose_map[110 + 1] = 'i';
    decompose_map[112] = 238;
    decompose_map[112 + 1] = 'i';
    decompose_map[114] = 239;
    decompose_map[114 + 1] = 'i';
    decompose_map[116] = 241;
    decompose_map[116 + 1] = 'n';
    decompose_map[118] = 242;
    decompose_map[118 + 1] = 'o';
    decompose_map[120] = 243;
    decompose_map[120 + 1] = 'o';
    decompose_map[122] = 244;
    decompose_map[122 + 1] = 'o';
    decompose_map[124] = 245;
    decompose_map[124 + 1] = 'o';
    decompose_map[126] = 246;
    decompose_map[126 + 1] = 'o';
    decompose_map[128] = 249;
    decompose_map[128 + 1] = 'u';
    decompose_map[130] = 250;
    decompose_map[130 + 1] = 'u';
    decompose_map[132] = 251;
    decompose_map[132 + 1] = 'u';
    decompose_map[134] = 252;
    decompose_map[134 + 1] = 'u';
    decompose_map[136] = 253;
    decompose_map[136 + 1] = 'y';
    // This source code lies below CHAR_MAP_SIZE, so its pair takes effect in CHAR_MAP.
    decompose_map[138] = 351;
    decompose_map[138 + 1] = 's';
    // The four remaining source codes are 1024 or higher, so the CHAR_MAP build skips them and
    // normalize leaves such characters unchanged.
    decompose_map[140] = 7844;
    decompose_map[140 + 1] = 194;
    decompose_map[142] = 7845;
    decompose_map[142 + 1] = 226;
    decompose_map[144] = 7846;
    decompose_map[144 + 1] = 194;
    decompose_map[146] = 7847;
    decompose_map[146 + 1] = 226;
  }

  static final int    CHAR_MAP_SIZE = 1024;
  /**
   * Indexed by character code below CHAR_MAP_SIZE; each entry holds the normalised character.
   */
  static final char[] CHAR_MAP;
  /**
   * Separator character between parts of a name.
   */
  public static final char     NAME_SEPARATOR = '#';

  /**
   * The table is built in three passes whose order matters: identity first, then the replacement
   * pairs, then case folding, which copies from entries that already carry their replacements.
   */
  static
  { CHAR_MAP = new char[ CHAR_MAP_SIZE ];
    // fill with default values
    for ( char i = 0; i < CHAR_MAP.length; i++ )
      CHAR_MAP[i] = i;

    // replace 'decomposable' characters by their base characters
    for ( char i = 0; i < decompose_map.length; i+=2 )
    { char j = decompose_map[i];
      // The bound check drops pairs whose source code falls outside the table.
      if ( j < CHAR_MAP.length )
        CHAR_MAP[j] = decompose_map[i+1];
    }

    // map every character like its lower case version, lower casing the result otherwise
    for ( char i = 0; i < CHAR_MAP.length; i++ ) 
    { char key = Character.toLowerCase( i );
      // An upper case letter copies the entry of its lower case form, so 'A' maps exactly like
      // 'a', including any replacement given for the lower case character.
      if ( key < CHAR_MAP.length )
        CHAR_MAP[i] = CHAR_MAP[key];
      else
        CHAR_MAP[i] = Character.toLowerCase( CHAR_MAP[i] );
    }
    
    // These are set after the case pass so that '#', '-' and '/' all end up as spaces; for example
    // "A-B#c" normalises to "a b c".
    CHAR_MAP['#'] = ' ';
    CHAR_MAP['-'] = ' ';
    CHAR_MAP['/'] = ' ';
  
  }
  
  /**
   * Converts name strings to a normalised string by replacing decomposable chars by
   * their base chars and lower casing the result.
   */
  public static final String normalize( String name_value )
  { char chars[] = name_value.toCharArray();
    // Characters at or above CHAR_MAP_SIZE pass through unchanged; a null name_value throws
    // NullPointerException at toCharArray.
    for ( int i=0;i<chars.length;i++ )
    { if ( chars[i] < CHAR_MAP_SIZE )
        chars[i] = CHAR_MAP[chars[i]];
    }
    return new String( chars );
  }
  
  /**
   * No seek is done here, so the reader must already be positioned at the compressed header size
   * when this runs.
   */
  public SMDNameIndex( DataReader reader, int root_pos ) throws Exception
  { this.reader = reader;
    this.root_pos = root_pos;
    loadIndices();
  }

  protected void loadIndices() throws Exception
  { int index_header_size = NumberCompressorV2.readCompressedUInt( reader );
    DataBuffer index_header = new DataBuffer( index_header_size );
    index_header.readFromDataReader( reader, index_header_size );

    // index data follows the header, one block after the other
    int position = reader.tell();
    // Each header entry holds a path string, a name count and a block size, in that order.
    while ( index_header.position < index_header_size )
    { String path = NumberCompressorV2.readCompressedString( index_header );
      int num = NumberCompressorV2.readCompressedUInt( index_header );
      int size = NumberCompressorV2.readCompressedUInt( index_header );
      NameIndexEntry index_entry = new NameIndexEntry();
      index_entry.path = path;
      index_entry.name_num = num;
      index_entry.position = position;
      // Offsets accumulate: if the data starts at 100 and the blocks are 10 and 20 bytes long, the
      // entries get positions 100 and 110.
      position += size;
      // A repeated path replaces the earlier entry, so only its last block stays reachable.
      indices.put( index_entry.path, index_entry );
    }
  }

  public NameEnumeration getNames( NameTask name_task )
  { String path = "";
    if ( name_task.selectors != null )
      for ( int i=0;i<name_task.selectors.length;i++ )
      { Name name_selector = name_task.selectors[i];
        // Each selector adds one level, so selectors city=X and type street with value Ma give
        // "/city=X/street=Ma".
        path += "/" + name_selector.type + "=" + name_selector.value;
      }
    
    // Without a type the last level is named "default".
    if ( name_task.type != null )
      path += "/" + name_task.type + "=" + name_task.value;
    else
      path += "/default=" + name_task.value;

    // Splitting at the last '=' means a value that itself contains '=' leaves part of that value
    // in the index name.
    int pos = path.lastIndexOf( '=' );
    if ( pos < 0 )
      return EmptyNameEnumeration.INSTANCE;

    // For "/city=X/street=Ma" the index name is "/city=X/street" and sub_name is "Ma".
    String index_name = path.substring( 0, pos );
    NameIndexEntry index_entry = (NameIndexEntry)indices.get( index_name );
    // An unknown index path gives the shared empty enumeration instead of null.
    if ( index_entry == null )
      return EmptyNameEnumeration.INSTANCE;
    String sub_name = path.substring( pos+1 );

    return new NameIndexEnumeration( reader, index_entry.position, path, sub_name );
  }
}
