/*
 * Drives the braille server end to end under Robolectric. Bluetooth is enabled with a single
 * bonded display, the common preferences name that display and a model, and an app is started so
 * that its braille client connects. The test reaches the display's end by reflection: from the
 * client's service field, to the enclosing server, to its engine's connection socket. That
 * socket's shadow lets the test read the bytes sent to the display and feed bytes, or end of
 * stream, back. The results checked are the status broadcasts, the lines spoken and the client
 * callbacks. settleUntil polls because the link's reader thread runs beside the main looper.
 */
package es.cylatro.android.lib.accessibility.braille;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.ListView;

import es.cylatro.android.app.ma.apps.MAAppListActivity;
import es.cylatro.android.app.ma.clock.MAAlarmEntry;
import es.cylatro.android.app.ma.clock.MAClockActivityTest;
import es.cylatro.android.host.Host;
import es.cylatro.android.lib.accessibility.activity.AccessibleDefaultPreferences;
import es.cylatro.android.lib.accessibility.activity.AccessibleListActivity;
import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BrailleServerTest {

    /** The paired display, on a Bluetooth protocol the server knows. */
    private static final String DISPLAY = "00:11:22:33:44:55";

    /**
     * Set by start, or directly by tests that set up the display through the settings page.
     */
    private AccessibleListActivity activity;

    /** Chooses the display (or none) in the common settings, to connect at start, and starts the app list. */
    private void start(String device) throws Exception {
        start(device, "apps");
    }

    private void start(String device, String app) throws Exception {
        // Bluetooth is on and the display is the only bonded device, so lookups by the DISPLAY
        // address find it.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(DISPLAY)));
        // Committed before the activity starts, so the client reads these values at start. Passing
        // null as the device removes that preference, which is the not-configured case.
        AccessiblePreferenceUtil.getCommonSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("access_commonprefs_brailledevice", device)
                .putString("access_commonprefs_brailledevicemodel", "{5F6EC83A-812D-4711-A052-F02C2A2BB4D1}/Display")
                .putBoolean("access_commonprefs_brailleautomaticreconnect", true).commit();
        activity = Host.<AccessibleListActivity>start(app).get();
        // With no device there is nothing to wait for; otherwise up to 50 settle rounds run until
        // braille is enabled.
        settleUntil(() -> device == null || activity.getBrailleClient().isBrailleEnabled());
    }

    /** Lets the link's reader thread and the main looper run until the condition holds. */
    private static void settleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Stops as soon as the condition holds or after 50 rounds. It never fails by itself, so a
        // timeout shows up in the caller's following assertions.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Host.settle();
        }
    }

    /** The display's end of the Bluetooth link the braille server opened. */
    private ShadowBluetoothSocket display() {
        // mService holds an inner-class object, and this$0 is Java's synthetic field for its
        // enclosing instance, the server. Renaming either field breaks this lookup.
        Object server = ReflectionHelpers.getField(ReflectionHelpers.getField(activity.getBrailleClient(), "mService"), "this$0");
        Object link = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "mEngine"), "mConnection");
        // Shadow.extract returns Robolectric's shadow of the socket held in the connection's
        // mSocket.
        return Shadow.extract(ReflectionHelpers.getField(link, "mSocket"));
    }

    /** What the display has been sent since the last look. */
    private static String shown(ShadowBluetoothSocket display) throws Exception {
        // Reading the sink drains it, so the next call sees only later output. The UTF-8 decoding
        // assumes the bytes end on a whole character.
        InputStream in = display.getOutputStreamSink();
        byte[] data = new byte[in.available()];
        in.read(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Collects the status extra of every braille-status broadcast sent so far, in the order sent;
     * a broadcast without the extra counts as 0.
     */
    private static List<Integer> statuses() {
        List<Integer> found = new ArrayList<>();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (sent.getAction().equals("es.cylatro.android.lib.accessibility.braille.BROADCAST_ACTION_BRAILLESTATUSCHANGE")) {
                found.add(sent.getIntExtra("status", 0));
            }
        }
        return found;
    }

    @Test
    public void theDisplayConnectsAtStartAndTheStatusIsSpoken() throws Exception {
        start(DISPLAY);
        // The exact sequence of status codes broadcast while connecting at start.
        assertEquals(Arrays.asList(2, 1), statuses());
        assertTrue(Host.spoken().contains(activity.getString(R.string.access_braille_enabled)));
    }

    @Test
    public void anotherAppsBrailleServiceIsPassedOverUnlessSignedAsThisOne() throws Exception {
        // A second package declares a service with the server's class name and intent action.
        // Braille must still come up with that service present.
        ComponentName other = new ComponentName("org.example.reader", BrailleServer.class.getName());
        IntentFilter filter = new IntentFilter("es.cylatro.android.lib.accessibility.braille.BrailleServer");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(other);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(other, filter);
        start(DISPLAY);
        assertTrue(activity.getBrailleClient().isBrailleEnabled());
    }

    @Test
    public void aDisplayChosenInSettingsConnectsWhenAScreenOpens() throws Exception {
        // Unlike start(), the display is chosen through the settings page: the first entry of the
        // device and model lists, with automatic reconnect turned on. This relies on each list
        // holding at least one entry.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(DISPLAY)));
        activity = Host.<MAAppListActivity>start("apps").get();
        Host.choose(Host.quickMenu(activity).getListView(), activity.getString(R.string.access_quickmenu_settings));
        AccessibleDefaultPreferences page = Robolectric.buildActivity(AccessibleDefaultPreferences.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListPreference device = (ListPreference) page.findPreference("access_commonprefs_brailledevice");
        device.setValue(device.getEntryValues()[0].toString());
        ListPreference model = (ListPreference) page.findPreference("access_commonprefs_brailledevicemodel");
        model.setValue(model.getEntryValues()[0].toString());
        ((CheckBoxPreference) page.findPreference("access_commonprefs_brailleautomaticreconnect")).setChecked(true);
        // The app is started again, so the new activity connects from the preferences just saved.
        activity = Host.<MAAppListActivity>start("apps").get();
        settleUntil(() -> activity.getBrailleClient().isBrailleEnabled());
        assertTrue(Host.spoken().contains(activity.getString(R.string.access_braille_enabled)));
        assertFalse(shown(display()).isEmpty());
    }

    @Test
    public void theSelectedItemReachesTheDisplay() throws Exception {
        start(DISPLAY);
        ShadowBluetoothSocket display = display();
        // Drains what connecting sent, so the next read holds only output caused by the selection.
        shown(display);
        ListView list = activity.findViewById(android.R.id.list);
        ((AccessibleListView) list).onTouchScrollDown(1);
        Host.settle();
        String item = list.getItemAtPosition(list.getSelectedItemPosition()).toString();
        // the list's own braille line, the item alone, then the spoken line as speech history
        String shown = shown(display);
        assertTrue(shown, shown.startsWith(item + item));
    }

    @Test
    public void aClockRowReachesTheDisplayWithoutThePauseMarker() throws Exception {
        // Stores a Monday alarm named Gym at 19:15 before the clock app starts, so its list holds
        // that row, shown on the display as 7:15 PM.
        MAClockActivityTest.alarm("Gym", 19, 15, MAAlarmEntry.RECURRENCE_MONDAY);
        start(DISPLAY, "clock");
        ShadowBluetoothSocket display = display();
        shown(display);
        // Focusing the list makes it send its current row to the display.
        activity.findViewById(android.R.id.list).requestFocus();
        Host.settle();
        String shown = shown(display);
        // the pause markers go with their commas; the speech history that follows keeps the commas
        assertTrue(shown, shown.startsWith("Gym 7:15 PM recurring active"));
        assertFalse(shown, shown.contains("\u00a8"));
    }

    @Test
    public void aKeyOnTheDisplayReachesTheApp() throws Exception {
        start(DISPLAY);
        StringBuilder typed = new StringBuilder();
        // Replaces the client's callback with one that only records simulated characters.
        activity.getBrailleClient().setCallback(new BrailleClientCallbackAdapter() {
            @Override
            public void onBrailleSimulateChar(char ch) {
                typed.append(ch);
            }
        });
        // A byte written to the feeder reaches the server's reader thread as a key from the
        // display.
        display().getInputStreamFeeder().write('m');
        settleUntil(() -> typed.length() > 0);
        assertEquals("m", typed.toString());
    }

    @Test
    public void whenTheDisplayGoesTheAppIsTold() throws Exception {
        start(DISPLAY);
        List<String> told = new ArrayList<>();
        activity.getBrailleClient().setCallback(new BrailleClientCallbackAdapter() {
            @Override
            public void onBrailleDisconnected() {
                told.add("disconnected");
            }
        });
        // Closing the feeder ends the input stream, which the server takes as the display going
        // away.
        display().getInputStreamFeeder().close();
        settleUntil(() -> !told.isEmpty());
        assertEquals(Arrays.asList("disconnected"), told);
        assertFalse(activity.getBrailleClient().isBrailleEnabled());
        // One more status, 4, follows the two from connecting.
        assertEquals(Arrays.asList(2, 1, 4), statuses());
    }

    @Test
    public void aBrailleSettingChangedWhileConnectedReachesTheServer() throws Exception {
        start(DISPLAY);
        // The wake lock is held while connected. Turning keep-device-on off releases it before any
        // settle, so the commit alone is enough to pass the change to the server.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        activity.getSharedPreferences().edit().putBoolean("access_commonprefs_braillekeepdeviceon", false).commit();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void withNoDeviceTheNotConfiguredStatusComesBack() throws Exception {
        start(null);
        assertEquals(Arrays.asList(3), statuses());
        assertTrue(Host.spoken().contains(activity.getString(R.string.access_braille_enablingerror)));
    }

    @Test
    public void aDisconnectAskedForWhileAReconnectIsPendingIsKept() throws Exception {
        start(DISPLAY);
        display().getInputStreamFeeder().close();
        // Waits for the third status, the one after the disconnect, before asking for braille to
        // be disabled.
        settleUntil(() -> statuses().size() == 3);
        activity.getBrailleClient().disableBraille();
        // Ten seconds of looper time let any delayed reconnect run; the unchanged status list
        // shows that none happened.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Host.settle();
        assertFalse(activity.getBrailleClient().isBrailleEnabled());
        assertEquals(Arrays.asList(2, 1, 4), statuses());
    }
}
