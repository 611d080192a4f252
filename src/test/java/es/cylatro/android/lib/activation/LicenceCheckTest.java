/*
 * Checks when the licence refusal appears on the apps screen. It must not appear nine minutes
 * after the first screen opens, must appear at ten minutes, and must appear at once when a
 * connectivity change arrives on a device without telephony. assertRefused holds the shared
 * expectations: the invalid-licence message, the stored status, the activation broadcast, and the
 * OK button closing the screen and opening Settings.
 */
package es.cylatro.android.lib.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import es.cylatro.android.host.Host;
import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "es.cylatro.android.lib.accessibility.util")
public class LicenceCheckTest {

    private AccessibleListActivity activity;

    @Before
    public void start() throws Exception {
        activity = Host.<AccessibleListActivity>start("apps").get();
    }

    /** The refusal reaches the screen: message, stored status, broadcast; OK closes and opens Settings. */
    private void assertRefused() throws Exception {
        Host.settle();
        AlertDialog box = (AlertDialog) Host.dialog();
        assertEquals(activity.getString(R.string.access_invalid_license),
                ((TextView) box.findViewById(android.R.id.message)).getText().toString());
        // The default here is true, so a missing key fails; the check must have stored false.
        assertFalse(activity.getSharedPreferences("lic_status_prefs", 0).getBoolean("activated", true));
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> "es.cylatro.android.ACTIVATION_CHANGE_ACTION".equals(sent.getAction())));
        // Set up before the click, since OK is expected to start this intent.
        Host.hostHandles(new Intent(Settings.ACTION_SETTINGS));
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertTrue(activity.isFinishing());
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void tenMinutesAfterTheFirstScreenTheCheckRefuses() throws Exception {
        // Nine minutes is still under the limit: no dialog appears and the screen stays open.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(9));
        Host.settle();
        assertNull(Host.dialog());
        assertFalse(activity.isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        assertRefused();
    }

    @Test
    public void connectivityStartsTheCheckAtOnce() throws Exception {
        // Telephony is reported as missing before the broadcast is sent.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertRefused();
    }
}
