/*
 * Encodes a non-ASCII string with the platform default charset, decodes the bytes as US-ASCII and
 * prints both, without assertions.
 */
package com.galrodor.map.geomap.junit;

import java.io.UnsupportedEncodingException;

import junit.framework.TestCase;

public class Test extends TestCase {
    
    public void testEncoding() throws UnsupportedEncodingException {
        String s = "ÖÄÜ";
        // Bytes above 127 are not valid US-ASCII and decode to replacement characters.
        String e = new String(s.getBytes(), "US-ASCII");
        System.out.println(s + " -> " + e);
    }

}
