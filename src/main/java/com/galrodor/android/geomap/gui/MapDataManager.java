/*
 * An Android screen that lists map data files in an expandable list with up to three kinds of
 * groups: files already in the data directory, queued downloads, and remote files read from an
 * index at the base URL and grouped by folder. Choosing a download does not fetch anything at
 * once; it writes a small marker file in the data directory. A background thread finds a marker,
 * streams its URL into a temporary file, renames that to the final name and deletes the marker.
 * While it works it posts messages through a Handler, and each message rebuilds the adapter's
 * lists. The list is rebuilt and the thread is woken on refresh, and the thread is stopped by
 * setting its flag and notifying it in onDestroy.
 */
package com.galrodor.android.geomap.gui;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrodor.csv.CSVReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class MapDataManager
  extends ExpandableListActivity {
  
  /**
   * Prefix of the remote index URL; it also becomes the path of every remote FileInfo, so download
   * markers hold URLs built from it.
   */
  String base_url = null;
  /**
   * Directory that holds finished files, ".download" markers and ".tmp" partial files; it is
   * scanned both by the adapter and by the download thread.
   */
  String data_dir = null;
  
  public MapDataManager(String base_url, String data_dir) {
    this.base_url = base_url;
    this.data_dir = data_dir;
  }


  /**
   * Created in onCreate; context menu positions index into its group and child lists, and those
   * lists are rebuilt on every refresh.
   */
  private FileExpandableListAdapter _dataAdapter;

  private final static String logKey = "MapDataManager";
  // constant for the download agent
  private final static String DOWNLOAD_AGENT = "MapDroyd";
  
  /**
   * refresh() synchronizes on this object, so it must be created before refresh is first called.
   */
  private DownloadThread _downloadThread = null;

  // refreshes the list whenever the download thread reports progress
  private Handler _downloadUpdate = new Handler() {
    // Runs on the looper thread the handler was created with, so the download thread can trigger a
    // list rebuild without touching views itself.
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      MapDataManager.this.refresh();
    }
  };
  
  /**
   * Marker suffix: a file "x.smd.download" queues the download of "x.smd".
   */
  private final static String DOWNLOAD_SUFFIX = ".download";
  private final static String SMD_SUFFIX = ".smd";
  private final static String EBMD_SUFFIX = ".ebmd";
  /**
   * Suffix of a partly downloaded file; its length is shown as download progress and it is renamed
   * away when complete.
   */
  private final static String TEMP_SUFFIX = ".tmp";
  
  interface DownloadHandler {
    void onDownloadReady();
  }
  
  /**
   * Worker that processes the download queue one marker per pass, so a queue of three markers
   * takes three passes of the loop.
   */
  class DownloadThread
    extends Thread {
    private final static String logKey = MapDataManager.logKey + ".DownloadThread";
    
    /**
     * Minimum time in milliseconds between progress messages during one download.
     */
    private final static int UPDATE_INTERVAL = 3000;
    
    /**
     * Loop condition of run(); once set, the thread exits after finishing its current pass.
     */
    private boolean _isReady = false;
    private String _dataDir = null;
    private String _suffix = null;
    
    DownloadThread(String dataDir, String suffix) {
      _dataDir = dataDir;
      _suffix = suffix;
    }
    
    /**
     * Sets the flag before notifying, so a thread waiting in run() wakes, sees the flag and leaves
     * the loop; notify needs the monitor, hence the synchronized block.
     */
    public void ready() {
      _isReady = true;
      
      synchronized(this) { this.notify(); }
    }
    
    /**
     * Each pass scans the data directory for the first name ending in the suffix, downloads its
     * URL, then scans again; if no marker is found it waits until refresh() or ready() notifies
     * it.
     */
    public void run() {
      while (_isReady != true) {
        String path = null;
        String local = null;
        String tmp = null;

        try {
          File dataDir = new File(_dataDir);

          // A missing directory leaves path null, so the thread just waits.
          if (dataDir.isDirectory() == true) {
            String fileList[] = dataDir.list();
            for (int i = 0; i < fileList.length; i++) {
              String fileName = fileList[i];

              if (fileName.endsWith(_suffix)) {
                tmp = _dataDir + "/" + fileName;

                
                // Marker layout as written by FileInfo.download: URL, expected size, modified
                // time, one per line; only the URL is used here, the other two lines are only
                // logged.
                BufferedReader reader = new BufferedReader(new FileReader(tmp),512);
                try {
                  String url = reader.readLine();
                  Log.i(logKey, "url: " + url);

                  String data = reader.readLine();
                  Log.i(logKey, "size: " + data);

                  data = reader.readLine();
                  Log.i(logKey, "modified: " + data);

                  // download this file
                  path = url;
                  // Strips the marker suffix to get the target path, e.g. "dir/a_b.smd.download"
                  // becomes "dir/a_b.smd".
                  local = tmp.substring(0,tmp.length() - _suffix.length());
                  // Stops at the first marker; the finally block still closes the reader.
                  break;
                }
                catch (Exception e) {
                  Log.w(logKey, "problem occurred while loading local file list", e);
                }
                finally {
                  reader.close();
                }
              }
            }
          }
        }
        catch (Exception e) {
          Log.e(logKey, "error while search download files", e);
        }

        if (path != null) {
          // okay we have something to do here ...
          download(path, local);

          // The marker is deleted after download returns whether or not it succeeded, because
          // download catches its own exceptions.
          File f = new File(tmp);
          f.delete();
          
          // after the downloads let update the list
          update();

        } else {
          // nothing to do, let's wait until we get a notify ...
          try {
            Log.i(logKey, "wait");
            // A notify sent while the thread is busy downloading is not stored, but the loop
            // rescans the directory before waiting again, so markers written meanwhile are still
            // found.
            synchronized(this) { this.wait(); }
          }
          catch (InterruptedException iex) {
            Log.e(logKey, "interruped", iex);
          }
        }
      }
    }
    
    /**
     * Posts an empty message; the handler rebuilds the list on its own thread.
     */
    private void update() {
      Message msg = _downloadUpdate.obtainMessage();
      _downloadUpdate.sendMessage(msg);
    }
    
    /**
     * Streams the URL into local + ".tmp" and renames it to local at the end, so a file only
     * appears under its final name once complete; any exception is logged and the partial file is
     * left behind.
     */
    public void download(String strURL, String local) {
      try {
        Log.i(logKey, "download '" + strURL + "'");
        
        URL url = new URL(strURL);
        URLConnection conn = url.openConnection();

        conn.addRequestProperty("User-Agent", DOWNLOAD_AGENT);
        conn.connect();
        
        InputStream istream = conn.getInputStream();
        if (istream == null) {
          throw new RuntimeException("stream is null");
        }

        String localTmp = local + TEMP_SUFFIX;
        File output = new File(localTmp);
        // Marks the partial file for removal when the VM exits.
        output.deleteOnExit();
        FileOutputStream ostream = new FileOutputStream(output);

        long start = System.currentTimeMillis();
        long update = start;
        
        byte buf[] = new byte[8 * 1024];
        
        while (true) {
          int numread = istream.read(buf);
          // read returns -1 at end of stream; zero is also treated as the end.
          if (numread <= 0) { break; }
          
          ostream.write(buf,0,numread);

          long current = System.currentTimeMillis();
          
          // With the 3000 ms interval, a ten-second download sends about three progress messages,
          // each making the adapter reread the growing ".tmp" length.
          if ((current - update) > UPDATE_INTERVAL) {
            update = current;
            // send the update message ...
            update();
          }
        }
        
        try { istream.close(); }
        catch (IOException ioex) {
          Log.e(logKey, "stream error: " + ioex.getMessage(), ioex);
        }

        try { ostream.close(); }
        catch (IOException ioex) {
          Log.e(logKey, "stream error: " + ioex.getMessage(), ioex);
        }

        // Dropping ".tmp" makes the file visible in the local group, which skips ".tmp" names.
        File target = new File(local);
        
        // in case the renaming does not work we have a problem ...
        output.renameTo(target);
      }
      catch (Exception e) {
        Log.e(logKey, "could not download '" + strURL + "'", e);
      }
    }
  }
  
  
  /******************************************************/
  /********************* lifecycle **********************/
  /******************************************************/
  
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Log.i(logKey,"onCreate(" + savedInstanceState + ")");

    // The adapter constructor already runs a full refresh, including the synchronous fetch of the
    // remote index.
    _dataAdapter = new FileExpandableListAdapter(base_url,data_dir);
    setListAdapter(_dataAdapter);
    
    // Needed so a long press on a row calls onCreateContextMenu.
    registerForContextMenu(getExpandableListView());
    
    // create the download thread
    _downloadThread = new DownloadThread(data_dir,DOWNLOAD_SUFFIX);
    _downloadThread.start();
  }

  public void onRestart() {
    super.onRestart();
    Log.i(logKey,"onRestart()");
  }

  public void onStart() {
    super.onStart();
    Log.i(logKey,"onStart()");
  }

  public void onNewIntent(Intent intent) {
    Log.i(logKey,"onNewIntent()");
  }

  public void onPause() {
    Log.i(logKey,"onPause()");
    super.onPause();
  }

  public void onStop() {
    Log.i(logKey,"onStop()");
    super.onStop();
  }

  public void onDestroy() {
    // Only ends the loop; a download in progress finishes first.
    if (_downloadThread != null) {
      _downloadThread.ready();
    }

    Log.i(logKey,"onDestroy()");
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    menu.add(0,MENU_REFRESH,0,"Refresh");
    
    return true;
  }

  /**
   * Item ids shared by the options and context menus; they must differ because
   * onContextItemSelected switches on them alone.
   */
  private static final int MENU_REFRESH = 0;
  private static final int MENU_FILE_DELETE = 10;
  private static final int MENU_FILE_DOWNLOAD = 12;
  private static final int MENU_GROUP_DELETE = 21;
  private static final int MENU_GROUP_DOWNLOAD = 22;

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;

    switch(item.getItemId()) {
    case MENU_REFRESH:
      refresh();
      break;
    default:
      result = false;
    }

    return result;
  }

  
  /**
   * Decodes the packed list position; child rows offer delete when local and download otherwise,
   * and group rows do the same based on the group's local flag.
   */
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

    long packedPos = info.packedPosition;
    int groupPos = ExpandableListView.getPackedPositionGroup(packedPos);
    int type = ExpandableListView.getPackedPositionType(packedPos);

    if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
      int childPos = ExpandableListView.getPackedPositionChild(packedPos);
      FileInfo fileInfo = (FileInfo) _dataAdapter.getChild(groupPos,childPos);

      menu.setHeaderTitle(fileInfo.name);

      // Entries in the download group are local marker files, so deleting one removes its marker
      // and takes it off the queue.
      if (fileInfo.isLocal()) {
        menu.add(0,MENU_FILE_DELETE,0,"delete file");
      } else {
        menu.add(0,MENU_FILE_DOWNLOAD,0,"download file");
      }
    }
    else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
      GroupInfo groupInfo = (GroupInfo) _dataAdapter.getGroup(groupPos);

      menu.setHeaderTitle(groupInfo.name);

      if (groupInfo.isLocal()) {
        menu.add(0,MENU_GROUP_DELETE,0,"delete all files");
      } else {
        menu.add(0,MENU_GROUP_DOWNLOAD,0,"download all");
      }
    } 
  }


  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result = true;

    // targetView is the row built by getChildView or getGroupView, which is why the casts to the
    // row view classes hold.
    ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

    switch (item.getItemId()) {
    case MENU_FILE_DELETE:
    {
      FileInfo fileInfo = ((FileInfoView) info.targetView).getFileInfo();
      _dataAdapter.delete(fileInfo);
      break;
    }
    case MENU_FILE_DOWNLOAD:
    {
      FileInfo fileInfo = ((FileInfoView) info.targetView).getFileInfo();
      _dataAdapter.download(fileInfo);
      break;
    }
    case MENU_GROUP_DELETE:
    {
      GroupInfo groupInfo = ((GroupInfoView) info.targetView).getGroupInfo();
      // delete all files of the group
      _dataAdapter.delete(groupInfo);
      break;
    }
    case MENU_GROUP_DOWNLOAD:
    {
      GroupInfo groupInfo = ((GroupInfoView) info.targetView).getGroupInfo();
      // register all files of the group for downloading
      _dataAdapter.download(groupInfo);
      break;
    }
    default:
      result = false;
    }

    // Rebuilds the lists and wakes the download thread so newly written markers are processed.
    if (result == true) {
      // refresh the data
      refresh();
    }
    
    return result;
  }
  
  
  /******************************************************/
  /***************** additional methods *****************/
  /******************************************************/

  void refresh() {
    _dataAdapter.refresh();
    
    // notify requires holding the thread's monitor, hence the synchronized block.
    synchronized(_downloadThread) { _downloadThread.notify(); }
  }
  
  /********************************************************/
  
  public class FileInfo {

    /**
     * Display name derived by getChildName.
     */
    public String name;
    /**
     * Bytes present so far; equals totalSize except for queued downloads, where it is the ".tmp"
     * length.
     */
    public long currentSize = 0;
    public long totalSize = 0;
    /**
     * Milliseconds since the epoch; -1 until set.
     */
    public long modified = -1;
    
    /**
     * Directory for local entries, base URL for remote entries.
     */
    private String _path;
    private String _fileName;
    
    private boolean _local;

    FileInfo(String path, String fileName, boolean local) {
      _path = path;
      _fileName = fileName;
      
      _local = local;
    }

    boolean isLocal() {
      return _local;
    }

    /**
     * Only local entries are deleted; remote ones ignore the call.
     */
    void delete() {
      if (_local == true) {
        Log.i(logKey, "delete file " + _fileName);

        File localFile = new File(_path,_fileName);

        localFile.delete();

        Toast.makeText(MapDataManager.this, _fileName + " deleted", Toast.LENGTH_SHORT).show();
      }
    }

    /**
     * Queues a remote file by writing a marker whose name replaces '/' with '_', e.g.
     * "europe/de.smd" gives "europe_de.smd.download", so the finished file becomes
     * "europe_de.smd"; local entries ignore the call.
     */
    void download() {
      if (_local == false) {
        String localName = _fileName.replace('/','_');
        localName = localName + DOWNLOAD_SUFFIX;
        
        // create a local file for this resource ...
        String fileName = data_dir + "/" + localName;

        Log.i(logKey, "register file " + _path + "/" + _fileName + " for downloading");

        try {
          // Writing to an existing marker name replaces it, so queuing the same file twice leaves
          // one marker.
          PrintWriter ostream = new PrintWriter(fileName);
          ostream.print(_path);
          ostream.print('/');
          // The file name part is URL-encoded as UTF-8 before being joined to the base path.
          ostream.println(URLEncoder.encode(_fileName, "UTF-8"));
          ostream.println(totalSize);
          ostream.println(modified);
          ostream.close();
        }
        catch (Exception e) {
          Log.e(logKey, "could not create file '" + fileName + "'", e);
        }
      }
    }

    public String toString() {
      StringBuffer buffer = new StringBuffer();

      buffer.append("path: "); buffer.append(_path);
      buffer.append(", file: "); buffer.append(_fileName);

      buffer.append(", modified: "); buffer.append(modified);

      buffer.append(", size: "); buffer.append(currentSize);
      buffer.append("("); buffer.append(totalSize); buffer.append(")");

      buffer.append(", local: "); buffer.append((_local ? "yes" : "no"));

      return buffer.toString();
    }
  }

  public class GroupInfo {
    public String description;

    public String name;
    public long files = 0;
    public long size = 0; 
    
    /**
     * Index of this group in the adapter's lists; valid only until the next refresh rebuilds them.
     */
    private int _pos;
    private boolean _local;

    GroupInfo(int pos, boolean local) {
      _pos = pos;
      _local = local;
    }
    
    int getPosition() {
      return _pos;
    }
    
    boolean isLocal() {
      return _local;
    }

    public String toString() {
      StringBuffer buffer = new StringBuffer();

      buffer.append("description: "); buffer.append(description);
      buffer.append(", files: "); buffer.append(files);
      buffer.append(", size: "); buffer.append(size);
      buffer.append(", pos: "); buffer.append(_pos);
      buffer.append(", local: "); buffer.append((_local ? "yes" : "no"));

      return buffer.toString();
    }
  }

  /********************************************************/

  public class FileExpandableListAdapter
    extends BaseExpandableListAdapter {
    
    /**
     * Parallel lists: the children of groupData entry i are childData entry i, and GroupInfo
     * positions index both.
     */
    List<GroupInfo> groupData = new ArrayList<GroupInfo>();
    List<List<FileInfo>> childData = new ArrayList<List<FileInfo>>();
    
    private String dataDir;
    private String _baseURL;

    public FileExpandableListAdapter(String baseURL, String dir) {
      super();

      _baseURL = baseURL;
      dataDir = dir;
      
      refresh();
    }
    
    /**
     * Rebuilds from scratch in a fixed order: local group, download group, then remote groups
     * sorted by name; empty local and download groups are left out.
     */
    public void refresh() {
      groupData.clear();
      childData.clear();
      
      addLocalFiles("My Files");
      addDownloadFiles("Downloads");
      
      addRemoteFiles();
      
      notifyDataSetChanged();
    }
    
    public void delete(FileInfo fileInfo) {
      fileInfo.delete();
    }
    
    /**
     * Deletes every child of the group at its stored position.
     */
    public void delete(GroupInfo groupInfo) {
      List<FileInfo> files = childData.get(groupInfo.getPosition());
      
      int count = files.size();
      for (int i = 0; i < count; i++) {
        files.get(i).delete();
      }
    }
    
    public void download(FileInfo fileInfo) {
      fileInfo.download();
    }

    /**
     * Writes one marker for each child of the group; local children ignore the call.
     */
    public void download(GroupInfo groupInfo) {
      List<FileInfo> files = childData.get(groupInfo.getPosition());
      
      int count = files.size();
      for (int i = 0; i < count; i++) {
        files.get(i).download();
      }
    }
    
    /**
     * Example: "europe/germany" becomes "europe, germany".
     */
    private String getGroupName(String groupOrg) {
      return groupOrg.replace("/",", ");
    }
    
    /**
     * Strips ".download" first, then one map suffix, then turns underscores into commas, e.g.
     * "europe_de.smd.download" becomes "europe, de".
     */
    private String getChildName(String childNameOrg) {
      String childName = childNameOrg;
      
      // strip download file suffix
      if (childName.endsWith(DOWNLOAD_SUFFIX)) {
        childName = childName.substring(0,childName.length() - DOWNLOAD_SUFFIX.length());
      }
      
      // strip map file suffix
      if (childName.endsWith(SMD_SUFFIX)) {
        childName = childName.substring(0,childName.length() - SMD_SUFFIX.length());
      } else if (childName.endsWith(EBMD_SUFFIX)) {
        childName = childName.substring(0,childName.length() - EBMD_SUFFIX.length());
      }
      
      return childName.replace("_",", ");
    }

    private void addLocalFiles(String name) {
      // The position is the current group count, so if this group is removed again the next group
      // receives the same index and positions stay consistent.
      GroupInfo info = new GroupInfo(groupData.size(),true);

      List<FileInfo> children = new ArrayList<FileInfo>();

      groupData.add(info);
      childData.add(children);

      info.name = name;
      info.size = 0;
      info.files = 0;

      try {
        File dataDir = new File(this.dataDir);
        
        if (dataDir.isDirectory() == true) {
          String fileList[] = dataDir.list();
          for (int i = 0; i < fileList.length; i++) {
            String fileName = fileList[i];
            
            // ignore some type of files
            if ((fileName.endsWith(TEMP_SUFFIX) == true) || (fileName.endsWith(DOWNLOAD_SUFFIX) == true)) {
              continue;
            }
            
            FileInfo child = new FileInfo(this.dataDir,fileName,true);
            child.name = getChildName(fileName);
            
            File file = new File(dataDir,fileName);

            child.totalSize = file.length();
            child.currentSize = child.totalSize;

            child.modified = file.lastModified();

            children.add(child);

            // update parent information
            info.size += child.totalSize;
            info.files++;
          }
        } else {
          Log.w(logKey, this.dataDir + " is not a directory");
        }
      }
      catch (Exception e) {
        Log.w(logKey, "problem occurred while loading local file list", e);
      }
      
      // check if we have local files ...
      if (info.size <= 0) {
        // remove the elements
        groupData.remove(info);
        childData.remove(children);
      }
    }
    
    /**
     * Lists queued downloads; each child keeps the marker file name, so its delete removes the
     * marker.
     */
    private void addDownloadFiles(String name) {
      GroupInfo info = new GroupInfo(groupData.size(),true);

      List<FileInfo> children = new ArrayList<FileInfo>();

      groupData.add(info);
      childData.add(children);

      info.name = name;
      info.size = 0;
      info.files = 0;
      
      try {
        File dataDir = new File(this.dataDir);
        
        if (dataDir.isDirectory() == true) {
          String fileList[] = dataDir.list();
          for (int i = 0; i < fileList.length; i++) {
            String fileName = fileList[i];
            
            if (fileName.endsWith(DOWNLOAD_SUFFIX)) {
              String baseName = fileName.substring(0,fileName.length() - DOWNLOAD_SUFFIX.length());
              
              FileInfo child = new FileInfo(this.dataDir,fileName,true);
              child.name = getChildName(fileName);

              BufferedReader reader = new BufferedReader(new FileReader(this.dataDir + "/" + fileName),512);
              try {
                String data = null;
                
                data = reader.readLine();
                Log.i(logKey, "url: " + data);

                data = reader.readLine();
                Log.i(logKey, "size: " + data);
            
                // An unreadable size or modified line is logged and the child is still added with
                // the values read so far.
                child.totalSize = Long.valueOf(data);
                child.currentSize = 0;
                
                String tmp = this.dataDir + "/" + baseName + TEMP_SUFFIX;
                Log.v(logKey, "check tmp file " + tmp);
                
                // A missing ".tmp" file has length 0, so a download that has not started shows
                // zero progress.
                File tmpFile = new File(tmp);
                if (tmpFile != null)
                  child.currentSize = tmpFile.length();
                
                data = reader.readLine();
                Log.i(logKey, "modified: " + data);
                child.modified = Long.valueOf(data);
              }
              catch (Exception e) {
                Log.e(logKey, "error reading link info", e);
              }
              finally {
                try { reader.close(); }
                catch (IOException ioex) {
                  Log.e(logKey, "stream error: " + ioex.getMessage(), ioex);
                }
              }

              children.add(child);

              // update parent information
              info.size += child.totalSize;
              info.files++;
            }
          }
        } else {
          Log.w(logKey, this.dataDir + " is not a directory");
        }
      }
      catch (Exception e) {
        Log.w(logKey, "problem occurred while loading local file list", e);
      }

      // check if we have download files ...
      if (info.size <= 0) {
        // remove the elements
        groupData.remove(info);
        childData.remove(children);
      }
    }
    // helper for remote file list
    private void addRemoteFiles() {
      TreeMap<String,TreeMap<String, FileInfo>> data = new TreeMap<String,TreeMap<String, FileInfo>>();

      // read remote file list from the internet
      try {
        URL url = new URL(_baseURL + "/index.en.txt");
        URLConnection conn = url.openConnection();

        // tell them I am okay ...
        conn.setRequestProperty("User-Agent", DOWNLOAD_AGENT);

        // parse the list with a simple CSV reader
        CSVReader reader = new CSVReader(conn.getInputStream(), false);

        while (true) {
          // A negative result from nextRecord ends the list; otherwise the row's fields are copied
          // into an array.
          String nextLine[] = reader.nextRecord() < 0 ? null : new String[reader.getDataSize()];
          for (int i = 0; nextLine != null && i < nextLine.length; i++) nextLine[i] = reader.getData(i);

          if (nextLine == null)
            break;

          // Rows with any other field count are skipped.
          if (nextLine.length == 3) {
            String group = "---";
            String child = nextLine[0];

            FileInfo fileInfo = new FileInfo(_baseURL,nextLine[0],false);

            int pos = nextLine[0].lastIndexOf('/');
            // A path with no slash, or only a leading one, goes to group "---" and keeps its raw
            // path as its name.
            if (pos > 0) {
              group = getGroupName(nextLine[0].substring(0,pos));
              child = getChildName(nextLine[0].substring(pos + 1));
            }

            fileInfo.name = child;    
            fileInfo.totalSize = Long.parseLong(nextLine[1]);
            fileInfo.currentSize = fileInfo.totalSize;
            
            // Example: 1300000000 seconds becomes 1300000000000 milliseconds, the unit expected by
            // DateUtils.formatDateTime.
            fileInfo.modified = 1000 * Long.parseLong(nextLine[2]); // remote modified is in seconds

            if (data.containsKey(group) == false) {
              // this group is not known yet ...
              data.put(group,new TreeMap<String, FileInfo>());
            }
            
            // add this child
            data.get(group).put(child,fileInfo);
          }
        }
      }
      catch (Exception e) {
        Log.w(logKey, "problem occurred while loading remote file list", e);
        // Any failure drops all remote groups for this refresh; the local groups already added
        // remain.
        return;
      }

      // create the tree
      Iterator<String> i = data.keySet().iterator();
      while (i.hasNext()) {
        String group = i.next();

        // Remote groups are not local, so their context menu offers "download all".
        GroupInfo info = new GroupInfo(groupData.size(),false);
        List<FileInfo> children = new ArrayList<FileInfo>();

        groupData.add(info);
        childData.add(children);

        
        info.name = group;
        info.size = 0;
        info.files = 0;

        Iterator<FileInfo> j = data.get(group).values().iterator();
        while (j.hasNext()) {
          FileInfo fileInfo = j.next();

          children.add(fileInfo);

          info.size += fileInfo.totalSize;
          info.files++;
        }
      }
    }
    @Override
    public Object getChild(int groupPosition, int childPosition) {
      Object result = childData.get(groupPosition).get(childPosition); 
      return result;
    }

    /**
     * Ids are plain positions; hasStableIds below reports them as stable.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
      // we do not use a hash here
      return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
      int result = childData.get(groupPosition).size();
      return result;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
      // A new row view is built on every call and convertView is not reused.
      FileInfo fileInfo = (FileInfo) getChild(groupPosition,childPosition);
      FileInfoView view = new FileInfoView(MapDataManager.this,fileInfo);

      return view;
    }

    @Override
    public Object getGroup(int groupPosition) {
      Object result = groupData.get(groupPosition);
      return result;
    }

    @Override
    public int getGroupCount() {
      int result = groupData.size();
      return result;
    }

    @Override
    public long getGroupId(int groupPosition) {
      // we do not use a hash here
      return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
      GroupInfo groupInfo = (GroupInfo) getGroup(groupPosition);
      GroupInfoView view = new GroupInfoView(MapDataManager.this,groupInfo);

      return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
      // we need to provide selection to react on long click enent ...
      return true;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }
  }
  
  /**
   * Row view for one file: the name, then a line with the modified date and time and the size.
   */
  private class FileInfoView extends LinearLayout {
    private FileInfo _fileInfo;
    
    private TextView _nameView;
    private TextView _detailView;

    public FileInfoView(Context context, FileInfo info) {
      super(context);
      
      _fileInfo = info;
      this.setOrientation(LinearLayout.VERTICAL);

      _nameView = new TextView(context);
      _nameView.setText(info.name);

      this.addView(_nameView, new LinearLayout.LayoutParams(
          LayoutParams.FILL_PARENT, 
          LayoutParams.WRAP_CONTENT));

      _nameView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
      _nameView.setPadding(36, 0, 0, 0);
      _nameView.setTextSize(16);

      _detailView = new TextView(context);

      String totalSize = Formatter.formatFileSize(context,info.totalSize);
      String currentSize = "";
      
      // Shows "current / total" only while they differ, e.g. a queued download with no ".tmp" yet
      // shows "0 B / total"; local and remote files show the total alone.
      if (info.currentSize != info.totalSize) {
        currentSize = Formatter.formatFileSize(context,info.currentSize);
        currentSize = currentSize + " / ";
      }
      
      _detailView.setText(
          DateUtils.formatDateTime(context,info.modified,
              DateUtils.FORMAT_SHOW_DATE | 
              DateUtils.FORMAT_SHOW_TIME) + 
          ",    " + currentSize + totalSize);

      this.addView(_detailView, new LinearLayout.LayoutParams(
          LayoutParams.FILL_PARENT, 
          LayoutParams.WRAP_CONTENT));

      _detailView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
      _detailView.setPadding(36, 0, 0, 0);
      _detailView.setTextSize(12);
    }
    
    /**
     * Read by onContextItemSelected to find the file behind a long-pressed row.
     */
    FileInfo getFileInfo() {
      return _fileInfo;
    }
  }
  
  /**
   * Row view for a group: its name in larger text, then the file count and summed size.
   */
  private class GroupInfoView extends LinearLayout {
    private GroupInfo _groupInfo;
    private TextView _nameView;
    private TextView _detailView;

    public GroupInfoView(Context context, GroupInfo info) {
      super(context);
      
      _groupInfo = info;

      this.setOrientation(LinearLayout.VERTICAL);

      _nameView = new TextView(context);
      _nameView.setText(info.name);

      this.addView(_nameView, new LinearLayout.LayoutParams(
          LayoutParams.FILL_PARENT, 
          LayoutParams.WRAP_CONTENT));

      _nameView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
      _nameView.setPadding(36, 0, 0, 0);
      _nameView.setTextSize(20);

      _detailView = new TextView(context);
      _detailView.setText(info.files + " files, " + 
          Formatter.formatFileSize(context,info.size));
      
      this.addView(_detailView, new LinearLayout.LayoutParams(
          LayoutParams.FILL_PARENT, 
          LayoutParams.WRAP_CONTENT));

      _detailView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
      _detailView.setPadding(36, 0, 0, 0);
      _detailView.setTextSize(12);
    }
    
    GroupInfo getGroupInfo() {
      return _groupInfo;
    }
  }
}
