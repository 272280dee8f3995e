/*
 * Compares a local folder with the server's file list. The constructor reads the list at once and
 * update re-reads it into a map that all queries use. isUpdateable decides for one name,
 * getUpdateableFiles and getObsoleteFiles turn a required set into what to fetch and what to
 * delete, and computeLocalFileSize sums sizes on disk.
 */
package com.galrodor.android.filemgr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The files of a local folder and what the server tells about them: the file file_infos.txt in the
 * folder, one line "name,size,seconds since 1970[,url]" per file on the server.
 */
public class FileRepository {
	public static final String FILE_INFOS = "file_infos.txt";

	protected File folder;
	protected HashMap<String, FileInfo> serverFileInfos = new HashMap<String, FileInfo>();

	public FileRepository(File folder) {
		this.folder = folder;
		update();
	}

	/** (Re)reads file_infos.txt; without it, no server file is known. */
	public void update() {
		// Cleared first, so when the file is missing or unreadable no stale entries remain.
		serverFileInfos.clear();
		try {
			BufferedReader in = new BufferedReader(new FileReader(new File(folder, FILE_INFOS)));
			String line;
			while((line = in.readLine()) != null) {
				// Lines with fewer than three fields are skipped, a fourth field is the url, and a
				// later line with the same name replaces the earlier one.
				String[] field = line.split(",");
				if(field.length >= 3) {
					FileInfo info = new FileInfo();
					info.size = Long.parseLong(field[1].trim());
					// Seconds become milliseconds to match File.lastModified, e.g. 1300000000
					// becomes 1300000000000.
					info.timestamp = 1000 * Long.parseLong(field[2].trim());
					info.url = field.length > 3 ? field[3].trim() : null;
					serverFileInfos.put(field[0].trim(), info);
				}
			}
			in.close();
		} catch(IOException e) {
			// no file infos yet
		}
	}

	/** The server's info on a file, or null if the server does not have it. */
	public FileInfo getServerFileInfo(String name) {
		return serverFileInfos.get(name);
	}

	public File getLocalFile(String name) {
		return new File(folder, name);
	}

	/** The files of required that the server has and that are missing here, of another size or older. */
	public HashSet<String> getUpdateableFiles(HashSet<String> required) {
		HashSet<String> result = new HashSet<String>();
		Iterator<String> it = required.iterator();
		while(it.hasNext()) {
			String name = it.next();
			if(isUpdateable(name)) {
				result.add(name);
			}
		}
		return result;
	}

	public boolean isUpdateable(String name) {
		FileInfo info = getServerFileInfo(name);
		File file = getLocalFile(name);
		// Names the server does not list are never updateable. A local copy with the right size
		// that is newer than the server's time is kept; e.g. size 500 on the server but 480 bytes
		// here means updateable.
		return info != null && (!file.exists() || file.length() != info.size || file.lastModified() < info.timestamp);
	}

	/** The local files that are not required (file_infos.txt is kept). */
	public HashSet<String> getObsoleteFiles(HashSet<String> required) {
		HashSet<String> result = new HashSet<String>();
		String[] names = folder.list();
		// folder.list() gives null when the folder is missing or unreadable, and then nothing is
		// obsolete.
		for(int i = 0; names != null && i < names.length; i++) {
			if(!required.contains(names[i]) && !names[i].equals(FILE_INFOS) && getLocalFile(names[i]).isFile()) {
				result.add(names[i]);
			}
		}
		return result;
	}

	public long computeLocalFileSize(HashSet<String> names) {
		long size = 0;
		Iterator<String> it = names.iterator();
		while(it.hasNext()) {
			// A missing file adds 0, because File.length returns 0 for it.
			size += getLocalFile(it.next()).length();
		}
		return size;
	}
}
