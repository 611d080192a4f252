/*
 * Gives an Android activity its accessibility services and the shared behaviour of its screens.
 * startActivity creates the speech, input, sound, notification and activation objects and binds a
 * background service. configureBasicComponents wires them to the window and starts the battery,
 * phone-state, connectivity and license listeners. stopActivity releases them again, so the calls
 * must come in that order. Between those calls, the object swaps layout tags for accessible views,
 * builds and answers the common quick-menu options, speaks date, time and device status, toggles a
 * privacy screen and shows dialogs. A message handler, a connectivity receiver and a background
 * thread drive license checks and crash-report upload.
 */
package es.cylatro.android.lib.accessibility.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import es.cylatro.android.app.ma.service.IMABackgroundService;
import es.cylatro.android.app.ma.service.IMANotificationService;
import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.activity.AccessibilityTasksService;
import es.cylatro.android.lib.accessibility.asr.AccessibleASR;
import es.cylatro.android.lib.accessibility.asr.AccessibleASRListener;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManager;
import es.cylatro.android.lib.accessibility.notification.MANotificationClient;
import es.cylatro.android.lib.accessibility.notification.MANotificationClientListener;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.text.TextProcessor;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.view.AccessibilityInitializationListener;
import es.cylatro.android.lib.accessibility.view.AccessibilityInitializationScreen;
import es.cylatro.android.lib.accessibility.view.AccessibleButton;
import es.cylatro.android.lib.accessibility.view.AccessibleCheckbox;
import es.cylatro.android.lib.accessibility.view.AccessibleDatePickerCF;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleGridView;
import es.cylatro.android.lib.accessibility.view.AccessibleImageButton;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;
import es.cylatro.android.lib.accessibility.view.AccessibleSpinner;
import es.cylatro.android.lib.accessibility.view.AccessibleSpinnerMultiple;
import es.cylatro.android.lib.accessibility.view.AccessibleTextView;
import es.cylatro.android.lib.accessibility.view.AccessibleTimePickerCF;
import es.cylatro.android.lib.accessibility.view.AccessibleView;
import es.cylatro.android.lib.accessibility.view.AccessibleWebView;
import es.cylatro.android.lib.activation.ActivationEngine;
import es.cylatro.android.lib.activation.ActivationStatusListener;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * One instance belongs to one activity and holds every client and listener that activity uses.
 * Calls must follow the order startActivity, configureBasicComponents, then stopActivity, because
 * the middle step dereferences objects created by the first. It listens to the common shared
 * preferences and receives license results from the ActivationEngine, which is given this object
 * as its listener.
 */
public class AccessibleActivityUtil implements SharedPreferences.OnSharedPreferenceChangeListener, ActivationStatusListener {

	/**
	 * togglePrivacyScreen broadcasts this action on every toggle, in either direction, before it
	 * changes any setting.
	 */
	public static final String BROADCAST_ACTION_PRIVACY = "es.cylatro.android.lib.accessibility.util.BROADCAST_ACTION_PRIVACY";
	
	// Delay before the first license check when no expiration time is stored
	private static final int CHECK_LICENSE_STATUS_TIMEOUT = 10 * 60 * 1000; // 10 minutes

	// Message to check license status
	private static final int EVENT_MSG_CHECKLICENSESTATUS = 1;
	
	/**
	 * Option ids shared by every quick menu. onQuickMenuOptionSelected tests them before it asks
	 * the focused view, so a view option that reuses one of the ids handled there with an early
	 * return never reaches that view.
	 */
	public static final int COMMON_QUICK_MENU_DATEANDTIME = 1000;
	public static final int COMMON_QUICK_MENU_PHONESTATUS = 1001;
	public static final int COMMON_QUICK_MENU_ABOUT = 1002;
	/**
	 * addQuickMenuCommonOptions adds this option only when isScreenReaderRunning reports true and
	 * the package name does not contain "webbrowseren".
	 */
	private static final int COMMON_QUICK_MENU_SYSTEMNOTIFICATIONS = 1003;
	public static final int COMMON_QUICK_MENU_SUPPORT = 1004;
	public static final int COMMON_QUICK_MENU_SUPPORT_READMANUAL = 1005;
	public static final int COMMON_QUICK_MENU_SUPPORT_GETSUPPORT = 1006;
	public static final int COMMON_QUICK_MENU_SUPPORT_CALLSUPPORTCENTER = 1007;
	public static final int COMMON_QUICK_MENU_ENABLEBRAILLE = 1008;
	public static final int COMMON_QUICK_MENU_DISABLEBRAILLE = 1009;
	public static final int COMMON_QUICK_MENU_CHANGEUSER = 1010;
	public static final int COMMON_QUICK_MENU_UPLOADUSERSETTINGS = 1011;
	public static final int COMMON_QUICK_MENU_LAUNCHTUTORIAL = 1012;
	public static final int COMMON_QUICK_MENU_SCREENCURT = 1013;
	public static final int COMMON_QUICK_MENU_LEARNMORE = 1014;
	public static final int COMMON_QUICK_MENU_SHOWCALLSCREEN = 1015;
	
	/**
	 * Used only by the pre-API-14 branch of isScreenReaderRunning, which queries services matching
	 * this action.
	 */
	private static final String SCREENREADER_INTENT_ACTION = "android.accessibilityservice.AccessibilityService";
	private static final String SCREENREADER_INTENT_CATEGORY = "android.accessibilityservice.category.FEEDBACK_SPOKEN";

	/**
	 * Created in startActivity and nulled in stopActivity, so it is null outside that window;
	 * getters and createAccView hand out whatever value it holds at the time of the call.
	 */
	private SpeechClient speechClient = null;
	private AccessibilityInputManager accessibilityInputManager = null;
	private AccessibilityManagerUtil accManagerUtil = AccessibilityManagerUtil.getInstance();

	/**
	 * Package-private. Every dialog, string, receiver and system service in this object is reached
	 * through it.
	 */
	Activity activity = null;
	private AccessibilityInitializationScreen initScreen = null;
	private SharedPreferences sharedPreferences = null;
	/**
	 * A process-wide singleton. stopActivity shuts it down, which also affects any other holder of
	 * the same instance.
	 */
	private final AccessibleASR accessibleASR = AccessibleASR.getInstance();
	
	/**
	 * Written by addQuickMenuCommonOptions and read by onQuickMenuOptionSelected, so the menu must
	 * be built before a selection can reach the focused view.
	 */
	private AccessibleView focusAccessibleView = null;
	private MANotificationClient notificationClient = null;
	
	private boolean forceInitialization = false;
	
	private SoundManager soundManager = null;
	
	/**
	 * Stays null until MyServiceConnection receives the binder, and becomes null again on
	 * disconnect. The quick-menu code checks it before it offers or runs service-backed options.
	 */
	private IMABackgroundService backgroundService = null;
	private ServiceConnection backgroundServiceConnection = null;
	
	/**
	 * Holds the input manager of the prompt dialog currently open. A second prompt replaces it,
	 * and the dismiss listener of each prompt nulls it.
	 */
	private AccessibilityInputManager messageBoxInputManager = null;
	private AccessibilityAboutDialog aboutDlg = null;

	/**
	 * Created in configureBasicComponents. stopActivity unregisters psl from telManager with
	 * LISTEN_NONE.
	 */
	private PhoneStateListener psl;
	private TelephonyManager telManager;

	/**
	 * Set by startLicenseCheck. Once true, both the timer tick and the connectivity receiver stop
	 * starting checks for the life of this object.
	 */
	private boolean bLicenseChecked = false;
	/**
	 * A level from 0 to 5 produced by the convert_ helpers. It stays at -1 until the first signal
	 * callback, and speakPhoneStatus treats any negative value as no signal.
	 */
	private int signalLevel = -1;
	private ConnectivityBroadcastReceiver connectivityReceiver = null;
	
	/**
	 * Battery percentage and BatteryManager status from the last ACTION_BATTERY_CHANGED broadcast.
	 * -1 means no broadcast has arrived yet, and speakPhoneStatus reports that as unknown.
	 */
	private int batteryLevel = -1;
	private int batteryStatus = -1;
	private BroadcastReceiver mBatInfoReceiver = null;
	
	private ActivationEngine activationEngine = null;
	/**
	 * The key passed to the activation engine by startLicenseCheck.
	 */
	private String publicKey = null;
	
	/**
	 * Written from both the main thread, by the connectivity receiver, and the crash sender
	 * thread. A true value stops the receiver from starting another upload.
	 */
	public boolean bCrashReportSent = false;
	/**
	 * Updated from onServiceStateChanged. The connectivity receiver uses it as a precondition for
	 * an early license check on devices with telephony.
	 */
	private boolean bIsPhoneInService = false;
	
	private static final String DIALOG_ABOUT_SCREEN = "fragment_about_screen";
	
	/**
	 * Carries the license timer messages and the delayed quick-menu runnables. stopActivity clears
	 * everything queued on it.
	 */
	private final AccHandler messageHandler = new AccHandler(this);

	/**
	 * Holds this object only through a weak reference, so a pending delayed message does not keep
	 * a finished activity's helper alive.
	 */
	private static class AccHandler extends Handler {
		private final WeakReference<AccessibleActivityUtil> mActUtil;

		public AccHandler(AccessibleActivityUtil activityUtil) {
			mActUtil = new WeakReference<AccessibleActivityUtil>(activityUtil);
		}

		@Override
		public void handleMessage(Message msg) {
			// The reference is null once the helper has been collected, and the message is then
			// dropped.
			AccessibleActivityUtil au = mActUtil.get();
			switch (msg.what) {
			case EVENT_MSG_CHECKLICENSESTATUS:
				if (au != null)
					au.licenseTimerTick();
				break;
			}
		}
	}

	/**
	 * Fills backgroundService when the bound service connects. Failures are only logged, which
	 * leaves the field null.
	 */
	final class MyServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder service) {
			try {
				// Wraps the binder in the generated AIDL proxy, so later calls become
				// cross-process calls that can throw remote exceptions.
				backgroundService = IMABackgroundService.Stub.asInterface(service);
			} catch (Exception e) {
				Log.v("EDIT", "MyServiceConnection EXCEPTION: " + e);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			backgroundService = null;
		}
	};
	
	/**
	 * Registered only by configureBasicComponents, and only for an AccessibleActivity. A
	 * connectivity change can send a pending crash report and can start the license check before
	 * the timer's expiration time.
	 */
	private class ConnectivityBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			
			String action = intent.getAction();

			if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				return;
			}

			// A missing extra defaults to false, so a broadcast without it counts as connected.
			boolean noConnectivity =
					intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

			Log.w("LicenseChecker", "ConnectivityBroadcastReceiver. Connectivity: " + (!noConnectivity) + " Phone State: " + bIsPhoneInService);
			// Runs only while bCrashReportSent is false. The flag is set before the sender thread
			// starts, and the thread clears it when a send fails, so a failed send is retried on a
			// later connectivity broadcast.
			if (!noConnectivity && !bCrashReportSent && AccessibilityApplicationBase.isCrashReportEnabled(arg0)) {
				// There is connectivity, so send the crash report
				bCrashReportSent = true;
				sendCrashReport();
			}
			
			// Local licensing needs no network, so the connectivity-driven check below is skipped.
			// The crash report above still gets its chance.
			if (activationEngine.getLicensingType() == ActivationEngine.LicensingType.eLocal) {
				// The activation engine has nothing to validate
				return;
			}
			
			PackageManager pm = activity.getPackageManager();
			// An early check needs a network, no previous check, and either phone service or a
			// device without the telephony feature. Example: a Wi-Fi-only tablet with connectivity
			// starts the check at once, while a phone with no service waits.
			if (!noConnectivity && !bLicenseChecked && (bIsPhoneInService || !pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY))) {
				startLicenseCheck();
			}
		}
	}
	
	
	 /**
	  * Only stores the activity. All clients are created later, in startActivity.
	  */
	 public AccessibleActivityUtil(Activity _activity) {
		 this.activity = _activity;
	 }
	 
	 public AccessibleActivityUtil(AppCompatActivity _activity) {
		 this.activity = _activity;
	 }
	 
	 /**
	  * Replaces a layout tag with an accessible view that shares this object's speech client,
	  * preferences, sound manager and braille client. Names are matched exactly: some cases use a
	  * simple tag such as "ListView" and others a fully qualified class name. Called before
	  * startActivity, the views receive null clients. getBrailleClient creates the braille client
	  * on its first call here.
	  */
	 public View createAccView(View paramView, String paramString, Context paramContext, AttributeSet paramAttributeSet) {
		View resultView = null;
		// The two picker cases receive only the speech client and preferences. Only the edit view
		// also receives the input manager.
		if (paramString.compareTo("AccessibleDatePickerCF") == 0) {
			resultView = new AccessibleDatePickerCF(activity, paramAttributeSet);
			((AccessibleDatePickerCF) resultView).setSpeechClient(getSpeechClient());
			((AccessibleDatePickerCF) resultView).setSharedPreferences(getSharedPreferences());
		} else if (paramString.compareTo("AccessibleTimePickerCF") == 0) {
			resultView = new AccessibleTimePickerCF(activity, paramAttributeSet);
			((AccessibleTimePickerCF) resultView).setSpeechClient(getSpeechClient());
			((AccessibleTimePickerCF) resultView).setSharedPreferences(getSharedPreferences());
		} else if (paramString.compareTo("es.cylatro.android.lib.accessibility.view.AccessibleEditView") == 0) {
			resultView = new AccessibleEditView(activity, paramAttributeSet);
			((AccessibleEditView) resultView).setSpeechClient(getSpeechClient());
			((AccessibleEditView) resultView).setSharedPreferences(getSharedPreferences());
			((AccessibleEditView) resultView).setSoundManager(getSoundManager());
			((AccessibleEditView) resultView).setInputManager(getAccessibilityInputManager());
			((AccessibleEditView) resultView).setBrailleClient(getBrailleClient());
		} else if (paramString.compareTo("es.cylatro.android.lib.accessibility.view.AccessibleButton") == 0) {
			resultView = new AccessibleButton(activity, paramAttributeSet);
			((AccessibleButton) resultView).setSpeechClient(getSpeechClient());
			((AccessibleButton) resultView).setSharedPreferences(getSharedPreferences());
			((AccessibleButton) resultView).setSoundManager(getSoundManager());
			((AccessibleButton) resultView).setBrailleClient(getBrailleClient());
		} else if (paramString.compareTo("ListView") == 0) {
			resultView = new AccessibleListView(activity, paramAttributeSet);
			((AccessibleListView) resultView).setSpeechClient(getSpeechClient());
			((AccessibleListView) resultView).setSharedPreferences(getSharedPreferences());
			((AccessibleListView) resultView).setSoundManager(getSoundManager());
			((AccessibleListView) resultView).setBrailleClient(getBrailleClient());
		} else if (paramString.compareTo("es.cylatro.android.lib.accessibility.view.AccessibleImageButton") == 0) {
			resultView = new AccessibleImageButton(activity, paramAttributeSet);
			((AccessibleImageButton) resultView).setSpeechClient(getSpeechClient());
			((AccessibleImageButton) resultView).setSharedPreferences(getSharedPreferences());
			((AccessibleImageButton) resultView).setSoundManager(getSoundManager());
			((AccessibleImageButton) resultView).setBrailleClient(getBrailleClient());
		} else if (paramString.compareTo("CheckBox") == 0) {
			resultView = new AccessibleCheckbox(activity, paramAttributeSet);
			((AccessibleCheckbox) resultView).setSpeechClient(getSpeechClient());
			((AccessibleCheckbox) resultView).setSharedPreferences(getSharedPreferences());
			((AccessibleCheckbox) resultView).setSoundManager(getSoundManager());
			((AccessibleCheckbox) resultView).setBrailleClient(getBrailleClient());
		} else if (paramString.compareTo("es.cylatro.android.lib.accessibility.view.AccessibleSpinnerMultiple") == 0) {
			resultView = new AccessibleSpinnerMultiple(activity, paramAttributeSet);
			((AccessibleSpinnerMultiple) resultView).setSpeechClient(getSpeechClient());
			((AccessibleSpinnerMultiple) resultView).setSharedPreferences(getSharedPreferences());
			((AccessibleSpinnerMultiple) resultView).setSoundManager(getSoundManager());
			((AccessibleSpinnerMultiple) resultView).setBrailleClient(getBrailleClient());
		} else if (paramString.compareTo("Spinner") == 0) {
			resultView = new AccessibleSpinner(activity, paramAttributeSet);
			((AccessibleSpinner) resultView).setSpeechClient(getSpeechClient());
			((AccessibleSpinner) resultView).setSharedPreferences(getSharedPreferences());
			((AccessibleSpinner) resultView).setSoundManager(getSoundManager());
			((AccessibleSpinner) resultView).setBrailleClient(getBrailleClient());
		} else if (paramString.compareTo("GridView") == 0) {
			resultView = new AccessibleGridView(activity, paramAttributeSet);
			((AccessibleGridView) resultView).setSpeechClient(getSpeechClient());
			((AccessibleGridView) resultView).setSharedPreferences(getSharedPreferences());
			((AccessibleGridView) resultView).setSoundManager(getSoundManager());
			((AccessibleGridView) resultView).setBrailleClient(getBrailleClient());
		} else if (paramString.compareTo("WebView") == 0) {
			resultView = new AccessibleWebView(activity, paramAttributeSet);
			((AccessibleWebView) resultView).setSpeechClient(getSpeechClient());
			((AccessibleWebView) resultView).setSharedPreferences(getSharedPreferences());
			((AccessibleWebView) resultView).setSoundManager(getSoundManager());
			((AccessibleWebView) resultView).setBrailleClient(getBrailleClient());
		} else if (paramString.compareTo("TextView") == 0) {
			resultView = new AccessibleTextView(activity, paramAttributeSet);
			((AccessibleTextView) resultView).setSpeechClient(getSpeechClient());
			((AccessibleTextView) resultView).setSharedPreferences(getSharedPreferences());
			((AccessibleTextView) resultView).setSoundManager(getSoundManager());
			((AccessibleTextView) resultView).setBrailleClient(getBrailleClient());
		}
		// Null for any tag not matched above.
		return resultView;
	 }

	 /**
	  * Creates the per-activity clients in dependency order. The text processor needs the
	  * preferences, the speech client needs the text processor, and the activation engine needs
	  * this object as its listener. It then binds the background service. If requestActivation is
	  * true, the initialization screen takes over and ends with OnInitializeComplete. Otherwise
	  * that callback runs here synchronously.
	  */
	 public void startActivity(int splashResId, boolean requestActivation) {

	 	// Speech Client
		speechClient = new SpeechClient(activity);
		// The connection starts here. Views and the input manager receive this client later, in
		// createAccView and configureBasicComponents.
		speechClient.connect();
		
		accessibilityInputManager = new AccessibilityInputManager(activity);
		soundManager = new SoundManager(activity);
			
		notificationClient = new MANotificationClient(activity, new MANotificationClientListener() {
			
			@Override
			public void onServiceDisconnected() {
				if (activity != null && activity instanceof AccessibleActivity) {
					((AccessibleActivity) activity).onNotificationServiceDisconnected();
				}
			}
			
			@Override
			public void onServiceConnected() {
				if (activity != null && activity instanceof AccessibleActivity) {
					((AccessibleActivity) activity).onNotificationServiceConnected();
				}
			}
		});
			
		// This single preference instance is the one listened to in configureBasicComponents and
		// passed to every view and manager.
		sharedPreferences = AccessiblePreferenceUtil.getCommonSharedPreferences(activity);
		// Speech goes through a text processor set up from the common prefs
		TextProcessor textProcessor = new TextProcessor();
		textProcessor.Initialize(activity);
		// Passes a null key so the processor reads the current preferences once before any change
		// event arrives.
		textProcessor.onHandleSharedPreferenceChanged(sharedPreferences, null);
		speechClient.setTextProcessor(textProcessor);
			
	 	activationEngine = new ActivationEngine(activity, this);
	 		
		try {
	        backgroundServiceConnection = new MyServiceConnection();
	        Intent intent = new Intent();
	        // Prefers a copy of the service inside this app's own package and otherwise uses the
	        // first match, as resolvePreferredServicePackage decides.
	        String packageName = resolvePreferredServicePackage(activity, "es.cylatro.android.app.ma.service.MABackgroundService");
	        intent.setClassName(packageName, "es.cylatro.android.app.ma.service.MABackgroundService");
	        intent.setAction(IMANotificationService.class.getName());
	        // Any exception from binding is logged and the activity continues without the service.
	        // backgroundService then stays null.
	        activity.bindService(intent, backgroundServiceConnection, Context.BIND_AUTO_CREATE);
	    } catch(Exception e) {
	    	Log.e("EDIT", "Could not connect to background service: " + e);
	    } 
		
		// The activity must implement AccessibilityInitializationListener, or this cast throws
		// before either branch runs.
		AccessibilityInitializationListener initListener = (AccessibilityInitializationListener) activity;
		// With extra initialization, the initialization screen runs it and then completes
		if (requestActivation) {
			initScreen = new AccessibilityInitializationScreen(splashResId, activity, initListener);
			initScreen.show();
		} else {
			initListener.OnInitializeComplete();
		}
	 }
	 
	 /**
	  * Releases what startActivity and configureBasicComponents created. Each step tolerates the
	  * part never having been created, except the final input-manager call, which is still made
	  * but the field is not nulled.
	  */
	 public void stopActivity() {
		 if(activationEngine != null) {
			 activationEngine.onDestroy();
			 activationEngine = null;
		 }
		 if (soundManager != null) {
			 soundManager.shutDown();
			 soundManager = null;
		 }
		 if (speechClient != null) {
			 speechClient.release();
			 speechClient = null;
		 }
		 if (brailleClient != null) {
			 brailleClient.release();
			 brailleClient = null;
		 }
		 // Shuts down the shared ASR singleton on every stop, whether or not this activity used
		 // it.
		 accessibleASR.shutDown();
		 
		 if (notificationClient != null) {
			 notificationClient.disconnect();
			 notificationClient = null;
		 }
		 
		 // Receivers must be unregistered with the same activity they were registered on. Nulling
		 // the field prevents a second unregister, which would throw.
		 if(mBatInfoReceiver != null) 
		 {
			 activity.unregisterReceiver(mBatInfoReceiver);
			 mBatInfoReceiver = null;
		 }
		 
		 if(psl != null && telManager != null) {
			telManager.listen(psl, PhoneStateListener.LISTEN_NONE);
			psl = null;
		 }
		 
		 if(backgroundServiceConnection != null) 
		 {
			 try {
				 // Unbinding a connection that never bound throws, and that exception is ignored
				 // here.
				 activity.unbindService(backgroundServiceConnection);
			 } catch (Exception e) { }
			 backgroundServiceConnection = null;
		 }
		 
		 // Together with the next step, this removes the license timer, the delayed date, time and
		 // status speech, and the privacy-screen revert, so none of them runs after the activity
		 // is gone.
		 cancelLicenseTimer();
		 
		 if(messageHandler != null) {
			 messageHandler.removeCallbacksAndMessages(null);
		 }
		 
		 if (connectivityReceiver != null) {
			 activity.unregisterReceiver(connectivityReceiver);
			 connectivityReceiver = null;
		 }
		 
		 if(accessibilityInputManager != null)
		 {
			 accessibilityInputManager.shutDown();
		 }
	 }
	 
	 /**
	  * Must run after startActivity, because it dereferences accessibilityInputManager and
	  * notificationClient without null checks. It starts the preference listener, the battery and
	  * phone-state listeners and the notification client. For an AccessibleActivity it also starts
	  * the license timer and the connectivity receiver.
	  */
	 public void configureBasicComponents() {
		 if (sharedPreferences != null) {
			 // The listener runs configurePreferences on every change of the common preferences.
			 sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		 }
	     accessibilityInputManager.setSpeechClient(speechClient);
	     accessibilityInputManager.setSoundManager(soundManager);
	     accessibilityInputManager.setSharedPreferences(getSharedPreferences());
	     accessibilityInputManager.setAccessibleASR(accessibleASR);
	     // The input manager takes the screen's window events and finds its focused view there
	     accessibilityInputManager.setView((ViewGroup) activity.getWindow().getDecorView());
	     accessibilityInputManager.setEventWindow(activity.getWindow());
	     
	     // ACTION_BATTERY_CHANGED is a sticky broadcast, so this receiver gets the current value
	     // shortly after registration. Later changes overwrite the two fields.
	     mBatInfoReceiver = new BroadcastReceiver() {
	 		@Override
	 		public void onReceive(final Context context, Intent intent) {
	 			// A missing level extra becomes 0 rather than the -1 meaning unknown.
	 			batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
	 			batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
	 		}
	 	 };
	 	 activity.registerReceiver( mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED) );
	 	 
	 	 psl = new PhoneStateListener() {
	 		 @Override
	 		 public void onSignalStrengthsChanged(SignalStrength signalStrength) {
	             if(signalStrength.isGsm()) {
	                 // GSM reports ASU and CDMA reports dBm. Both are mapped to the same 0 to 5
	                 // scale. Example: ASU 10 gives 4, and -90 dBm gives 3.
	                 signalLevel = convert_gsmAsuToSignal(signalStrength.getGsmSignalStrength());
	             } else {
	                 signalLevel = convert_cdmaDbmToSignal(signalStrength.getCdmaDbm());
	             }
	         }
	 		 
	 		 @Override
	 		 public void onServiceStateChanged(ServiceState serviceState) {
	 			 // Any state other than STATE_IN_SERVICE, such as emergency-only or power-off,
	 			 // counts as out of service.
	 			 bIsPhoneInService = (serviceState.getState() == ServiceState.STATE_IN_SERVICE);
	 		 }
	 	 };
	 	 telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
	 	  
	 	 // Without a telephony service, no listener is registered, and signalLevel and
	 	 // bIsPhoneInService keep their initial values.
	 	 if(telManager != null)
	 		 telManager.listen(psl, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
	 	  
	 	 notificationClient.connect();
	 	 
	 	 // License checks only run when the activity is an AccessibleActivity
	 	 if(activity instanceof AccessibleActivity) {
		 	 // The expiration time is stored through AccessibilityApplicationBase, so it survives
		 	 // activity restarts. -1 means none is stored yet.
		 	 long activationExpirationTime = AccessibilityApplicationBase.getExpirationTime(activity);
		 	 if (activationExpirationTime == -1) {
		 		// Example: the first start at time T stores T + 600000 ms, so the timer starts a
		 		// check about ten minutes later.
		 		activationExpirationTime = System.currentTimeMillis() + CHECK_LICENSE_STATUS_TIMEOUT;
				AccessibilityApplicationBase.setExpirationTime(activity, activationExpirationTime);
		 		Log.w("LicenseChecker", "Setting new expiration time");
		 	 } else {
		 		 Log.w("LicenseChecker", "Using previous expiration time");
		 	 }
		 	 Log.w("LicenseChecker", "Minutes until expiration: " + (activationExpirationTime - System.currentTimeMillis())/60000);
	 		
		 	 connectivityReceiver = new ConnectivityBroadcastReceiver();
		 	 // Registered only in this branch, which is why stopActivity checks
		 	 // connectivityReceiver for null.
		 	 activity.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	 		
		 	 // Starts the 5-second polling of the stored expiration time.
		 	 refreshLicenseTimer();
	 	 }
	 }

	 /**
	  * Removes only queued license messages. Runnables posted on the same handler are left in
	  * place.
	  */
	 private void cancelLicenseTimer()
	 {
		 if(messageHandler == null)
			 return;
		 messageHandler.removeMessages(EVENT_MSG_CHECKLICENSESTATUS);
	 }
	 
	 /**
	  * Re-arms a single check 5000 ms ahead. Cancelling first means repeated calls never leave
	  * more than one tick queued.
	  */
	 public void refreshLicenseTimer()
	 { 
		 if(messageHandler == null)
			 return;
		 cancelLicenseTimer();
		 Message msg = Message.obtain();
		 msg.what = EVENT_MSG_CHECKLICENSESTATUS;
		 // handleMessage does not read obj. It reaches this object through the handler's weak
		 // reference instead.
		 msg.obj = this;
		 messageHandler.sendMessageDelayed(msg, 5000);
	 }
	 
	 /**
	  * Runs every 5 seconds until a check has started. Example: with 10 minutes left, about 120
	  * ticks pass before the expiration is reached and startLicenseCheck runs.
	  */
	 private void licenseTimerTick()
	 {
		 if(bLicenseChecked) {
			 Log.i("LicenseChecker", "licenseTimerTick license already checked");
			 return;
		 }
		 long activationExpirationTime = AccessibilityApplicationBase.getExpirationTime(activity);
		 
		 // Only a positive stored time can trigger a check. A stored value of zero or less makes
		 // every tick re-arm the timer.
		 if(activationExpirationTime > 0 && System.currentTimeMillis() > activationExpirationTime) {
			 startLicenseCheck();
		 } else {
			 refreshLicenseTimer();
		 }
	 }
	 
	 public SpeechClient getSpeechClient() {
		 return speechClient;
	 }
	 
	 public MANotificationClient getNotificationClient() {
		 return notificationClient;
	 }
	 
	 public SoundManager getSoundManager() {
		 return soundManager;
	 }
	 
	 public AccessibilityInputManager getAccessibilityInputManager() {
		 return accessibilityInputManager;
	 }
	 
	 public SharedPreferences getSharedPreferences() {
		 return sharedPreferences;
	 }
	 
	/**
	 * Ignores the preference instance passed in and uses this object's own common preferences.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		configurePreferences(key);
	}
	
	/**
	 * Forwards a changed key, or null, to the speech client, its text processor, the activity and
	 * the sound manager in that order. Each target is skipped when it is null, so calls made
	 * before startActivity or after stopActivity do nothing there.
	 */
	public void configurePreferences(String key)
	{
		if(speechClient != null)
			speechClient.onHandleSharedPreferenceChanged(sharedPreferences,key);
		// This is the processor attached to the speech client in startActivity.
		if(getTextProcessor() != null)
			getTextProcessor().onHandleSharedPreferenceChanged(sharedPreferences,key);
		
		if(activity != null)
			if (activity instanceof AccessibleActivity)
				((AccessibleActivity)activity).onHandleSharedPreferenceChanged(sharedPreferences, key);
			
		if(soundManager != null)
			soundManager.onHandleSharedPreferenceChanged(sharedPreferences,key);
	}
	
	 /**
	  * All three recognizer calls go through the shared singleton. Only the start call needs the
	  * activity.
	  */
	 public void startVoiceRecognizer(AccessibleASRListener _listener) {
	    	accessibleASR.startVoiceRecognizer(activity, _listener);
	 }
	 
	 public void stopVoiceRecognizer() {
		 accessibleASR.stopRecognizer();
	 }
	 
	 public void cancelVoiceRecognizer() {
		 accessibleASR.cancelRecognizer();
	 }
	 
	 public AccessibleASR getAccessibleASR() {
		 return accessibleASR;
	 }
	 
	 /**
	  * Builds the common part of a quick menu, using this object's input manager when none is
	  * given. The focused view's options come first. Show call screen follows when the preference
	  * says a call is active and the background service is bound, then date and time always,
	  * device status when the service is bound, and system notifications when a screen reader
	  * runs.
	  */
	 public void addQuickMenuCommonOptions(AccessibilityInputManager _accessibilityInputManager, AccessibleOptionsMenu _quickMenu) {
		 if (_accessibilityInputManager == null)
			 _accessibilityInputManager = accessibilityInputManager;
		 // The focused view is remembered here, so a later selection that this object does not
		 // handle goes to the view that was focused when the menu was built.
		 focusAccessibleView = _accessibilityInputManager.getAccessibleViewWithFocus(null);
		 if (focusAccessibleView != null)
			 focusAccessibleView.populateQuickMenu(_quickMenu);
		 // A missing preference defaults to idle, so the call-screen option appears only after
		 // something has written false.
		 if (sharedPreferences != null && 
				 !sharedPreferences.getBoolean("access_commonprefs_iscallidle", true) &&
				 backgroundService != null) {
			 _quickMenu.addOption(COMMON_QUICK_MENU_SHOWCALLSCREEN, activity.getString(R.string.access_quickmenu_command_showcallscreen));
		 }
		 _quickMenu.addOption(COMMON_QUICK_MENU_DATEANDTIME, activity.getString(R.string.access_quickmenu_command_datetime));
		 if (backgroundService != null) {
			 _quickMenu.addOption(COMMON_QUICK_MENU_PHONESTATUS, activity.getString(R.string.access_quickmenu_command_devicestatus));
		 }
		 if (isScreenReaderRunning() && !activity.getPackageName().contains("webbrowseren")) {
			 _quickMenu.addOption(COMMON_QUICK_MENU_SYSTEMNOTIFICATIONS, activity.getString(R.string.access_quickmenu_command_systemnotifications));
		 }
	 }

	 /**
	  * Returns true when the option was fully handled here. Date, phone status, privacy screen and
	  * system notifications always return true. The browser, call-support, about and tutorial
	  * options, and a show-call-screen request that cannot run, still fall through to the focused
	  * view, whose answer becomes the result.
	  */
	 public boolean onQuickMenuOptionSelected(int _optionId) {
		 
		 if(_optionId == AccessibleActivityUtil.COMMON_QUICK_MENU_SUPPORT_READMANUAL) {
			 launchWebBrowser(activity.getString(R.string.access_custom_onlinemanualurl));
		 } else if(_optionId == AccessibleActivityUtil.COMMON_QUICK_MENU_SUPPORT_GETSUPPORT) {
			 launchWebBrowser(activity.getString(R.string.access_custom_getsupporturl));
		 } else if(_optionId == AccessibleActivityUtil.COMMON_QUICK_MENU_LEARNMORE) {
			 launchWebBrowser(activity.getString(R.string.access_custom_learnmoreurl));
		 } else if(_optionId == AccessibleActivityUtil.COMMON_QUICK_MENU_SUPPORT_CALLSUPPORTCENTER) {
			 callNumberWithConfirmation(activity.getString(R.string.access_custom_supportcenternumber));
		 } else if(_optionId == COMMON_QUICK_MENU_ABOUT) {
			 showAboutDialog();
		 } else if(_optionId == COMMON_QUICK_MENU_SHOWCALLSCREEN) {
			 if ( (sharedPreferences != null) && 
		    		 !sharedPreferences.getBoolean("access_commonprefs_iscallidle", true) ) {
				 // The preference is read again because the call may have ended since the menu was
				 // built. A remote failure falls through to the focused view.
				 if (backgroundService != null)
					 try {
						 backgroundService.enableNewCallScreen();
						 return true;
					 } catch (Exception e) {}
			 } 
		 } else if(_optionId == COMMON_QUICK_MENU_DATEANDTIME) {
			 // The speech is posted one second later on the message handler, so stopActivity
			 // cancels it if the activity stops first. Without a handler nothing is spoken, but
			 // the option still counts as handled.
			 if(messageHandler != null) {
				 messageHandler.postDelayed(new Runnable() {
					 public void run() { speakDateAndTime(); }
				 }, 1000);
			 }
			 return true;
		 } else if(_optionId == COMMON_QUICK_MENU_PHONESTATUS) {
			 if(messageHandler != null) {
				 messageHandler.postDelayed(new Runnable() {
					 public void run() { speakPhoneStatus(); }
				 }, 1000);
			 }
			 return true;
		 } else if(_optionId == AccessibleActivityUtil.COMMON_QUICK_MENU_SCREENCURT) {
			 // A confirmation is asked only when the toggle turned the privacy screen on. If OK is
			 // not pressed within 15000 ms, the posted runnable turns it off again and finishes
			 // the activity.
			 if (togglePrivacyScreen()) {
				 final Runnable abortPS = new Runnable() {
					@Override
					public void run() {
						togglePrivacyScreen();
						activity.finish();				
					}					
				 };
				 if(messageHandler != null) {
					 messageHandler.postDelayed(abortPS, 15000);
				 }
				 String message = activity.getString(R.string.access_privacyscreen_confirmationquestion);
				 // The dialog has only an OK button, because the negative text is null. Its
				 // listener removes the pending revert, so dismissing the dialog in any other way
				 // still lets the revert run.
				 messageBox(0, activity.getString(R.string.access_message_confirmation), 
						 message, activity.getString(android.R.string.ok), null, 
						 new OnClickListener() {
							 public void onClick(DialogInterface arg0, int arg1) {
								 messageHandler.removeCallbacks(abortPS);
							 }
						 },
						 new OnClickListener() {
			                 public void onClick(DialogInterface dialog, int which) { }
						 },
						 true, 14800L);
			 }
			 return true;
		 } else if(_optionId == COMMON_QUICK_MENU_SYSTEMNOTIFICATIONS) {
			 showSystemNotifications();
			 return true;
		 } else if(_optionId == AccessibleActivityUtil.COMMON_QUICK_MENU_LAUNCHTUTORIAL) {
			 // Starts the tutorial by explicit component. If that app is missing, startActivity
			 // throws out of this method.
			 Intent launchTutorialActivity = new Intent();
    		 launchTutorialActivity.setClassName("es.cylatro.android.app.ma.starttutorial",
    		 "es.cylatro.android.app.ma.starttutorial.MAStartTutorialActivity");
    		 activity.startActivity(launchTutorialActivity);
		 }
		 
		 // Options with no common handling, and those listed above that fall through, are decided
		 // by the focused view saved in addQuickMenuCommonOptions.
		 if (focusAccessibleView == null)
			 return false;
		 return focusAccessibleView.onHandleQuickMenuOptionSelected(_optionId);
	 }
	 
	 
	 /**
	  * Speaks the time followed by the long date, separated by a space. Both formats come from the
	  * device locale and its 12- or 24-hour setting.
	  */
	 public void speakDateAndTime()
	 {
		 final boolean bNonMAAccessibilityServiceActive = AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(activity.getApplicationContext());
		 
		 java.text.DateFormat timeFormat = DateFormat.getTimeFormat(activity);
		 String speakText = timeFormat.format(new java.util.Date());
		 java.text.DateFormat dateFormat = DateFormat.getLongDateFormat(activity);
		 speakText = speakText + " " + dateFormat.format(new java.util.Date());
		 speechClient.speakAnnounce(20, speakText);
	 }
	 
	 /**
	  * The activity must be an AppCompatActivity for the support fragment manager. Showing the
	  * dialog with a fixed tag keeps it identifiable in that manager.
	  */
	 private void showAboutDialog() {
		 FragmentManager fragmentMgr = ((AppCompatActivity) activity).getSupportFragmentManager();
		 aboutDlg = new AccessibilityAboutDialog();
		 aboutDlg.show(fragmentMgr, DIALOG_ABOUT_SCREEN);
	 }
	 
	 /**
	  * Builds one status sentence from battery, signal, operator, network type and privacy-screen
	  * state, followed by missed-call and unread-SMS counts from the notification client. Without
	  * another accessibility touch service, each part is spoken in turn after the queue is
	  * stopped. With one, everything goes out as a single announcement.
	  */
	 public void speakPhoneStatus()
	 {
         // Whether another accessibility service handles touch exploration
         final boolean bNonMAAccessibilityServiceActive = AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(activity.getApplicationContext());
		 // Both output paths below speak through the speech client, so without one there is
		 // nothing to do.
		 if (speechClient == null)
			 return;
		 
		 String battery = activity.getString(R.string.access_battery_level);
		 String braille_maintext = activity.getString(R.string.access_braille_batterylevelprompt);
		 battery += " ";
		 // Example: level 80 while charging gives the battery prefix, " 80" and the charging word.
		 // A full battery replaces the whole prefix with the single full string.
		 if (batteryLevel < 0) {
			 battery += activity.getString(R.string.access_unknown);
			 braille_maintext += activity.getString(R.string.access_braille_batterylevelunknown);
		 } else if (batteryStatus == BatteryManager.BATTERY_STATUS_FULL) {
			 battery = activity.getString(R.string.access_battery_full);
			 braille_maintext += activity.getString(R.string.access_braille_batterylevelfull);
		 } else {
			 battery += Integer.toString(batteryLevel);
			 braille_maintext += Integer.toString(batteryLevel);
			 if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
				 battery += " " + activity.getString(R.string.access_battery_charging);
				 braille_maintext += " " + activity.getString(R.string.access_braille_batterycharging);
			 }
		 }

		 braille_maintext += " " + activity.getString(R.string.access_braille_signallevelprompt);
		
		 
		 String text = battery;
		 // The level is spoken as a number from 0 to 5 after the signal prompt, or as no signal
		 // while it is still -1.
		 if (signalLevel < 0) {
			 text += " " + activity.getString(R.string.access_no_signal);
			 braille_maintext += activity.getString(R.string.access_braille_signallevelnosignal);
		 } else {
			 braille_maintext += signalLevel;
			 String signalLevelString = activity.getString(R.string.access_signal_level);
			 text += " " + signalLevelString;
			 text += " " + Integer.toString(signalLevel);
		 }
		 
		 String operatorName = null;
		 try{
			 // A null telManager or any telephony error just leaves the operator out.
			 operatorName = telManager.getNetworkOperatorName();
		 }catch(Exception e){
			 operatorName = null;
		 }
		 if((operatorName != null) && (operatorName.length() > 0)) {
			 braille_maintext += " "+ activity.getString(R.string.access_braille_networkprompt) + operatorName; 
			 String netString = activity.getString(R.string.access_network); 
			 text += " " + netString + " " +  operatorName;
		 }
			
	     // Wi-Fi adds a fixed word. Mobile adds the subtype name reported by NetworkInfo when it
	     // is non-empty. With no active network, nothing is added.
	     ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	     if(connMgr != null) {
	    	 NetworkInfo netinfo = connMgr.getActiveNetworkInfo();
	    	 if (netinfo != null) {
				if(netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
					text += " " + activity.getString(R.string.access_wifi);
					braille_maintext += " " + activity.getString(R.string.access_braille_wifi);
				} else if(netinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					String networkType = netinfo.getSubtypeName();
					if ((networkType != null) && (networkType.length() > 0)) {
						text += " " + networkType;
						braille_maintext += " " + networkType;
					}
				}
	    	 }
	     }
		 
		 boolean bIsPrivacyScreenActive = false;
		 if (sharedPreferences != null)
			 bIsPrivacyScreenActive = sharedPreferences.getBoolean("access_commonprefs_privacyscreen", false);
		if (bIsPrivacyScreenActive) {
			text += " " + activity.getString(R.string.access_privacyscreenon);
			braille_maintext += " " + activity.getString(R.string.access_privacyscreenon);
		}

		// Dereferenced without a null check, so this method expects configureBasicComponents to
		// have run and stopActivity not yet.
		int numMissedCalls = notificationClient.getMissedCallCount();
		int numSMS = notificationClient.getSMSCount();

		if (!bNonMAAccessibilityServiceActive) {
			// Stopping first drops earlier queued speech, so the status begins at once. The count
			// sentences are then queued behind it.
			speechClient.stop(20);
			speechClient.speak(20, text);
			if(numMissedCalls > 0)
			{
				String missdCallsText;
				// A count of exactly one uses the singular format. Any higher count uses the
				// plural format with the number substituted.
				if(numMissedCalls == 1)
					missdCallsText = String.format(activity.getString(R.string.access_missedcalls_status_format_1), numMissedCalls);
				else
					missdCallsText = String.format(activity.getString(R.string.access_missedcalls_status_format_more), numMissedCalls);
				braille_maintext += " " + activity.getString(R.string.access_braille_missedcallprompt) + " " +  numMissedCalls;
				speechClient.speak(20, missdCallsText);
			}

			if(numSMS > 0)
			{
				String unreadSMSText;
				if(numSMS == 1)
					unreadSMSText = String.format(activity.getString(R.string.access_unreadsms_status_format_1), numSMS);
				else
					unreadSMSText = String.format(activity.getString(R.string.access_unreadsms_status_format_more), numSMS);
				braille_maintext += " " + activity.getString(R.string.access_braille_textmessagesprompt) + " " + numSMS;
				speechClient.speak(20, unreadSMSText);
			}
		} else {
			// Another accessibility service is active: send everything as a single announcement
			String speechText = text + " ";
			if (numMissedCalls > 0) {
				String missdCallsText;
				if(numMissedCalls == 1)
					missdCallsText = String.format(activity.getString(R.string.access_missedcalls_status_format_1), numMissedCalls);
				else
					missdCallsText = String.format(activity.getString(R.string.access_missedcalls_status_format_more), numMissedCalls);
				speechText += missdCallsText + " ";
			}
			if(numSMS > 0)
			{
				String unreadSMSText;
				if(numSMS == 1)
					unreadSMSText = String.format(activity.getString(R.string.access_unreadsms_status_format_1), numSMS);
				else
					unreadSMSText = String.format(activity.getString(R.string.access_unreadsms_status_format_more), numSMS);
				speechText += unreadSMSText;
			}
			speechClient.speakAnnounce(20, speechText);
		}
	 }
	 
	 @SuppressWarnings("deprecation")
	private boolean togglePrivacyScreen() {
		 if ( (sharedPreferences == null) || (activity == null) )
			 return false;
		 
		 Intent intent = new Intent(AccessibleActivityUtil.BROADCAST_ACTION_PRIVACY);
		 Context context = new ContextWrapper(activity.getApplicationContext()); 
		 context.sendBroadcast(intent);
		 
		 ContentResolver cr = activity.getContentResolver();
		 // The new state is the opposite of the stored one, and a missing flag counts as off.
		 boolean bIsPrivacyScreenActive = !sharedPreferences.getBoolean("access_commonprefs_privacyscreen", false);
		 
		 SharedPreferences.Editor e = sharedPreferences.edit();
		 
		 e.putBoolean("access_commonprefs_privacyscreen", bIsPrivacyScreenActive);
		 WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		 if(bIsPrivacyScreenActive) {
			 try {
				// If the brightness setting cannot be read, nothing is saved, and a later restore
				// uses the previously saved value or the default.
				int iCurBrightness = Settings.System.getInt(cr,
						 Settings.System.SCREEN_BRIGHTNESS);
				 e.putInt("access_commonprefs_brightnesslevel",
						 iCurBrightness);
				 // The brightness-mode setting is used only above API 7.
				 if (Build.VERSION.SDK_INT > 7) {
					int iCurBrightnessMode = Settings.System.getInt(cr,
							 "screen_brightness_mode");
					 e.putInt("access_commonprefs_brightnessmode",
							 iCurBrightnessMode);
				 }
			 } catch (Settings.SettingNotFoundException snfe) {
				Log.e("Error", "Cannot access to system brightness");
			 }
			 Settings.System.putInt(cr,
					 Settings.System.SCREEN_BRIGHTNESS, 0);
			 
			 if (Build.VERSION.SDK_INT > 7) {
				 Settings.System.putInt(cr,
	                     "screen_brightness_mode", 0);
			 }
			 
			 lp.alpha = 0.0f;
		 } else {
		     
			 Settings.System.putInt(cr,
					 Settings.System.SCREEN_BRIGHTNESS,
					 sharedPreferences.getInt("access_commonprefs_brightnesslevel", 70));
			if (Build.VERSION.SDK_INT > 7) {
				 Settings.System.putInt(cr,
	                     "screen_brightness_mode",
	                     sharedPreferences.getInt("access_commonprefs_brightnessmode", 1));
			 }
			 lp.alpha = 1.0f;
		 }
		 // System settings are written before the editor is applied. Setting the window attributes
		 // afterwards makes the alpha change take effect on this window.
		 e.apply();
		 activity.getWindow().setAttributes(lp);
		 Log.e("SR", "PS is " + bIsPrivacyScreenActive);
		 return bIsPrivacyScreenActive;
	 }
	 
	 /**
	  * Clearing the fullscreen flag brings back the system status bar for this window.
	  */
	 public void showNotificationBar() {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	 }
		 
	 public void hideNotificationBar() {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	 }
		 
	 @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showSystemNotifications() {
		 warnExitOutside(new Runnable() {
			 public void run() {
				 messageHandler.postDelayed(new Runnable() {
					public void run() {
						if (android.os.Build.VERSION.SDK_INT >= 16)
							showNotificationBar(); // Show the notification bar
						if (!AccessibilityTasksService
								.getInstance().doAccTask(1)) {
							AccessibilityUIUtils.showNotificationBar(activity);
						}
					}
				}, 300L); 
			 }
		 });
	 }
	 
	 /**
	  * The shorter overloads forward to the full version with default values: cancellable unless
	  * bCancellable says otherwise, and a timeout argument of 0.
	  */
	 public void messageBox(final int icon, final String title, final String bodyText, 
				final String PositiveButtonText, final String NegativeButtonText,
				final OnClickListener pListener, final OnClickListener nListener, 
				final boolean bPositiveFocus, final boolean bCancellable) {
		 messageBox(icon, title, bodyText, PositiveButtonText, NegativeButtonText, 
				 pListener, nListener, bPositiveFocus, 0L, bCancellable);
	 }

	 public void messageBox(final int icon, final String title, final String bodyText, 
				final String PositiveButtonText, final String NegativeButtonText,
				final OnClickListener pListener, final OnClickListener nListener, 
				final boolean bPositiveFocus, final long timeout) {
		 messageBox(icon, title, bodyText, PositiveButtonText, NegativeButtonText, 
				 pListener, nListener, bPositiveFocus, 0L, true);
	 }
	 
	 public void messageBox(final int icon, final String title, final String bodyText, 
			 				final String PositiveButtonText, final String NegativeButtonText,
			 				final OnClickListener pListener, final OnClickListener nListener, 
			 				final boolean bPositiveFocus) {
		 messageBox(icon, title, bodyText, PositiveButtonText, NegativeButtonText, 
				 pListener, nListener, bPositiveFocus, 0L, true);
	 }
		 
	 /**
	  * Builds and shows an alert at once. Icon 0 becomes the standard alert icon, and a null or
	  * empty title becomes the activity title. A null button text leaves that button out, so its
	  * listener is never used.
	  */
	 public void messageBox(final int icon, final String title, final String bodyText, 
		 final String PositiveButtonText, final String NegativeButtonText,
		 final OnClickListener pListener, final OnClickListener nListener, 
		 final boolean bPositiveFocus, final long timeout, final boolean bCancellable)
	 {
		 AlertDialog.Builder messageBox = new AlertDialog.Builder(activity);
		 if (icon == 0)
			 messageBox.setIcon(android.R.drawable.ic_dialog_alert);
		 else
			 messageBox.setIcon(icon);
		 if (title == null || title.length() <= 0)
			 messageBox.setTitle(activity.getTitle());
		 else
			 messageBox.setTitle(title);
		 messageBox.setMessage(bodyText);
		 
		 // Dialogs are cancelable by default, so only false needs setting.
		 if (!bCancellable) {
			 messageBox.setCancelable(false);
		 }
		 
		 if (PositiveButtonText != null) {
			 messageBox.setPositiveButton(PositiveButtonText, pListener); 
		 }
		 
		 if (NegativeButtonText != null) {
			 messageBox.setNegativeButton(NegativeButtonText, nListener);
		 }
		 
		 messageBox.show();
	 }
	 
	 /**
	  * Runs the given runnable at once on the calling thread and shows no dialog.
	  */
	 public void warnExitOutside(Runnable runnable)
	 {
		 final class PositiveClick implements OnClickListener
		 {
			 private Runnable run=null;
			 
			 PositiveClick(Runnable runnable)
			 {
				 this.run = runnable;
			 }
			 
			 public void onClick(DialogInterface dialog, int which) {
				 run.run();
			}
		}
		 
		runnable.run();
	 }
	 
	 /**
	  * Asks whether to enable a screen reader with Yes and No buttons. Each button runs its own
	  * runnable, so both runnables must be non-null.
	  */
	 public void warnActivateScreenReader(Runnable pRunnable, Runnable nRunnable)
	 {
		 final class ButtonClick implements OnClickListener
		 {
			 private Runnable run = null;
			 
			 ButtonClick(Runnable runnable)
			 {
				 this.run = runnable;
			 }
			 
			 public void onClick(DialogInterface dialog, int which) {
				 run.run();
			}
		}
		 
		String message = activity.getString(R.string.access_main_no_accessibility_service_enabled);
		String positiveButton = activity.getString(android.R.string.yes);
		String negativeButton = activity.getString(android.R.string.no);
		messageBox(0, /*title*/null, message, positiveButton, negativeButton, 
				new ButtonClick(pRunnable), new ButtonClick(nRunnable), true);
	 }
	 
	 /**
	  * Forwards with an empty initial text, which leaves the field blank.
	  */
	 public void messagePrompt(final int icon, final String title, final String bodyText, 
				final String PositiveButtonText, final String NegativeButtonText,
				final TextPromptListener pListener, final OnClickListener nListener,
				final boolean bPositiveFocus) {
		 messagePrompt(icon, title, bodyText, PositiveButtonText, NegativeButtonText,  
				 pListener, nListener, bPositiveFocus, "");
	 }
	 
	 /**
	  * Shows a dialog with a text field. The positive button, or an editor action in the field,
	  * passes the text to pListener. The dialog is made fullscreen and gets its own input manager,
	  * which lives until dismissal. Focus is placed one message later by MessageBoxHandler.
	  * sInitialText must not be null, because its length is read.
	  */
	 public void messagePrompt(final int icon, final String title, final String bodyText, 
				final String PositiveButtonText, final String NegativeButtonText,
				final TextPromptListener pListener, final OnClickListener nListener,
				final boolean bPositiveFocus, final String sInitialText) {
		 AlertDialog.Builder messageBox = new AlertDialog.Builder(activity);
		 int finalIcon = icon;
		 if (finalIcon == 0)
			 finalIcon = android.R.drawable.ic_dialog_alert;
		 messageBox.setIcon(finalIcon);
		 // Created empty because its fields can only be filled once the dialog exists. The
		 // positive-button listener holds it from the start.
		 final MessageBoxHandler myMessageBoxHandler = new MessageBoxHandler(); 
		 if (title != null)
			 messageBox.setTitle(title);
		 messageBox.setMessage(bodyText);
		 
		 MyPromptDialogInterface mpdi = new MyPromptDialogInterface(pListener, myMessageBoxHandler);
		 if (PositiveButtonText != null) {
			 messageBox.setPositiveButton(PositiveButtonText, mpdi);
		 }
		 
		 if (NegativeButtonText != null) {
			 messageBox.setNegativeButton(NegativeButtonText, nListener);
		 }
		 
		 final EditText editText = new EditText(activity, null);
		 if (sInitialText.length() != 0) {
			 editText.setText(sInitialText);
			 // Selecting the whole initial text lets typing replace it in one step.
			 editText.setSelection(0, sInitialText.length());
		 }
		 
		 // An IME action such as Done clicks the positive button, so the listener is called just
		 // as for a tap.
		 editText.setOnEditorActionListener(mpdi);
		 
		 messageBox.setView(editText);
		 final AlertDialog dialog = messageBox.show();
		 
		 if (dialog != null) {
			 // A separate input manager is bound to the dialog window, because the activity's
			 // manager watches only the activity window.
			 messageBoxInputManager = new AccessibilityInputManager(activity);
			 messageBoxInputManager.setSpeechClient(getSpeechClient());
			 messageBoxInputManager.setSoundManager(getSoundManager());
			 messageBoxInputManager.setSharedPreferences(getSharedPreferences());
			 messageBoxInputManager.setAccessibleASR(getAccessibleASR());
			 Window w = dialog.getWindow();
			 View rootView = w.getDecorView();
			 w.setLayout( android.view.ViewGroup.LayoutParams.FILL_PARENT, 
					 android.view.ViewGroup.LayoutParams.FILL_PARENT );
			 w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					 WindowManager.LayoutParams.FLAG_FULLSCREEN);
			 messageBoxInputManager.setView((ViewGroup)rootView);
			 messageBoxInputManager.setEventWindow(w);
			 // Shutting the manager down on dismissal releases it whether the dialog closes by a
			 // button, a cancel or code.
			 dialog.setOnDismissListener(new OnDismissListener() {
				 public void onDismiss(DialogInterface dialog) {
					 messageBoxInputManager.shutDown();
					 messageBoxInputManager = null;
				 }
			 });
			 
			 myMessageBoxHandler.messageBoxDialog = dialog;
			 myMessageBoxHandler.title = title;
			 myMessageBoxHandler.body = bodyText;
			 myMessageBoxHandler.positiveText = PositiveButtonText;
			 myMessageBoxHandler.negativeText = NegativeButtonText;
			 myMessageBoxHandler.positiveFocus = bPositiveFocus;
			 myMessageBoxHandler.editView = editText;
			 // Posting with a 1 ms delay runs the focus step after the dialog's layout pass, when
			 // its buttons exist.
			 rootView.postDelayed(myMessageBoxHandler, 1);
		 }
	}
	 
	 /**
	  * Receives the field text, or null when the field returned no text.
	  */
	 public interface TextPromptListener
	 {
		 public void onPromptResult(String result);
	 }
	 
	 /**
	  * Serves as both the positive-button listener and the editor-action listener, so both paths
	  * deliver the result in the same way.
	  */
	 private class MyPromptDialogInterface implements OnClickListener, OnEditorActionListener
	 {
		 TextPromptListener listener = null;
		 MessageBoxHandler handler = null;
		 
		 public MyPromptDialogInterface(TextPromptListener _listener, MessageBoxHandler _handler)	
		 {
			 listener = _listener;
			 handler = _handler;
		 }
		 
		 @Override
		public void onClick(DialogInterface dialog, int which) {
			// Without a listener, or before the handler is set, the click only closes the dialog.
			if (listener != null && handler != null) {
				String result = null;
				if (handler.editView.getText() != null)
					result = handler.editView.getText().toString();
				listener.onPromptResult(result);
			}
		 }

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Always consumes the editor action, even when no positive button exists.
			Button positiveButton = handler.messageBoxDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			if (positiveButton != null)
				positiveButton.performClick();
			return true;
		}
	 }
	 
	 // Moves the initial focus inside a prompt dialog and links its buttons for focus navigation
	 private class MessageBoxHandler implements Runnable
	 {
		 public AlertDialog messageBoxDialog = null;
		 public String title = null;
		 public String body = null;
		 public String positiveText = null;
		 public String negativeText = null;
		 public boolean positiveFocus = true;
		 public EditText editView = null;
		 
		 public MessageBoxHandler() {}
		 
		 @Override
		 public void run() {
			 // messagePrompt always sets the edit field, so focus goes there. The button branches
			 // apply only when no edit field is set. They speak only buttons that are
			 // AccessibleButton instances.
			 if (editView != null) {
				 editView.requestFocus(1234);
			 } else if (positiveText != null && positiveFocus) {
				 View button = messageBoxDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				 if (button instanceof AccessibleButton) {
					 button.requestFocus(1234);
					 ((AccessibleButton) button).speak(1);
				 }
			 } else if (negativeText != null && !positiveFocus) {
				 View button = messageBoxDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				 if (button instanceof AccessibleButton) {
					 button.requestFocus(1234);
					 ((AccessibleButton) button).speak(1);
				 }
			 }
			 
			 // Links the two buttons for vertical focus movement, but only when both exist.
			 Button positiveButton = messageBoxDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			 Button negativeButton = messageBoxDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			 if (negativeButton == null)
				 return;
			 if (positiveButton != null && negativeButton != null) {
				 positiveButton.setNextFocusDownId(negativeButton.getId());
				 negativeButton.setNextFocusUpId(positiveButton.getId());
			 }
		 }
	 }
	 
	 public IMABackgroundService getMABackgroundService() {
		 return backgroundService;
	 }

	 /**
	  * From API 14 on, a screen reader counts as running when accessibility and touch exploration
	  * are both enabled. Before that, each service matching the accessibility-service action is
	  * checked through its status provider. The first one whose first row holds 1 makes the result
	  * true. Any error gives false.
	  */
	 public boolean isScreenReaderRunning() {
		 if (android.os.Build.VERSION.SDK_INT >= 14) { // ICS
			 AccessibilityManager accessibilityManager = 
				(AccessibilityManager)activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
			 boolean isEnabled = accessibilityManager.isEnabled();
			 boolean explorationEnabled = accessibilityManager.isTouchExplorationEnabled(); 
			 return (isEnabled && explorationEnabled);
		 }
		 try {
			 String packageName = null;
			 List<ResolveInfo> accessibilityServices = null;
			 Intent screenReader=new Intent(SCREENREADER_INTENT_ACTION);
			 accessibilityServices = activity.getPackageManager().queryIntentServices(screenReader, 0);
			 ContentResolver cr = activity.getContentResolver();
			 for (ResolveInfo info : accessibilityServices) {
				 packageName = info.serviceInfo.packageName;
				 Uri statusUri = Uri.parse("content://" + packageName + ".providers.StatusProvider");
				 Cursor cursor = cr.query(statusUri, null, null, null, null);
				 if (cursor != null) {
					 int running = 0;
					 try {
						 cursor.moveToFirst();
						 // An empty cursor makes the read throw. The cursor is still closed, and
						 // the outer catch returns false.
						 running = cursor.getInt(0);
					 } finally {
						 cursor.close();
					 }
					 if (running == 1) {
						 return true;
					 }
				 }
			 }
		 } catch (Exception e) {}
		 return false;
	 }

	/**
	 * Shows a non-cancelable message for the given string resource. When the demo period has ended
	 * on a dealer product with a known serial, the message is the dealer variant followed by the
	 * serial. The dialog is posted 50 ms later on the calling thread's looper, so the caller needs
	 * a looper.
	 */
	public void handleInvalidLicense(int errorMessageResId) {
		Log.e("LicenseChecker", "handleInvalidLicense");
		
		final class OpenSettingsClick implements OnClickListener {
			/**
			 * OK finishes the activity and then tries to open the system settings screen. A
			 * failure to open settings is ignored.
			 */
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
				try {
					Intent inte = new Intent(android.provider.Settings.ACTION_SETTINGS);
					activity.startActivity(inte);
				} catch (Exception e) {}
			}
		}
		
		final String promptDelayed;
		
		if(errorMessageResId == R.string.access_activationdemoperiodended && activationEngine != null && activationEngine.isDealerProduct()) {
			String serialNmber = activationEngine.getDeviceSerialNumber();
			if(serialNmber != null) {
				promptDelayed = activity.getString(R.string.access_activationdemoperiodendeddealer) + 
						" " + serialNmber;
			} else {
				promptDelayed = activity.getString(errorMessageResId);
			}
		} else {
			promptDelayed = activity.getString(errorMessageResId);
		}
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				messageBox(0, null, promptDelayed,
						activity.getString(android.R.string.ok), null, 
						new OpenSettingsClick(), null, true, false );
			}}, 50);
	}

	@Override
	public void handleValidLicense() {
		Log.e("LicenseChecker", "handleValidLicense");
	}

	public ActivationEngine getActivationEngine() {
		return activationEngine;
	}
	
	/**
	 * Stores the key field that startLicenseCheck reads when it runs.
	 */
	public void setActivationPublicKey(String _publicKey) {
		publicKey = _publicKey;
	}

	/**
	 * Cancels the timer and sets bLicenseChecked before asking the engine, so neither the timer
	 * nor the connectivity receiver can start a second check while this one runs. The result comes
	 * back through this object, which was given to the engine as its listener.
	 */
	public void startLicenseCheck() {
		cancelLicenseTimer();
		bLicenseChecked = true;
		if (publicKey == null)
    		publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA17sf9wkeMW/aLJcIdwLJmGrNIoMONU8fiztsXxfaQzws/Mpha84qkW0+A00D2qUF0ZFXhLdSCxTMuNhFIuqtO/SJj+cnalN1d6W36zFcG4Uu2kcbTkF7yWb9WeVnThZnPC/AHh9UHZ+9HjFvPAtDQY4CRNePALYmXe2rtFhX0bbnwl/jQntX3igC+oMBGmC9StpGryhL51rdKGJSU5X0IopVtxnqhn3NUQvtl8Tp8520MPwJkq7wfL9gpDwNyn27bbrgoUFSwrKkDKT+p+5uUgP9C5SNEwfDCG0f0B6ai6oZ+5d3Ugtvis1WGN/M38Fa+6AMg7rVucKXsvpaArsbNwIDAQAB";
		// Use the test public key when one is set
		if(!TextUtils.isEmpty("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgq17+/nhLABE6iLITKv+NmsHQvUma3jb0pv05P2uQLzctFy1K909XfWD1aUb7EjoAEkIH9WAXi6hKC/2pDUv2ONZ+NVXtznFUr8j5Ov9UM19xr3BZ2p+LR574a21dhwgtvijOmhPMj3SkpQpoMg13DL05jbIDS6wiIOoUI5+i7n31pc/1iH2prnnfgCmw/fG5NKFrF2bd8aH9qynmhDWzl71qTQn+a+WFiMpaMfvOaqamOB0LQvxvvFwXyqdVrxM3+goOPZiV8TUvKYQgo5k1bcF/JoVOiKPVBnQg3//GQLDlDgTfUQretLBWFZ45HM2kthIl+cXtLNzgKcy/5uK6QIDAQAB"))
    		publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgq17+/nhLABE6iLITKv+NmsHQvUma3jb0pv05P2uQLzctFy1K909XfWD1aUb7EjoAEkIH9WAXi6hKC/2pDUv2ONZ+NVXtznFUr8j5Ov9UM19xr3BZ2p+LR574a21dhwgtvijOmhPMj3SkpQpoMg13DL05jbIDS6wiIOoUI5+i7n31pc/1iH2prnnfgCmw/fG5NKFrF2bd8aH9qynmhDWzl71qTQn+a+WFiMpaMfvOaqamOB0LQvxvvFwXyqdVrxM3+goOPZiV8TUvKYQgo5k1bcF/JoVOiKPVBnQg3//GQLDlDgTfUQretLBWFZ45HM2kthIl+cXtLNzgKcy/5uK6QIDAQAB";
		// activationEngine is null after stopActivity, so this call expects the activity to still
		// be running.
		activationEngine.checkLicenseStatus(publicKey);
	}
	
	/**
	 * Uploads the app's crash.log on a new thread and deletes it afterwards. The caller has
	 * already set bCrashReportSent. The thread sets it again on success or when no file exists.
	 * Any other failure clears it, so a later connectivity broadcast retries.
	 */
	private void sendCrashReport()
	{
		Log.i("CRASH", "sendCrashReport called. Launching thread.");
		final class ReportSender implements Runnable
		{
			public void run()
			{
				FileInputStream  fin = null;
				OutputStreamWriter wr = null;
				BufferedReader reader = null;
				HttpURLConnection conn = null;
				try {
					fin = activity.getApplicationContext().openFileInput("crash.log"); // open the file
					String report = null;
					// Reads in chunks sized by available() until it reports 0, and appends each
					// chunk to the report.
					while(fin.available()>0) {
						byte[] buffer = new byte[fin.available()]; // set buffer to file length
						fin.read(buffer); // load data to buffer
						if(report == null) {
							report = new String(buffer);
						} else {
							report += new String(buffer);
						}
					}
					fin.close();
					
					// An empty or unread report skips the upload, but the file is still deleted
					// below.
					if(report != null && report.length() > 0) {
						Log.i("CRASH", "There is a crash report to send. Size: " + report.length());
						
						// The body is a single form field named data holding the URL-encoded
						// report.
						String data = URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(report, "UTF-8");
						
						// Send data 
						URL url = new URL("https://www.vendor.example/maccessibility/CrashDump.asp");
						Log.i("CRASH", "Connecting to " + url.toString());
				        conn = (HttpURLConnection) url.openConnection();
				        conn.setRequestMethod("POST");
				        conn.setDoOutput(true);
				        wr = new OutputStreamWriter(conn.getOutputStream());
				        Log.i("CRASH", "Sending Crash Log");
				        wr.write(data);
				        wr.flush();

				        // Get the server response 
				        reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				        String line = null;

				        // Read and discard the server response
				        while((line = reader.readLine()) != null) {
				        }
				        wr.close();
				        reader.close();
					}
					
			        Log.i("CRASH", "Deleting Crash Log File");
			        bCrashReportSent = true;
					activity.getApplicationContext().deleteFile("crash.log");
				} catch (FileNotFoundException fnfe) {
					Log.i("CRASH", "No Crash Log to Send");
					bCrashReportSent = true;
				} catch (Exception e) {
					// Any other failure, network errors included, clears the flag and leaves the
					// file in place for another try.
					bCrashReportSent = false;
					Log.e("CRASH", "EXCEPTION SENDING CRASH REPORT: " + e);
				} finally {
					closeQuietly(fin);
					closeQuietly(wr);
					closeQuietly(reader);
					if (conn != null)
						conn.disconnect();
				}
			}
		}
		
		// A plain thread runs the network work, because network access on the main thread throws
		// on Android.
		Thread t = new Thread(new ReportSender());
		t.start();
	}
	
	/**
	 * Lets the finally block close each stream even when one is null or its close throws.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (Exception e) {}
	}
	
	/**
	 * Finds the activities answering the given action. Returns the first match, or this app's own
	 * package when it is among the matches. Example: matches from packages a and b, where b is
	 * this app, give b. No match or any error gives null.
	 */
	public static String resolvePreferredActivityPackage(Context ctx, String action) {
		String activityPackage = null;
		try {
			String currentPackage = ctx.getApplicationContext().getPackageName();
			PackageManager packageManager = ctx.getPackageManager();
			List<ResolveInfo> allActivities= packageManager.queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY);
			if(allActivities.size() > 0) {
				activityPackage = allActivities.get(0).activityInfo.packageName;
			}
			for (ResolveInfo activityItem : allActivities) {
				if(activityItem.activityInfo.packageName.compareTo(currentPackage) == 0) {
					activityPackage = activityItem.activityInfo.packageName;
				    break;
				}
			}
		} catch(Exception e) {}
		return activityPackage;
	}
	
	/**
	 * The service counterpart of resolvePreferredActivityPackage, with the same choice rule and a
	 * null result when nothing matches.
	 */
	public static String resolvePreferredServicePackage(Context ctx, String action) {
		String servicePackage = null;
		try {
			String currentPackage = ctx.getApplicationContext().getPackageName();
			PackageManager packageManager = ctx.getPackageManager();
			List<ResolveInfo> allServices = 
					packageManager.queryIntentServices(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY);
			if(allServices.size() > 0) {
				servicePackage = allServices.get(0).serviceInfo.packageName;
			}
			for (ResolveInfo serviceItem : allServices) {
			    if(serviceItem.serviceInfo.packageName.compareTo(currentPackage) == 0) {
			    	servicePackage = serviceItem.serviceInfo.packageName;
			    	break;
			    }
			}
		} catch(Exception e) {}
		return servicePackage;
	}
	
	 /**
	  * Opens the URL in a browser activity chosen by explicit component. It returns false when
	  * starting it throws, for example when that app is not installed.
	  */
	 public boolean launchWebBrowser(String url)
	 {
    	try {
    		Intent launchWebBrowser = new Intent();
    		launchWebBrowser.setClassName("es.cylatro.android.app.ma.web",
    						"es.cylatro.android.app.ma.web.WebBrowserActivity");
    		launchWebBrowser.putExtra("url", url);
    		activity.startActivity(launchWebBrowser);
    		return true;
		} catch(Exception e) {
			return false;
		}
	}
    
     /**
      * Turns the text into a phone number with StringUtils and URL-encodes it into a tel: URI.
      * ACTION_DIAL opens the dialer with the number filled in but does not place the call. Errors
      * are only logged.
      */
     public void callNumber(String number)
     {
       	try {
    		String callURI = "tel:" + URLEncoder.encode(
    				StringUtils.convertToPhoneNumber(number));
    		Intent dial = new Intent(Intent.ACTION_DIAL);
    		dial.setData(Uri.parse(callURI));
    		try {
    			activity.startActivity(dial);
    		} catch(SecurityException sec_exp){
    			Log.e("EDIT", "callNumber sec_excp: " + sec_exp);
    		}
    	} catch(Exception e) {
    		Log.e("EDIT", "callNumber EXCEPTION: " + e);
    	}
     }
    
     /**
      * Asks with Yes and No before dialling. Only Yes calls callNumber. The empty title makes
      * messageBox use the activity title.
      */
     public void callNumberWithConfirmation(String number)
     { 
       	final class Confirmation implements OnClickListener
       	{
       		String number = null;
        	
       		Confirmation(String _number)
       		{
       			number = _number;
       		}
        	    
    	    public void onClick(DialogInterface dialog, int which) {
   	        	callNumber(number);
    	    }
       	}
       	 
       	// The prompt string is a format with the number substituted into it.
       	String messsage = String.format(activity.getString(R.string.access_callnumber_prompt), number);
       	String positiveButton = activity.getString(android.R.string.yes);
       	String negativeButton = activity.getString(android.R.string.no);
       	messageBox(0, "", messsage, positiveButton, negativeButton, 
       			new Confirmation(number), new OnClickListener() {
    	             public void onClick(DialogInterface dialog, int which) {
    	            	 // Nothing to do
    	             }}, true);
     }

     /**
      * Looks through the meta-data of this package's activities and returns the first
      * "act_iscloud4all" value found. If no activity declares the key, or the package lookup
      * fails, the result is false.
      */
     public boolean isCloud4All()
     {
    	boolean bIsCloud4All = false;
 		Context appCtx = activity.getApplicationContext();
 		String pkg = appCtx.getPackageName();
 		PackageManager pm = activity.getPackageManager();
 		try {
 			ActivityInfo[] list = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES|PackageManager.GET_META_DATA).activities;
 			for (ActivityInfo ai : list)
 			{
 				Bundle bundle = ai.metaData;
 				if (bundle != null)
 				{
 					if (bundle.containsKey("act_iscloud4all"))
 					{
 						return bundle.getBoolean("act_iscloud4all");
 					}
 				}
 			} 
 		} catch(PackageManager.NameNotFoundException nnfe) {
 			Log.d("C4A", "isCloud4All Exception while retrieving meta-data!");
 		}
 		return bIsCloud4All;
     }
    
    /**
     * dBm thresholds for levels 5 down to 1. Anything below -105 gives 0. Example: -98 gives 2.
     */
    private int convert_cdmaDbmToSignal(final int cdmaDbm)
    {
        if (cdmaDbm >= -75) return 5;
        if (cdmaDbm >= -85) return 4;
        if (cdmaDbm >= -95) return 3;
        if (cdmaDbm >= -100) return 2;
        if (cdmaDbm >= -105) return 1;
        return 0;
    }
    
    /**
     * ASU 99 is the unknown value and maps to 0. Otherwise thresholds 16, 8, 4, 2 and 1 map to
     * levels 5 down to 1. Example: 3 gives 2.
     */
    private int convert_gsmAsuToSignal(final int gsmAsu)
    {
        if (gsmAsu == 99) return 0;
        if (gsmAsu >= 16) return 5;
        if (gsmAsu >= 8) return 4;
        if (gsmAsu >= 4) return 3;
        if (gsmAsu >= 2) return 2;
        if (gsmAsu >= 1) return 1;
        return 0;
    }

	/**
	 * Does nothing unless startActivity was called with requestActivation true, because only then
	 * does an initialization screen exist.
	 */
	public void cancelInitialization() {
		 if (initScreen != null) initScreen.notifyProgressCancel();
	 }

	/**
	 * Created lazily by getBrailleClient and released in stopActivity.
	 */
	private BrailleClient brailleClient = null;

	/**
	 * The activity's braille client, bound on first use and handed to the input manager too. The
	 * display is connected at once when the settings ask to connect it automatically.
	 */
	public BrailleClient getBrailleClient() {
		// Before startActivity, or after the input manager is gone, no client is created and null
		// is returned.
		if (brailleClient == null && accessibilityInputManager != null) {
			brailleClient = new BrailleClient(activity);
			brailleClient.connect();
			accessibilityInputManager.setBrailleClient(brailleClient);
			brailleClient.enableBrailleAtStartup();
		}
		return brailleClient;
	}
	
	/**
	 * Null once stopActivity has released the speech client.
	 */
	public TextProcessor getTextProcessor() {
		 return speechClient != null ? speechClient.getTextProcessor() : null;
	 }

	/**
	 * Always false here.
	 */
	public boolean isTrainingTranslated() { return false; }

	/**
	 * Forwards progress text to the initialization screen, and does nothing when there is none.
	 */
	public void notifyProgressText(String sTextToSpeak) {
		if (initScreen != null) initScreen.notifyProgressText(sTextToSpeak);
	}

}
