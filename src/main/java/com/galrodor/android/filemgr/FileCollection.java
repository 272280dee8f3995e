/*
 * Builds the catalogue tree: a collection has no file of its own, so its addFiles only recurses
 * into the children, and the leaf names collect in one shared set. Fixed files are gathered
 * separately by addFixedFiles, also recursively, so they never show up as entries.
 */
package com.galrodor.android.filemgr;

import java.util.Arrays;
import java.util.HashSet;

/**
 * A titled group of the catalogue: entries, subcollections and fixed files that are always required
 * with it and not shown.
 */
public class FileCollection extends FileEntry {
	public final String[] fixedFiles;
	public final FileEntry[] children;

	public FileCollection(int title, FileEntry... children) {
		// An empty array rather than null lets addFixedFiles add it without a check.
		this(title, new String[0], children);
	}

	public FileCollection(int title, String[] fixedFiles, FileEntry... children) {
		super(title, null);
		this.fixedFiles = fixedFiles;
		this.children = children;
	}

	@Override
	public void addFiles(HashSet<String> files) {
		// Only the children contribute, so the collection's own null file name never enters the
		// set.
		for(int i = 0; i < children.length; i++) {
			children[i].addFiles(files);
		}
	}

	/** Adds the fixed files of this collection and its subcollections to files. */
	public void addFixedFiles(HashSet<String> files) {
		files.addAll(Arrays.asList(fixedFiles));
		for(int i = 0; i < children.length; i++) {
			if(children[i] instanceof FileCollection) {
				((FileCollection)children[i]).addFixedFiles(files);
			}
		}
	}
}
