/*
 * Splits one CGI-style block into a header table and a copied content array, using
 * MultipartParser's CRLF search.
 */
package com.galrodor.scgi;

import java.util.Hashtable;

/** A response of an SCGI server, or one part of a multipart response: its header parameters and content. */
public class SCGIResult {
	Hashtable parameters = new Hashtable();
	byte[] content;

	/** parses data[start..end): "Name: value" lines, an empty line, then the content */
	public SCGIResult(byte[] data, int start, int end) {
		int pos = start;
		while(pos < end) {
			int eol = MultipartParser.indexOf(data, MultipartParser.CRLF, pos, end);
			if(eol < 0) eol = end;
			String line = new String(data, pos, eol-pos, MultipartParser.CHARSET);
			// A last line without CRLF ends at end, and pos is clamped so the content length is
			// never negative.
			pos = Math.min(eol+2, end);
			if(line.length() == 0) break;
			int sep = line.indexOf(':');
			// Lines without a colon, or starting with one, are ignored; a repeated name keeps its
			// last value.
			if(sep > 0) parameters.put(line.substring(0, sep).trim(), line.substring(sep+1).trim());
		}
		content = new byte[end-pos];
		System.arraycopy(data, pos, content, 0, content.length);
	}

	public String getParameter(String name) {
		return (String)parameters.get(name);
	}

	public byte[] getContent() {
		return content;
	}
}
