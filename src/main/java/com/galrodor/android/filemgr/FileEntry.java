/*
 * Leaf of the file catalogue, a label resource plus a file name; addFiles puts that name into a
 * shared set, and FileCollection overrides it to recurse instead.
 */
package com.galrodor.android.filemgr;

import java.util.HashSet;

/**
 * A file of the catalogue, shown with a label. A FileCollection is an entry without a file.
 */
public class FileEntry {
	/** string resource of the label */
	public final int label;
	/** file name relative to the file folder, null for a collection */
	public final String fileName;

	public FileEntry(int label, String fileName) {
		this.label = label;
		this.fileName = fileName;
	}

	/** Adds the file names of this entry (and its children) to files. */
	public void addFiles(HashSet<String> files) {
		files.add(fileName);
	}
}
