/*
 * Detects whether a service whose class name contains the MAAccessibilityService name is running.
 * It does this through one lazily created singleton that caches the ActivityManager from the first
 * Context it receives.
 */
package es.cylatro.android.lib.accessibility.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;

import java.util.List;

public abstract class ActivityManagerUtil {

	/**
	 * Indicates whether MAAccessibilityService is running
	 * @param context Context of the current activity
	 */
	public abstract boolean isMASRActive(Context context);	
	
	public static ActivityManagerUtil getInstance() {
        return AccessibilityManagerUtilJellyBean.Holder.sInstance;
	}
	
	private static class AccessibilityManagerUtilJellyBean extends ActivityManagerUtil {
		
		protected ActivityManager	actManager = null;
		
		private static class Holder {
			private static final AccessibilityManagerUtilJellyBean sInstance = new AccessibilityManagerUtilJellyBean();
		}

		public boolean isMASRActive(Context context) {
			if (actManager == null) {
				actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			}
			
		    // Integer.MAX_VALUE asks for every running service. The check is a substring match, so
		    // any class name that contains the full name also counts.
		    List<ActivityManager.RunningServiceInfo> services = actManager.getRunningServices(Integer.MAX_VALUE);
		    for (RunningServiceInfo rs : services) {
		        if (rs.service.getClassName().contains(MA_ACCESSIBILITY_SERVICE)) {
		            return true;
		        }
		    }
		    
		    return false;
		}

	}

	private static final String MA_ACCESSIBILITY_SERVICE = "es.cylatro.android.app.ma.sr.MAAccessibilityService";

}
