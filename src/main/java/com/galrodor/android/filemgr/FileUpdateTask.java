package com.galrodor.android.filemgr;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.galrodor.android.mapdroyd.R;
import com.galrodor.map.geomap.util.holder.IntHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * <p>
 * A background update task for data files in a local folder that get
 * downloaded from a server.
 * </p>
 * <p>
 * The task optionally downloads the file infos list (file_infos.txt) from the
 * server, asks the user whether obsolete files may get removed, computes the
 * files that need an update and asks the user whether they may get downloaded,
 * either directly or manually via PC (by writing an html file with download
 * links to the external storage).
 * </p>
 * <p>The task runs in a background thread to avoid locking the GUI. Information
 * is passed to the GUI thread through a Listener; while the user is asked, the
 * background task blocks until the answer is reported back by setUserResult.</p>
 */
public class FileUpdateTask extends AsyncTask<Void, FileUpdateTask.DialogContent, String> {
	private final static String LOGTAG = FileUpdateTask.class.getSimpleName();
	/* ****************************************** Interaction with the GUI ****************************************** */

	/**
	 * Content of a dialog window. By setting type, kind and content get selected.
	 * Only one value at a time.
	 */
	public static class DialogContent {
		/** no dialog */
		public static final int TYPE_NONE = 0;
		/** situation: progress bar with text; Data: text and progress */
		public static final int TYPE_PROGRESS = 1;
		/** situation: question to user; Data: text, button1 and button2.<br>
		 * If button2 is null, there is only the positive button. */
		public final static int TYPE_QUERY_USER = 2;

		public int type = TYPE_NONE;
		public String text = null;
		public int progress = 0;
		/** maximum value of progress */
		public int maxProgress = 0;
		public String button1 = null;
		public String button2 = null;
		/** creates a copy. String is immutable, so copying the references is OK */
		@Override
		public DialogContent clone() {
			DialogContent result = new DialogContent();
			result.type = this.type;
			result.text = this.text;
			result.progress = this.progress;
			result.maxProgress = this.maxProgress;
			result.button1 = this.button1;
			result.button2 = this.button2;
			return result;
		}
	}

	/**
	 * Listener for information from the FileUpdateTask. Callbacks will get
	 * called from the GUI thread, so do not perform any time consuming tasks
	 * in them!
	 */
	public interface Listener {
		/** Called when the content of the dialog has changed. */
		public void dialogContentChanged(DialogContent dialogContent);
		/** The update got aborted. */
		public void onCanceled();
		/**
		 * The update process has finished.
		 *
		 * @param resultMessage result message to display to the user or null if nothing is to be displayed.
		 */
		public void onFinished(String resultMessage);
	}
	/** current content of the dialog */
	protected DialogContent dialogContent = new DialogContent();
	/** listener that gets informed about dialog changes and the result */
	protected Listener listener = null;

	/* ****************************************** Client calls ****************************************** */

	/** working download status to compute total progress */
	protected int downloadProgress = 0;
	/** host for getting resources, if required */
	protected Context context = null;
	/** result of a dialog to query the user. */
	protected final IntHolder userResult = new IntHolder();

	/** folder that contains the data files */
	protected String fileFolder = null;
	/** temporary folder where new files get downloaded. This needs to be under the same root as
	 * fileFolder, otherwise File.renames will fail */
	protected String tmpFolder = null;
	/** URL for file updates */
	protected String fileURL = null;
	/** user agent header to hand over to the server */
	protected String agent = null;
	/** type of offline links, or 0 if the offline links option is not active. */
	protected int offlineLinkType = LINK_TYPE_NONE;
	/** URL of the ZIP file for LINK_TYPE_ZIP */
	protected String offlineURL = null;
	/** helper object to manage local and remote files */
	protected FileRepository fileRepository = null;
	/** required files for this run */
	protected HashSet<String> requiredFiles = null;
	/** If false, it is assumed that the file infos are already in the correct version in the folder. */
	protected boolean updateFileInfos = false;
	/** If true, obsolete files will get removed (with user dialog). Otherwise they are kept. */
	protected boolean removeObsolete = true;
	/** If true, a message is returned when no update is required. */
	protected boolean upToDateMessage = true;

	/* ****************************************** Offline link types ****************************************** */
	/** no offline links. */
	public static final int LINK_TYPE_NONE = 0;
	/** links pointing directly to the files on the update server. */
	public static final int LINK_TYPE_DIRECT = 1;
	/** links taken from the URL in the server file info. */
	public static final int LINK_TYPE_FILEINFO_URL = 2;
	/** instructions for a ZIP file download, no file links. */
	public static final int LINK_TYPE_ZIP = 3;

	/** update flags: get file_infos.txt from the server, remove obsolete files, update missing files only */
	public static final int UPDATE_FILE_INFOS = 1, REMOVE_OBSOLETE = 2, UPDATE_MISSING_ONLY = 4;

	/* ****************************************** Client calls ****************************************** */

	/** Set up a new update task with UPDATE_* flags and no offline links. */
	public FileUpdateTask(Application app, int updateFlags, String fileFolder, String tmpFolder, String fileURL) {
		this(app, (updateFlags & UPDATE_FILE_INFOS) != 0, (updateFlags & REMOVE_OBSOLETE) != 0, (updateFlags & UPDATE_MISSING_ONLY) != 0, fileFolder, tmpFolder, fileURL, LINK_TYPE_NONE);
	}

	public void setOfflineLinkType(int offlineLinkType) { this.offlineLinkType = offlineLinkType; }

	public void setOfflineURL(String offlineURL) { this.offlineURL = offlineURL; }

	/**
	 * Set up a new update task.
	 * @param app Application, used as context.
	 * @param updateFileInfos If true, file_infos.txt file from the server will get used. If false,
	 * an up to date version is assumed to be in the folder.
	 * @param removeObsolete if true, files that are not longer required will get removed.
	 * @param updateMissingOnly currently unused.
	 * @param fileFolder folder that contains the data files.
	 * @param tmpFolder temporary folder where new files get downloaded. This needs to be under the same root as
	 * the folder containing the file as File.renames fail for roots that differ.
	 * @param fileURL URL of the folder on the server that contains the files.
	 * @param offlineLinkType if user requests offline link, what to provide it with.
	 */
	public FileUpdateTask(Application app, boolean updateFileInfos, boolean removeObsolete, boolean updateMissingOnly, String fileFolder, String tmpFolder, String fileURL, int offlineLinkType) {
		context = app;
		this.updateFileInfos = updateFileInfos;
		this.fileFolder = fileFolder;
		this.tmpFolder = tmpFolder;
		this.fileURL = fileURL;
		this.offlineLinkType = offlineLinkType;
		this.removeObsolete = removeObsolete;
		fileRepository = new FileRepository(new File(fileFolder));
		initAgent();
	}

	public void initAgent() {
		PackageManager pm = context.getPackageManager();
		String pn = context.getPackageName();
		try {
			PackageInfo pi = pm.getPackageInfo(pn, 0);
			ApplicationInfo ai = pm.getApplicationInfo(pn, 0);
			// If the package lookup fails, agent stays null and the requests are sent without a
			// User-Agent header.
			agent = (String) pm.getApplicationLabel(ai) + " " + pi.versionName + " (" + Build.BRAND + "," + Build.MODEL + ","
					+ Build.DISPLAY + ")";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	/** Set the required files list. For the normal update task, this one gets
	 * directly used, for derived classes, it can get calculated from this. */
	public void setRequiredFiles(HashSet<String> requiredFiles) {
		this.requiredFiles = requiredFiles;
	}

	/**
	 * Get a copy of the current dialog content.
	 */
	public DialogContent getDialogContent() {
		// Copying under the lock gives a consistent snapshot while the background thread changes
		// fields under the same lock.
		synchronized(dialogContent) {
			return dialogContent.clone();
		}
	}

	/** Set the listener that gets informed about dialog content changes and the result.
	 */
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Report back an answer requested by the user.
	 * @param userResult if a two-button dialog: 1 for the first option, 2 for the second;
	 * if one button only, 1 for positive, 0 for negative.
	 */
	public void setUserResult(int userResult) {
		// The dialog type is cleared first, so getDialogContent no longer reports the query once
		// it is answered.
		synchronized(dialogContent) {
			dialogContent.type = DialogContent.TYPE_NONE;
		}
		// The value is set and notify is called under the lock the waiting thread uses, so the
		// woken thread reads this value.
		synchronized(this.userResult) {
			this.userResult.value = userResult;
			this.userResult.notify();
		}
	}

	/* ****************************************** Framework ****************************************** */

	/**
	 * AsyncTask Framework: the task is starting.
	 */
	@Override
	protected void onPreExecute() {
		Log.i(LOGTAG, "starting update task");
	}

	/**
	 * AsyncTask Framework: Hand the dialog content over to the listener in the GUI thread.
	 */
	@Override
	protected void onProgressUpdate(DialogContent... progress) {
		if(listener != null) {
			listener.dialogContentChanged(progress[0]);
		}
	}

	/**
	 * AsyncTask Framework: Background task aborted.
	 */
	@Override
	protected void onCancelled() {
		Log.i(LOGTAG, "cancelled update task");
		if(listener != null) {
			// These callbacks run on the GUI thread. The listener first gets an empty dialog, so
			// it can close the window before the cancel or the result is reported.
			dialogContent.type = DialogContent.TYPE_NONE;
			listener.dialogContentChanged(dialogContent);
			listener.onCanceled();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		Log.i(LOGTAG, "finished update task: " + result);
		if(listener != null) {
			dialogContent.type = DialogContent.TYPE_NONE;
			listener.dialogContentChanged(dialogContent);
			listener.onFinished(result);
		}
	}

	/**
	 * Can get overwritten by the derived class to compute the required files.
	 */
	protected HashSet<String> resolveRequiredFiles() {
		return requiredFiles;
	}

	/**
	 * AsyncTask Framework: The working method.
	 * <ol>
	 * <li>create the folders</li>
	 * <li>update file infos and obtain required files</li>
	 * <li>remove unused files</li>
	 * <li>select files to download</li>
	 * <li>download files or write links for a download via PC</li>
	 * </ol>
	 * @return message for the user, or null if nothing is to be displayed.
	 */
	@Override
	protected String doInBackground(Void... unused) {
		try {
			String result = null;
			// Cancellation is checked between the steps so a cancelled task skips the network and
			// file work that follows.
			if (isCancelled()) {
				result = null;
			} else
			if(!createFolder(fileFolder) || !createFolder(tmpFolder)) {
				result = context.getString(R.string.update_error_data_folder);
			} else if(!isCancelled()) {
				try {
					// Step 1: Updating file_infos.txt
					HashSet<String> required;
					if(updateFileInfos) {
						// A single step, marked complete by setProgress(1) once the list is
						// loaded.
						setProgressText(R.string.looking_for_updates, 1);
						updateFileInfosFile();
						required = resolveRequiredFiles();
						setProgress(1);
					} else {
						required = resolveRequiredFiles();
					}

					if (isCancelled()) {
						result = null;
					} else {
						BooleanHolder filesRemoved = new BooleanHolder();
						filesRemoved.value = false;
	
						// Step 2: Removing old files
						if(!removeObsolete || checkRemoveFiles(required, filesRemoved)) {
							if (isCancelled()) {
								result = null;
							} else {
	
								// Step 3: find out which files we need to update
								HashSet<String> updateFiles = fileRepository.getUpdateableFiles(required);
	
								if (isCancelled()) {
									result = null;
								} else if (updateFiles.size() == 0) {
									// Files were removed but nothing needs downloading, so no
									// message is shown.
									if(filesRemoved.value) {
										// some files removed in step 2
										result = null;
									} else {
										// Nothing done at all
										result = upToDateMessage ? context.getString(R.string.update_not_required) : null;
									}
								} else {
									// Step 4: compute size of files to update
									int updateSize = 0;
									Iterator<String> it = updateFiles.iterator();
									while(it.hasNext()) {
										String name = it.next();
										FileInfo fileInfo = fileRepository.getServerFileInfo(name);
										updateSize += fileInfo.size;
									}
									// Step 5: Ask if it is OK to download
									String userQuestion = context.getString(offlineLinkType != LINK_TYPE_NONE ? R.string.ask_for_download_via_pc : R.string.ask_for_download, formatDataSize(updateSize), fileFolder);
									String alternativeButtonName = offlineLinkType != LINK_TYPE_NONE ? context.getString(R.string.via_pc) : null;
									// 0 cancels, 1 downloads directly, and any other value (2)
									// writes the PC links. Option 2 can only come back when
									// offlineLinkType offers the second button.
									switch(queryUser(userQuestion, context.getString(android.R.string.ok), alternativeButtonName)) {
									case 0:
										result = null;
										break;
									case 1: // OK, download
										// Step 6: Download
										setProgressText(R.string.downloading_updates, updateSize);
										it = updateFiles.iterator();
										while(it.hasNext()) {
											String name = it.next();
											FileInfo fileInfo = fileRepository.getServerFileInfo(name);
											updateFile(name, fileInfo);
											if (isCancelled()) {
												break;
											}
										}

										if (isCancelled()) {
											result = null;
										} else {
											result = context.getString(R.string.update_successful);
										}
										break;
									default: // download manually via pc
										result = writeLinks(updateFiles);
										break;
									}
								}
							}
						}
					}
				} catch (UpdateException e) {
					e.printStackTrace();
					// An UpdateException already carries a user-facing message from the string
					// resources. Any other exception is shown as the generic failure text.
					result = e.getMessage();
				} catch (Exception e) {
					// Other internal stuff went wrong -> show nice message
					e.printStackTrace();
					result = context.getString(R.string.update_failed);
				}
			} else {
				result = null;
			}
			return result;
		} finally {
			// Runs on every exit, including exceptions, so a copy taken later never shows a stale
			// query or progress dialog.
			synchronized (dialogContent) {
				dialogContent.type = DialogContent.TYPE_NONE;
			}
		}
	}

	/**
	 * format a data size with a bytes/kbytes/mbytes string, depending on the size.
	 * @param size data size in bytes.
	 */
	public String formatDataSize(long size) {
		if(size < 1024) {
			return Long.toString(size) + " " + context.getString(R.string.bytes);
		} else if(size < 1024*1024) {
			// Integer division truncates: 1536 bytes shows as 1 in kbytes, 5,500,000 bytes as 5 in
			// mbytes.
			return Long.toString(size / 1024) + " " + context.getString(R.string.kbytes);
		} else {
			return Long.toString(size / (1024*1024)) + " " + context.getString(R.string.mbytes);
		}
	}

	/**
	 * Create a local folder if it doesn't exist
	 * @param folder folder name to create
	 * @return true if the folder was created successful, or it already exists
	 */
	boolean createFolder(String folder) {
		boolean result;
		File folderFile = new File(folder);
		if(folderFile.exists()) {
			result = folderFile.isDirectory();
		} else {
			result = folderFile.mkdirs();
		}
		return result;
	}

	/**
	 * Query the user if it is OK to proceed with something
	 * @param doQuestion question string to show to the user.
	 * @return true if OK, false if not
	 */
	boolean queryUser(String doQuestion) {
		// Only the positive button is offered, so any result above 0 means OK.
		return queryUser(doQuestion, context.getString(android.R.string.ok), null) > 0;
	}

	/**
	 * Query the user to select one of two options
	 * @param doQuestion question string to show to the user.
	 * @param button0 button text for option A
	 * @param button1 button text for option B. Null if only one option.
	 * @return 1 if OK (or option A), 2 for option B, 0 for cancel
	 */
	int queryUser(String doQuestion, String button0, String button1) {
		synchronized (dialogContent) {
			dialogContent.type = DialogContent.TYPE_QUERY_USER;
			dialogContent.text = doQuestion;
			dialogContent.button1 = button0;
			dialogContent.button2 = button1;
		}
		// publish an empty content first, then the query
		publishProgress(new DialogContent());
		// The GUI thread gets a copy, so later changes to dialogContent on this thread do not
		// alter what it shows.
		publishProgress(dialogContent.clone());
		try {
			synchronized(userResult) {
				// This blocks the background thread until setUserResult stores an answer and
				// notifies on the same lock. An interrupt, as caused by cancel(true), is treated
				// as cancel (0).
				userResult.wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			return 0;
		}
		return userResult.value;
	}

	/**
	 * Compares the local file list with the server file list
	 * and remove files that have become obsolete. Asks the user prior to removing.
	 * @param requiredFiles required files as set of String.
	 * @param filesRemoved result value if some obsolete files got removed
	 * @return true all went OK, false if the user rejected remove
	 */
	protected boolean checkRemoveFiles(HashSet<String> requiredFiles, BooleanHolder filesRemoved) {
		// find out which files we need to remove from disk
		HashSet<String> removeFiles = fileRepository.getObsoleteFiles(requiredFiles);
		filesRemoved.value = false;
		if(removeFiles.size() == 0) {
			return true;
		} else {
			long removeSize = fileRepository.computeLocalFileSize(removeFiles);
			String doQuestion = context.getString(R.string.ask_for_remove, formatDataSize(removeSize), fileFolder);
			if(!queryUser(doQuestion)) {
				return false;
			} else {
				Iterator<String> it = removeFiles.iterator();
				while(it.hasNext()) {
					String s = it.next();
					File f = fileRepository.getLocalFile(s);
					Log.i(LOGTAG, "remove unused file " + f);
					f.delete(); // Note: Ignoring failure.
				}
				filesRemoved.value = true;
				return true;
			}
		}
	}

	/**
	 * Download the file infos list from the server into the file folder
	 * and reload the repository.
	 * @throws Exception download failed.
	 */
	protected void updateFileInfosFile() throws Exception {
		URL url = new URL(fileURL + "/" + "file_infos.txt");
		HttpURLConnection conn;
		try {
			conn = (HttpURLConnection)url.openConnection();
			if(agent != null) { conn.addRequestProperty("User-Agent", agent); }
			conn.connect();
		} catch(IOException e) {
			e.printStackTrace();
			throw new UpdateException(context.getString(R.string.update_error_server));
		}
		
		if(conn.getResponseCode() != 200) {
			String msg = "could not access url " + url;
			Log.e(LOGTAG, msg);
			throw new UpdateException(context.getString(R.string.update_failed));
		} else {
			// The list is written to the temporary folder and only moved over the old
			// file_infos.txt once the copy has returned. A failed download leaves the previous
			// list in place.
			File file = new File(tmpFolder, "file_infos.txt");
			FileOutputStream os = new FileOutputStream(file);
			InputStream is = conn.getInputStream();
			copyStream(is, os);

			File localFile = new File(fileFolder, "file_infos.txt");
			file.renameTo(localFile);
			// The reload must follow the rename, because required files, obsolete files and
			// updateable files are all computed from the repository's server infos.
			fileRepository.update(); // take over changes
		}
	}

	/** Copy a stream from one stream to the other. */
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		copyStream(is, os, 0xffff);
	}

	/** Copy a stream from one stream to the other, using the given block size. */
	public static void copyStream(InputStream is, OutputStream os, int bs) throws IOException {
		byte[] buffer = new byte[bs];
		int len;
		// read returns -1 only at the end of the stream. A read of 0 bytes just loops again.
		while((len=is.read(buffer)) >= 0) {
			os.write(buffer, 0, len);
		}
	}

	/**
	 * Downloads a file into the temporary folder, continuing a partial download,
	 * and moves it into the file folder.
	 * 
	 * @param filename
	 *            The relative filename
	 * @param remoteFileInfo
	 *            file info for remote file
	 * @throws Exception
	 */
	protected void updateFile(String filename, FileInfo remoteFileInfo) throws Exception {
		Log.i(LOGTAG, "update file " + filename);
		int tmpPos = 0;

		// copy file content
		File tmpFile = new File(tmpFolder, filename);
		// The file name comes from the server file infos, so both the temporary file and the final
		// target must resolve inside their folders. A name that climbs out through ".." or a link
		// is rejected before any file is written.
		if(!isInsideFolder(new File(tmpFolder), tmpFile) || !isInsideFolder(new File(fileFolder), new File(fileFolder, filename))) {
			Log.e(LOGTAG, "invalid file name " + filename);
			throw new UpdateException(context.getString(R.string.update_failed));
		}
		// A leftover temporary file older than the server timestamp belongs to an earlier version
		// of the file. It is deleted so new bytes are not appended to old content.
		if(tmpFile.exists() && (tmpFile.lastModified() < remoteFileInfo.timestamp)) {
			tmpFile.delete();
		}
		if (tmpFile.exists()) {
			// The length of a partial temporary file is where the download resumes. The stream
			// below opens in append mode so the remaining bytes follow it.
			tmpPos = (int)tmpFile.length();
		}
		FileOutputStream os = new FileOutputStream(tmpFile, true);
		try {

		// If the temporary file already holds the full size or more, no request is made and the
		// file is only moved into place.
		if(tmpPos < remoteFileInfo.size) {
			URL url = new URL(fileURL + "/" + filename);
			URLConnection conn;
			try {
				conn = url.openConnection();
				if(agent != null) { conn.addRequestProperty("User-Agent", agent); }
				if(tmpPos > 0) {
					// The Range end is inclusive, hence size - 1. For example, 1000 bytes present
					// of 5000 gives "bytes=1000-4999".
					String range = "bytes=" + tmpPos + "-" + (remoteFileInfo.size - 1);
					conn.addRequestProperty("Range", range);
				}
				conn.connect();
			} catch(IOException e) {
				e.printStackTrace();
				throw new UpdateException(context.getString(R.string.update_error_server));
			}
			// A server that ignores the range sends the whole file, so the partial data is dropped.
			if(tmpPos > 0 && conn instanceof HttpURLConnection && ((HttpURLConnection)conn).getResponseCode() == HttpURLConnection.HTTP_OK) {
				os.close();
				os = new FileOutputStream(tmpFile, false);
				tmpPos = 0;
			}
			InputStream is = conn.getInputStream();
			int old = tmpPos;
			// Progress is the total bytes of files finished earlier in this run plus the bytes of
			// the current file so far, matching the maxProgress of updateSize.
			setProgress(downloadProgress + old);

			if (is == null) {
				return;
			}

			byte[] buf = new byte[8192];
			int n;
			// Each chunk is written before the cancel check, so a cancelled download leaves a
			// consistent prefix in the temporary file.
			while((n = is.read(buf)) >= 0) {
				old += n;
				setProgress(downloadProgress + old);
				os.write(buf, 0, n);
				if (isCancelled()) {
					break;
				}
			}
			try { is.close(); } catch(IOException e) {}
		}
		} finally {
			os.close();
		}
		// On cancel the file stays in the temporary folder, where the next run resumes it through
		// the Range request.
		if(!isCancelled()) {
			File localFile = new File(fileFolder, filename);
			// The old file is removed first so the target name is free for the rename.
			if(localFile.exists()) { localFile.delete(); }
			tmpFile.renameTo(localFile);
			// This advances by the declared size, not by the bytes received, so the next file's
			// progress starts from the sum of the finished sizes.
			downloadProgress += remoteFileInfo.size;
		}
	}

	/** Checks whether a file lies within the given folder or one of its subfolders. */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		// The canonical path resolves "..", "." and symbolic links, so the prefix test compares
		// real locations.
		String folderPath = folder.getCanonicalPath();
		// The trailing separator keeps a sibling with the same prefix out: "/data/maps2/a" does
		// not start with "/data/maps/", but it would start with "/data/maps".
		if(!folderPath.endsWith(File.separator)) {
			folderPath = folderPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

	/**
	 * Writes an html file with instructions and links for obtaining the files
	 * via PC to the external storage.
	 * @param updateFiles names of the files to be downloaded.
	 * @return result message for the user
	 */
	protected String writeLinks(HashSet<String> updateFiles) {
		String resultMessage;
		String filenameFull = "";
		try {
			// get application name (to build filename)
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
			CharSequence appName = pm.getApplicationLabel(ai);
			String filename = appName + "-downloads.html";
			File writeFile = new File(Environment.getExternalStorageDirectory(), filename);
			filenameFull = writeFile.getAbsolutePath();
			PrintWriter out = new PrintWriter(new FileWriter(filenameFull));
			
			// This drops everything up to the first separator after the leading one, e.g.
			// "/sdcard/maps/de" gives "maps/de".
			String sdcardFolder = fileFolder.substring(fileFolder.indexOf(File.separator, 1) + 1);
			
			Iterator<String> it = updateFiles.iterator();

			out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
			out.println("<html>");
			out.println("<head></head>");
			out.println("<body>");
			out.println(context.getString(R.string.via_pc_instructions_general, appName));
			out.println("<p/>");

			// instructions depending on the link type
			switch(offlineLinkType) {
			case LINK_TYPE_DIRECT:
			case LINK_TYPE_FILEINFO_URL:
				out.println(context.getString(R.string.via_pc_instructions_direct, appName,sdcardFolder));
				break;
			case LINK_TYPE_ZIP:
				out.println(context.getString(R.string.via_pc_instructions_zip, appName, sdcardFolder));
				if(offlineURL != null) { out.println("<p/><a href=\"" + TextUtils.htmlEncode(offlineURL) + "\">" + TextUtils.htmlEncode(offlineURL) + "</a>"); }
				break;
			}
			out.println("<p/>");

			// write files list
			if(offlineLinkType != LINK_TYPE_ZIP) {
				while(it.hasNext()) {
					String s = it.next();
					if(offlineLinkType == LINK_TYPE_DIRECT) {
						String url = this.fileURL + "/" + s;
						// The URL and the name are HTML-encoded so characters like & or quotes
						// cannot break the markup or the href attribute.
						out.println("<a href=\"" + TextUtils.htmlEncode(url) + "\">" + TextUtils.htmlEncode(s) + "</a><br/>");
					} else if(offlineLinkType == LINK_TYPE_FILEINFO_URL) {
						FileInfo fileInfo = fileRepository.getServerFileInfo(s);
						if(fileInfo.url != null) {
							out.println("<a href=\"" + TextUtils.htmlEncode(fileInfo.url) + "\">" + TextUtils.htmlEncode(s) + "</a><br/>");
						}
					}
				}
			}
			out.println("</body></html>");
			out.close();
			resultMessage = context.getString(R.string.via_pc_written, filename);
		} catch(Exception e) {
			Log.e(LOGTAG, "Could not write download links to " + filenameFull, e);
			resultMessage = context.getString(R.string.via_pc_failed);
		}
		return resultMessage;
	}

	/**
	 * Modify dialog content and trigger an update.
	 */
	protected void setProgressText(int textResource, int maxProgress) {
		// Unlike setProgress, this always publishes, so a change of text or maximum is never
		// dropped by the throttle.
		dialogContent.type = DialogContent.TYPE_PROGRESS;
		dialogContent.maxProgress = (int)(maxProgress);
		dialogContent.text = context.getString(textResource);

		// publish an empty content first, then the new one
		publishProgress(new DialogContent());
		publishProgress(dialogContent.clone());
	}

	/** Time of the last progress update. Used by setProgress to limit number
	 * of progress updates and so relieving GUI from the update load. */
	long lastProgressUpdate = 0;

	/** Modify dialog content and trigger an update, at most once per second */
	protected void setProgress(int progress) {
		dialogContent.progress = progress;

		long curTime = System.currentTimeMillis();
		// lastProgressUpdate starts at 0, so the first call always publishes. Later values are
		// dropped for up to a second, and the next published copy carries the newest value.
		if(curTime - lastProgressUpdate >= 1000) {
			lastProgressUpdate = curTime;
			publishProgress(dialogContent.clone());
		}
	}
}
