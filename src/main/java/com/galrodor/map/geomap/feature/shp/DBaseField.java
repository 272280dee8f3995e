/*
 * Turns one dBase field descriptor into a name and a value width, then reads values of that width
 * as ISO-8859-1 text and moves the buffer past them.
 */
package com.galrodor.map.geomap.feature.shp;

import com.galrodor.map.geomap.util.DataBuffer;

import java.nio.charset.StandardCharsets;

/**
 * A field descriptor of a dBase (.dbf) file: the name is in bytes 0 to 10 (zero padded) and the
 * value length in byte 16 of the 32 byte descriptor.
 */
public class DBaseField
{
  public String name;
  public int    length;

  public DBaseField( byte[] descriptor )
  { int n = 0;
    while ( n < 11 && descriptor[n] != 0 )
      n++;
    name = new String( descriptor, 0, n, StandardCharsets.ISO_8859_1 ).trim();
    // The mask reads the byte as unsigned, so widths from 128 to 255 stay positive instead of
    // turning negative.
    length = descriptor[16] & 0xff;
  }

  /** Reads this field's value at the buffer position, without the padding blanks. */
  public String readValue( DataBuffer buffer )
  { String value = new String( buffer.data, buffer.position, length, StandardCharsets.ISO_8859_1 ).trim();
    buffer.readSkip( length );
    return value;
  }
}
