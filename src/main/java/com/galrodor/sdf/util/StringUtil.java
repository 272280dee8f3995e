/*
 * Holds shared string constants for single characters, punctuation, prefixes, colour names and
 * font keys, plus static helpers built on them. getString(char) hands back one of these constants
 * where one exists, so callers reuse the same instances. The other helpers join arrays, cache
 * strings by value, reverse text, unescape backslash sequences, percent-encode '/' and ':', and
 * replace substrings. transformSpecialCharacters borrows a tokenizer from the SDFStringTokenizer
 * pool and must return it with recycle() once parsing ends. The only mutable state is the static
 * cache used by getString(String).
 */
package com.galrodor.sdf.util;

import java.util.Hashtable;

/**
 * Different Strings as Java Object, to reduce code size
 */ 
public class StringUtil {
    public static final String TAB = "\t";
    public static final char CHAR_LINE_BREAK = '\n';
    
    /**
     * The single-letter and digit constants below are the instances getString(char) returns, so a
     * string obtained from it for 'a'..'z', 'A'..'Z' or '0'..'9' is the same object as the
     * matching constant.
     */
    public static final String CHAR_a = "a";
    public static final String CHAR_b = "b";
    public static final String CHAR_c = "c";
    public static final String CHAR_d = "d";
    public static final String CHAR_e = "e";
    public static final String CHAR_f = "f";
    public static final String CHAR_g = "g";
    public static final String CHAR_h = "h";
    public static final String CHAR_i = "i";
    public static final String CHAR_j = "j";
    public static final String CHAR_k = "k";
    public static final String CHAR_l = "l";
    public static final String CHAR_m = "m";
    public static final String CHAR_n = "n";
    public static final String CHAR_o = "o";
    public static final String CHAR_p = "p";
    public static final String CHAR_q = "q";
    public static final String CHAR_r = "r";
    public static final String CHAR_s = "s";
    public static final String CHAR_t = "t";
    public static final String CHAR_u = "u";
    public static final String CHAR_v = "v";
    public static final String CHAR_w = "w";
    public static final String CHAR_x = "x";
    public static final String CHAR_y = "y";
    public static final String CHAR_z = "z";
    
    public static final String CHAR_A = "A";
    public static final String CHAR_B = "B";
    public static final String CHAR_C = "C";
    public static final String CHAR_D = "D";
    public static final String CHAR_E = "E";
    public static final String CHAR_F = "F";
    public static final String CHAR_G = "G";
    public static final String CHAR_H = "H";
    public static final String CHAR_I = "I";
    public static final String CHAR_J = "J";
    public static final String CHAR_K = "K";
    public static final String CHAR_L = "L";
    public static final String CHAR_M = "M";
    public static final String CHAR_N = "N";
    public static final String CHAR_O = "O";
    public static final String CHAR_P = "P";
    public static final String CHAR_Q = "Q";
    public static final String CHAR_R = "R";
    public static final String CHAR_S = "S";
    public static final String CHAR_T = "T";
    public static final String CHAR_U = "U";
    public static final String CHAR_V = "V";
    public static final String CHAR_W = "W";
    public static final String CHAR_X = "X";
    public static final String CHAR_Y = "Y";
    public static final String CHAR_Z = "Z";
    
    public static final String CHAR_0 = "0"; 
    public static final String CHAR_1 = "1";
    public static final String CHAR_2 = "2";
    public static final String CHAR_3 = "3";
    public static final String CHAR_4 = "4";
    public static final String CHAR_5 = "5";
    public static final String CHAR_6 = "6";
    public static final String CHAR_7 = "7";
    public static final String CHAR_8 = "8";
    public static final String CHAR_9 = "9";
    
    /**
     * Punctuation constants; POINT, SPACE and MINUS are also returned by getString(char) for '.',
     * ' ' and '-'.
     */
    public static final String COMMA = ",";
    public static final String POINT = ".";
    public static final String SPACE = " ";
    public static final String EQUAL = "=";
    public static final String SLASH = "/";
    public static final String BACKSLASH = "\\";
    public static final String EMPTY = "";
    public static final String PLUS = "+";
    public static final String MINUS = "-";
    public static final String SEMICOLON = ";";
    public static final String BRAKET_CLOSE = ")";
    public static final String BRACKET_OPEN = "(";
    public static final String QUOTE = "\"";
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    
    /**
     * Character sets for identifiers; IDENTIFIER_PART is IDENTIFIER_START plus '.', so a dot is
     * allowed inside an identifier but not as its first character.
     */
    public static final String IDENTIFIER_START = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqurstuvwxyz_0123456789*?|!";
    public static final String IDENTIFIER_PART  = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqurstuvwxyz_0123456789*?|!.";

    public static final String RED = "red";
    public static final String GREEN = "green";
    public static final String BLUE = "blue";
    public static final String BLACK = "black";
    public static final String WHITE = "white";
    public static final String YELLOW = "yellow";
    
    public static final String CURLY_CLOSE = "}";
    public static final String CURLY_OPEN = "{";

    public static final String SQUARE_OPEN = "[";
    public static final String SQUARE_CLOSE = "]";
    
    /**
     * Line feed followed by carriage return, in that order; transformSpecialCharacters inserts
     * this two-character sequence for every "\n" escape.
     */
    public static final String LINE_BREAK = CHAR_LINE_BREAK+"\r" ;
    public static final String FILE_PREFIX = "file:";
    public static final String HTTP_PREFIX = "http:";
    public static final String HEX_PREFIX = "0x";
    
    /**
     * Space, tab, then the two LINE_BREAK characters, giving a four-character delimiter set
     * suitable for SDFStringTokenizer.reset.
     */
    public static final String WHITE_SPACE = " "+TAB+LINE_BREAK; 
    public static final String TILDE = "~";

    /**
     * Tab, newline, carriage return, form feed, space and comma; as a tokenizer delimiter set it
     * splits "a, b\tc" into "a", "b", "c", since runs of delimiters are skipped.
     */
    public static final String SEPERATOR = "\t\n\r\f ,"; 
    public static final String PIPE = "|";
    public static final String NOT_EQUAL = "!=";

    public static final String FONT_FAMILY = "family";
    public static final String FONT_SIZE = "size";
    public static final String FONT_BOLD = "bold";
    public static final String FONT_ITALICS = "italics";

    public static final String NO = "no";
    public static final String COLON = ":";
    
    public static final String RANDOM = "random";
    
    /**
     * Returns a string for the given character.
     * Uses for special characters an constant, to save of memory
     * @param ch parameter to return as string
     * @return string representation 
     */    
    public static String getString(char ch) {
        // Each case assigns one of the constants above; only the default branch allocates.
        String s;
        
        // The switch covers ASCII digits, ASCII letters, '.', ' ' and '-'. For example, 'q' yields
        // CHAR_q itself, while '_' or a non-ASCII character yields a fresh one-character String
        // each call, so identity comparison with a constant only works for the covered characters.
        switch (ch){
            case '0':
                s = StringUtil.CHAR_0;
                break;
                
            case '1':
                s = StringUtil.CHAR_1;
                break;
                
            case '2':
                s = StringUtil.CHAR_2;
                break;
                
            case '3':
                s = StringUtil.CHAR_3;
                break;
                
            case '4':
                s = StringUtil.CHAR_4;
                break;
                
            case '5':
                s = StringUtil.CHAR_5;
                break;
                
            case '6':
                s = StringUtil.CHAR_6;
                break;
                
            case '7':
                s = StringUtil.CHAR_7;
                break;
                
            case '8':
                s = StringUtil.CHAR_8;
                break;
                
            case '9':
                s = StringUtil.CHAR_9;
                break;
                
            case 'a':
                s = StringUtil.CHAR_a;
                break;
                
            case 'b':
                s = StringUtil.CHAR_b;
                break;
                
            case 'c':
                s = StringUtil.CHAR_c;
                break;
                
            case 'd':
                s = StringUtil.CHAR_d;
                break;
                
            case 'e':
                s = StringUtil.CHAR_e;
                break;
                
            case 'f':
                s = StringUtil.CHAR_f;
                break;
                
            case 'g':
                s = StringUtil.CHAR_g;
                break;
                
            case 'h':
                s = StringUtil.CHAR_h;
                break;
                
            case 'i':
                s = StringUtil.CHAR_i;
                break;
                
            case 'j':
                s = StringUtil.CHAR_j;
                break;
                
            case 'k':
                s = StringUtil.CHAR_k;
                break;
                
            case 'l':
                s = StringUtil.CHAR_l;
                break;
                
            case 'm':
                s = StringUtil.CHAR_m;
                break;
                
            case 'n':
                s = StringUtil.CHAR_n;
                break;
                
            case 'o':
                s = StringUtil.CHAR_o;
                break;
                
            case 'p':
                s = StringUtil.CHAR_p;
                break;
                
            case 'q':
                s = StringUtil.CHAR_q;
                break;
                
            case 'r':
                s = StringUtil.CHAR_r;
                break;
                
            case 's':
                s = StringUtil.CHAR_s;
                break;
                
            case 't':
                s = StringUtil.CHAR_t;
                break;
                
            case 'u':
                s = StringUtil.CHAR_u;
                break;
                
            case 'v':
                s = StringUtil.CHAR_v;
                break;
                
            case 'w':
                s = StringUtil.CHAR_w;
                break;
                
            case 'x':
                s = StringUtil.CHAR_x;
                break;
                
            case 'y':
                s = StringUtil.CHAR_y;
                break;
                
            case 'z':
                s = StringUtil.CHAR_z;
                break;
                
            case 'A':
                s = StringUtil.CHAR_A;
                break;
                
            case 'B':
                s = StringUtil.CHAR_B;
                break;
                
            case 'C':
                s = StringUtil.CHAR_C;
                break;
                
            case 'D':
                s = StringUtil.CHAR_D;
                break;
                
            case 'E':
                s = StringUtil.CHAR_E;
                break;
                
            case 'F':
                s = StringUtil.CHAR_F;
                break;
                
            case 'G':
                s = StringUtil.CHAR_G;
                break;
                
            case 'H':
                s = StringUtil.CHAR_H;
                break;
                
            case 'I':
                s = StringUtil.CHAR_I;
                break;
                
            case 'J':
                s = StringUtil.CHAR_J;
                break;
                
            case 'K':
                s = StringUtil.CHAR_K;
                break;
                
            case 'L':
                s = StringUtil.CHAR_L;
                break;
                
            case 'M':
                s = StringUtil.CHAR_M;
                break;
                
            case 'N':
                s = StringUtil.CHAR_N;
                break;
                
            case 'O':
                s = StringUtil.CHAR_O;
                break;
                
            case 'P':
                s = StringUtil.CHAR_P;
                break;
                
            case 'Q':
                s = StringUtil.CHAR_Q;
                break;
                
            case 'R':
                s = StringUtil.CHAR_R;
                break;
                
            case 'S':
                s = StringUtil.CHAR_S;
                break;
                
            case 'T':
                s = StringUtil.CHAR_T;
                break;
                
            case 'U':
                s = StringUtil.CHAR_U;
                break;
                
            case 'V':
                s = StringUtil.CHAR_V;
                break;
                
            case 'W':
                s = StringUtil.CHAR_W;
                break;
                
            case 'X':
                s = StringUtil.CHAR_X;
                break;
                
            case 'Y':
                s = StringUtil.CHAR_Y;
                break;
                
            case 'Z':
                s = StringUtil.CHAR_Z;
                break;
                
            case '.':
                s = StringUtil.POINT;
                break;
                
            case ' ':
                s = StringUtil.SPACE;
                break;

            case '-':
                s = StringUtil.MINUS;
                break;
                
            default:
                char[] data = { ch };
                s = new String(data);
                break;
        }         
        
        return s;
    }
    
    /**
     * Returns a string composed from the array
     * @param strings Object-Array to concatinate
     * @param sep seperator between each object
     * @return string representation 
     */ 
    public static String getString(String[] strings, String sep) {
        // Uses the full array length; a null array fails here with a NullPointerException on
        // strings.length.
        return getString(strings, strings.length, sep);
    }
    
    /**
     * Returns a string composed from the array
     * @param strings Object-Array to concatinate
     * @param sep seperator between each object
     * @param len Number of elements from array to use, limited to the array length
     * @return string representation 
     */ 
    public static String getString(String[] strings, int len, String sep) {
        // Joins strings[0..len-1] with sep in between, with no leading or trailing separator.
        StringBuffer buffer = new StringBuffer();
        
        // A len larger than the array is clamped rather than rejected; a len of zero or below
        // skips the loop and yields an empty string. Example: {"a","b","c"}, len 5, sep "," gives
        // "a,b,c".
        if (strings.length < len) {
            len = strings.length;
        }
        
        for (int co = 0; co < len; co++) {
            // The separator is written before every element except the first, which avoids a
            // trailing separator.
            if (co > 0)
                buffer.append(sep);
            
            // StringBuffer.append writes a null element as the text "null".
            buffer.append(strings[co]);
        }
        
        return buffer.toString();
    }
    
    /**
     * Shared by all callers and keyed and valued by string content; this class only adds entries,
     * so it grows with each distinct string passed to getString(String).
     */
    static Hashtable cache = new Hashtable();
    
    /**
     * Returns the string (new one of instance if already an cache entry exists).
     * For multi-useage of same string in one application
     * @param key String to use (as reference for the cache)
     * @return string representation 
     */ 
    public static String getString(String key) {
        // Lookup is by equals, so any string with the same characters finds the instance stored
        // first; Hashtable.get throws NullPointerException for a null key.
        String cache_key = (String)cache.get(key);
        
        if (cache_key == null) {
            // String.toString returns the same object, so the first caller's instance becomes the
            // cached value returned to all later callers with equal text.
            cache_key = key.toString();
            cache.put(key, cache_key);
        }
        
        return cache_key;
    }

    /**
     * Returns a reverse string.
     * @param s enter string
     * @return string with chars in inverse ordering
     */ 
    public static String getReverseString(String s) {
        // toCharArray gives a private copy, so swapping in place leaves the argument untouched.
        char[] chars = s.toCharArray();
        
        // Swaps mirrored pairs up to half the length; with an odd length the middle character
        // stays put. Example "abcde": i=0 swaps a/e, i=1 swaps b/d, giving "edcba".
        for (int i = 0; i < (chars.length / 2); i++) {
            char temp = chars[i];
            chars[i] = chars[chars.length - i - 1];
            chars[chars.length - i - 1] = temp;
        }
        
        return new String(chars);        
    }

    /**
     * Replace special characters in the string and return a new constructed one
     * @param text String to parse
     * @return string with translated special characters
     */ 
    public static String transformSpecialCharacters(String text){
        // A null input returns null.
        if (text != null) {
            String result = new String();
            // The pooled tokenizer may still hold a previous string, so reset must be called
            // before reading tokens from it.
            SDFStringTokenizer tokenizer = SDFStringTokenizer.allocate();
            // With the backslash as the only delimiter and delimiters not returned, every
            // backslash is dropped and runs of them collapse into one split. Each token is
            // non-empty, so charAt(0) below cannot fail.
            tokenizer.reset(text, "\\");
            while(tokenizer.hasMoreTokens()){
                String line = tokenizer.nextToken();
                // A token after a backslash that starts with 'n' has that 'n' replaced by
                // LINE_BREAK. Example: text a\nb gives tokens "a" and "nb", producing "a" + "\n\r"
                // + "b". A token starting with any other letter is appended as is, so a\tb becomes
                // "atb".
                switch (line.charAt(0)) {
                    case 'n':
                         result += StringUtil.LINE_BREAK + line.substring(1);
                        break;
                        
                    default:
                         result += line;
                        break;                    
                }
            }
            
            // Returns the tokenizer to the shared pool; it must not be touched afterwards, since
            // allocate() may hand it to another caller.
            tokenizer.recycle();
            
            return result;
        }
        
        return null;
    }
    
    /**
     * Returns encoded URL.
     * @param url url string to encode
     * @return string with in project usable encoding
     */ 
    public static String encodeURL(String url) {
        StringBuffer encoded = new StringBuffer();
        
        // A null url fails here with a NullPointerException.
        int len = url.length();
        
        for (int idx = 0; idx < len; idx++) {
            char c = url.charAt(idx);
            if (url.charAt(idx) == '/') {
                encoded.append("%2F");
            } else if (url.charAt(idx) == ':') {
                encoded.append("%3A");
            } else {
                encoded.append(c);
            }
        }
        
        return encoded.toString();
    }
    
    /**
     * Replaces the pattern with another pattern.
     * @param source String to parse
     * @param pattern Pattern to find
     * @param replace Pattern to set instead of Pattern
     * @return String with replaced patterns
     */
    public static String replace(String source, String pattern, String replace) {
        // A null source returns an empty string, not null; a null pattern throws a
        // NullPointerException on pattern.length().
        if (source != null) {
            int len = pattern.length();
            StringBuffer sb = new StringBuffer();
            int found = -1;
            int start = 0;
            
            // The len > 0 test matters: an empty pattern would be found at start on every pass
            // without start advancing, so the loop would never end. With it, an empty pattern
            // returns source unchanged.
            while (len > 0 && (found = source.indexOf(pattern, start)) != -1) {
                sb.append(source.substring(start, found));
                sb.append(replace);
                // Searching resumes after the match, so matches never overlap and inserted text is
                // not scanned again. Example: replace("aaa","aa","b") matches at 0, resumes at 2,
                // finds nothing, and returns "ba".
                start = found + len;
            }
            
            // Appends whatever follows the last match, or the whole source if nothing matched.
            sb.append(source.substring(start));
            return sb.toString();
        }
        
        return "";
    }
}
