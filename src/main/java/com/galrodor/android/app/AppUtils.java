/*
 * Static helpers that report whether the package manager lists this app's own package as built
 * debuggable, and the platform API level read by reflection from Build.VERSION.SDK_INT. Failures
 * never throw to the caller: a missing package logs a stack trace and yields false, and a missing
 * or unreadable field yields 3.
 */
package com.galrodor.android.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;

import java.lang.reflect.Field;

/**
 * This class contains mainly methods for application use.
 * 
 */
public class AppUtils {

	/**
	 * Checks if the app is in debug mode.
	 * 
	 * @param context the context to use
	 * 
	 * @return <code>true</code> if is in debug mode.
	 */
	public static final boolean isDebug(Context context) {
		PackageManager pm = context.getPackageManager();
		String pn = context.getPackageName();
		boolean isDebug = false;
		try {
			ApplicationInfo appI = pm.getApplicationInfo(pn, 0);
			int l = appI.flags;

			// Masking keeps only the debuggable bit, so any other flags set on the package do not
			// affect the result.
			isDebug = ((l & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		return isDebug;
	}

	/**
	 * Gets the version of the Android environment.
	 * 
	 * @return the version
	 */
	public static final int getVersion() {
		// Both catch blocks leave this value untouched, so 3 is returned whenever the reflective
		// read fails.
		int version = 3;
		Class cl = Build.VERSION.class;
		Field f = null;
		try {
			f = cl.getField("SDK_INT");
			// SDK_INT is static, so the object argument passed to getInt is ignored.
			version = f.getInt(Build.VERSION.class);
		} catch (NoSuchFieldException ex) {
			// nothing
		} catch (IllegalAccessException iex) {
			// nothing

		}

		return version;
	}
}
