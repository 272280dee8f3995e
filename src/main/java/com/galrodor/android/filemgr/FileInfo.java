package com.galrodor.android.filemgr;

/**
 * What the server tells about one file (a line of file_infos.txt).
 */
public class FileInfo {
	/** size in bytes */
	public long size;
	/** last change in ms */
	public long timestamp;
	/** where the file can be downloaded via PC, or null */
	public String url;
}
