/*
 * Gives an application a connection to the speech service and a simple API for speaking through
 * it. connect binds to the service asynchronously, MyServiceConnection stores the resulting
 * ISpeechServer and notifies an optional SpeechConnectionListener, and release unbinds. The speak
 * methods run text through an optional TextProcessor with per-call settings and build
 * SpeechItemProperties from either the caller's Properties or the client's own rate and pitch.
 * They then send the voice name and the text. speakNotify also registers the client as the
 * callback: the completion arrives on a binder thread, is posted to a Handler, and is routed by id
 * to the SpeechClientListener stored in callbackList.
 */
package es.cylatro.android.lib.accessibility.speech;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.nuance.android.vocalizer.VocalizerEngine;
import com.nuance.android.vocalizer.VocalizerVoice;

import es.cylatro.android.lib.accessibility.text.TextProcessor;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.AccessibilityManagerUtil;

import java.util.Hashtable;
import java.util.List;

// Client class to access SpeechServer from an application
public class SpeechClient extends ISpeechCallback.Stub
{
	private static final String TAG = "SpeechServer";
	/**
	 * Priority values are passed unchanged to the service with each stop and speak call; BRAILLE
	 * and VIRTUAL_KEYBOARD share the value 21.
	 */
	public static final int PRIORITY_BRAILLE = 21;
	public static final int PRIORITY_VIRTUAL_KEYBOARD = 21;
	public static final int PRIORITY_REVIEW_CURSOR_LEAVE = 19;
	public static final int PRIORITY_REVIEW_CURSOR_MOVE = 18;
	public static final int PRIORITY_WINDOW_INFO = 15;
	public static final int PRIORITY_CONTROL_NAVIGATION = 20;
	public static final int PRIORITY_CONTROL_FOCUS = 10;
	public static final int PRIORITY_STANDARD = 1;
	public static final int PRIORITY_REVIEW_CURSOR_ENTER = 40;
	public static final int PRIORITY_NOTIFICATION = 10000;

	/**
	 * Bound checked by addToCallbackList before each insert.
	 */
	private static final int MAX_CALLBACK_LIST = 100;
	private static final int MESSAGE_CALLBACK = 1;

	public static final String SYSTEM_VOICE = "system";

	private Context context;
	private SpeechConnectionListener connListener = null;

	// Multiple Callback handler, to deliver callbacks in the UI thread
	private Handler handler = null;
	// Callback list, to know what SpeechClientListener to pass the callback to
	private Hashtable<String, SpeechClientListener> callbackList = new Hashtable<String, SpeechClientListener>();
	/**
	 * Incremented once per speakNotify call that has a listener, giving each of this client's ids
	 * a distinct suffix.
	 */
	private int idCount = 0;
	private TextProcessor textProcessor = null;

	/**
	 * Starts at 5 on the 0..10 scale until onHandleSharedPreferenceChanged or setSpeechRate
	 * changes it.
	 */
	private int speechRate = SpeechCommon.DEFAULT_RATE;
	private int speechPitch = SpeechCommon.DEFAULT_PITCH;
	/**
	 * Stays null until the preference is read; it is sent to the service before every speak.
	 */
	private String voiceName = null;

	// Accessibility manager
	private AccessibilityManagerUtil accManagerUtil = AccessibilityManagerUtil.getInstance();

	private ISpeechServer mService;
	private MyServiceConnection mConnection = null;

	final class MyServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName className, android.os.IBinder service)
		{
			try {
				// Speak calls made before this point find mService null and do nothing, so the
				// listener notification is the signal that speaking works.
				mService = ISpeechServer.Stub.asInterface(service);

				if(connListener != null)
					connListener.onSpeechServerConnected();
			} catch(Exception e) {
				Log.v(TAG, "onServiceConnected EXCEPTION: " + e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			Log.i(TAG, "Client is disconnected from server");
			// From here on, speak calls are no-ops; mConnection stays set, so the binding the
			// system keeps alive can bring the service back through onServiceConnected.
			mService = null;
			if(connListener != null)
				connListener.onSpeechServerLost();
		}
	}

	public SpeechClient(Context context)
	{
		this.context = context;

		// new Handler() binds to the Looper of the thread running this constructor, so the client
		// must be created on a thread with a Looper, and listener callbacks then run on that
		// thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				if(msg.what == MESSAGE_CALLBACK)
				{
					processCallback((String)msg.obj);
				}
			}
		};
	}

	public boolean connect()
	{
		// Returns true only when already connected; a fresh bind completes later in
		// onServiceConnected, so this call returns false even when binding starts.
		if(mService != null)
			return true;
		// A binding is already pending or will be restored by the system; binding again is skipped.
		if(mConnection != null)
			return false;

		try {
			mConnection = new MyServiceConnection();
			Intent serviceIntent = new Intent();
			// Connect explicitly, because there can be more than one service matching this intent in the system
			serviceIntent.setClassName(
					resolvePreferredServicePackage(SpeechClient.this.context, "es.cylatro.android.lib.accessibility.speech.SpeechServer"),
					"es.cylatro.android.lib.accessibility.speech.SpeechServer");
			serviceIntent.setAction(ISpeechServer.class.getName());
			// A false result leaves mConnection set, so later connect calls return false without
			// retrying until release clears it.
			if (SpeechClient.this.context.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE) == false)
				Log.e(TAG, ">> Could not connect to speech server");
		} catch (Exception e) {
			Log.v(TAG, "EXCEPTION CONNECTING TO SPEECH SERVICE: " + e);
		}

		return false;
	}

	/** Resolves the package that provides the service, preferring this application's own package
	 *
	 * @param c The context
	 * @param service The intent to resolve
	 * @return A package name that contains the service, or null if none is found
	 */
	private String resolvePreferredServicePackage(Context c, String service) {
		String ret = null;
		try {
			String myPackage = c.getApplicationContext().getPackageName();
			List<ResolveInfo> services = c.getPackageManager().queryIntentServices(new Intent(service),
					PackageManager.MATCH_DEFAULT_ONLY);
			// The first match is the fallback, and the loop below overrides it with this
			// application's package if that package also provides the service; for example,
			// matches in packages a and b, with b our own, give b.
			if(services.size() > 0)
				ret  = services.get(0).serviceInfo.packageName;
			for(ResolveInfo info: services) {
				if(info.serviceInfo.packageName.compareTo(myPackage) == 0) {
					ret = info.serviceInfo.packageName;
					break;
				}
			}
			return ret;
		} catch (Exception e) {
			// On failure, whatever was found so far is returned, which may be null.
			return ret;
		}
	}

	public boolean release()
	{
		boolean result = true;

		if(mService == null && mConnection == null)
			return true;

		// Drops completion messages still queued, so no listener runs after release.
		handler.removeMessages(MESSAGE_CALLBACK);
		mService = null;
		if(mConnection != null)
		{
			try {
				context.unbindService(mConnection);
				result = true;
			} catch(Exception e) {
				Log.e(TAG, "Exceptiong disconnecting from speech server: " + e);
				mConnection = null;
				result = true;
			}
			// Cleared on both paths so a later connect binds afresh.
			mConnection = null;
		}

		return result;
	}

	private void addToCallbackList(String id, SpeechClientListener clientListener)
	{
		if((id == null) || (clientListener == null))
			return;

		// Remove one element if we exceed the max number of elements in the list
		int nItems = callbackList.size();
		// The check runs before the insert, so the table holds at most 101 entries; Hashtable keys
		// have no insertion order, so the dropped entry is whichever key the enumeration yields
		// first, not necessarily the oldest.
		if(nItems > MAX_CALLBACK_LIST)
		{
			Object key = callbackList.keys().nextElement();
			callbackList.remove(key);
		}

		// Put the new element in the list
		callbackList.put(id, clientListener);
	}

	private void removeFromCallbackList(String id)
	{
		if(id == null)
			return;

		callbackList.remove(id);
	}

	private void processCallback(String id)
	{
		SpeechClientListener clientListener;

		if(id == null)
			return;

		// An unknown id, such as one evicted from the table, produces no callback.
		clientListener = callbackList.get(id);

		if(clientListener != null)
			clientListener.onSpeechCompleted(id);

		// Removing the id after its first completion means each listener is called at most once
		// per id.
		removeFromCallbackList(id);
	}

	public void onHandleSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		try {
			// A null key means refresh everything; rate and pitch are reread together whenever
			// either one changes.
			if(key == null || key.compareTo("access_commonprefs_speechrate") == 0 || key.compareTo("access_commonprefs_speechpitch") == 0)
			{
				// The stored string is parsed as an integer and clamped to 0..10, so "12" becomes
				// 10 and "-3" becomes 0; a non-numeric string throws, the exception is swallowed
				// below, and the field being parsed keeps its earlier value.
				speechRate = SpeechCommon.checkSpeechPropRange((int)(new Integer(prefs.getString("access_commonprefs_speechrate", "5")).floatValue()));
				speechPitch = SpeechCommon.checkSpeechPropRange((int)(new Integer(prefs.getString("access_commonprefs_speechpitch", "5")).floatValue()));
			}

			if(key == null || key.compareTo("access_commonprefs_ttsvoice") == 0)
				voiceName = prefs.getString("access_commonprefs_ttsvoice", null);

		} catch(Exception e) {}
	}

	public void setTextProcessor(TextProcessor textProcessor)
	{
		this.textProcessor = textProcessor;
	}

	public TextProcessor getTextProcessor()
	{
		return textProcessor;
	}

	/**
	 * Gets default speech properties for this client that can be supplied to concrete speak calls
	 * @return The default Properties
	 */
	public Properties getDefaultSpeechProps()
	{
		// Builds a fresh Properties on each call from the current rate and pitch; textSettings
		// come from the processor's getCopyOfSettings, or from a new default Settings when there
		// is no processor.
		Properties ret = new Properties();
		ret.rate = speechRate;
		ret.pitch = speechPitch;

		if(textProcessor != null)
			ret.textSettings = textProcessor.getCopyOfSettings();
		else
			ret.textSettings = new TextProcessor.Settings();

		return ret;
	}

	public void stop(int priority)
	{
		if(mService  != null)
		{
			try {
				// Ignore text processing options here
				mService.stop(priority);
			} catch (RemoteException e) {
				e.printStackTrace();
				Log.e(TAG, "Exception sending stop from client: " + e);
			}
		}
	}

	public boolean isMuted()
	{
		if(mService != null)
		{
			try {
				return mService.isMuted();
			} catch (RemoteException e) {}
		}

		// Reports not muted when disconnected or when the remote call fails.
		return false;
	}
	public void setMute(boolean mute)
	{
		if(mService  != null)
		{
			try {
				// Ignore text processing options here
				mService.setMute(mute);
			} catch (RemoteException e) {}
		}
	}

	public void speakAnnounce(int priority, String text)
	{
		speakAnnounce(priority, text, null);
	}

	public void speakAnnounce(int priority, String text, Properties properties)
	{
		// When isNonMASystemAccessibilityTouchActive is true, the text goes to the accessibility
		// manager instead, and the priority and properties are unused.
		if(AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context))
		{
			// Let the system accessibility service announce the text
			accManagerUtil.makeAnnouncement(context, text);
		}
		else
			speak(priority, text, properties);
	}

	public void speak(int priority, String text)
	{
		speak(priority, text, null);
	}

	public void speak(int priority, String text, Properties properties)
	{
		// Unlike speakAnnounce, this path stays silent while isNonMASystemAccessibilityTouchActive
		// is true.
		if(AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context))
			return;

		// Nothing is sent when not connected, or for null or empty text.
		if((mService != null) && (text != null) && (text.length() != 0))
		{
			SpeechItemProperties itemProperties = new SpeechItemProperties();

			// The processor's settings are swapped for the call's textSettings only around
			// translate and then put back, so one call's options do not carry over to later calls.
			TextProcessor.Settings oldSettings = null;
			if(textProcessor != null)
				oldSettings = textProcessor.getSettings();

			if(properties != null)
			{
				itemProperties.pitch = properties.pitch;
				itemProperties.rate = properties.rate;

				if(textProcessor != null)
				{
					if(properties.textSettings != null)
						textProcessor.setSettings(properties.textSettings);
				}
			}
			else
			{
				// Without caller properties, the client's rate and pitch are used; volume keeps
				// its default in both branches.
				itemProperties.pitch = speechPitch;
				itemProperties.rate = speechRate;
			}

			if(textProcessor != null)
				text = textProcessor.translate(text);

			if(textProcessor != null && oldSettings != null)
				textProcessor.setSettings(oldSettings);

			try {
				// The voice is sent before each item, so a preference change takes effect on the
				// next speak.
				mService.setVoiceName(voiceName);
				// A null callback gives the service no way to report this item's completion.
				mService.speak(priority, text, itemProperties, null);
			} catch(Exception e) {
				Log.e(TAG, "Exception speaking in client: " + e);
			}
		}
	}

	public String speakNotify(int priority, String text, SpeechClientListener listener)
	{
		return speakNotify(priority, text, listener, null);
	}

	public String speakNotify(int priority, String text, SpeechClientListener listener, Properties properties)
	{
		// Returns an empty string rather than null in this case, so callers can tell it apart from
		// a disconnected client or a failed send, which return null.
		if(AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context))
			return "";

		if((mService != null) && (text != null) && (text.length() != 0))
		{
			String id = null;

			SpeechItemProperties itemProperties = new SpeechItemProperties();

			TextProcessor.Settings oldSettings = null;
			if(textProcessor != null)
				oldSettings = textProcessor.getSettings();

			if(properties != null)
			{
				itemProperties.pitch = properties.pitch;
				itemProperties.rate = properties.rate;

				if(textProcessor != null)
				{
					if(properties.textSettings != null)
					{
						Log.i(TAG, "Configuring text processor: " + properties.textSettings.spellMode);
						textProcessor.setSettings(properties.textSettings);
					}
				}
			}
			else
			{
				itemProperties.pitch = speechPitch;
				itemProperties.rate = speechRate;
			}

			if(textProcessor != null)
				text = textProcessor.translate(text);

			if(textProcessor != null && oldSettings != null)
				textProcessor.setSettings(oldSettings);

			if(listener != null)
			{
				// An id is this object's toString() followed by a running count, for example the
				// client's string plus _0, then _1; with no listener, the id stays null and no
				// completion is tracked.
				id = toString() + "_" + (idCount++);

				// Store callback
				addToCallbackList(id, listener);
			}

			itemProperties.textId = id;

			try {
				// As in speak, the voice goes first; it also starts the system engine when needed.
				mService.setVoiceName(voiceName);
				// Passing this registers the client as the ISpeechCallback, so the service can
				// call onSpeechItemComplete with the item's textId.
				mService.speak(priority, text, itemProperties, this);
			} catch (RemoteException e) {
				e.printStackTrace();
				Log.e(TAG, "Exception speaking in client: " + e);
				// null is returned here, while a listener already added stays in callbackList
				// until it is evicted.
				id = null;
			}

			return id;
		}

		return null;
	}

	@Override
	public void onSpeechItemComplete(String id) {
		if(id != null)
		{
			// Don't actually call the callback in this thread, the callback must be launched in the UI thread
			// to simplify things. Post the message indicating a callback in the message queue
			Message msg = Message.obtain();
			msg.what = MESSAGE_CALLBACK;
			msg.obj = id;
			// The handler's thread then runs processCallback, which looks up the id and calls its
			// listener.
			handler.sendMessage(msg);
		}
	}

	public void setSpeechConnectionListener(SpeechConnectionListener listener)
	{
		connListener = listener;
	}

	public int getSpeechRate(){
		return speechRate;
	}

	public int getSpeechPitch(){
		return speechPitch;
	}

	public void setSpeechRate(int rate){
		speechRate = rate;
	}

	public void setSpeechPitch(int pitch){
		speechPitch = pitch;
	}

	public VocalizerVoice[] getVEVoiceList()
	{
		VocalizerVoice list[] = null;
		VocalizerEngine engine;

		// Each call builds and releases a separate engine; the loop below blocks the calling
		// thread in 100 ms steps for as long as initialization lasts.
		engine = new VocalizerEngine(context);

		try {
			engine.initialize();

			Log.i("EDIT","Waiting for engine");
			// State 1: the engine is still initializing
			while (engine.getState() == 1) {
				Thread.sleep(100);
			}
			Log.i("EDIT","Engine init");

			list = engine.getVoiceList();
		} catch (Exception e) {
		} finally {
			try {
				engine.release();
			} catch (Exception e) {}
		}

		// Returns null if any step threw.
		return list;
	}

	/**
	 * Per-call overrides for speak and speakNotify: rate and pitch replace the client's values,
	 * and a non-null textSettings is applied to the TextProcessor for that call only.
	 */
	public static class Properties
	{
		public int rate = SpeechCommon.DEFAULT_RATE;
		public int pitch = SpeechCommon.DEFAULT_PITCH;
		public TextProcessor.Settings textSettings = null;
	}
}
