/*
 * Turns resource names into input streams and Android bitmap images. getStream tries a network
 * URL, then the class loader if enabled, then a file under base_dir, then the asset manager, and
 * returns the first hit. Both getImage overloads wrap the decoded Bitmap in a
 * RenderImageAndroidBitmap, and the stream overload decodes whatever getStream returns. getURL
 * always returns null, and getFile wraps the path without using base_dir or assets.
 */
package com.galrodor.android.geomap.util;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.galrodor.android.geomap.render.RenderImageAndroidBitmap;
import com.galrodor.map.geomap.render.RenderImage;
import com.galrodor.map.geomap.util.locator.ResourceLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

/** Locator of resource files and objects */
public class ResourceLocatorAndroid implements ResourceLocator
{
    private static final String LOGTAG = ResourceLocatorAndroid.class.getSimpleName();

    /**
     * Prefix for both the file system and the asset lookups; when null, the disk is not searched
     * and asset names are used as given.
     */
    private String base_dir = null;
    private AssetManager assets = null;
    private boolean checkClassLoader = false;
    
    /** constructor from AssetManager 
     * @param assets AssetManager to get resource from
     */
    public ResourceLocatorAndroid(AssetManager assets)
    {
    	super();
    	this.assets = assets;
    }

    /** constructor from base directory and AssetManager
     * @param assets AssetManager to get resources from
     * @param base_dir base directory for all resources ("/sdcard/MapDroyd" or "map" or ...)
     * @param checkClassLoaderFirst check ClassLoader first
     */
    public ResourceLocatorAndroid(AssetManager assets, String base_dir, boolean checkClassLoaderFirst)
    {
    	super();
        this.base_dir = base_dir;
        this.assets = assets;
        this.checkClassLoader = checkClassLoaderFirst;
    }

    /** returns InputStream from resource name 
     * @param location resource location name
     * @return InputStream
     * @throws Exception on error
     */
    @Override
    public InputStream getStream(String location) throws Exception
    {
    	Log.d(LOGTAG, "getStream(" + location + "): base_dir=" + base_dir);
        InputStream in = null;
        if (location.startsWith("http://")) 
            in = new java.net.URL(location).openStream();
        else
        {
        	// A class loader hit is returned at once, without considering base_dir.
        	if (checkClassLoader)
        	{
                in = this.getClass().getClassLoader().getResourceAsStream(location);
                if (in != null)
                    return in;
        	}
            
            // With base_dir "map" and location "a.png", the file map/a.png is tried first, then
            // the asset "map/a.png".
            if (base_dir != null)
            {
                File f = base_dir != null ? new File(base_dir, location) : new File(location);
                // isFile is false for directories and missing paths, so those fall through to the
                // assets.
                if (f.isFile())
                    return new FileInputStream(f);
            }
            
            // With no asset manager and no earlier hit, the method returns null; AssetManager.open
            // throws instead of returning null when the asset is absent.
            if (assets != null)
            {
            	String path = (base_dir != null) ? (base_dir + '/' + location) : location;
                in = assets.open(path, AssetManager.ACCESS_STREAMING);
            }
        }
        return in;
    }
    
    /** returns RenderImage of resource to be rendered
     * @param location resource location name
     * @return RenderImage (implemented in Android) used to render 
     * @throws Exception on error
     */
    @Override
    public RenderImage getImage(String location) throws Exception
    {
        RenderImageAndroidBitmap img = null;
        InputStream in = getStream(location);
        // A null stream yields a null image, not an exception.
        if (in != null)
        {
	        try
	        {
	        BitmapFactory.Options opts = new BitmapFactory.Options();
	        // Decoding fills opts.outWidth and opts.outHeight, which become the image size.
	        Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
	        if (bitmap != null)
	            img = new RenderImageAndroidBitmap(bitmap, opts.outWidth, opts.outHeight);
	        }
	        finally
	        {
	            // The stream is closed even if decoding throws.
	            in.close();
	        }
        }
        return img;
    }
    
    /** returns RenderImage of resource to be rendered
     * @param image_data byte[] data describing image
     * @return RenderImage (implemented in Android) used to render 
     * @throws Exception on error
     */
    @Override
    public RenderImage getImage(byte[] image_data) throws Exception
    {
        Bitmap bitmap = BitmapFactory.decodeByteArray(image_data, 0, image_data.length);
        return new RenderImageAndroidBitmap(bitmap);
    }
    
    /** URLs are not supported by this locator
     * @param location resource location name
     * @return always null
     */
    @Override
    public URL getURL(String location)
    {
    	return null;
    }

    @Override
    public File getFile(String loc)
    {
        // Relative paths resolve against the process working directory.
        File file = new File(loc);
        if (file == null)
            Log.w(LOGTAG, "  file '" + loc + "' not found");
        return file;
    }
}
