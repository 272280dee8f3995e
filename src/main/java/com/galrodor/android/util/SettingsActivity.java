/*
 * Shows a preference screen built from the XML resource ids passed in its intent. The show()
 * methods start it, optionally naming the preferences file. initDefault() writes the same
 * resources' defaults into a named file.
 */
package com.galrodor.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsActivity extends PreferenceActivity {
  
  public static final String PARAM_SETTINGS_NAME = "settingName";
  public static final String PREF_RES_IDS = "prefResIds";
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Intent intent = getIntent();
    String name = intent.getStringExtra(PARAM_SETTINGS_NAME);
    // The file name must be set before the resources are added so the preferences read and write
    // that file; without it the default file is used.
    if (name != null)
      getPreferenceManager().setSharedPreferencesName(name);
  	
  	int[] ids = intent.getIntArrayExtra(PREF_RES_IDS);
  	if (ids != null) {
  	  for (int i = 0; i < ids.length; i++)
  	    addPreferencesFromResource(ids[i]);
  	}
  }
  
  public static void show(Activity context, final int[] prefIds) {
    Intent intent = new Intent(context, SettingsActivity.class);
    intent.putExtra(PREF_RES_IDS, prefIds);
    context.startActivity(intent);
  }
  
  public static void show(Activity context, String settingsName, final int[] prefIds) {
    Intent intent = new Intent(context, SettingsActivity.class);
    intent.putExtra(PREF_RES_IDS, prefIds);
    intent.putExtra(PARAM_SETTINGS_NAME, settingsName);
    context.startActivity(intent);
  }
  
  /**
   * With readAgain false, defaults are applied only if they were not set before for that file;
   * name should match the one given to show(), and prefIds must not be null.
   */
  public static void initDefault(Context context, String name, final int[] prefIds) {
    for (int i = 0; i < prefIds.length; i++)
      PreferenceManager.setDefaultValues(context, name, Context.MODE_PRIVATE, prefIds[i], false);
  }
}
