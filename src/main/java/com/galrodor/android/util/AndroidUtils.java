/*
 * Provides small Android helpers. checkOnce-style methods use default SharedPreferences to tell
 * whether a key's stored value changed. The runOnCancel and finishOnCancel methods attach an
 * action to a dialog's cancel and optional negative button.
 */
package com.galrodor.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.preference.PreferenceManager;

public class AndroidUtils {
  /**
   * Returns true when the stored string for key is missing or differs from value, and stores value
   * so the same call then returns false. Example: checkOnce(ctx, "tip", "3") gives true, then
   * false on a repeat, then true again with "4". The value is saved with commit(), which writes
   * synchronously.
   */
  public static final boolean checkOnce(Context context, String key, String value) {
    boolean check = false;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String versionValue = prefs.getString(key, null);
    if (versionValue == null || !versionValue.equals(value)) {
      check = true;
      Editor editor = prefs.edit();
      editor.putString(key, value);
      editor.commit();
    }
    return check;
  }
  
  /**
   * The value is always "1", so this is true only the first time for a key while its stored value
   * stays unchanged.
   */
  public static final boolean checkOnceEver(Context context, String key) {
    return checkOnce(context, key, "1");
  }
  
  /**
   * Uses the app's versionCode as the value, so it returns true once after each version change; if
   * the package lookup fails, the value is "0".
   */
  public static final boolean checkOnceVersion(Context context, String key) {
    PackageManager pm = context.getPackageManager();
    String p = context.getPackageName();
    int versionCode = 0;
    PackageInfo pi;
    try {
      pi = pm.getPackageInfo(p, 0);
      versionCode = pi.versionCode;
    } catch(NameNotFoundException e) {
      e.printStackTrace();
    }
    
    return checkOnce(context, key, Integer.toString(versionCode));
  }

  /**
   * Makes the dialog cancelable and runs runnable on cancel. A messageId of 0 adds no negative
   * button; any other id labels a negative button that runs the same runnable.
   */
  public static void runOnCancel(AlertDialog.Builder builder, int messageId, final Runnable runnable)
  {
    OnCancelListener l = new OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        runnable.run();
      }
    };
    builder.setCancelable(true);
    builder.setOnCancelListener(l);
    if (messageId != 0) {
      OnClickListener listener = new OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          runnable.run();
        }
      };
  
      builder.setNegativeButton(messageId, listener);
    }
  }

  /**
   * Same as the builder variant but on a built dialog, so the button label is resolved through the
   * dialog's context.
   */
  public static void runOnCancel(AlertDialog dialog, int messageId, final Runnable runnable)
  {
    OnCancelListener l = new OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        runnable.run();
      }
    };
    dialog.setCancelable(true);
    dialog.setOnCancelListener(l);
    if (messageId != 0) {
      OnClickListener listener = new OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          runnable.run();
        }
      };
  
      dialog.setButton(AlertDialog.BUTTON_NEGATIVE, dialog.getContext().getString(messageId), listener);
    }
  }

  /**
   * Wraps activity in a FinishRunnable and uses it as the cancel and negative-button action.
   */
  public static void finishOnCancel(Builder builder, int messageId, Activity activity)
  {
    runOnCancel(builder, messageId, new FinishRunnable(activity));
  }

  public static void finishOnCancel(AlertDialog dialog, int messageId, Activity activity)
  {
    runOnCancel(dialog, messageId, new FinishRunnable(activity));
  }
  
}
