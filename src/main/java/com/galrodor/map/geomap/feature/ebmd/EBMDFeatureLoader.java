package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.util.io.BitReader;

/**
   Worker thread feature loader for EBMD files
 */
public class EBMDFeatureLoader extends com.galrodor.map.geomap.feature.ebmd.EBMDFeatureLoaderBase {

  /**
     create new instance of the EBMD feature loader
   */
  public EBMDFeatureLoader() {
    super();
  }

  /**
     create new instance of the EBMD feature loader
     @param name name of the loader
   */
  public EBMDFeatureLoader(String name) {
    super(name);
  }

  /**
     @param filenames names of the EBMD tile files
   */
  public void addFiles(String[] filenames) {
    for (int i=0;i<filenames.length;i++) {
      String fileName = filenames[i];
      if (fileName != null) {
        // Failures are caught per file, so the remaining files are still processed.
        try {
          Debug.output("EBMDFeatureLoader: add file "+fileName);

          BitReader reader = EBMDBitReaderFactory.get(locator,fileName);

          EBMDConfig config = new EBMDConfig();
          config.init(reader);

          // init consumed the header, so the reader is rewound to bit 0 before the handler
          // receives it.
          reader.seekBit(0);

          EBMDFileHandler handler = null;
          // Versions 0.0 to 0.4 share one handler, and 0.5 and 0.6 each have their own. Any other
          // version is logged and the file is skipped.
          if ((config.majorVersion == 0) && (config.minorVersion <= 4)) {
            handler = new EBMDFileHandlerV04(this,fileName,reader);
          }
          else if ((config.majorVersion == 0) && (config.minorVersion == 5)) {
            handler = new EBMDFileHandlerV05(this,fileName,reader);
          }
          else if ((config.majorVersion == 0) && (config.minorVersion == 6)) {
            handler = new EBMDFileHandlerV06(this,fileName,reader);
          }
          else {
            handler = null;
            Debug.error("No support of EBMD "+config.getVersion());
          }
          if (handler != null) {
            // The handler is registered only after its init succeeds.
            handler.init(properties,locator);
            addFileHandler(handler);
          }
        }
        catch (Exception e) {
          Debug.error("could not initialize ebmd file handler for '"+fileName+"'");
          e.printStackTrace();
        }
      }
    }
  }
}
