/*
 * An activity base that runs a FileUpdateTask and mirrors its progress in a dialog, keeping the
 * task alive across configuration changes. updateFiles builds a task from the folder, URL and
 * offline fields and passes it to startUpdateTask, which attaches fileUpdateListener and executes
 * it. The listener turns each DialogContent into an alert (type 2), a progress dialog (type 1) or
 * no dialog (type 0), and runs onUpdateFinished when the task ends or is canceled.
 * onRetainNonConfigurationInstance detaches the task and hands it to the next instance, whose
 * onCreate reattaches the listener and rebuilds the dialog. A subclass must set fileFolder before
 * super.onCreate runs, because new File(null) throws there.
 */
package com.galrodor.android.filemgr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.File;
import java.util.HashSet;

public class SimpleFilesActivity extends Activity
{
	/**
	 * The three folder and URL fields are copied into every task that updateFiles creates, and
	 * fileFolder also roots the FileRepository.
	 */
	protected String fileFolder = null;
	protected String tmpFolder = null;
	protected String fileURL = null;
	
	/**
	 * The task reporting to this activity, or null when none runs or after it was handed to a new
	 * instance; dialog click handlers check it for null.
	 */
	protected FileUpdateTask updateTask = null;
	/**
	 * updateDialog is whatever dialog is showing for the task; progressDialog is the same object
	 * when it is a progress dialog and null otherwise, so the listener updates progress only in
	 * that case.
	 */
	protected Dialog updateDialog = null;
	protected ProgressDialog progressDialog = null;
	
	protected int offlineLinkType = 0;
	protected String offlineURL = null;
	/**
	 * Runs when the task finishes without error, after the error message is dismissed, or when the
	 * task is canceled.
	 */
	protected Runnable onUpdateFinished = null;
	
	protected FileRepository fileRepository = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	
		fileRepository = new FileRepository(new File(fileFolder));
		
		//If there was an old instance, it might have added a dialog
		updateTask = (FileUpdateTask)getLastNonConfigurationInstance();
		if(updateTask != null)
		{
			updateTask.setListener(fileUpdateListener);
			showUpdateDialog(updateTask.getDialogContent());
		}		
	}

	@Override
	protected void onDestroy()
	{
		//Clean up the update dialog (if any)
		dismissUpdateDialog();
		
		if(updateTask != null)
		{
			// The listener is detached first, so the canceled task no longer references this
			// destroyed activity.
			updateTask.setListener(null);
			updateTask.cancel(true);
			updateTask = null;
		}
	
		super.onDestroy();
	}
	
	public Object onRetainNonConfigurationInstance()
	{
		// Clearing updateTask here keeps onDestroy, which follows on a configuration change, from
		// canceling the task handed to the new instance.
		if(updateTask != null)
		{
			updateTask.setListener(null);
			Object obj = updateTask;
			updateTask = null;
			return obj;
		}
		
		return super.onRetainNonConfigurationInstance();
	}
	
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		if(hasFocus)
		{
			//Show the update dialog again when the window regains focus.
			if(updateDialog != null)
				updateDialog.show();
		}
	}

	protected void dismissUpdateDialog()
	{
		if(updateDialog != null)
			updateDialog.dismiss();
		
		// Both references are cleared even when no dialog exists, so a later listener update
		// builds a new one.
		updateDialog = null;
		progressDialog = null;
	}

	protected void showUpdateDialog(FileUpdateTask.DialogContent content)
	{
		ProgressDialog pbarDialog;
		
		// Type 2 is a question: button1 reports result 1, the optional button2 reports result 2,
		// and Cancel or the back key cancels the task.
		if(content.type == 2)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(content.text);
			builder.setCancelable(true);
			builder.setPositiveButton(content.button1,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if(updateTask != null)
								updateTask.setUserResult(1);
						}
					});
			if(content.button2 != null)
			{
				builder.setNeutralButton(content.button2,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								if(updateTask != null)
									updateTask.setUserResult(2);
							}
						});
			}
			builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if(updateTask != null)
							updateTask.cancel(true);
					}
				});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(updateTask != null)
							updateTask.cancel(true);
					}
				});
			updateDialog = builder.create();
			updateDialog.show();
		}
		else if(content.type == 1)
		{
			pbarDialog = new ProgressDialog(this);
			pbarDialog.setCancelable(true);
			// A maxProgress of 0 gives an indeterminate spinner; for example, 100 gives a
			// horizontal bar running from 0 to 100.
			if(content.maxProgress == 0)
				pbarDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			else
			{
				pbarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pbarDialog.setMax(content.maxProgress);
			}
			pbarDialog.setMessage(content.text);
			pbarDialog.hide();
			pbarDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
				new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog,int which)
				{
					if(updateTask != null)
						updateTask.cancel(true);
				}
			});
			pbarDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(updateTask != null)
							updateTask.cancel(true);
					}
				});
			// Both fields point to the same dialog so the listener can update its text, max and
			// progress later.
			updateDialog = progressDialog = pbarDialog;
			updateDialog.show();
		}
		else
			dismissUpdateDialog();
		
		if(updateDialog != null)
		{
			updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					// Comparing with the current updateDialog means that dismissing an older
					// dialog after it was replaced does not clear the newer references.
					if(dialog == updateDialog)
					{
						updateDialog = null;
						progressDialog = null;
					}
				}
			});
		}
	}
	
	protected void showMessage(String error, final Runnable onDismiss)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(error);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, null);
		AlertDialog dlg = builder.create();
		// When set, onDismiss runs on any dismissal, whether by the OK button or by canceling.
		if(onDismiss != null)
		{
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					onDismiss.run();
				}
			});
		}
		dlg.show();
	}

	/**
	 * An existing dialog is reused rather than rebuilt; only a progress dialog gets its text, max
	 * and progress refreshed, so content with progress 40 and maxProgress 100 moves the bar to 40
	 * of 100.
	 */
	FileUpdateTask.Listener fileUpdateListener = new FileUpdateTask.Listener()
	{
		public void dialogContentChanged(FileUpdateTask.DialogContent content)
		{
			if(content.type == 0)
				dismissUpdateDialog();
			else
			{
				if(updateDialog == null)
					showUpdateDialog(content);
				
				if(content.type == 1 && progressDialog != null)
				{
					progressDialog.setMessage(content.text);
					progressDialog.setMax(content.maxProgress);
					progressDialog.setProgress(content.progress);
				}
			}
		}
		
		public void onFinished(String error)
		{
			// With an error, onUpdateFinished runs only once the message dialog is dismissed;
			// without one, it runs at once.
			if(error != null)
				showMessage(error, onUpdateFinished);
			else
			{
				if(onUpdateFinished != null)
					onUpdateFinished.run();
			}
		}
		
		public void onCanceled()
		{
			// Cancellation runs the same callback but shows no message.
			if(onUpdateFinished != null)
				onUpdateFinished.run();
		}
	};
	
	///////////////////////////////////////////////////////////
	//Support for running update tasks
	
	public void startUpdateTask(FileUpdateTask task, Runnable onFinished)
	{
		// A running task is canceled and detached before it is replaced, so only the new task
		// reports to fileUpdateListener.
		if(updateTask != null)
		{
			updateTask.cancel(true);
			updateTask.setListener(null);
		}
		
		updateTask = task;
		updateTask.setListener(fileUpdateListener);
		onUpdateFinished = onFinished;
		
		// The task is executed last, after its listener and callback are in place for its first
		// updates.
		updateTask.execute();
	}


	
	//A new FileUpdateTask is created and the activity-specific settings
	//are copied from this object to the task.
	public void updateFiles(HashSet<String> requiredFiles, int updateFlags, Runnable onFinished)
	{
		// This local shadows the field; the field is set only by startUpdateTask.
		FileUpdateTask updateTask = new FileUpdateTask(getApplication(), updateFlags,
					fileFolder, tmpFolder, fileURL);
		updateTask.setOfflineLinkType(offlineLinkType);
		updateTask.setOfflineURL(offlineURL);
		
		updateTask.setRequiredFiles(requiredFiles);
		startUpdateTask(updateTask, onFinished);
	}
	
}
