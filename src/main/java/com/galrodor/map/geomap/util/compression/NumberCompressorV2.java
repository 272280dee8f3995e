/*
 * Converts numbers and strings to and from varint bytes in a DataBuffer, advancing its position.
 * All writers funnel into writeCompressedULong and all buffer readers into readCompressedULong, so
 * the narrower forms only mask, zigzag or cast. The DataReader overload decodes one unsigned int
 * byte by byte.
 */
package com.galrodor.map.geomap.util.compression;

import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.io.DataReader;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;

/**
 * The compressed number encoding of SMD files. Unsigned values are varints: 7 bits per byte,
 * lowest group first, the high bit set on every byte but the last. An int is written as its 32
 * unsigned bits, so -1 takes 5 bytes and reads back as -1. Signed values are zigzag-mapped first
 * (0, -1, 1, -2 ... become 0, 1, 2, 3 ...). Strings are the UTF-8 byte length as unsigned int,
 * then the bytes.
 */
public class NumberCompressorV2
{
	public static void writeCompressedULong(DataBuffer buffer, long value)
	{
		// Example: 300 leaves 44 in the low group, so 0xAC (44 with the high bit set) is written,
		// then 2 as the final byte.
		while((value & ~0x7fL) != 0){
			buffer.writeByte((int) (value & 0x7f) | 0x80);
			// Unsigned shift, so a negative value ends after ten bytes rather than looping on its
			// sign bits.
			value >>>= 7;
		}
		buffer.writeByte((int) value);
	}

	public static void writeCompressedSLong(DataBuffer buffer, long value)
	{
		// Zigzag example: -3 gives -6 ^ -1 = 5, so small magnitudes of either sign stay short.
		writeCompressedULong(buffer, (value << 1) ^ (value >> 63));
	}

	public static void writeCompressedUInt(DataBuffer buffer, int value)
	{
		// The mask stops sign extension; without it a negative int would be sent as a ten-byte
		// long.
		writeCompressedULong(buffer, value & 0xffffffffL);
	}

	public static void writeCompressedSInt(DataBuffer buffer, int value)
	{
		writeCompressedSLong(buffer, value);
	}

	public static void writeCompressedString(DataBuffer buffer, String value)
	{
		try{
			byte[] bytes = value.getBytes("UTF-8");
			writeCompressedUInt(buffer, bytes.length);
			buffer.writeBytes(bytes, 0, bytes.length);
		}
		catch(UnsupportedEncodingException e){
			throw new RuntimeException(e);
		}
	}

	public static long readCompressedULong(DataBuffer buffer)
	{
		long value = 0;
		int b;
		int shift = 0;
		do{
			b = buffer.data[buffer.position++];
			// The cast to long comes before the shift, so groups at shift 35 and above keep their
			// bits.
			value |= (long) (b & 0x7f) << shift;
			shift += 7;
		} while((b & 0x80) != 0);
		return value;
	}

	public static long readCompressedSLong(DataBuffer buffer)
	{
		long value = readCompressedULong(buffer);
		return (value >>> 1) ^ -(value & 1);
	}

	public static int readCompressedUInt(DataBuffer buffer)
	{
		return (int) readCompressedULong(buffer);
	}

	public static int readCompressedSInt(DataBuffer buffer)
	{
		return (int) readCompressedSLong(buffer);
	}

	public static String readCompressedString(DataBuffer buffer)
	{
		int length = readCompressedUInt(buffer);
		try{
			String value = new String(buffer.data, buffer.position, length, "UTF-8");
			buffer.position += length;
			return value;
		}
		catch(UnsupportedEncodingException e){
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads an unsigned int at the reader's position, byte by byte.
	 */
	public static int readCompressedUInt(DataReader reader) throws Exception
	{
		byte[] b = new byte[1];
		int value = 0;
		int shift = 0;
		do{
			if(reader.read(b, 0, 1) < 1)
				throw new EOFException("end of data in compressed number");
			// Int accumulator: bits of a fifth byte shifted past bit 31 drop out, as the (int)
			// cast does in the buffer version.
			value |= (b[0] & 0x7f) << shift;
			shift += 7;
		} while((b[0] & 0x80) != 0);
		return value;
	}
}
