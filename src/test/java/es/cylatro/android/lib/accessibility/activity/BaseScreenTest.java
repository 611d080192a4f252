/*
 * Tests the accessible base screen of the "apps" app under Robolectric. Before each test its
 * launcher activity is started anew. The tests then drive the quick menu, message dialogs, the
 * common settings page or the privacy screen through Host helpers, and check which activity was
 * started, what was spoken, stored or shown, and whether dialogs closed. A status-bar shadow,
 * registered through the class's Config, records a notifications-panel expansion in a static flag
 * that the screen-reader test reads. Most steps are followed by Host.settle, so that work posted
 * by the screen has run before the assertions look.
 */
package es.cylatro.android.lib.accessibility.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.text.format.DateFormat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.ListView;

import es.cylatro.android.host.Host;
import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BaseScreenTest.RecordingStatusBar.class)
public class BaseScreenTest {

    /** The host's status bar, recording when the suite opens its notifications. */
    @Implements(className = "android.app.StatusBarManager", isInAndroidSdk = false)
    public static class RecordingStatusBar extends ShadowStatusBarManager {
        /**
         * Static because Robolectric creates the shadow instance itself, so the test can only
         * reach the flag through the class. This class sets it but never clears it.
         */
        static boolean expanded;

        /**
         * Replaces the framework call, so opening the notifications only raises the flag.
         */
        @Implementation
        protected void expandNotificationsPanel() {
            expanded = true;
        }
    }

    /**
     * The launcher activity of "apps", replaced before every test.
     */
    private AccessibleListActivity activity;

    @Before
    public void start() throws Exception {
        // Host.start is generic, so the explicit type argument lets get() return the list activity
        // without a cast.
        activity = Host.<AccessibleListActivity>start("apps").get();
    }

    private AccessibleOptionsMenu openQuickMenu() throws Exception {
        return Host.quickMenu(activity);
    }

    /**
     * Sends a whole key press, down then up, so both events reach the page before Host.settle runs
     * the work they queued.
     */
    private static void press(AccessibleDefaultPreferences page, int key) throws InterruptedException {
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        Host.settle();
    }

    @Test
    public void quickMenuWalksIntoSupportAndBackAndHandsOnTheChoice() throws Exception {
        // Support opens a submenu whose first row is the read-manual command. Back returns to the
        // top level, whose first row is date and time. Read-manual then starts the web browser
        // with the online manual address and closes the menu.
        AccessibleOptionsMenu menu = openQuickMenu();
        ListView list = menu.getListView();
        Host.choose(list, activity.getString(R.string.access_quickmenu_command_support));
        assertEquals(activity.getString(R.string.access_quickmenu_command_readmanual), list.getItemAtPosition(0));
        // Only ACTION_DOWN is sent for Back, and the next assertion shows the menu is already back
        // at the top level.
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.access_quickmenu_command_datetime), list.getItemAtPosition(0));
        Host.choose(list, activity.getString(R.string.access_quickmenu_command_support));
        Host.choose(list, activity.getString(R.string.access_quickmenu_command_readmanual));
        // getNextStartedActivity takes the oldest recorded start intent off the shadow's list, so
        // a second call would return the next one, or null.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("es.cylatro.android.app.ma.web.WebBrowserActivity", started.getComponent().getClassName());
        assertEquals(activity.getString(R.string.access_custom_onlinemanualurl), started.getStringExtra("url"));
        assertFalse(menu.isShowing());
    }

    @Test
    public void dateAndTimeIsSpoken() throws Exception {
        Host.choose(openQuickMenu().getListView(), activity.getString(R.string.access_quickmenu_command_datetime));
        Host.settle();
        Host.settle();
        // If no TextToSpeech instance exists yet, the spoken text is taken as empty, so the
        // assertion fails with a message instead of a NullPointerException.
        String spoken = ShadowTextToSpeech.getLastTextToSpeechInstance() == null ? ""
                : shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
        // Only the end of the spoken line is compared, against today's date in the device's long
        // date format, so a run that crosses midnight can see a different date.
        assertTrue(spoken, spoken.endsWith(DateFormat.getLongDateFormat(activity).format(new Date())));
    }

    @Test
    public void systemNotificationsOpenWhileAScreenReaderRuns() throws Exception {
        AccessibilityManager accessibility = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Accessibility together with touch exploration is the screen-reader case this test
        // covers; the menu option must then expand the status bar that RecordingStatusBar watches.
        shadowOf(accessibility).setEnabled(true);
        shadowOf(accessibility).setTouchExplorationEnabled(true);
        Host.choose(openQuickMenu().getListView(), activity.getString(R.string.access_quickmenu_command_systemnotifications));
        Host.settle();
        assertTrue(RecordingStatusBar.expanded);
    }

    @Test
    public void aboutShowsNameVersionAndEulaAndFollowsTheLicenceStatus() throws Exception {
        Host.choose(openQuickMenu().getListView(), activity.getString(R.string.access_about_quickmenuoption));
        Dialog about = Host.dialog();
        String texts = Host.texts(about.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Accessibility suite") && texts.contains("1.0"));
        String eula = ((EditText) about.findViewById(R.id.access_about_eula)).getText().toString();
        assertTrue(eula.length() > 0);
        // The activation-change broadcast stands for a change of licence status; the about dialog
        // must still be showing once it has been handled.
        activity.sendBroadcast(new Intent("es.cylatro.android.ACTIVATION_CHANGE_ACTION"));
        Host.settle();
        assertTrue(about.isShowing());
    }

    @Test
    public void messageBoxAndPromptAnswerAndClose() throws Exception {
        // A one-element array, so the lambdas can store an answer although captured locals must be
        // effectively final.
        final String[] answer = new String[1];
        activity.getAccessibleActivityUtil().messageBox(0, "Title", "Body", "Yes", "No",
                (d, w) -> answer[0] = "yes", (d, w) -> answer[0] = "no", true);
        AlertDialog box = (AlertDialog) Host.dialog();
        // Clicking the negative button must run the second listener and dismiss the box.
        box.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertEquals("no", answer[0]);
        assertFalse(box.isShowing());

        // The first listener receives the typed text; no cancel listener is given.
        activity.getAccessibleActivityUtil().messagePrompt(0, "Name", "Type a name", "OK", "Cancel",
                result -> answer[0] = result, null, true);
        AlertDialog prompt = (AlertDialog) Host.dialog();
        EditText field = Host.findEdit(prompt.getWindow().getDecorView());
        field.setText("Garden");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals("Garden", answer[0]);
        assertFalse(prompt.isShowing());
    }


    @Test
    public void settingsOptionOpensTheCommonPageAndAChangeReachesTheApp() throws Exception {
        Host.choose(openQuickMenu().getListView(), activity.getString(R.string.access_quickmenu_settings));
        // The started activity is not launched by Robolectric, so the test builds the settings
        // page itself from the recorded intent.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccessibleDefaultPreferences.class.getName(), settings.getComponent().getClassName());
        AccessibleDefaultPreferences page = Robolectric.buildActivity(AccessibleDefaultPreferences.class, settings).setup().get();
        Host.settle();
        assertTrue(Host.texts(page.getWindow().getDecorView()).contains(activity.getString(R.string.access_commonprefs_speech_title)));
        ((ListPreference) page.findPreference("access_commonprefs_speechrate")).setValue("8");
        Host.settle();
        assertEquals(8, activity.getSpeechClient().getSpeechRate());
    }

    @Test
    public void aSettingsListDialogSpeaksItsRowsAsTheyMove() throws Exception {
        Host.choose(openQuickMenu().getListView(), activity.getString(R.string.access_quickmenu_settings));
        AccessibleDefaultPreferences page = Robolectric.buildActivity(AccessibleDefaultPreferences.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        Host.settle();
        // into Speech, down to Speech rate, open its list
        press(page, KeyEvent.KEYCODE_ENTER);
        press(page, KeyEvent.KEYCODE_DPAD_DOWN);
        press(page, KeyEvent.KEYCODE_ENTER);
        // The down key goes straight to the dialog's list view; the spoken line is the row text
        // "1" followed by its place, 2 of 11 entries.
        Host.dialog().findViewById(android.R.id.list)
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        Host.settle();
        assertEquals("1 , 2 of 11", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void privacyScreenStaysOnlyOnceConfirmed() throws Exception {
        AccessibleActivityUtil util = activity.getAccessibleActivityUtil();
        // The first choice turns the privacy preference on at once and shows a confirmation
        // dialog.
        util.onQuickMenuOptionSelected(AccessibleActivityUtil.COMMON_QUICK_MENU_SCREENCURT);
        Host.settle();
        assertTrue(util.getSharedPreferences().getBoolean("access_commonprefs_privacyscreen", false));
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Advances the main looper's clock by 20 seconds, running anything posted with a delay up
        // to then; only after that are the preference and the finishing state checked.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertTrue(util.getSharedPreferences().getBoolean("access_commonprefs_privacyscreen", false));
        assertFalse(activity.isFinishing());

        // Two further choices with no confirmation leave the preference off once 20 seconds have
        // passed, and the activity finishes.
        util.onQuickMenuOptionSelected(AccessibleActivityUtil.COMMON_QUICK_MENU_SCREENCURT);
        util.onQuickMenuOptionSelected(AccessibleActivityUtil.COMMON_QUICK_MENU_SCREENCURT);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertFalse(util.getSharedPreferences().getBoolean("access_commonprefs_privacyscreen", false));
        assertTrue(activity.isFinishing());
    }
}
