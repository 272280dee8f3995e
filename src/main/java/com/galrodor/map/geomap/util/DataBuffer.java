/*
 * Uses one byte array for both writing and reading. Writes append at size and grow data as needed.
 * Reads advance position and are not checked against size, so callers must stay within the written
 * bytes. FileTools fills the buffer from files through the package-private ensureCapacity, and
 * readFromDataReader fills it from a DataReader.
 */
package com.galrodor.map.geomap.util;

import com.galrodor.map.geomap.util.io.DataReader;

/**
 * Growable byte buffer. Writes append at size, reads advance position. Multi-byte values are
 * little-endian, except readIntBE.
 */
public class DataBuffer
{
	public byte[] data;
	/**
	 * Number of valid bytes in data.
	 */
	public int size = 0;
	/**
	 * Index of the next byte to read.
	 */
	public int position = 0;

	public DataBuffer()
	{
		this(256);
	}

	public DataBuffer(int capacity)
	{
		data = new byte[capacity];
	}

	public void clear()
	{
		size = 0;
		position = 0;
	}

	public int getSize()
	{
		return size;
	}

	/**
	 * Grows data so that it holds at least capacity bytes, keeping the content.
	 */
	void ensureCapacity(int capacity)
	{
		if(capacity > data.length){
			// Grows to at least double: 256 bytes needing 300 become 512, while needing 1000 gives
			// exactly 1000. Only the first size bytes are copied.
			byte[] new_data = new byte[Math.max(capacity, data.length * 2)];
			System.arraycopy(data, 0, new_data, 0, size);
			data = new_data;
		}
	}

	public void writeByte(int value)
	{
		ensureCapacity(size + 1);
		data[size++] = (byte) value;
	}

	public void writeInt(int value)
	{
		ensureCapacity(size + 4);
		// Low byte first, so 0x01020304 is written as 04 03 02 01.
		for(int i = 0; i < 32; i += 8)
			data[size++] = (byte) (value >> i);
	}

	public void writeDouble(double value)
	{
		long bits = Double.doubleToLongBits(value);
		// Low 32 bits first, matching readDouble.
		writeInt((int) bits);
		writeInt((int) (bits >> 32));
	}

	public void writeBytes(byte[] bytes, int offset, int num)
	{
		ensureCapacity(size + num);
		System.arraycopy(bytes, offset, data, size, num);
		size += num;
	}

	public byte readByte()
	{
		return data[position++];
	}

	public short readShort()
	{
		// The second byte is not masked; its sign bits land above bit 15, where the cast to short
		// drops them.
		int value = (data[position] & 0xff) | (data[position + 1] << 8);
		position += 2;
		return (short) value;
	}

	public int readInt()
	{
		// Only the top byte is left unmasked, because shifting it by 24 puts its sign in the sign
		// bit anyway.
		int value = (data[position] & 0xff) | ((data[position + 1] & 0xff) << 8)
			| ((data[position + 2] & 0xff) << 16) | (data[position + 3] << 24);
		position += 4;
		return value;
	}

	public int readIntBE()
	{
		int value = (data[position] << 24) | ((data[position + 1] & 0xff) << 16)
			| ((data[position + 2] & 0xff) << 8) | (data[position + 3] & 0xff);
		position += 4;
		return value;
	}

	public double readDouble()
	{
		// The mask keeps the sign of the low word from filling the high 32 bits.
		long low = readInt() & 0xffffffffL;
		return Double.longBitsToDouble(low | ((long) readInt() << 32));
	}

	public void readSkip(int num)
	{
		// No bounds check is made; position may pass size.
		position += num;
	}

	/**
	 * Replaces the content with the next num bytes of the reader and rewinds. size is the number
	 * of bytes actually read, which is less than num only at the end of the data.
	 */
	public void readFromDataReader(DataReader reader, int num) throws Exception
	{
		clear();
		ensureCapacity(num);
		size = reader.read(data, 0, num);
	}
}
