/*
 * Turns the loader's configuration subtree into a list of absolute EBMD file paths and hands them
 * to the subclass through addFiles. Explicit "file" and "files" entries are resolved against an
 * optional "directory". Only when none of them resolves is that directory scanned for ".ebmd"
 * files, filtered by the include and exclude wildcards. The locator passed to init must be a
 * FileLocator, and the "compressShapes" flag is read after the files are added.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.util.locator.FileLocator;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.util.WildcardMatcher;

import java.io.File;
import java.util.Vector;

/**
   Base class for multi EBMD file worker thread feature loader and single file feature loaders
 */
public abstract class EBMDFeatureLoaderCommon
     extends com.galrodor.map.geomap.feature.loader.WorkerThreadFeatureLoader {

  /** configuration tree */
  protected SDFNode properties = null;

  /** file locator object */
  protected StreamLocator locator = null;

  /** list of EBMD tile file handlers */
  protected Vector ebmdFileHandlers = null;

  /** flag for compressing export shapes */
  boolean compress_shapes = false;

  /**
     create new instance of a EBMD feature loader
   */
  public EBMDFeatureLoaderCommon() {
    super();
  }

  /**
     create new instance of a EBMD feature loader
     @param name loader name
   */
  public EBMDFeatureLoaderCommon(String name) {
    super(name);
    // The no-argument constructor does not set this, but init sets it again for every instance.
    export_possible = true;
  }

  /**
     initialize loader from our subtree in the config.sdf
   */  
  public void init(SDFNode argProps, StreamLocator argLocator)
       throws Exception {

    super.init(argProps, argLocator);
    // The loader keeps its own clone of the subtree, and dispose drops it.
    this.properties = argProps.cloneSDFNode();
    this.locator = argLocator;

    // A StreamLocator that is not a FileLocator makes this cast throw ClassCastException.
    FileLocator fileLoc = (FileLocator)argLocator;

    String dirName =  properties.getString("directory",null);
    Vector fileNames = new Vector();
    String fileName = properties.getString("file",null);
    if (fileName != null) {
      // Names that cannot be resolved become null and are left out, with a warning logged by
      // getFileName.
      fileName = getFileName(fileLoc, dirName, fileName);
      if (fileName != null) {
        fileNames.addElement(fileName);
      }
    }
    Vector fileNameVec = properties.getVector("files",null);
    if (fileNameVec != null) {
      for (int i=0; i<fileNameVec.size(); i++) {
        String listedName = (String)fileNameVec.elementAt(i);
        if (listedName != null) {
          listedName = getFileName(fileLoc, dirName, listedName);
          if (listedName != null) {
            fileNames.addElement(listedName);
          }
        }
      }
    }

    String include = argProps.getString("include",null);
    String exclude = argProps.getString("exclude",null);
    WildcardMatcher inclMatcher = null;
    WildcardMatcher exclMatcher = null;
    // The wildcards apply only to the directory scan below, never to explicitly listed files.
    if (include != null) {
      inclMatcher = new WildcardMatcher(include);
    }
    if (exclude != null) {
      exclMatcher = new WildcardMatcher(exclude);
    }
    // A directory is scanned only when no explicit file resolved. For example, one missing "file"
    // with a valid "directory" still falls back to scanning it.
    if ((fileNames.size() == 0) && (dirName != null)) {
      File directory = fileLoc.getFile(dirName);
      if (directory == null) {
        Debug.error("directory '"+dirName+"' does not exist!");
      }
      else {
        // listFiles returns null when the path is not a readable directory, and that case adds
        // nothing.
        File[] children = directory.listFiles();
        if (children != null) {
          for (int i=0; i<children.length; i++) {
            File file = children[i];
            String localFileName = file.getAbsolutePath();
            // The suffix test is case-sensitive, and the wildcards match the bare file name
            // without its directory.
            if (localFileName.endsWith(".ebmd")) {
              if ((inclMatcher == null) || (inclMatcher.matches(file.getName()))) {
                if ((exclMatcher == null) || (!exclMatcher.matches(file.getName()))) {
                  fileNames.addElement(localFileName);
                }
              }
            }
          }
        }
      }
    }

    int fileNameSize = fileNames.size();
    // addFiles is not called when no file was found, so subclasses never receive an empty array.
    if (fileNameSize > 0) {
      String[] fileNamesArr = new String[fileNameSize];
      for (int i=0; i<fileNameSize; i++) {
        String listedName = (String)fileNames.elementAt(i);
        fileNamesArr[i] = listedName;
      }
      addFiles(fileNamesArr);
    }

    compress_shapes = argProps.getBoolean("compressShapes",false);

    export_possible = true;
  }

  public void dispose() {
    if (properties != null) {
      properties = null;
    }
    super.dispose();
  }

  private String getFileName(FileLocator fileLoc, String dir, String name) {
    String relFileName = name;
    // With directory "maps" and name "a.ebmd", the locator is asked for "maps" + separator +
    // "a.ebmd".
    if (dir != null) {
      relFileName = dir + File.separatorChar + relFileName;
    }
    File file = fileLoc.getFile(relFileName);
    String fullFilePath;
    if (file == null) {
      Debug.warning("could not find file '"+relFileName+"'");
      fullFilePath = null;
    }
    else {
      fullFilePath = file.getAbsolutePath();
      Debug.output("load MicroMap file '"+fullFilePath+"'");
    }
    // Null means the locator could not find the file; otherwise the absolute path is returned.
    return fullFilePath;
  }

  /**
     callback to properly handle the EBMD tile files.
     @param filenames list of the EBMD tile files (with respective full path)
   */
  protected abstract void addFiles(String[] filenames);

}
