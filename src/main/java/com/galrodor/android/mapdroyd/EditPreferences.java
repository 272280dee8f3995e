/*
 * Shows the preference screen defined in the preferences XML resource; the base onCreate runs
 * before addPreferencesFromResource attaches that screen to the activity.
 */
package com.galrodor.android.mapdroyd;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

/** A preference editor to set administrative preferences.
 *  <p>
 *  This class loads resource xml/preferences.xml
 */
public class EditPreferences extends PreferenceActivity 
{
    private static final String logKey = "EditPreferences";
    
    /** called on create */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(logKey, "onCreate()");
        
        addPreferencesFromResource(R.xml.preferences);
    }
}
