/*
 * Keeps the read position only in bit_pos and serves bytes from a 4096-byte window. readIntBits
 * reloads the window whenever the current bit's byte lies outside it. The string readers are built
 * on 8-bit reads, so strings need not start on a byte boundary. seekBit checks against the
 * reader's size; skipBits does not.
 */
package com.galrodor.map.geomap.util.io;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads bit fields, most significant bit first, at any bit position of a DataReader. Bytes are
 * fetched in blocks, so positions close to each other are served from memory.
 */
public class BitReader
{
	DataReader reader;
	byte[] block = new byte[4096];
	/** byte position of block[0] in the reader and number of valid bytes in block */
	long block_start = 0;
	int block_size = 0;
	long bit_pos = 0;

	public BitReader(DataReader reader)
	{
		this.reader = reader;
	}

	/**
	 * Returns the next num bits (0 to 32) as an unsigned value; 32 bits fill the whole int.
	 */
	public int readIntBits(int num) throws IOException
	{
		int value = 0;
		while(num > 0){
			long byte_pos = bit_pos >> 3;
			if(byte_pos < block_start || byte_pos >= block_start + block_size)
				fill(byte_pos);
			int cur = block[(int) (byte_pos - block_start)] & 0xff;
			int avail = 8 - (int) (bit_pos & 7);
			int take = (num < avail) ? num : avail;
			// Example: at bit 5 with num 6 and bytes 0xB6, 0xC0, the first pass takes the last 3
			// bits 110, the second the top 3 bits of 0xC0, 110, giving 110110 = 54.
			value = (value << take) | ((cur >> (avail - take)) & ((1 << take) - 1));
			num -= take;
			bit_pos += take;
		}
		return value;
	}

	void fill(long byte_pos) throws IOException
	{
		try{
			// The window always starts at the needed byte, so stepping back even one byte reloads
			// it.
			reader.seek((int) byte_pos);
			block_size = Math.max(reader.read(block, 0, block.length), 0);
		}
		catch(IOException e){
			throw e;
		}
		catch(Exception e){
			// DataReader declares plain Exception; anything other than an IOException is rewrapped
			// to fit this method's signature.
			throw new IOException(e.toString());
		}
		block_start = byte_pos;
		if(block_size == 0)
			throw new EOFException("BitReader: no data at byte " + byte_pos);
	}

	/**
	 * Throws an IOException for a position outside the data.
	 */
	public void seekBit(long pos) throws IOException
	{
		if(pos < 0 || pos > reader.size() * 8L)
			throw new EOFException("BitReader: cannot seek to bit " + pos);
		// A pos equal to the end is accepted; reading from there then fails in fill.
		bit_pos = pos;
	}

	public long tellBit()
	{
		return bit_pos;
	}

	public void skipBits(int num)
	{
		bit_pos += num;
	}

	/**
	 * Reads num bytes as a UTF-8 string.
	 */
	public String readString(int num) throws IOException
	{
		byte[] bytes = new byte[num];
		for(int i = 0; i < num; i++)
			bytes[i] = (byte) readIntBits(8);
		return new String(bytes, "UTF-8");
	}

	/**
	 * A string with a 16-bit byte length in front.
	 */
	public String readString() throws IOException
	{
		return readString(readIntBits(16));
	}

	/**
	 * A string with an 8-bit byte length in front.
	 */
	public String readSmallString() throws IOException
	{
		return readString(readIntBits(8));
	}

	/** Closes the underlying reader. */
	public void dispose()
	{
		reader.dispose();
	}
}
