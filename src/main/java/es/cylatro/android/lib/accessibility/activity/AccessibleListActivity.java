/*
 * Hosts a ListView inside an accessibility-enabled AppCompat activity whose setup runs in stages.
 * onCreate builds the UI manager, runs the ActivityPreInitialize hook, then starts
 * AccessibleActivityUtil with the chosen icon and extra-initialization flag. The initialization
 * callbacks then call the subclass hooks: extra work in OnInitializeProgress, and in
 * OnInitializeComplete the UI is built, list listeners and toolbar are wired, and ActivityUIReady
 * runs. Quick menu showing and option selection pass through the util, the UI manager and the
 * Activity* hooks in a fixed order, with mItemLongPressed shared between the long-click listener
 * and the quick menu callbacks.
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
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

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

public class AccessibleListActivity  extends AppCompatActivity implements
		AccessibilityInitializationListener, AccessibleQuickMenuListener,
		AccessibleActivity,
		AdapterView.OnItemClickListener
{	
	/**
	 * Created in onCreate, so setters that forward to it (setShowAbout, setQuickMenuDisabled,
	 * addConfigurationPage and the rest) work only once super.onCreate has started, typically from
	 * ActivityPreInitialize.
	 */
	protected AccessibleActivityUIManager uiManager = null;
	/**
	 * Stays null if onCreate throws before it is assigned; onResume checks for that case, and
	 * onCreateView checks because inflation can happen before it exists.
	 */
	protected AccessibleActivityUtil accessibleActivityUtil = null;
	/**
	 * Set only by setAccessibleContentView; OnInitializeComplete and setListAdapter dereference
	 * it, so the layout must be in place by then.
	 */
	private ListView mListView = null;
	private ListAdapter mListAdapter = null;
	/**
	 * List position of the row whose long press opened the quick menu, or -1 when none; it is
	 * reset on dismissal and before an option is dispatched.
	 */
	protected int mItemLongPressed = -1;
	private boolean extraInitialization = false;
	private int initializationIcon = R.drawable.icon;
	private boolean wasShowingQuickMenu = false;
	protected boolean mDisplayHomeEnabled = true;

	//*********************************************************
	//****		ACTIVITY STATE FUNCTION
	//*********************************************************
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// This activity's onCreateView is asked first, so AppCompat installs no factory of its own.
		getLayoutInflater().setFactory2(this);
		super.onCreate(savedInstanceState);
		try {
			uiManager = new AccessibleActivityUIManager(this);
			// run the pre-initialization before the activity util is started
			ActivityPreInitialize();
			accessibleActivityUtil = new AccessibleActivityUtil(this);
			accessibleActivityUtil.startActivity(initializationIcon, extraInitialization);
			uiManager.setActivityUtil(accessibleActivityUtil);
		} catch (Exception e) {
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
			finish();
		}

	}

	protected void addConfigurationPage(int view_id) {
		this.uiManager.addConfigurationPage(view_id);
	}

	protected void setShowAbout(boolean value) {
		this.uiManager.setShowAbout(value);
	}
	protected void setEulaAcceptedKey(String eulaAcceptedKey) {
		uiManager.setEulaAcceptedKey(eulaAcceptedKey);
	}

	protected void setSettingsFlags(int flags) {
		uiManager.setSettingsFlags(flags);
	}

	// Must be used ONLY IN the OnCreate method
	protected void setExtraInitialization(boolean value) {
		extraInitialization = value;
	}

	protected void setInitializationIcon(int icon) {
		initializationIcon = icon;
	}

	protected void setQuickMenuDisabled(boolean quickMenuDisabled) {
		this.uiManager.setQuickMenuDisabled(quickMenuDisabled);
	}


	/**
	 * Runs after uiManager exists but before AccessibleActivityUtil starts, the last point at
	 * which setExtraInitialization and setInitializationIcon still count.
	 */
	protected void ActivityPreInitialize()
	{
	} // Used to add configuration pages or activity specific options before initialization

	/**
	 * Looks up the list by android.R.id.list, so the layout must contain a ListView with that id;
	 * call it from ActivityBuildUI at the latest.
	 */
	protected void setAccessibleContentView(int layoutResID) {
		this.setContentView(layoutResID);
		this.mListView = (ListView) findViewById(android.R.id.list);
	}

	@Override
	public void onDestroy()
	{
		// Two separate try blocks let the UI manager and util still be torn down when the subclass
		// hook throws, and super.onDestroy is always reached.
		try
		{
			ActivityDestroy();
		}
		catch(Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
		}
		try
		{
			uiManager.onDestroy();
			accessibleActivityUtil.stopActivity();
		}
		catch(Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
		}
		super.onDestroy();
	}

	protected void ActivityDestroy()
	{
	}

	//*********************************************************
	//***	INITIALIZATION CALLBACK methods
	//*********************************************************
	public void OnInitializeProgress()
	{
		try
		{
			ActivityPerformExtraInitialization();
		}
		catch(Exception e)
		{
			Log.e("EDIT", "OnInitializeProgress EXCEPTION: " + e);
			// A failure in the subclass's extra initialization cancels the whole initialization,
			// not just that step.
			accessibleActivityUtil.cancelInitialization();
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
		}
	}
	public void OnInitializeComplete()
	{
		try
		{
			// ActivityBuildUI must run first because it is where the content view and mListView
			// come from; if mListView is still null the next line throws and the activity
			// finishes.
			ActivityBuildUI();
			this.mListView.setOnItemClickListener(this);
			this.mListView.setLongClickable(true);
			this.mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener () {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
						long id)
				{
					mItemLongPressed = position;
					getAccessibilityInputManager().showQuickMenu();
					// Returning true consumes the long press.
					return true;
				}
			});
            // The layout must supply a Toolbar with id ma_toolbar to act as the action bar.
            Toolbar toolbar = findViewById(R.id.ma_toolbar);
            setSupportActionBar(toolbar);
            if (this.mDisplayHomeEnabled) {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }

			accessibleActivityUtil.configureBasicComponents();
			accessibleActivityUtil.configurePreferences(null);
			accessibleActivityUtil.getAccessibilityInputManager().setQuickMenuListener(this, this);
			// The return value of ActivityUIReady is ignored here.
			ActivityUIReady();
		}
		catch(Exception e)
		{
			Log.e("EDIT", "OnInitializeComplete EXCEPTION: " + e);
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);

			finish();
		}
	}
	public void OnInitializeCancel()
	{
		finish();
	}

	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
	}

	protected void ActivityPerformExtraInitialization()
	{
	}
	protected boolean ActivityUIReady()
	{
		return false;
	}
	protected void ActivityBuildUI()
	{
	}

	protected ListView getListView() {
		return this.mListView;
	}

	protected ListAdapter getListAdapter() {
		return  this.mListAdapter;
	}

	protected void setListAdapter(ListAdapter adapter) {
		this.mListAdapter=adapter;
		this.mListView.setAdapter(this.mListAdapter);
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		// With the quick menu disabled no options menu is created, and onPrepareOptionsMenu below
		// returns false, so the menu is not shown.
		if(uiManager.isQuickMenuDisabled()) {
			return false;
		} else {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.accessibility_ma_menu, menu);
			return true;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return !uiManager.isQuickMenuDisabled();


	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The quick menu button opens the accessible quick menu, and the item still goes on to the
		// superclass.
		if(item.getItemId() == R.id.ma_quickmenu_button) {
			getAccessibilityInputManager().showQuickMenu();
		}

		return super.onOptionsItemSelected(item);
	}

	public boolean onSupportNavigateUp() {
		return super.onSupportNavigateUp();
	}

	@Override
	public void onStart() {
        try
        {
            // Both super.onStart and the UI manager call sit inside the try, so a throw from
            // either is logged instead of crashing.
            super.onStart();
            uiManager.onStart();
        }
        catch(Exception e)
        {
            AccessibilityApplicationBase.contextAddToCrashLog(this, e);
        }
	}

	@Override
	public void onStop() {
        try
        {
            super.onStop();
            uiManager.onStop();
        }
        catch(Exception e)
        {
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
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		View v = null;
		// Accessible widgets come from the util first; before the util exists or when it returns
		// null, standard inflation takes over.
		if (accessibleActivityUtil != null) {
			v = accessibleActivityUtil.createAccView(parent, name, context, attrs);
		}
		if (v == null) {
			if (parent == null) {
				// For a null parent this calls the superclass's three-argument form, not this
				// class's, which would route straight back into this method and never finish.
				v = super.onCreateView(name, context, attrs);
			} else  {
				v = super.onCreateView(parent, name, context, attrs);
			}
		}
		return v;
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return onCreateView(null, name, context, attrs);
	}

	public void onQuickMenuDismissed()
	{
		mItemLongPressed = -1;	
	}

	public void onQuickMenuOptionSelected(int option)
	{
		try
		{
			// Cleared before dispatch, so the long-pressed position is already -1 when
			// ActivityQuickMenuOptionSelected runs.
			mItemLongPressed = -1;
			// Handlers are tried in order util, UI manager, subclass; the first that returns true
			// stops the chain, and an exception in the first two also falls through to the
			// subclass hook.
			if(accessibleActivityUtil.onQuickMenuOptionSelected(option)) return;
			if(uiManager.onQuickMenuOptionSelected(option)) return;
		}
		catch(Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this,e);
		}
		try
		{
			ActivityQuickMenuOptionSelected(option);
		}
		catch(Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this,e);
		}
	}

	protected void ActivityQuickMenuOptionSelected(int option)
	{
	}

	@Override
	public boolean onQuickMenuShow(AccessibleOptionsMenu menu)
	{
		try
		{
		    // Showing needs every stage to agree: disabled menus and a false from
		    // ActivityQuickMenuShow or from the UI manager cancel it, and ActivityQuickMenuShowEnd
		    // runs only once the menu has been accepted.
		    if(uiManager.isQuickMenuDisabled()) return false;
			if(!ActivityQuickMenuShow(menu)) return false;
            if(!uiManager.onQuickMenuShow(menu)) return false;
			ActivityQuickMenuShowEnd(menu);
			return true;
		}
		catch(Exception e)
		{
			Log.e("EDIT", "onQuickMenuShow EXCEPTION " + e);
			AccessibilityApplicationBase.contextAddToCrashLog(this, e);
			return false;
		}
	}
	
	protected boolean ActivityQuickMenuShow(AccessibleOptionsMenu menu)
	{
		return true; // Allow the menu.
	}

	protected void ActivityQuickMenuShowEnd(AccessibleOptionsMenu menu)
	{
	}

	protected MANotificationClient getNotificationClient() {
		return this.accessibleActivityUtil.getNotificationClient();
	}

	@Override
	public void onNotificationServiceConnected() {
	}

	@Override
	public void onNotificationServiceDisconnected() {
	}

	@Override
	public AccessibilityInputManager getAccessibilityInputManager()
	{
		return accessibleActivityUtil.getAccessibilityInputManager();
	}

	public SharedPreferences getSharedPreferences() {
		return accessibleActivityUtil.getSharedPreferences();
	}

	@Override
	public SpeechClient getSpeechClient()
	{
		return accessibleActivityUtil.getSpeechClient();
	}

	@Override
	public BrailleClient getBrailleClient()
	{
		return accessibleActivityUtil.getBrailleClient();
	}

	public TextProcessor getTextProcessor()
	{
		return accessibleActivityUtil.getTextProcessor();
	}

	public AccessibleActivityUtil getAccessibleActivityUtil()
	{
		return accessibleActivityUtil;
	}
	
	public SoundManager getSoundManager()
	{
		return accessibleActivityUtil.getSoundManager();
	}
		
	@Override
	public void onHandleSharedPreferenceChanged(SharedPreferences sharedPrefs,String key)
	{
		try
		{
			ActivitySharedPreferenceChanged(sharedPrefs,key);
		}
		catch(Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this,e);
		}
	}
	
	protected void ActivitySharedPreferenceChanged(SharedPreferences sharedPrefs,String key)
	{
	}
	
	protected boolean ActivityFocusChanged(boolean activated)
	{
		// A true result makes handleSpeakWindow skip speaking the window contents.
		if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getApplicationContext())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void startActivity(Intent intent) {
		boolean error=false;
		try {
			// An intent that does not resolve or throws ActivityNotFoundException is retried once
			// with the same class name in this application's package.
			if(intent.resolveActivity(getPackageManager())!=null) {
				super.startActivity(intent);
			} else {
				error=true;
			}
		} catch(ActivityNotFoundException e) {
			error=true;
		}
		if(error) {
			try {
				// retry with the same class name inside this application's package
				ComponentName currentActivityCN = intent.getComponent();
				if(currentActivityCN != null) {
					ComponentName newCN = new ComponentName(getApplicationContext().getPackageName(),currentActivityCN.getClassName());
					intent.setClassName(newCN.getPackageName(), newCN.getClassName());
					super.startActivity(intent);
				}
			} catch(Exception e) {
				AccessibilityApplicationBase.contextAddToCrashLog(this,e);
			}
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		boolean error=false;
		try {
			// Same fallback as startActivity, keeping the request code.
			if(intent.resolveActivity(getPackageManager())!=null) {
				super.startActivityForResult(intent, requestCode);
			} else {
				error=true;
			}
		} catch(ActivityNotFoundException e) {
			error=true;
		}
		if(error) {
			try {
				// retry with the same class name inside this application's package
				ComponentName currentActivityCN = intent.getComponent();
				if(currentActivityCN != null) {
					ComponentName newCN = new ComponentName(getApplicationContext().getPackageName(),currentActivityCN.getClassName());
					intent.setClassName(newCN.getPackageName(), newCN.getClassName());
					super.startActivityForResult(intent, requestCode);
				}
			} catch(Exception e) {
				AccessibilityApplicationBase.contextAddToCrashLog(this,e);
			}
		}
	}

	public boolean onSearchRequested()
	{
		try
		{
			SpeechClient speechClient = getSpeechClient();
			if(speechClient != null)
			{
				// Instead of opening search, the search key stops current speech and speaks the
				// focused accessible view again; returning false means no search UI is started.
				speechClient.stop(20);
				
				AccessibilityInputManager inputMgr = getAccessibilityInputManager();

				AccessibleView view = inputMgr.getAccessibleViewWithFocus(null);
				
				if(view != null)
					view.speak(20);
			}
		}
		catch(Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this,e);
		}
		return false;
	}

	private void handleSpeakWindow()
	{
		try
		{
			if(ActivityFocusChanged(true) == true) return;
			
			uiManager.speakActivityContents(true);
		}
		catch(Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this,e);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Window contents are spoken only when focus is gained, not when it is lost.
		if (hasFocus) handleSpeakWindow();
	}

	public void setVolControlStream(int streamType)
	{
		try
		{
			// Both the activity and the accessibility input manager are given the same stream so
			// volume keys affect one stream.
			super.setVolumeControlStream(streamType);
			accessibleActivityUtil.getAccessibilityInputManager().setVolumeControlStream(streamType);
		}
		catch(Exception e)
		{
			AccessibilityApplicationBase.contextAddToCrashLog(this,e);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Null when onCreate failed before creating the util.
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
