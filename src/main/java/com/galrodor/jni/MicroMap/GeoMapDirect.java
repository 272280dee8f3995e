/*
 * Static bridge to the MicroMap native library, which is loaded once when the class initializes;
 * it then exposes native calls for an identity check against ID, decoding into short elevation
 * arrays, feature load request handling and feature descriptions.
 */
package com.galrodor.jni.MicroMap;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoader;

public class GeoMapDirect
    {
	public static String ID = "API-1|NavDroyd";
	
    static
        {
        MicroMapLoader.loadLibrary ( );
        }
    
    /**
     * Logs an error and throws if the loaded native library rejects ID, so callers can stop before
     * using the other native methods.
     */
    public static void check() throws Exception
        {
        if (!isValidLibrary(ID))
        	{
            Debug.error("Invalid MicroMap native library. Please contact info@vendor.example.");
	        throw new Exception( "Invalid MicroMap native library. Please contact info@vendor.example.");
        	}
        }

	public static native boolean isValidLibrary ( String mId );
	
    public static native int lzmaDecode ( byte[] jBuffer, short[] jElevations );

    public static native int getElevationTile ( byte[] jBuffer, short[] jElevations );

    public static native void handleRequests ( FeatureLoader jObj, long objPtr, FeatureLoadBlock jBlock );

    public static native String getFeatureDescription ( long featurePtr, long mapPtr, String language );

    }
