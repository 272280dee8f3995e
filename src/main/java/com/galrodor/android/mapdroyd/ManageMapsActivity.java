/*
 * Configures the inherited file manager with map folders and download locations before calling its
 * onCreate, and adds a menu entry that updates the map root. The static start helpers launch it
 * from another activity, with or without expecting a result.
 */
package com.galrodor.android.mapdroyd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.galrodor.android.filemgr.ManageFilesActivity;

public class ManageMapsActivity extends ManageFilesActivity 
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // These inherited fields are assigned before super.onCreate runs, and both download
        // locations can be overridden with the system properties mapdroyd.fileURL and
        // mapdroyd.offlineURL.
        fileFolder = "/sdcard/MapDroyd/data";
        fileURL = System.getProperty("mapdroyd.fileURL", "http://mapdata.maps-vendor.example/1/latest");
        tmpFolder = "/sdcard/MapDroyd/tmp";
        root = MapDroydConfig.MAPS;
        offlineLinkType = 3;
        offlineURL = System.getProperty("mapdroyd.offlineURL", "http://dl.maps-vendor.example/maps/BA");
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.manage_maps, menu);
        // The manage_maps entries are inflated first, then the base class may add its own.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId()) 
        {
        case R.id.update_maps:
            update(root, true, false);
            return true;
        default:
            // Returning false leaves any other menu item unhandled by this activity.
            return false;
        }
    }
    
    /** starts this activity */
    public static void start(Activity from)
    {
        from.startActivity(new Intent(from, ManageMapsActivity.class));
    }

    /** starts this activity */
    public static void start(Activity from, int requestCode)
    {
        from.startActivityForResult(new Intent(from, ManageMapsActivity.class), requestCode);
    }
}
