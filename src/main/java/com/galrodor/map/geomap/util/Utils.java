/*
 * Stream helpers: copyStream pumps bytes in 4096-byte chunks, and streamToString collects them in
 * memory before decoding.
 */
package com.galrodor.map.geomap.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils
{
	/**
	 * Copies everything up to the end of in to out. Neither stream is closed.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[4096];
		int num;
		// read returns -1 at the end of the stream.
		while((num = in.read(buffer)) >= 0)
			out.write(buffer, 0, num);
	}

	/**
	 * Reads the stream to its end and decodes it as UTF-8.
	 */
	public static String streamToString(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyStream(in, out);
		return out.toString("UTF-8");
	}
}
