/*
 * Loads the MicroMap native library once per process and then opens its native log file, and
 * offers static helpers that write trace and info messages through MicroMapAPI under the fixed key
 * "MicroMap". On Android the library is loaded by name from the library search path. On other
 * systems a platform-named copy is read from the classpath, written to a temp file and loaded from
 * there, with the search path as fallback. logOpen runs only at the end of loadLibrary.
 */
package com.galrodor.jni.MicroMap;

import com.galrodor.debug.Debug;

public class MicroMapLoader {
    public static final int LOG_ERROR = 10;
    public static final int LOG_WARN = 30;
    public static final int LOG_INFO = 40;
    public static final int LOG_PROFILING = 45;
    /**
     * Shares the value 45 with LOG_PROFILING, so the two levels cannot be told apart by number.
     */
    public static final int LOG_API = 45;
    public static final int LOG_DEBUG = 60;
    public static final int LOG_TRACE = 70;
    protected static final String logKey = "MicroMap";

    private static final String OS_ARCH = java.lang.System.getProperty("os.arch");
    private static final String OS_NAME = java.lang.System.getProperty("os.name");
    private static final String JAVA_VENDOR = java.lang.System.getProperty("java.vendor").toLowerCase();

    /**
     * An os.arch starting with "arm", or equal to the literal "OS_ARCH", puts the log under
     * /sdcard; any other value uses the working directory, e.g. ./MicroMap.log.
     */
    private static final String LOGDIR = (OS_ARCH.startsWith("arm"))?"/sdcard": ((OS_ARCH.equals("OS_ARCH"))?"/sdcard" : ".");
    private static final String LOGFILE = LOGDIR + java.io.File.separator + "MicroMap" + ".log";

    private static boolean libLoaded = false;

    public static void loadLibrary() {
        if(!libLoaded) {
            // Set before any load attempt, so a failed load is never retried on later calls;
            // failures only reach Debug.error.
            libLoaded = true;
            String arch = OS_ARCH;
            // Every arm variant collapses to one name, e.g. "armv7l" gives MicroMapJNI-arm.
            if(arch.startsWith("arm") || arch.equals("OS_ARCH")) {
                arch = "arm";
            }
            String libname = "MicroMapJNI-" + arch;
            if(JAVA_VENDOR.contains("android")) {
                try {
                    java.lang.System.loadLibrary(libname);
                } catch(Throwable exception) {
                    Debug.error("could not load library " + libname + " (" + exception + ")");
                }
            } else {
                String libExt = ".so";
                String libPre = "lib";
                // Example: Linux on x86_64 looks for libMicroMapJNI-x86_64.so, while Windows on
                // amd64 looks for MicroMapJNI-amd64.dll.
                if(OS_NAME.startsWith("Windows")) {
                    libExt = ".dll";
                    libPre = "";
                }
                String fullname = libPre + libname + libExt;
                try {
                    // extract the bundled library to a temporary file and load it from there
                    ClassLoader cl = com.galrodor.map.geomap.feature.ebmd.EBMDNativeMapFeatureLoader.class.getClassLoader();
                    java.io.InputStream in = cl.getResourceAsStream(fullname);
                    if(in != null) {
                        java.io.File tmplib = java.io.File.createTempFile(fullname,"tmp");
                        tmplib.deleteOnExit();
                        java.io.OutputStream os = new java.io.FileOutputStream(tmplib);
                        byte[] buffer = new byte[1024];
                        int len;
                        while((len = in.read(buffer)) != -1) {
                            os.write(buffer,0,len);
                        }
                        in.close();
                        os.close();
                        java.lang.System.load(tmplib.getAbsolutePath());
                    } else {
                        // Sends a missing resource to the same search-path fallback as I/O or load
                        // errors.
                        throw new Exception("libname: " + fullname + " not found");
                    }
                } catch(Throwable e) {
                    // fall back to the library search path
                    try {
                        java.lang.System.loadLibrary(libname);
                    } catch(Throwable exception) {
                        Debug.error("could not find library " + libname + " (" + exception + ")");
                    }
                }
            }
            try {
                // Opens the log at LOG_INFO; any failure here is ignored.
                MicroMapAPI.logOpen(LOGFILE, LOG_INFO);
            } catch(Throwable exception) {}
        }
    }

    public static void logTrace(String message) {
        // Written at level 70, the highest level defined here.
        MicroMapAPI.logWrite(LOG_TRACE, logKey, message);
    }

    public static void logInfo(String message) {
        MicroMapAPI.logWrite(LOG_INFO, logKey, message);
    }
}
