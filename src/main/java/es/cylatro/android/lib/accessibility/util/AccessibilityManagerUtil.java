/*
 * Picks, by SDK level, one of three lazily created singletons that query the system
 * AccessibilityManager. Before Ice Cream Sandwich, touch exploration is reported off and
 * announcements do nothing. Ice Cream Sandwich adds the real touch-exploration query, and Jelly
 * Bean and later also send announcement events. Each implementation fetches the manager from the
 * first Context it is given and caches it in its own field for later calls.
 */
package es.cylatro.android.lib.accessibility.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

public abstract class AccessibilityManagerUtil {

	public abstract boolean isEnabled(Context context);

	/**
	 * Indicates whether touch exploration is enabled
	 * @param context Context of the current activity
	 */
	public abstract boolean isTouchExplorationEnabled(Context context);
	
	public abstract void makeAnnouncement(Context context, String value);
	
	/**
	 * Each Holder class is loaded only when its sInstance is first touched here, so only the
	 * implementation for the running SDK is ever created.
	 */
	public static AccessibilityManagerUtil getInstance() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return AccessibilityManagerUtilOld.Holder.sInstance;
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			return AccessibilityManagerUtilICS.Holder.sInstance;
		} else {
			return AccessibilityManagerUtilJellyBean.Holder.sInstance;
		}
	}
	
	private static class AccessibilityManagerUtilOld extends AccessibilityManagerUtil {
		
		/**
		 * Cached from the first call's context; contexts passed on later calls are not used to
		 * fetch it again.
		 */
		protected AccessibilityManager	accManager = null;

		private static class Holder {
			private static final AccessibilityManagerUtilOld sInstance = new AccessibilityManagerUtilOld();
		}
		
		/**
		 * isTouchExplorationEnabled does not exist on AccessibilityManager before API 14, so this
		 * level reports false.
		 */
		public boolean isTouchExplorationEnabled(Context context) {
			return false;
		}

		public boolean isEnabled(Context context) {
			if (accManager == null) {
				accManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
			}
			return accManager.isEnabled();
		}
		
		/**
		 * No announcement event type is used at this level, so the value is dropped.
		 */
		public void makeAnnouncement(Context context, String value) {

		}
	}
	
	private static class AccessibilityManagerUtilICS extends AccessibilityManagerUtil {
		
		protected AccessibilityManager	accManager = null;
		
		private static class Holder {
			private static final AccessibilityManagerUtilICS sInstance = new AccessibilityManagerUtilICS();
		}
		
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		public boolean isTouchExplorationEnabled(Context context) {
			if (accManager == null) {
				accManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
			}
			return accManager.isTouchExplorationEnabled();
		}
		
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		public boolean isEnabled(Context context) {
			if (accManager == null) {
				accManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
			}
			return accManager.isEnabled();
		}
		
		public void makeAnnouncement(Context context, String value) {

		}

	}
	
	/**
	 * Overrides all three methods and declares its own accManager, which hides the parent's field,
	 * so the inherited ICS code never runs for this instance.
	 */
	private static class AccessibilityManagerUtilJellyBean extends AccessibilityManagerUtilICS {
		
		protected AccessibilityManager	accManager = null;
		
		private static class Holder {
			private static final AccessibilityManagerUtilJellyBean sInstance = new AccessibilityManagerUtilJellyBean();
		}
		
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public boolean isTouchExplorationEnabled(Context context) {
			if (accManager == null) {
				accManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
			}
			return accManager.isTouchExplorationEnabled();
		}
		
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public boolean isEnabled(Context context) {
			if (accManager == null) {
				accManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
			}
			return accManager.isEnabled();
		}
		
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public void makeAnnouncement(Context context, String value) {
            if (accManager == null) {
                accManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            }

            // Builds a TYPE_ANNOUNCEMENT event carrying value, stamped with the context's class,
            // its package and the current uptime.
            try {
                AccessibilityEvent eventAnnouncement = AccessibilityEvent.obtain(
                        AccessibilityEvent.TYPE_ANNOUNCEMENT);
                eventAnnouncement.setClassName(context.getClass().getName());
                eventAnnouncement.setPackageName(context.getPackageName());
                eventAnnouncement.setEventTime(SystemClock.uptimeMillis());
                eventAnnouncement.getText().add(value);

                // The context must be an Activity. Otherwise this cast throws, the catch below
                // only logs it, and no announcement is sent.
                View view = ((Activity) context).getCurrentFocus();
                if (view != null) {
                    // -1 ties the event to the view itself rather than to a virtual child.
                    eventAnnouncement.setSource(view, -1);
                    // Send the announcement through the parent of the focused view
                    final ViewParent viewParent = view.getParentForAccessibility();
                    if (viewParent != null) {
                        viewParent.requestSendAccessibilityEvent(view, eventAnnouncement);
                    }
                } else if (accManager.isEnabled()) {
                    accManager.sendAccessibilityEvent(eventAnnouncement);
                }
            } catch (Exception ex) {
                Log.e("SR", "Exception sending announcement: "+ex);
            }
		}

	}

}
