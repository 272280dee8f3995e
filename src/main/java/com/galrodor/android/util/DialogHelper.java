/*
 * Shows dialogs for an activity and remembers each shown dialog until it is dismissed, so
 * onDestroy() can dismiss any still open. Message and confirmation dialogs are built as
 * AutoDismissDialog and pass through showDialog(), which does the tracking.
 */
package com.galrodor.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Vector;

public class DialogHelper {
  Activity activity = null;
  Vector<Dialog> dialogs = new Vector<Dialog>();
  
  public DialogHelper(Activity activity) {
    this.activity = activity;
  }
  
  public void showDialog(Dialog dialog) {
    dialog.show();
    // The dismiss listener removes the dialog from dialogs, so only open dialogs stay tracked.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        dialogs.remove(dialog);
      }
    });
    dialogs.addElement(dialog);
  }
  
  public void showMessageDialog(CharSequence title, CharSequence message) {
    AutoDismissDialog dialog = new AutoDismissDialog(activity); 
    dialog.setOwnerActivity(activity);
    
    if (title != null)
      dialog.setTitle(title);
    
    dialog.setMessage(message);
    dialog.setCancelable(true);
    
    // A null listener still closes the dialog, since AlertDialog buttons dismiss it after
    // clicking.
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
  
    showDialog(dialog);
  }
  
  public void showConfirmationDialog(CharSequence message, final Runnable onConfirmed) {
    AutoDismissDialog dialog = new AutoDismissDialog(activity); 
    dialog.setOwnerActivity(activity);
    
    dialog.setMessage(message);
    dialog.setCancelable(true);
    
    // onConfirmed runs only for OK; Cancel, back or outside touch only close the dialog.
    dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        onConfirmed.run();
      }
    });
    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
  
    showDialog(dialog);
  }
  
  public void onDestroy() {
    if (dialogs.size() != 0) {
      // Iterates over a copy, because each dismiss can remove entries from dialogs through the
      // dismiss listener.
      Dialog[] dialog_array = dialogs.toArray(new Dialog[dialogs.size()]);
      for (int i = 0; i < dialog_array.length; i++) {
        dialog_array[i].dismiss();
      }
    }
  }

  /**
   * Exists so an AlertDialog can be built directly from a Context, since AlertDialog's own
   * constructor is protected.
   */
  class AutoDismissDialog extends AlertDialog {
    public AutoDismissDialog(Context context) {
      super(context);
    }
  }
}
