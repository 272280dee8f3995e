/*
 * Static helpers that move whole byte ranges. Reads append at the buffer's size and update it, and
 * writes take bytes 0 to size regardless of the buffer's read position.
 */
package com.galrodor.map.geomap.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Moves bytes between a DataBuffer and a RandomAccessFile at the file's current position.
 */
public class FileTools
{
	/**
	 * Replaces the buffer content with the next num bytes of the file and rewinds the buffer.
	 * Throws EOFException when the file ends first.
	 */
	public static void readFromFile(DataBuffer buffer, RandomAccessFile file, int num) throws IOException
	{
		buffer.clear();
		appendFromFile(buffer, file, num);
	}

	/**
	 * Appends the next num bytes of the file behind the buffer content; the read position stays.
	 */
	public static void appendFromFile(DataBuffer buffer, RandomAccessFile file, int num) throws IOException
	{
		buffer.ensureCapacity(buffer.size + num);
		// size grows only after readFully succeeds. After an EOFException the buffer keeps its old
		// size, though some bytes behind it may already be overwritten.
		file.readFully(buffer.data, buffer.size, num);
		buffer.size += num;
	}

	/**
	 * Writes the whole buffer content (size bytes).
	 */
	public static void writeToFile(DataBuffer buffer, RandomAccessFile file) throws IOException
	{
		// position is ignored, so bytes already read are written too.
		file.write(buffer.data, 0, buffer.size);
	}
}
