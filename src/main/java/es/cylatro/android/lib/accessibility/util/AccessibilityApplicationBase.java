/*
 * Serves as the application object that installs a process-wide crash handler, appends stack
 * traces to a private crash log when manifest metadata turns that on, and copies prefixed metadata
 * entries into shared preferences once per key. Static helpers reach the running instance through
 * an Activity's or Service's getApplication() and read or write per-process flags (virtual
 * keyboard, expiration time, self-voiced). They return defaults for any other Context or when the
 * cast fails. Crash logging depends on onCreate having run, since onCreate both hooks the handler
 * and reads the enabling flag; onTerminate force-releases the shared global wrapper.
 */
package es.cylatro.android.lib.accessibility.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

public class AccessibilityApplicationBase extends Application {

	/**
	 * Opened through openFileOutput, so the log lives in this app's private files directory.
	 */
	public static final String CRASH_LOG_FILENAME = "crash.log";
	/**
	 * AccessibilityGlobalWrapper.create stores its single shared instance here and release may
	 * clear it; onTerminate releases whatever is still set.
	 */
	public AccessibilityGlobalWrapper globalWrapper = null;
	/**
	 * The handler that was in place before onCreate replaced it; ErrorLogExceptionHandler forwards
	 * to it after logging, so normal crash handling still happens.
	 */
	private Thread.UncaughtExceptionHandler originalExceptionHandler = null;

	/**
	 * Set on the first uncaught exception, so another one arriving later, or re-entering while
	 * logging, returns without writing a second entry.
	 */
	private boolean crashing = false;
	private boolean bVirtualKeyboardActive = false;
	private boolean bCrashLogEnabled = false;
	/**
	 * -1 is also what getExpirationTime returns when the context cannot be resolved.
	 */
	private long expirationTime = -1;
	/**
	 * Only read in this class, so isSelfVoicedApp reports true.
	 */
	private boolean bSelfVoiced = true;

	/**
	 * The rest of a metadata key after this prefix is the preference name, e.g.
	 * "cfoverridesetting:speed" writes preference "speed".
	 */
	private final static String SETTING_OVERRIDE_PREFIX = "cfoverridesetting:";

	private class ErrorLogExceptionHandler implements Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread th, Throwable ex) {
			if (crashing)
				return;

			crashing = true;
			// Logs first and then delegates, because the original handler usually ends the
			// process.
			addToCrashLog(AccessibilityApplicationBase.this, ex);
			originalExceptionHandler.uncaughtException(th, ex);
		}
	}

	/**
	 * Each call appends a banner with the current date, SDK level and incremental build, and
	 * manufacturer, model and product, followed by the stack trace. It does nothing on null
	 * arguments or when cf:crashReport was off. Any I/O error is logged and swallowed, so a failed
	 * write never throws out of the crash handler.
	 */
	public void addToCrashLog(Application app, Throwable ex) {
		if ((app == null) || (ex == null))
			return;

		if (bCrashLogEnabled) {
			try {
				// Locks on the application object so entries written by concurrent threads do not
				// interleave in the file.
				synchronized (app) {
					// MODE_APPEND keeps earlier entries instead of truncating the file.
					FileOutputStream fos = openFileOutput(CRASH_LOG_FILENAME, MODE_PRIVATE | MODE_APPEND);
					PrintWriter pw = new PrintWriter(fos);
					final String timeString = new Date().toString();
					final String versionInfo = Build.VERSION.SDK_INT + " - " + Build.VERSION.INCREMENTAL;
					final String deviceInfo = Build.MANUFACTURER + ", " + Build.MODEL + ", " + Build.PRODUCT;
					pw.write( "\n\n======================================================\n" + timeString + "\n" + versionInfo + "\n" + deviceInfo + "\n======================================================\n\n" );
					ex.printStackTrace(pw);
					pw.flush();
					pw.close();
				}
			} catch (Exception e) {
				Log.e("EDIT", "EXCEPTION WRITING CRASH LOG: "+e);
			}
		}
	}

	/**
	 * Delegates to the service's application. If that application is not this class, the cast
	 * exception is swallowed and nothing is logged.
	 */
	public static void addToCrashLog(Service service, Throwable ex) {
		if (service == null)
			return;

		try {
			AccessibilityApplicationBase origApp = (AccessibilityApplicationBase) service.getApplication();
			origApp.addToCrashLog(origApp, ex);
		} catch (Exception e) {}
	}

	/**
	 * Same as the Service overload, resolving the application through the activity.
	 */
	public static void addToCrashLog(Activity activity, Throwable ex) {
		if (activity == null)
			return;

		try {
			AccessibilityApplicationBase origApp = (AccessibilityApplicationBase) activity.getApplication();
			origApp.addToCrashLog(origApp, ex);
		} catch (Exception e) {}
	}

	/**
	 * Dispatches on the concrete Context type. An Application or any other Context is ignored.
	 */
	public static void contextAddToCrashLog(Context context, Throwable ex) {
		if (context != null && (ex != null)) {
			try {
				if (context instanceof Activity) {
					addToCrashLog((Activity)context, ex);
				} else if (context instanceof Service) {
					addToCrashLog((Service)context, ex);
				}
			} catch (Exception e) {}
		}
	}


	@Override
	public void onCreate() {
		super.onCreate();

		// Must be read before our handler is installed, so the chain can still forward to it.
		originalExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new ErrorLogExceptionHandler());

		// Apply the settings
		try {
			PackageManager pm = getPackageManager();
			// GET_META_DATA is required, or ai.metaData comes back null.
			ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;

			// Crash logging stays off unless the metadata sets cf:crashReport to true. With no
			// metadata at all, bundle is null, the exception is caught below, and every default
			// stays as it is.
			bCrashLogEnabled = bundle.getBoolean("cf:crashReport", false);
			
			// Overrides some settings with the values from the APK metadata, only once per setting
			final SharedPreferences prefs = AccessiblePreferenceUtil.getCommonSharedPreferences(this);
			if (prefs != null) {
				boolean bChanged = false;
				SharedPreferences.Editor editor = prefs.edit();
				
				for (String key: bundle.keySet()) {
					if (key.startsWith(SETTING_OVERRIDE_PREFIX)) {
						final String settingKey = key.substring(SETTING_OVERRIDE_PREFIX.length());
						// Marker preference, e.g. "already_changed_speed". It records that this
						// key was already overridden, so a later launch leaves the value alone
						// even if it changed since.
						final String settingAlreadyChangedKey = "already_changed_"+settingKey;
						
						// If it has already been overridden, don't override it again.
						if (!prefs.getBoolean(settingAlreadyChangedKey, false)) {
							Object value = bundle.get(key);
							
							Log.i("EDIT", "Overriding setting: "+settingKey+ " "+value);
							// Only String and Boolean values are written and marked. Values of any
							// other type are logged above but neither stored nor marked.
							if (value instanceof String) {
								editor.putString(settingKey, (String)value);
								editor.putBoolean(settingAlreadyChangedKey, true);
								bChanged = true;
							} else if (value instanceof Boolean) {
								editor.putBoolean(settingKey, (Boolean)value);
								editor.putBoolean(settingAlreadyChangedKey, true);
								bChanged = true;
							}
						} else {
							Log.i("EDIT", "Setting already overridden: "+settingKey);
						}
					}
				}
				
				// One apply commits all overrides and markers together, asynchronously. It is
				// skipped when nothing changed.
				if (bChanged) {
					editor.apply();
				}
			}
		} catch (Exception e) {
			// Any error while reading the settings
		}
	}
	
    @Override
    public void onTerminate() {
        // Forces the engines to shut down even if references remain. release(null, ...) does not
        // clear this field, hence the explicit null that follows.
        if (globalWrapper != null) {
            globalWrapper.release(null, true);
            globalWrapper = null;
        }
        super.onTerminate();
    }
	
	/**
	 * Like the getters below, only Activity and Service contexts reach the application. Other
	 * contexts and failed casts are silently ignored.
	 */
	public static void setVirtualKeyboardActive(Context context, boolean bEnable) {
		if (context == null)
			return;
			
		try {
			if (context instanceof Activity) {
				AccessibilityApplicationBase app = (AccessibilityApplicationBase)(((Activity)context).getApplication());
				app.bVirtualKeyboardActive = bEnable;
			} else if (context instanceof Service) {
				AccessibilityApplicationBase app = (AccessibilityApplicationBase)(((Service)context).getApplication());
				app.bVirtualKeyboardActive = bEnable;
			}
		} catch (Exception e) {}
	}

	public static boolean isVirtualKeyboardActive(Context context) {
		if (context == null)
			return false;
			
		try {
			if (context instanceof Activity) {
				AccessibilityApplicationBase app = (AccessibilityApplicationBase)(((Activity)context).getApplication());
				return app.bVirtualKeyboardActive;
			} else if (context instanceof Service) {
				AccessibilityApplicationBase app = (AccessibilityApplicationBase)(((Service)context).getApplication());
				return app.bVirtualKeyboardActive;
			}
		} catch (Exception e) {}
		
		return false;
	}

	/**
	 * Reports the cf:crashReport value read in onCreate, or false if the application cannot be
	 * resolved.
	 */
	public static boolean isCrashReportEnabled(Context context) {
		if (context == null)
			return false;
			
		try {
			if (context instanceof Activity) {
				AccessibilityApplicationBase app = (AccessibilityApplicationBase)(((Activity)context).getApplication());
				return app.bCrashLogEnabled;
			} else if (context instanceof Service) {
				AccessibilityApplicationBase app = (AccessibilityApplicationBase)(((Service)context).getApplication());
				return app.bCrashLogEnabled;
			}
		} catch (Exception e) {}
		
		return false;
	}

	public static long getExpirationTime(Context context) {
		if (context == null)
			return -1;
			
		try {
			if (context instanceof Activity) {
				AccessibilityApplicationBase app = (AccessibilityApplicationBase)(((Activity)context).getApplication());
				return app.expirationTime;
			} else if (context instanceof Service) {
				AccessibilityApplicationBase app = (AccessibilityApplicationBase)(((Service)context).getApplication());
				return app.expirationTime;
			}
		} catch (Exception e) {}
		
		return -1;
	}

	public static void setExpirationTime(Context context, long newExpirationTime) {
		if (context == null)
			return;
			
		try {
			if (context instanceof Activity) {
				AccessibilityApplicationBase app = (AccessibilityApplicationBase)(((Activity)context).getApplication());
				app.expirationTime = newExpirationTime;
			} else if (context instanceof Service) {
				AccessibilityApplicationBase app = (AccessibilityApplicationBase)(((Service)context).getApplication());
				app.expirationTime = newExpirationTime;
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Has no null check: null fails both instanceof tests and falls through to true.
	 */
	public static boolean isSelfVoicedApp(Context context) {
		try {
			if (context instanceof Activity) {
				AccessibilityApplicationBase app = (AccessibilityApplicationBase)(((Activity)context).getApplication());
				return app.bSelfVoiced;
			} else if (context instanceof Service) {
				AccessibilityApplicationBase app = (AccessibilityApplicationBase)(((Service)context).getApplication());
				return app.bSelfVoiced;
			}
		} catch (Exception e) {}
		
		return true;
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static boolean isNonMASystemAccessibilityTouchActive(Context context) {
		// A system screen reader other than the suite's own explores by touch
		try {
			// True only when touch exploration is on and the running-service scan finds no
			// MAAccessibilityService; any exception gives false.
			return AccessibilityManagerUtil.getInstance().isTouchExplorationEnabled(context)
					&& !ActivityManagerUtil.getInstance().isMASRActive(context);
		} catch (Exception e) {}
		return false;
	}

}
