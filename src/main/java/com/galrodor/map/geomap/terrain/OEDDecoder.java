/*
 * Rebuilds 16-bit heights in a single pass, reading exactly as many entries as out has room for.
 */
package com.galrodor.map.geomap.terrain;

/**
 * Decodes "oed" elevation tiles: the heights in row order, each given as its difference to the
 * height before it (the first to 0). A difference of -127..127 takes one signed byte; any other
 * value is the byte -128 followed by the height itself as 16 bits, low byte first.
 */
public class OEDDecoder {
	public static void decode(byte[] in, short[] out) {
		int value = 0;
		for (int i = 0, pos = 0; i < out.length; i++) {
			int b = in[pos++];
			// Example: bytes 5, -3, -128, 16, 39 give 5, 2, 10000 (16 + 39 * 256). After an
			// escape, later differences build on the escaped value.
			if (b == -128) {
				value = (short) ((in[pos] & 0xff) | (in[pos + 1] << 8));
				pos += 2;
			} else {
				value += b;
			}
			out[i] = (short) value;
		}
	}
}
