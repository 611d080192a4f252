/*
 * Tests MALocationActivity against Robolectric's location manager and geocoder. Covered: the
 * provider status text, the address and coordinates shown for a fix, which changes are spoken, and
 * the quick menu link to the system location settings. host() prepares a device with location,
 * permission and GPS. start() is kept separate so a test can first switch off GPS, change
 * preferences or register a settings app. fix() must follow start(), because it reaches the
 * activity's own geocoder field.
 */
package es.cylatro.android.app.ma.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import es.cylatro.android.host.Host;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MALocationActivityTest {

    private Application app;
    private MALocationActivity activity;

    @Before
    public void host() {
        // the device: a location feature, the permission granted, GPS on
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void start() throws Exception {
        activity = Host.<MALocationActivity>start("location").get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A fix at Madrid, for which the geocoder answers two address lines. */
    private void fix() throws Exception {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Puerta del Sol 1");
        address.setAddressLine(1, "28013 Madrid");
        // The activity's private Geocoder, reached by reflection, answers every lookup with this
        // one address.
        shadowOf((Geocoder) ReflectionHelpers.getField(activity, "geo")).setFromLocation(Arrays.asList(address));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.4168);
        location.setLongitude(-3.7037902);
        // Delivers the GPS fix at Madrid's coordinates to the listeners the activity registered.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        Host.settle();
    }

    @Test
    public void gpsStatusGoesFromConnectingToConnected() throws Exception {
        start();
        // Right after start with GPS enabled, before any GNSS event.
        assertEquals("GPS connecting", text(R.id.location_provider_status));
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateGnssStatusStarted();
        // The first-fix event, with 1000 ms as the time to fix, is what moves the status to
        // connected.
        shadowOf(manager).simulateGnssStatusFirstFix(1000);
        Host.settle();
        assertEquals("GPS connected", text(R.id.location_provider_status));
    }

    @Test
    public void withoutGpsTheNetworkIsConnectedAtOnce() throws Exception {
        // With GPS off before start, the network provider is reported connected at once, with no
        // GNSS events at all.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        assertEquals("Network location connected", text(R.id.location_provider_status));
    }

    @Test
    public void aFixShowsTheAddressAndTheCoordinatesWhenAskedFor() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("location_preferences_showcoordinates", true).commit();
        start();
        fix();
        // Each geocoder line is followed by a newline, the last one included.
        assertEquals("Puerta del Sol 1\n28013 Madrid\n", text(R.id.location_field_address));
        // The longitude is shown shorter than given: -3.7037902 appears as -3.70379.
        assertEquals("Latitude 40.4168 Longitude -3.70379", text(R.id.location_coordinates));
    }

    /** How many spoken texts held the given words. */
    private static long spoken(String words) {
        // Counts spoken texts containing the words, so a longer announcement that includes them
        // still counts.
        return Host.spoken().stream().filter(text -> text.contains(words)).count();
    }

    /**
     * The first-fix event, then two identical fixes carrying the same address.
     */
    private void connectAndFixTwice() throws Exception {
        start();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatusFirstFix(1000);
        fix();
        fix();
    }

    @Test
    public void theStatusChangeAndANewAddressAreSpokenOnce() throws Exception {
        connectAndFixTwice();
        // Two fixes with an unchanged address and a single status change give exactly one
        // announcement each.
        assertEquals(1, spoken("GPS connected"));
        assertEquals(1, spoken("Puerta del Sol 1"));
    }

    @Test
    public void withBothSettingsOffNothingIsSpoken() throws Exception {
        // Both speech settings off must silence both the status and the address.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("location_preferences_speakconnectionstatus", false)
                .putBoolean("location_preferences_autoreadlocation", false).commit();
        connectAndFixTwice();
        assertEquals(0, spoken("GPS connected") + spoken("Puerta del Sol 1"));
    }

    @Test
    public void quickMenuOpensTheSystemLocationSettings() throws Exception {
        // the host's settings app, which takes the location settings action
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "LocationSettings";
        // Resolving the settings action lets the activity's intent be recorded as started.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), settings);
        start();
        shadowOf(activity).clickMenuItem(R.id.ma_quickmenu_button);
        Host.settle();
        ListView options = ((AccessibleOptionsMenu) Host.dialog()).getListView();
        // The option is found by its label. The click happens inside the loop, on the matching
        // row.
        for (int i = 0; i < options.getCount(); i++) {
            if (options.getItemAtPosition(i).toString().equals("Location settings")) {
                options.performItemClick(null, i, i);
            }
        }
        Host.settle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.getAction());
    }
}
