/*
 * A base AppCompat activity that hands its accessibility work to an AccessibleActivityUtil and an
 * AccessibleActivityUIManager, and gives subclasses empty protected Activity* hooks to fill in.
 * onCreate builds the UI manager, runs ActivityPreInitialize, then starts the util with the chosen
 * icon and extra-initialization flag. The initialization listener callbacks then run the extra
 * initialization, build the UI and wire the quick menu, or finish the activity on cancel. Quick
 * menu selections go to the util first, then to the UI manager, then to the subclass hook. Most
 * failures are written to the application crash log instead of being thrown.
 */
package es.cylatro.android.lib.accessibility.activity;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManager;
import es.cylatro.android.lib.accessibility.notification.MANotificationClient;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleQuickMenuListener;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.text.TextProcessor;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.AccessibleActivity;
import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;
import es.cylatro.android.lib.accessibility.util.SoundManager;
import es.cylatro.android.lib.accessibility.view.AccessibilityInitializationListener;
import es.cylatro.android.lib.accessibility.view.AccessibleView;

/**
 * Activity muy básica accesible.
 */
public class AccessibleStandardActivity extends AppCompatActivity
	implements AccessibilityInitializationListener, AccessibleQuickMenuListener, AccessibleActivity {

	/**
	 * UI manager.
	 */
	protected AccessibleActivityUIManager uiManager = null;

	/**
	 * Set only in onCreate and stays null if construction failed there; the getters below
	 * dereference it without a check, so they need onCreate to have succeeded.
	 */
	protected AccessibleActivityUtil accessibleActivityUtil = null;

	/**
	 * Read once in onCreate when the util is started, so setExtraInitialization only has an effect
	 * when called from ActivityPreInitialize.
	 */
	private boolean extraInitialization = false;

	/**
	 * Like extraInitialization, this is consumed in onCreate and must be changed in
	 * ActivityPreInitialize to matter.
	 */
	private int initializationIcon = R.drawable.icon;

	private boolean wasShowingQuickMenu = false;
	/**
	 * When false, gaining window focus no longer reads the activity contents aloud.
	 */
	private boolean shouldSpeakCurrentWindow = true;

	/**
	 * Checked in OnInitializeComplete, so a subclass must set it before initialization completes
	 * to hide the up arrow.
	 */
	protected boolean mDisplayHomeEnabled = true;

	/**
	 * -1 means no item is marked; both quick menu callbacks reset it to -1.
	 */
	protected int mItemLongPressed = -1;

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This activity's onCreateView is asked first, so AppCompat installs no factory of its own.
		getLayoutInflater().setFactory2(this);
		super.onCreate(savedInstanceState);
		try{
			// The UI manager is created before ActivityPreInitialize so that subclass setters such
			// as addConfigurationPage or setShowAbout, which delegate to it, can be called from
			// that hook.
			uiManager = new AccessibleActivityUIManager(this);
			ActivityPreInitialize();
			accessibleActivityUtil = new AccessibleActivityUtil(this);
			// This is the util's own startActivity, not the Android one; it receives the icon and
			// flag that the hook may just have changed.
			accessibleActivityUtil.startActivity(initializationIcon, extraInitialization);
			uiManager.setActivityUtil(accessibleActivityUtil);
		}catch(Exception e){
			// Any failure during setup finishes the activity, which may leave uiManager or
			// accessibleActivityUtil null.
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
			finish();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		try{
			// The subclass hook runs first, while the util and UI manager still exist, and in its
			// own try so that a failing hook does not skip the cleanup below.
			ActivityDestroy();
		}catch(Exception e){
			Log.e("EDIT", "ActivityDestroy EXCEPTION: " + e);
		}
		try {
			// If onCreate failed, either field may be null; the resulting exception is caught and
			// logged, and super.onDestroy still runs.
			uiManager.onDestroy();
			accessibleActivityUtil.stopActivity();
		} catch (Exception e) {
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
		}

		super.onDestroy();
	}

	@Override
	public void OnInitializeProgress() {
		try{
			ActivityPerformExtraInitialization();
		}catch(Exception e){
			Log.e("EDIT", "ActivityPerformExtraInitialization EXCEPTION: " + e);
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
			// A failing extra initialization cancels the whole initialization through the util.
			accessibleActivityUtil.cancelInitialization();
		}
	}

	@Override
	public void OnInitializeComplete() {
		try {
			ActivityBuildUI();
			// The toolbar is looked up in the view tree that ActivityBuildUI has just built, so
			// that hook must set a layout containing R.id.ma_toolbar.
			setSupportActionBar((Toolbar) findViewById(R.id.ma_toolbar));
			if(mDisplayHomeEnabled){
				ActionBar activeActionBar = getSupportActionBar();
				if(activeActionBar != null)
					activeActionBar.setDisplayHomeAsUpEnabled(true);
			}

			// Components and preferences are configured only after the UI exists; the quick menu
			// listener is registered last, just before the ready hook, whose return value is
			// ignored.
			accessibleActivityUtil.configureBasicComponents();

			accessibleActivityUtil.configurePreferences(null);

			accessibleActivityUtil.getAccessibilityInputManager().setQuickMenuListener(this, this);

			ActivityUIReady();
		} catch (Exception e) {
			Log.e("EDIT", "ActivityBuildUI EXCEPTION: " + e);
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
			finish();
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean isQuickMenuDisabled = uiManager.isQuickMenuDisabled();
		// A disabled quick menu means no options menu is created at all.
		if(isQuickMenuDisabled)
			return false;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.accessibility_ma_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean isQuickMenuDisabled = uiManager.isQuickMenuDisabled();
		if(isQuickMenuDisabled){
			return false;
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.ma_quickmenu_button){
			// The quick menu is opened, and the item is still passed to super so the default
			// handling also runs.
			getAccessibilityInputManager().showQuickMenu();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onSupportNavigateUp() {
		return super.onSupportNavigateUp();
	}

	@Override
	public void onStart(){
		try{
			super.onStart();
			uiManager.onStart();
		} catch (Exception e) {
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
		}
	}

	@Override
	public void onStop(){
		try{
			super.onStop();
			uiManager.onStop();
		} catch (Exception e) {
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
		}
	}

	@Override
	public void onPause() {
		try {
			super.onPause();
		} catch (Exception e) {
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
		}
	}

	@Override
	public void OnInitializeCancel() {
		finish();
	}

	@Override
	public View onCreateView(View parent, String name, Context context,
			AttributeSet attrs) {
		View retorno = null;
		// The util gets the first chance to create an accessible view for each tag; before the
		// util exists, for example during super.onCreate, only the default inflation is used.
		if (this.accessibleActivityUtil != null) {
			retorno = this.accessibleActivityUtil.createAccView(parent, name, context, attrs);
		}
		if (retorno == null) {
			// A null parent marks a call coming from the three-argument overload below, so it is
			// routed back to the matching super method.
			if (parent == null) {
				retorno = super.onCreateView(name, context, attrs);
			} else {
				retorno = super.onCreateView(parent, name, context, attrs);
			}
		}
		return retorno;
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return onCreateView(null, name, context, attrs);
	}

	@Override
	public void onQuickMenuDismissed() {
		mItemLongPressed = -1;
	}

	@Override
	public void onQuickMenuOptionSelected(int id) {
		try {
			// The first handler that returns true stops dispatch; if the util or UI manager
			// throws, the subclass hook still gets the id.
			mItemLongPressed = -1;
			if(accessibleActivityUtil.onQuickMenuOptionSelected(id))
				return;
			if(uiManager.onQuickMenuOptionSelected(id))
				return;
		} catch (Exception e) {
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
		}
		try{
			ActivityQuickMenuOptionSelected(id);
		}catch(Exception e){
			Log.e("EDIT", "ActivityQuickMenuOptionSelected EXCEPTION: " + e);
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
		}
	}

	@Override
	public boolean onQuickMenuShow(AccessibleOptionsMenu qMenu) {
		try{
			// If the disabled check itself throws, the error is logged and the menu is still
			// offered.
			boolean isQuickMenuDisabled = uiManager.isQuickMenuDisabled();
			if(isQuickMenuDisabled){
				return false;
			}
		} catch (Exception e) {
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
		}
		try{
			// The subclass can veto the menu, then the UI manager can; an exception in these steps
			// is logged and the method returns true.
			if(!ActivityQuickMenuShow(qMenu))
				return false;
			if(!uiManager.onQuickMenuShow(qMenu))
				return false;
			ActivityQuickMenuShowEnd(qMenu);
			return true;
		}catch(Exception e){
			Log.e("EDIT", "ActivityQuickMenuShow EXCEPTION: " + e);
		}
		return true;
	}

	protected MANotificationClient getNotificationClient() {
		return accessibleActivityUtil.getNotificationClient();
	}

	@Override
	public AccessibilityInputManager getAccessibilityInputManager() {
		return accessibleActivityUtil.getAccessibilityInputManager();
	}

	@Override
	public SharedPreferences getSharedPreferences() {
		return accessibleActivityUtil.getSharedPreferences();
	}

	@Override
	public SpeechClient getSpeechClient() {
		return accessibleActivityUtil.getSpeechClient();
	}

	@Override
	public BrailleClient getBrailleClient() {
		return accessibleActivityUtil.getBrailleClient();
	}

	@Override
	public TextProcessor getTextProcessor() {
		return accessibleActivityUtil.getTextProcessor();
	}

	@Override
	public AccessibleActivityUtil getAccessibleActivityUtil() {
		return accessibleActivityUtil;
	}

	@Override
	public SoundManager getSoundManager() {
		return accessibleActivityUtil.getSoundManager();
	}

	@Override
	public void onHandleSharedPreferenceChanged(SharedPreferences sp,
			String key) {
		try {
			ActivitySharedPreferenceChanged(sp, key);
		} catch (Exception e) {
			Log.e("EDIT", "ActivitySharedPreferenceChanged EXCEPTION: " + e);
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
		}
	}

	protected void ActivityBuildUI() {
	}

	protected boolean ActivityUIReady() {
		return false;
	}

	protected void ActivityQuickMenuShowEnd(AccessibleOptionsMenu qMenu) {
	}

	protected boolean ActivityQuickMenuShow(AccessibleOptionsMenu qMenu) {
		return true;
	}

	protected void ActivityQuickMenuOptionSelected(int id) {
	}

	protected void ActivityPerformExtraInitialization() {
	}

	protected void ActivityPreInitialize() {
	}

	protected void ActivityDestroy() {
	}

	protected void ActivitySharedPreferenceChanged(SharedPreferences sp, String key){
	}

	/**
	 * The default treats the focus change as consumed whenever a non-MA system accessibility touch
	 * service is active; in that case handleSpeakWindow does not read the window.
	 */
	protected boolean ActivityFocusChanged(boolean hasFocus){
		boolean nonMASystemAccessibility =
			AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getApplicationContext());
		return nonMASystemAccessibility;
	}

	@Override
	public void onNotificationServiceConnected() {
	}

	@Override
	public void onNotificationServiceDisconnected() {
	}

	@Override
	public void startActivity(Intent intent) {
		// The intent is first started normally if it resolves; if nothing resolves or the start
		// throws ActivityNotFoundException, it is retried with the same class name in this
		// application's package. The retry changes the caller's intent object in place, and an
		// intent with no component is silently not started.
		boolean fallo = true;
		try {
			ComponentName componentName = intent.resolveActivity(getPackageManager());
			if(componentName != null){
				super.startActivity(intent);
				fallo = false;
			}
		} catch (ActivityNotFoundException e) {
			fallo = true;
		}
		if(fallo){
			try {
				ComponentName componentName = intent.getComponent();
				if(componentName != null){
					intent.setClassName(getApplicationContext().getPackageName(), componentName.getClassName());
					super.startActivity(intent);
				}
			} catch (Exception e) {
				AccessibilityApplicationBase.contextAddToCrashLog(this, e);
			}
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Same two-step resolution as startActivity, keeping the request code for the retry.
		boolean fallo = true;
		try {
			ComponentName componentName = intent.resolveActivity(getPackageManager());
			if(componentName != null){
				super.startActivityForResult(intent, requestCode);
				fallo = false;
			}
		} catch (ActivityNotFoundException e) {
			fallo = true;
		}
		if(fallo){
			try {
				ComponentName componentName = intent.getComponent();
				if(componentName != null){
					intent.setClassName(getApplicationContext().getPackageName(), componentName.getClassName());
					super.startActivityForResult(intent, requestCode);
				}
			} catch (Exception e) {
				AccessibilityApplicationBase.contextAddToCrashLog(this, e);
			}
		}
	}

	@Override
	public boolean onSearchRequested() {
		try {
			SpeechClient speechClient = getSpeechClient();
			if(speechClient != null){
				// The search key is used to stop current speech and re-read the view with
				// accessibility focus; returning false means no search UI is opened.
				speechClient.stop(20);
				AccessibilityInputManager accessibilityInputManager = getAccessibilityInputManager();
				AccessibleView accessibleView = accessibilityInputManager.getAccessibleViewWithFocus(null);
				if(accessibleView != null){
					accessibleView.speak(20);
				}
			}
		} catch (Exception e) {
			Log.e("EDIT", "onSearchRequested EXCEPTION: " + e);
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
		}
		return false;
	}

	private void handleSpeakWindow(){
		try {
			// Both the hook result and the shouldSpeakCurrentWindow flag are checked before the
			// contents are spoken.
			boolean consumed = ActivityFocusChanged(true);
			// A consumed focus change, or a screen that asked not to be read, suppresses reading the
			// activity contents aloud.
			if(!consumed && shouldSpeakCurrentWindow){
				uiManager.speakActivityContents(true);
			}
		} catch (Exception e) {
			Log.e("EDIT", "ActivityFocusChanged EXCEPTION: " + e);
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Only gaining focus triggers reading; losing it does nothing beyond the default.
		if (hasFocus) handleSpeakWindow();
	}

	public void setVolControlStream(int streamType) {
		try {
			super.setVolumeControlStream(streamType);
			// The input manager gets the same stream so its volume handling matches the
			// activity's.
			accessibleActivityUtil.getAccessibilityInputManager().setVolumeControlStream(streamType);
		} catch (Exception e) {
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
		}
	}

	protected void addConfigurationPage(int pageId) {
		uiManager.addConfigurationPage(pageId);
	}

	protected void setShowAbout(boolean showAbout) {
		uiManager.setShowAbout(showAbout);
	}

	protected void setEulaAcceptedKey(String eulaAcceptedKey) {
		uiManager.setEulaAcceptedKey(eulaAcceptedKey);
	}

	protected void setSettingsFlags(int settingsFlags) {
		uiManager.setSettingsFlags(settingsFlags);
	}

	/**
	 * Call from ActivityPreInitialize; later calls are never read.
	 */
	protected void setExtraInitialization(boolean extraInitialization) {
		this.extraInitialization = extraInitialization;
	}

	protected void setInitializationIcon(int initializationIcon) {
		this.initializationIcon = initializationIcon;
	}

	protected void setQuickMenuDisabled(boolean disabled) {
		uiManager.setQuickMenuDisabled(disabled);
	}

	protected void setSpeakCurrentWindow(boolean shouldSpeakCurrentWindow){
		this.shouldSpeakCurrentWindow = shouldSpeakCurrentWindow;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Guarded because onCreate may have failed before the util was built.
		if(accessibleActivityUtil != null)
			accessibleActivityUtil.refreshLicenseTimer();
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return super.dispatchPopulateAccessibilityEvent(event);
	}

	@Override
	public AccessibleActivityUIManager getActivityUIManager() {
		return uiManager;
	}
}
