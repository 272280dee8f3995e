/*
 * Browses the catalogue tree and edits a selection over it. root must be set before onCreate,
 * which makes it the first element of path; current() is always the last element. refresh rebuilds
 * selected from the files that are on disk, so after each run the selection mirrors the folder.
 * Taps and check boxes only change path or selected and then redraw through notifyDataSetChanged.
 */
package com.galrodor.android.filemgr;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Shows the catalogue of files (a tree of FileCollections) one collection at a time: a header row with
 * its title (tap: back to the parent collection), a row per subcollection (tap: open it) and a row per
 * file (tap: select it; a mark shows a selected file that has an update). The check box of a row
 * selects or deselects all its files. update() downloads the selected files that are missing or
 * outdated and offers to delete the files that are not selected.
 */
public class ManageFilesActivity extends SimpleFilesActivity implements AdapterView.OnItemClickListener, View.OnClickListener
{
	/** root of the catalogue; the derived class sets it before onCreate */
	protected FileCollection root = null;
	/** the collections from the root to the one shown */
	protected ArrayList<FileCollection> path = new ArrayList<FileCollection>();
	/** names of the selected files */
	protected HashSet<String> selected = new HashSet<String>();
	protected BaseAdapter adapter = new BaseAdapter()
	{
		// Row 0 is the current collection itself and rows 1 to n are its children. View types 0
		// (header), 1 (subcollection) and 2 (file) keep recycled layouts apart.
		public int getCount() { return 1 + current().children.length; }

		public Object getItem(int position) { return position == 0 ? current() : current().children[position - 1]; }

		public long getItemId(int position) { return position; }

		@Override
		public int getViewTypeCount() { return 3; }

		@Override
		public int getItemViewType(int position) { return position == 0 ? 0 : getItem(position) instanceof FileCollection ? 1 : 2; }

		public View getView(int position, View view, ViewGroup parent)
		{
			int type = getItemViewType(position);
			if(view == null)
				view = getLayoutInflater().inflate(type == 0 ? R.layout.file_header_row : type == 1 ? R.layout.file_collection_row : R.layout.file_entry_row, parent, false);
			FileEntry entry = (FileEntry)getItem(position);
			HashSet<String> files = new HashSet<String>();
			entry.addFiles(files);
			// a file shows its size, a collection the size of its selected files
			long size = 0;
			// all stays true only if every file under the row is selected, so an empty collection
			// shows a checked box.
			boolean all = true;
			Iterator<String> it = files.iterator();
			while(it.hasNext())
			{
				String name = it.next();
				FileInfo info = fileRepository.getServerFileInfo(name);
				if(!selected.contains(name))
					all = false;
				// Sizes come from the server list, so files it does not know add nothing. E.g. a
				// collection with a selected 2 MB file and an unselected 3 MB one shows 2 MB, and
				// each file row shows its own size either way.
				if(info != null && (type == 2 || selected.contains(name)))
					size += info.size;
			}
			((TextView)view.findViewById(R.id.text)).setText(entry.label);
			((TextView)view.findViewById(R.id.size)).setText(size > 0 ? Formatter.formatShortFileSize(ManageFilesActivity.this, size) : "");
			CheckBox box = (CheckBox)view.findViewById(R.id.checkbox);
			box.setChecked(all);
			// The tag lets onClick find the row's files, and the listener is set on every bind
			// because views are recycled.
			box.setTag(entry);
			box.setOnClickListener(ManageFilesActivity.this);
			// Collection rows have no image. The header shows it when there is a parent to go back
			// to, and a file row shows it when the file is selected and the server has a different
			// or newer version.
			if(type != 1)
				view.findViewById(R.id.image).setVisibility((type == 0 ? path.size() > 1 : all && fileRepository.isUpdateable(entry.fileName)) ? View.VISIBLE : View.INVISIBLE);
			return view;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		path.add(root);
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		setContentView(list);
		refresh();
	}

	protected FileCollection current()
	{
		return path.get(path.size() - 1);
	}

	/** Selects the files of the catalogue that are in the file folder and shows them. */
	protected void refresh()
	{
		fileRepository.update();
		HashSet<String> files = new HashSet<String>();
		// Only catalogue files can be selected; other files in the folder stay unselected.
		root.addFiles(files);
		selected.clear();
		Iterator<String> it = files.iterator();
		while(it.hasNext())
		{
			String name = it.next();
			if(fileRepository.getLocalFile(name).exists())
				selected.add(name);
		}
		adapter.notifyDataSetChanged();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		FileEntry entry = (FileEntry)adapter.getItem(position);
		// Header: go up one level, never past the root. Collection: open it. File: remove returns
		// false when the file was not selected, and then it is added, so a tap toggles it.
		if(position == 0)
		{
			if(path.size() > 1)
				path.remove(path.size() - 1);
		}
		else if(entry instanceof FileCollection)
			path.add((FileCollection)entry);
		else if(!selected.remove(entry.fileName))
			selected.add(entry.fileName);
		adapter.notifyDataSetChanged();
	}

	/** the check box of a row: (de)select all its files */
	public void onClick(View box)
	{
		HashSet<String> files = new HashSet<String>();
		((FileEntry)box.getTag()).addFiles(files);
		// The box has already changed state when the click arrives, so checking selects every file
		// under the row and unchecking deselects them all.
		if(((CheckBox)box).isChecked())
			selected.addAll(files);
		else
			selected.removeAll(files);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed()
	{
		if(path.size() > 1)
			onItemClick(null, null, 0, 0);
		else
			super.onBackPressed();
	}

	/**
	 * Brings the file folder in line with the selected files of a collection (and its fixed files):
	 * downloads those missing or outdated and offers to delete the other files.
	 * @param updateFileInfos if true, file_infos.txt is got from the server first.
	 * @param updateMissingOnly handed on to the FileUpdateTask.
	 */
	public void update(FileCollection collection, boolean updateFileInfos, boolean updateMissingOnly)
	{
		HashSet<String> required = new HashSet<String>();
		collection.addFiles(required);
		// Fixed files are added after retainAll, so they stay required although they are never
		// selected. E.g. files {a, b} with only a selected and fixed {f} give {a, f}.
		required.retainAll(selected);
		collection.addFixedFiles(required);
		// REMOVE_OBSOLETE is always set, and the other two flags follow the arguments. The
		// Runnable calls refresh, which rebuilds the selection from the folder.
		updateFiles(required, FileUpdateTask.REMOVE_OBSOLETE | (updateFileInfos ? FileUpdateTask.UPDATE_FILE_INFOS : 0)
				| (updateMissingOnly ? FileUpdateTask.UPDATE_MISSING_ONLY : 0), new Runnable()
		{
			public void run()
			{
				refresh();
			}
		});
	}
}
