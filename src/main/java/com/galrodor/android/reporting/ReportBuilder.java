/*
 * Builds a plain-text report and hands it to a mail app. registerCrashListener wraps the default
 * uncaught exception handler, so a crash report is written to private preferences before the
 * former handler runs. sendReport appends that stored text to a fresh report and removes it, so
 * each crash goes into at most one report. Activities open the dialog with showProblemReportDialog
 * and forward onCreateDialog here; its OK button calls sendReport.
 */
package com.galrodor.android.reporting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;

import com.galrodor.android.apputils.R;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Problem reports by e-mail. The report names the app and the device, holds the application's
 * extra content and the last crash: the crash listener keeps the report of an uncaught exception
 * until the next problem report has been sent.
 */
public class ReportBuilder
{
	/** Adds the application's own content to the reports. */
	public interface ExtraReportContentCreator
	{
		public void addExtraReportContent(PrintWriter writer);
	}

	/** Id of the problem report dialog, apart from the small ids of the activities' own dialogs. */
	public static final int DIALOG_PROBLEM_REPORT = 1000;

	/**
	 * Preferences file and key of the stored crash report.
	 */
	static final String PREFS = "reporting", KEY_CRASH = "crash";

	/**
	 * Static, so one creator serves every report in the process; null adds nothing.
	 */
	static ExtraReportContentCreator extraContentCreator = null;

	public static void setExtraReportContentCreator(ExtraReportContentCreator creator)
	{
		extraContentCreator = creator;
	}

	/** Keeps the report of each uncaught exception, then lets the former handler end the app. */
	public static void registerCrashListener(final Context context)
	{
		// Captured before replacing it, so the former handling still runs after the report is
		// stored.
		final Thread.UncaughtExceptionHandler former = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
			{
				public void uncaughtException(Thread thread, Throwable e)
				{
					// commit writes synchronously before the former handler runs. Each crash
					// replaces the key, so only the latest one is kept.
					context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_CRASH, createReport(context, e)).commit();
					if (former != null)
						former.uncaughtException(thread, e);
				}
			});
	}

	public static void showProblemReportDialog(Activity activity)
	{
		activity.showDialog(DIALOG_PROBLEM_REPORT);
	}

	/** The problem report dialog for its id, null for other ids. */
	public static Dialog onCreateDialog(final Activity activity, int id)
	{
		// Returning null leaves other ids to the activity's own dialogs.
		if (id != DIALOG_PROBLEM_REPORT)
			return null;
		return new AlertDialog.Builder(activity)
			.setTitle(R.string.reporter_confirm_title)
			.setMessage(R.string.problem_dialog_message)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						sendReport(activity);
					}
				})
			.setNegativeButton(R.string.close, null)
			.create();
	}

	/** Hands a mail with the report, and the kept crash report, to a mail program. */
	static void sendReport(Activity activity)
	{
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// The blank lines leave room for the user's description. The stored crash text follows the
		// new report, or nothing when none is stored.
		String text = activity.getString(R.string.mail_describe_problem) + "\n\n\n" + createReport(activity, null)
			+ prefs.getString(KEY_CRASH, "");
		// Removed as soon as the mail is handed on, whether or not the user sends it.
		prefs.edit().remove(KEY_CRASH).commit();

		Intent mail = new Intent(Intent.ACTION_SEND);
		// message/rfc822 limits the chooser to apps that handle e-mail.
		mail.setType("message/rfc822");
		mail.putExtra(Intent.EXTRA_EMAIL, new String[] { activity.getString(R.string.reporter_mail_to) });
		mail.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.reporter_mail_subject));
		mail.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(mail, activity.getString(R.string.reporter_confirm_title)));
	}

	/** The app, the device, the stack trace of crash (if not null) and the extra content. */
	static String createReport(Context context, Throwable crash)
	{
		StringWriter report = new StringWriter();
		PrintWriter writer = new PrintWriter(report);
		writer.println("*** " + context.getPackageName() + " ***");
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			writer.println("Version: " + info.versionName + " (" + info.versionCode + ")");
		}
		catch (NameNotFoundException e)
		{
			e.printStackTrace();
		}
		writer.println("Android: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + "), " + Build.MANUFACTURER + " " + Build.MODEL);
		writer.println();
		if (crash != null)
		{
			writer.println("*** Crash ***");
			crash.printStackTrace(writer);
			writer.println();
		}
		if (extraContentCreator != null)
			extraContentCreator.addExtraReportContent(writer);
		// Flushes the PrintWriter so all text is in the StringWriter before it is read.
		writer.flush();
		return report.toString();
	}
}
