package es.cylatro.android.lib.accessibility.activity;

import android.app.Activity;
import android.content.Intent;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenuItem;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.AccessibleActivity;
import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;
import es.cylatro.android.lib.accessibility.view.AccessibleView;

import java.util.ArrayList;

/**
 * The class in charge of managing the user interface for an accessible activity.
 */
public class AccessibleActivityUIManager {

    private Activity activity = null;
    private boolean quickMenuDisabled = false;
    private ArrayList<Integer> configurationPages = null;
    private int settingsFlags = 0;
    private boolean bShowAbout = true;
    private boolean bShowSettings = false;
    private AccessibleActivityUtil activityUtil = null;
    private String eulaAcceptedKey = null;

    /**
     * Default setting.
     */
    public static final int SETTINGS_DEFAULT = 0;
    /**
     * Indicates the activity to show no settings screen.
     */
    public static final int SETTINGS_NONE = 1;
    /**
     * Indicates the activity to show the common settings screens.
     */
    public static final int SETTINGS_ONLY_COMMON = 2;
    /**
     * Indicates the activity to show activity-specific settings screens. That is, the settings
     * screens set by {@link AccessibleActivityUIManager#addConfigurationPage(int)} method.
     */
    public static final int SETTINGS_ONLY_ACTIVITY = 3;

    /**
     * Quick menu option identifier. The command to show the common configuration options.
     */
    public static final int COMMON_QUICK_MENU_SETTINGS = 5000;

    /**
     * The activity must also implement AccessibleActivity. onQuickMenuShow() and
     * speakActivityContents() cast it, and a failed cast ends up in their crash-log handlers.
     */
    AccessibleActivityUIManager(Activity activity) {
        super();

        this.activity = activity;
    }

    void setActivityUtil(AccessibleActivityUtil activityUtil) {
        this.activityUtil = activityUtil;
    }

    /**
     * Sets a flag indicating whether to show an "About" option in the application quick menu.
     *
     * @param _bShowAbout true to show an "About" option in the application quick menu, false otherwise
     */
    public void setShowAbout(boolean _bShowAbout) {
        this.bShowAbout = _bShowAbout;
    }

    /**
     * Indicates the settings screens to be automatically shown for the activity.
     *
     * @param _settingsFlags one of these values:
     *                       <ul>
     *                       <li>{@link AccessibleActivityUIManager#SETTINGS_DEFAULT}
     *                       <li>{@link AccessibleActivityUIManager#SETTINGS_NONE}
     *                       <li>{@link AccessibleActivityUIManager#SETTINGS_ONLY_COMMON}
     *                       <li>{@link AccessibleActivityUIManager#SETTINGS_ONLY_ACTIVITY}
     *                       </ul>
     */
    public void setSettingsFlags(int _settingsFlags) {
        this.settingsFlags = _settingsFlags;
    }

    /**
     * Disables the quick menu.
     *
     * @param _quickMenuDisabled set to true to disable the quick menu, false to enable it
     */
    public void setQuickMenuDisabled(boolean _quickMenuDisabled) {
        this.quickMenuDisabled = _quickMenuDisabled;
    }

    /**
     * @param _eulaAcceptedKey the preference key for storing the accepted state of the EULA
     */
    public void setEulaAcceptedKey(String _eulaAcceptedKey) {
        this.eulaAcceptedKey = _eulaAcceptedKey;
    }

    /**
     * Adds an additional settings screen for an activity, besides common settings ones.
     *
     * @param _prefPage the preference resource id that specifies a settings screen
     */
    public void addConfigurationPage(int _prefPage) {
        // The list is created on the first page added and stays null until then. Duplicate page
        // ids are kept and appended again.
        if (configurationPages == null) {
            configurationPages = new ArrayList<Integer>();
        }
        configurationPages.add(_prefPage);
    }

    public boolean isQuickMenuDisabled() {
        return this.quickMenuDisabled;
    }

    /**
     * Callback method called on quick menu show for the accessible activity.
     * <p/>
     * This method performs the following tasks:
     * <ul>
     * <li>Add the common quick menu options in the specified menu.
     * <li>If the "About" option is enabled, add it together with a support submenu containing options
     * to launch the tutorial, read the manual, get support, call the support center and learn more,
     * depending on availability.
     * </ul>
     * </p>
     *
     * @param menu the menu used to control the accessible quick menu for the activity
     * @return true if the quick menu processed successfully, false otherwise
     */
    public boolean onQuickMenuShow(AccessibleOptionsMenu menu) {
        // Any exception, including a failed cast of the activity, is written to the crash log and
        // turns into a false result. Options added before the failure stay in the menu.
        try {
            AccessibleActivityUtil accessUtil = ((AccessibleActivity) activity).getAccessibleActivityUtil();
            accessUtil.addQuickMenuCommonOptions(((AccessibleActivity) this.activity).getAccessibilityInputManager(), menu);

            // The settings pages the flags ask for, unless the screen offers its own settings option
            bShowSettings = settingsPages().length > 0;
            for (AccessibleOptionsMenuItem option : menu.options) {
                if (option.id == COMMON_QUICK_MENU_SETTINGS) bShowSettings = false;
            }
            if (bShowSettings) {
                menu.addOption(COMMON_QUICK_MENU_SETTINGS, this.activity.getString(R.string.access_quickmenu_settings));
            }

            if (bShowAbout) {
                // These ids are what onQuickMenuOptionSelected() later receives. The support
                // commands below are added to the item returned for 1004, so they appear as its
                // submenu rather than at the top level.
                menu.addOption(1002, this.activity.getString(R.string.access_about_quickmenuoption));

                // Commands in quickmenu
                AccessibleOptionsMenuItem item = menu.addOption(1004, this.activity.getString(R.string.access_quickmenu_command_support));

                // Tutorial
                if (accessUtil.isTrainingTranslated()
                        && !AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(this.activity.getApplicationContext())) {
                    // The tutorial is offered only when isTrainingTranslated() is true and
                    // isNonMASystemAccessibilityTouchActive() is false.
                    item.addOption(1012, this.activity.getString(R.string.access_quickmenu_command_launchtutorial));
                }

                item.addOption(1005, this.activity.getString(R.string.access_quickmenu_command_readmanual));

                item.addOption(1006, this.activity.getString(R.string.access_quickmenu_command_getsupport));

                String supportCenterNumber = this.activity.getString(R.string.access_custom_supportcenternumber);
                String telephonyHasPhone = "access_telephonymanager_hasphone";
                // A missing preference defaults to true, so the call option is hidden only when
                // the value was stored as false.
                boolean hasTelephony = ((AccessibleActivity) this.activity).getAccessibleActivityUtil().getSharedPreferences().getBoolean(telephonyHasPhone, true);

                // Both a non-empty number resource and telephony are required; an empty string
                // resource hides the option.
                if (supportCenterNumber != null && supportCenterNumber.length() > 0 && hasTelephony) {
                    item.addOption(1007, this.activity.getString(R.string.access_quickmenu_command_callsupportcenter));
                }

                // Manuals library
                String readManualURL = this.activity.getString(R.string.access_custom_learnmoreurl);
                // The learn-more option appears only when the URL resource is non-empty.
                if (readManualURL != null && readManualURL.length() > 0) {
                    item.addOption(1014, this.activity.getString(R.string.access_quickmenu_command_learnmore));
                }
            }
            // Also returns true when the About section is disabled and only common options were
            // added.
            return true;
        } catch (Exception e) {
            AccessibilityApplicationBase.contextAddToCrashLog(this.activity, e);
        }
        return false;
    }

    /**
     * Callback method called on quick menu option selection for the accessible activity.
     *
     * @param optionId the option identifier
     * @return true if the quick menu option has been processed successfully, false otherwise
     */
    public boolean onQuickMenuOptionSelected(int optionId) {
        if (optionId != COMMON_QUICK_MENU_SETTINGS || !bShowSettings) return false;
        activity.startActivity(new Intent(activity, AccessibleDefaultPreferences.class).putExtra("pref_pages", settingsPages()));
        return true;
    }

    /**
     * The common settings page, then the activity's own pages, as the settings flags ask.
     */
    private int[] settingsPages() {
        ArrayList<Integer> pages = new ArrayList<Integer>();
        if (settingsFlags == SETTINGS_DEFAULT || settingsFlags == SETTINGS_ONLY_COMMON) {
            pages.add(R.xml.access_common_preferences);
        }
        if ((settingsFlags == SETTINGS_DEFAULT || settingsFlags == SETTINGS_ONLY_ACTIVITY) && configurationPages != null) {
            pages.addAll(configurationPages);
        }
        int[] result = new int[pages.size()];
        for (int i = 0; i < result.length; i++) result[i] = pages.get(i);
        return result;
    }

    /**
     * Callback method called on showing the user interface for the activity.
     * <p/>
     * Call this method on your activity's onStart.
     */
    public void onStart() {

    }

    /**
     * Callback method called on removing the user interface for the activity.
     * <p/>
     * Call this method on your activity's onStop.
     */
    public void onStop() {

    }

    /**
     * Callback method called on destroying the user interface for the activity.
     * <p/>
     * Call this method on your activity's onDestroy.
     */
    public void onDestroy() {

    }

    /**
     * Speaks the accessible activity contents. Performs the following actions.
     * <ul>
     * <li>Stops the current speech if interruption is requested.
     * <li>Speaks the activity title.
     * <li>Speaks the accessible view which has the focus, if any.
     * </ul>
     */
    public void speakActivityContents(boolean interrupt) {

        // Nothing is spoken when the activity has no speech client.
        try {
            SpeechClient speechClient = ((AccessibleActivity) this.activity).getSpeechClient();

            // speak contents
            if (speechClient != null) {
                // Interrupting stops id 15, the same id the title is spoken with below.
                if (interrupt)
                    speechClient.stop(15);
                CharSequence title = this.activity.getTitle();

                // Prepare the title
                if (title != null) {
                    int id = 15;
                    speechClient.speak(id, title.toString());
                }

                // getAccessibleView which has focus.
                AccessibleView accessViewFocus = ((AccessibleActivity) this.activity).getAccessibilityInputManager().getAccessibleViewWithFocus(null);
                // Speak this view.
                if (accessViewFocus != null) {
                    // The focused view is spoken after the title, with id 10. When no view has
                    // focus, only the title is spoken.
                    accessViewFocus.speak(10);
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so a caller never sees an exception from this
            // method.
            AccessibilityApplicationBase.contextAddToCrashLog(this.activity, e);
        }
    }

}
