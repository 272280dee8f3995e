/*
 * Buffers the whole body in memory, then scans it for delimiters and wraps each part's byte range
 * in an SCGIResult, which splits headers from content. Parts are kept in order and read back by
 * index.
 */
package com.galrodor.scgi;

import com.galrodor.map.geomap.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Splits a multipart/mixed body (RFC 2046) into its parts: each part starts after a
 * "--boundary" line, holds "Name: value" parameter lines, an empty line and its content, and ends
 * with CRLF before the next delimiter; "--boundary--" closes the body.
 */
public class MultipartParser {
	static final Charset CHARSET = Charset.forName("ISO-8859-1");
	static final byte[] CRLF = {'\r', '\n'};

	Vector parts = new Vector();

	public MultipartParser(String boundary, InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// a CRLF in front lets the first delimiter be found like the others
		out.write(CRLF);
		Utils.copyStream(in, out);
		byte[] data = out.toByteArray();
		byte[] delimiter = ("\r\n--"+boundary).getBytes(CHARSET);

		int pos = indexOf(data, delimiter, 0, data.length);
		while(pos >= 0) {
			int start = pos + delimiter.length;
			// Two dashes right after a delimiter close the body; anything after them is ignored.
			if(start+1 < data.length && data[start] == '-' && data[start+1] == '-') return;
			int eol = indexOf(data, CRLF, start, data.length);
			// Example: boundary "b" and body "--b CRLF A: 1 CRLF CRLF xy CRLF --b--" yield one
			// part with parameter A = 1 and content xy; the CRLF before each delimiter belongs to
			// it, so content excludes it.
			pos = (eol < 0) ? -1 : indexOf(data, delimiter, eol+2, data.length);
			if(pos >= 0) parts.add(new SCGIResult(data, eol+2, pos));
		}
		throw new IOException("multipart body without closing delimiter");
	}

	public int getPartNum() {
		return parts.size();
	}

	public Hashtable getPartParameters(int index) {
		return ((SCGIResult)parts.elementAt(index)).parameters;
	}

	public byte[] getPartContent(int index) {
		return ((SCGIResult)parts.elementAt(index)).content;
	}

	/** position of pattern in data[from..to), or -1 */
	static int indexOf(byte[] data, byte[] pattern, int from, int to) {
		outer:
		for(int i=from; i+pattern.length <= to; i++) {
			for(int j=0; j<pattern.length; j++) {
				if(data[i+j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
