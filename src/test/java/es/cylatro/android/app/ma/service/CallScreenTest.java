/*
 * Robolectric tests of the suite's phone-call handling, driven by changing the call state on the
 * shadowed TelephonyManager and letting the main looper settle through Host. The setup clears a
 * shared list, starts the "apps" screen through Host (which registers the host's providers and
 * services), and stores a contact so the ringing number resolves to a name. A shadow of
 * TelecomManager appends "answer" or "end" to that shared list in place of the platform call, so
 * tests can check which requests the key presses produced and in what order. Tests then inspect
 * the activities started, the texts shown, shared preferences, spoken text and the notification
 * client.
 */
package es.cylatro.android.app.ma.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.WindowManager;

import es.cylatro.android.host.Host;
import es.cylatro.android.lib.accessibility.activity.AccessibleListActivity;
import es.cylatro.android.lib.accessibility.notification.MANotificationClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallScreenTest.RecordingTelecom.class)
public class CallScreenTest {

    /** The host's telecom service, recording what the suite asks of it. */
    @Implements(TelecomManager.class)
    public static class RecordingTelecom extends ShadowTelecomManager {
        /**
         * Static because Robolectric creates the shadow, not the test; it therefore lives across
         * tests and must be cleared before each one.
         */
        static List<String> asked = new ArrayList<>();

        @Implementation
        protected void acceptRingingCall() {
            asked.add("answer");
        }

        @Implementation
        public boolean endCall() {
            asked.add("end");
            // Reports the hang-up as accepted.
            return true;
        }
    }

    private AccessibleListActivity apps;
    private TelephonyManager telephony;

    @Before
    public void start() throws Exception {
        // Without this the entries from an earlier test would break the exact list comparison in
        // the key test.
        RecordingTelecom.asked.clear();
        apps = Host.<AccessibleListActivity>start("apps").get();
        telephony = (TelephonyManager) apps.getSystemService(Context.TELEPHONY_SERVICE);
        // An empty raw contact; its generated id links the name and phone rows inserted below.
        Uri contact = apps.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        for (String[] row : new String[][] {
                { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Ana Ruiz" },
                { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "600111222" } }) {
            ContentValues data = new ContentValues();
            // parseId takes the trailing numeric id of the inserted raw-contact URI.
            data.put(ContactsContract.Data.RAW_CONTACT_ID, ContentUris.parseId(contact));
            data.put(ContactsContract.Data.MIMETYPE, row[0]);
            data.put(ContactsContract.Data.DATA1, row[1]);
            apps.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, data);
        }
    }

    /**
     * Rings the number and returns the call screen the suite started for it, already created and
     * shown.
     */
    private MAIncomingCall ring() throws Exception {
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "600111222");
        Host.settle();
        // The first ringing state makes the suite start its call screen; the intent is taken off
        // the application's queue of started activities.
        Intent screen = shadowOf(apps.getApplication()).getNextStartedActivity();
        assertEquals(MAIncomingCall.class.getName(), screen.getComponent().getClassName());
        MAIncomingCall call = Robolectric.buildActivity(MAIncomingCall.class, screen).setup().get();
        // Repeats the ringing state now that the screen exists, so the screen itself receives a
        // ringing update after being set up.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "600111222");
        Host.settle();
        return call;
    }

    private static void press(MAIncomingCall call, int key) {
        // Only the key release is sent; the screen reacts to ACTION_UP here, unlike Host.press
        // which sends down and up.
        call.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    @Test
    public void aRingingCallShowsTheCallerAndUpAnswersDownHangsUp() throws Exception {
        MAIncomingCall call = ring();
        String texts = Host.texts(call.getWindow().getDecorView());
        // The texts are passed as the failure message, so a failing run shows what was on screen.
        assertTrue(texts, texts.contains("600111222") && texts.contains("Ana Ruiz"));
        // Up while ringing asks to answer; the off-hook state that follows is set by hand, as the
        // shadow does not change it.
        press(call, KeyEvent.KEYCODE_DPAD_UP);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "600111222");
        Host.settle();
        assertTrue(Host.texts(call.getWindow().getDecorView()).contains(call.getString(R.string.ma_call_active)));
        // Up again while off-hook adds nothing to the recorded list, which is why the expected
        // list below holds only two entries.
        press(call, KeyEvent.KEYCODE_DPAD_UP);
        press(call, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(List.of("answer", "end"), RecordingTelecom.asked);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        Host.settle();
        // Two settle rounds give the screen time to close after the idle state arrives.
        Host.settle();
        assertTrue(call.isFinishing());
        // The suite records in shared preferences that the line went idle.
        assertTrue(apps.getAccessibleActivityUtil().getSharedPreferences().getBoolean("access_commonprefs_iscallidle", false));
    }

    @Test
    public void theCallScreenShowsOverTheLockScreenAgainWhenTheScreenComesBackOn() throws Exception {
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "600111222");
        Host.settle();
        ActivityController<MAIncomingCall> call = Robolectric.buildActivity(MAIncomingCall.class,
                shadowOf(apps.getApplication()).getNextStartedActivity()).setup();
        // A full pause, stop, restart and resume cycle stands for the screen turning off and back
        // on.
        call.pause().stop().restart().resume();
        // Checks the show-when-locked bit in the window flags after the screen came back.
        assertTrue((call.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
    }

    @Test
    public void theSystemCallScreenSettingKeepsTheSuitesScreenAway() throws Exception {
        // commit() writes at once, so the setting is in place before the call rings.
        apps.getAccessibleActivityUtil().getSharedPreferences().edit().putBoolean("settings_phone_usesystemcallscreens", true).commit();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "600111222");
        Host.settle();
        // With the setting on, no call screen is started, yet the caller's name is still stored
        // below.
        assertNull(shadowOf(apps.getApplication()).getNextStartedActivity());
        assertEquals("Ana Ruiz", apps.getAccessibleActivityUtil().getSharedPreferences().getString("access_commonprefs_callcurrentcallerid", null));
    }

    @Test
    public void deviceStatusSpeaksMissedCallsUntilReset() throws Exception {
        ContentValues missed = new ContentValues();
        missed.put(CallLog.Calls.NUMBER, "600111222");
        missed.put(CallLog.Calls.DATE, System.currentTimeMillis());
        missed.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
        // One missed call in the call log, dated now, for the device status to count.
        apps.getContentResolver().insert(CallLog.Calls.CONTENT_URI, missed);
        Host.choose(Host.quickMenu(apps).getListView(),
                apps.getString(es.cylatro.android.lib.accessibility.R.string.access_quickmenu_command_devicestatus));
        Host.settle();
        // The count 1 is formatted into the missed-calls status string and looked for in the list
        // of spoken texts.
        assertTrue(Host.spoken().contains(String.format(
                apps.getString(es.cylatro.android.lib.accessibility.R.string.access_missedcalls_status_format_1), 1)));
        MANotificationClient notifications = apps.getAccessibleActivityUtil().getNotificationClient();
        assertEquals(1, notifications.getMissedCallCount());
        // The reset moves the missed-call time to now; the short sleep keeps that time clearly
        // after the call's date, so the count drops to 0.
        Thread.sleep(5);
        notifications.resetMissedCallTime();
        assertEquals(0, notifications.getMissedCallCount());
    }

    @Test
    public void showCallScreenBringsItBackDuringACall() throws Exception {
        // Already off-hook, so the quick menu offers the command that brings the call screen back.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "600111222");
        Host.settle();
        Host.choose(Host.quickMenu(apps).getListView(),
                apps.getString(es.cylatro.android.lib.accessibility.R.string.access_quickmenu_command_showcallscreen));
        assertEquals(MAIncomingCall.class.getName(), shadowOf(apps.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void systemNotificationsAreListedBackOnce() {
        MANotificationClient notifications = apps.getAccessibleActivityUtil().getNotificationClient();
        notifications.addSystemNotification("Battery low");
        notifications.addSystemNotification("Update ready");
        // Notifications come back in the order they were added.
        assertArrayEquals(new String[] { "Battery low", "Update ready" }, notifications.getSystemNotifications());
        // Once read, the list is emptied and the next read gives null.
        assertNull(notifications.getSystemNotifications());
    }
}
