/*
 * Each invoke is a full round trip on a fresh socket: build the zero-separated header block, frame
 * it as a netstring, send the body, then read until the server closes and parse the bytes with
 * SCGIResult. invokeMulti reuses invoke and splits the content it returns with MultipartParser.
 */
package com.galrodor.scgi;

import com.galrodor.map.geomap.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Client of an SCGI server. Each call opens a connection, sends the request as a POST of the given
 * content (the headers as a netstring, then the body) and reads the CGI style response up to the
 * end of the stream.
 */
public class SCGIServerConnection {
	String host = "127.0.0.1";
	int port;

	public SCGIServerConnection(int port) {
		this.port = port;
	}

	public SCGIServerConnection(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/** sends request ("Name" or "Name?query") with content as body; fails unless the status is 200 */
	public SCGIResult invoke(String request, byte[] content) throws Exception {
		// CONTENT_LENGTH comes first, as the SCGI protocol requires; each name and value is
		// followed by a zero byte.
		String[] headers = {"CONTENT_LENGTH", Integer.toString(content.length), "SCGI", "1",
			"REQUEST_METHOD", "POST", "REQUEST_URI", "/"+request};
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		for(int i=0;i<headers.length;i++) {
			head.write(headers[i].getBytes(MultipartParser.CHARSET));
			head.write(0);
		}
		Socket socket = new Socket(host, port);
		try {
			OutputStream out = socket.getOutputStream();
			// Netstring length: for request "a" and a 3-byte body the header block is 59 bytes, so
			// "59:" is sent, then the block and a comma.
			out.write((head.size()+":").getBytes(MultipartParser.CHARSET));
			head.writeTo(out);
			out.write(',');
			out.write(content);
			out.flush();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			// Reads to the end of the stream, so the call blocks until the server closes its side.
			Utils.copyStream(socket.getInputStream(), response);
			SCGIResult result = new SCGIResult(response.toByteArray(), 0, response.size());
			String status = result.getParameter("Status");
			// A response without a Status line counts as success.
			if(status != null && !status.startsWith("200")) {
				throw new Exception("SCGI request "+request+" failed: "+status);
			}
			return result;
		} finally {
			socket.close();
		}
	}

	/** like invoke, for a multipart/mixed response; returns its parts */
	public SCGIResult[] invokeMulti(String request, byte[] content) throws Exception {
		SCGIResult result = invoke(request, content);
		String type = result.getParameter("Content-Type");
		int index = (type == null) ? -1 : type.indexOf("boundary=");
		if(index < 0 || !type.startsWith("multipart/mixed")) {
			throw new Exception("SCGI request "+request+" gave no multipart response");
		}
		// Skips the 9 characters of "boundary=" and drops quotes: boundary="xyz" gives xyz.
		String boundary = type.substring(index+9).replace("\"", "");
		MultipartParser parser = new MultipartParser(boundary, new ByteArrayInputStream(result.getContent()));
		SCGIResult[] parts = new SCGIResult[parser.getPartNum()];
		parser.parts.copyInto(parts);
		return parts;
	}
}
