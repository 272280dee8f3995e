/*
 * Abstract byte source that BitReader and NumberCompressorV2 read through: absolute seeks by int
 * offset, and reads that fall short only at the end.
 */
package com.galrodor.map.geomap.util.io;

/**
 * Random access source of bytes, such as a file (FileDataReader).
 */
public abstract class DataReader
{
	/**
	 * Reads up to num bytes into buffer at offset and returns how many were read; fewer than num
	 * only at the end of the data.
	 */
	public abstract int read(byte[] buffer, int offset, int num) throws Exception;

	public abstract void seek(int pos) throws Exception;

	public abstract int size();

	public abstract int tell();

	public abstract void dispose();
}
