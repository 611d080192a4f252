package es.cylatro.android.lib.accessibility.preference;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;

/**
 * A basic utility class to provide easy retrieval
 * of common shared preferences.
 * 
 *
 */
public class AccessiblePreferenceUtil {
	/**
	 * Get a shared preferences object named after the package that handles
	 * the MA_MAIN action plus the given suffix. If that fails, the
	 * preferences of the current package with the suffix are used, and
	 * finally the preferences of the activity, if the context is one.
	 */
	public static SharedPreferences getCommonSharedPreferencesWithName(
			final Context context, final String suffix) {
		// Three sources are tried in order, and each runs only while prefs is still null. If all
		// fail, null is returned.
		SharedPreferences prefs = null;

		try {
			final String pkgName = AccessibleActivityUtil
					.resolvePreferredActivityPackage(context,
							"es.cylatro.android.intent.action.MA_MAIN");

			// This throws if the resolved package cannot be opened. The catch then falls through
			// to the current package.
			final Context ctx = context.createPackageContext(pkgName, 0);

			prefs = ctx.getSharedPreferences(
					ctx.getPackageName() + suffix,
					Context.MODE_MULTI_PROCESS);
		} catch (Exception e) {
			Log.e("EDIT", "getCommonSharedPreferencesWithName 1 FAILED: " + e);
		}

		try {
			if (prefs == null) {
				// This fallback uses the current package name plus the suffix, in private mode.
				prefs = context.getSharedPreferences(context
						.getApplicationContext().getPackageName()
						+ suffix, Context.MODE_PRIVATE);
			}
		} catch (Exception e) {
		}

		try {
			if (prefs == null && context instanceof Activity) {
				prefs = ((Activity) context).getPreferences(Context.MODE_PRIVATE);
			}
		} catch (Exception e) {
		}

		return prefs;
	}

	/**
	 * Get the commonly utilized preferences for the app
	 */
	public static SharedPreferences getCommonSharedPreferences(
			final Context context) {
		// With this suffix the name matches the default shared preferences file, which is the
		// package name followed by "_preferences".
		return getCommonSharedPreferencesWithName(context, "_preferences");
	}

	/**
	 * Get the commonly utilized preferences for the app
	 */
	public static SharedPreferences getCommonSharedPreferences(
			final Application context) {
		return getCommonSharedPreferences(context.getApplicationContext());
	}
}
