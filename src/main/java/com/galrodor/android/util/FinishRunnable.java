/*
 * Runnable that holds the activity given at construction and calls its finish method each time it
 * runs.
 */
package com.galrodor.android.util;

import android.app.Activity;

/**
 * Finishes an activity, for example when its dialog is cancelled.
 */
public class FinishRunnable implements Runnable
{
	private Activity activity;

	public FinishRunnable(Activity activity)
	{
		this.activity = activity;
	}

	public void run()
	{
		activity.finish();
	}
}
