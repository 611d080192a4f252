/*
 * Shows the device's position as optional coordinates and a reverse-geocoded street address, and
 * speaks connection changes and new addresses through the accessibility speech client.
 * ActivityBuildUI checks the permission and picks GPS when it is enabled, or else the network
 * provider. It then registers a satellite status callback chosen by SDK level and asks for
 * location updates; ActivityDestroy undoes those registrations. Satellite and provider callbacks
 * go through handleStatusChange into reportStatusChange, which updates the status label and
 * remembers the last status so repeats stay silent. Location fixes flow from onLocationChanged to
 * updateAddressUI, which keeps the last address so it is not read again, while preference changes
 * toggle what is spoken and shown.
 */
package es.cylatro.android.app.ma.location;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;

import java.text.DecimalFormat;
import java.util.List;

public class MALocationActivity extends AccessibleStandardActivity implements LocationListener {
    /** Current location provider, either GPS or Network based. */
    private String currentLocationProvider = null;

    /**
     * Only one of these two is created, chosen by SDK level in ActivityBuildUI; ActivityDestroy
     * uses the same test to unregister the matching one.
     */
    private GnssStatus.Callback mGnssStatusCallback;
    private GpsStatus.Listener mGpsStatusCallback;

    /**
     * Created at the end of ActivityBuildUI and cleared in ActivityDestroy; onLocationChanged
     * skips the address lookup while it is null.
     */
    private Geocoder geo = null;

    /**
     * Last address text built by updateAddressUI, compared case-insensitively to decide whether a
     * new address is spoken; it is also the text speakFullAddress reads.
     */
    private String prevFullAddr = null;

    /**
     * Last status actually reported; it starts as Unknown so the first Connecting or Connected
     * callback counts as a change.
     */
    private TStatus prevStatus = TStatus.Unknown;

    /**
     * Cleared by the first ActivityFocusChanged call.
     */
    private boolean bFirstTime = true;

    /**
     * This flag and the next mirror preferences read in ActivitySharedPreferenceChanged, both
     * defaulting to true.
     */
    private boolean bSpeakConnectionStatus = true;

    private boolean bSpeakLocationAutomatically = true;

    /**
     * Milliseconds.
     */
    private static final int STATUS_REPORT_TIMEOUT = 1000;

    private static final int EVENT_SPEAK_STATUS = 1;

    private LocationManager locationManager = null;

    @Override
    public void ActivityDestroy() {
        // Stop receiving location and satellite status updates
        if (null != locationManager) {
            locationManager.removeUpdates(this);
            // Same SDK test as in ActivityBuildUI, so the callback object handed back is the one
            // that was registered there.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                locationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
            } else {
                locationManager.removeGpsStatusListener(mGpsStatusCallback);
            }
        }

        geo = null;
    }

    /**
     * This method is called before any other one in onCreate method.
     */
    @Override
    public void ActivityPreInitialize() {
        setInitializationIcon(R.drawable.location_icon);

        // Adds an application configuration page.
        addConfigurationPage(R.xml.location_preferences);
    }

    /**
     * This one is called in onCreate method after ActivityPreInitialize and the accessibility message handler creation and their default
     * settings.
     */
    @Override
    public void ActivityBuildUI() {
        setContentView(R.layout.location);

        // Keep the screen on while the location UI is visible
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Getting the current location services
        PackageManager pm = getPackageManager();
        boolean bHasLocation = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION);
        // Permission is checked even when the feature is missing; if it is not yet granted, the
        // request goes out and this pass stops early, and onRequestPermissionsResult recreates the
        // activity to run this method again.
        boolean havePermission = haveLocationPermissionOrAsk(PERMISSIONS_REQUEST_INIT);

        if (bHasLocation && havePermission) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        // Without a manager no updates are requested, geo stays null, and ActivityDestroy skips
        // the unregistering.
        if (null == locationManager) {
            Log.e("EDIT", "No location service found.");
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // onStarted and onStopped both map to Connecting, and only the first fix maps to
                // Connected; satellite changes are just logged.
                mGnssStatusCallback = new GnssStatus.Callback() {
                    @TargetApi(Build.VERSION_CODES.N)
                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        Log.e("EDIT", "onSatelliteStatusChanged");
                    }

                    @Override
                    public void onStarted() {
                        handleStatusChange(TStatus.Connecting);
                        Log.e("EDIT", "onStarted");
                    }

                    @Override
                    public void onStopped() {
                        handleStatusChange(TStatus.Connecting);
                        Log.e("EDIT", "onStopped");
                    }

                    @Override
                    public void onFirstFix(int ttffMillis) {
                        Log.e("EDIT", "onfirstfix");

                        handleStatusChange(TStatus.Connected);
                    }
                };

                locationManager.registerGnssStatusCallback(mGnssStatusCallback);
            } else {
                // Legacy listener with the same mapping as the GNSS callback: first fix is
                // Connected, started or stopped is Connecting.
                mGpsStatusCallback = new GpsStatus.Listener() {
                    @Override
                    public void onGpsStatusChanged(int event) {
                        switch (event) {
                            case GpsStatus.GPS_EVENT_FIRST_FIX:
                                handleStatusChange(TStatus.Connected);
                                break;
                            case GpsStatus.GPS_EVENT_STARTED:
                            case GpsStatus.GPS_EVENT_STOPPED:
                                handleStatusChange(TStatus.Connecting);
                                break;
                        }
                    }
                };

                locationManager.addGpsStatusListener(mGpsStatusCallback);
            }

            // We give preference to GPS over Network.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // We will wait for the GPS and we will try to report the status
                // as this one can take a noticeable time
                currentLocationProvider = LocationManager.GPS_PROVIDER;

                // The label is set directly without touching prevStatus, so a later onStarted
                // callback still counts as a change from Unknown, and it sets and speaks the same
                // text.
                setProviderStatus(getString(R.string.location_gps_connecting));
            } else {
                currentLocationProvider = LocationManager.NETWORK_PROVIDER;

                // The Network Provider provides no status so we will assume it
                // is connected inmediately
                setProviderStatus(getString(R.string.location_network_connected));
            }
            Log.v("EDIT", "currentProvider: " + currentLocationProvider);
            // Minimum interval of 5000 ms and no minimum distance, so fixes can keep arriving even
            // when the device does not move.
            locationManager.requestLocationUpdates(currentLocationProvider, 5000L, 0.0F, this);
        } catch (SecurityException e) {
            // A SecurityException from any registration or request above is only logged; the
            // geocoder below is still created.
            Log.e("EDIT", "location SECURITYEXCEPTION: " + e);
        }

        geo = new Geocoder(this);
    }

    /**
     * Called when the activity window focus changes.
     * @param bHasFocus Indicates if the activity window has the focus.
     * @return    true only the first time it is called.
     */
    @Override
    protected boolean ActivityFocusChanged(boolean bHasFocus) {
        // Returns true on the first call whatever bHasFocus is, and false on every later call.
        if (bFirstTime == false) {
            return false;
        }

        bFirstTime = false;

        return true;
    }

    @Override
    public boolean ActivityUIReady() {
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (null != location) {
            TextView coordinateTextView = (TextView) findViewById(R.id.location_coordinates);
            // The view's visibility follows the show-coordinates preference, so the text is
            // refreshed only while it is shown.
            if (coordinateTextView.getVisibility() == View.VISIBLE) {
                // Up to five decimals with trailing zeros dropped, e.g. a latitude of 40.4167754
                // renders as 40.41678.
                DecimalFormat coordinateFormat = new DecimalFormat("###.#####");
                coordinateTextView.setText(getString(R.string.location_lat_prefix) + " "
                        + coordinateFormat.format(location.getLatitude()) + " "
                        + getString(R.string.location_lon_prefix) + " "
                        + coordinateFormat.format(location.getLongitude()));
            }

            try {
                if (null != geo) {
                    // Asks for at most one address and hands each result to updateAddressUI; any
                    // failure, such as an IOException from the geocoder, leaves the previous
                    // address on screen.
                    List<Address> addrList = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addrList != null) {
                        for (int i = 0; i < addrList.size(); i++) {
                            Address info = addrList.get(i);

                            updateAddressUI(info);
                        }
                    }
                }
            } catch (Exception e) {
                // ignored
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.v("EDIT", "onProviderDisabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.v("EDIT", "onProviderEnabled");
    }

    /**
     * Writes the label that reportStatusChange later reads back for speech.
     */
    public void setProviderStatus(String s) {
        TextView providerStatusTextView = (TextView) findViewById(R.id.location_provider_status);

        if (null != providerStatusTextView) {
            providerStatusTextView.setText(s);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // OUT_OF_SERVICE has no case and is ignored, so the label keeps its last state.
        switch (status) {
            case LocationProvider.AVAILABLE:
                handleStatusChange(TStatus.Connected);
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                handleStatusChange(TStatus.Connecting);
                break;
        }
    }

    private void updateAddressUI(Address address) {
        try {
            TextView addrFld = (TextView) findViewById(R.id.location_field_address);

            if (null != addrFld) {
                StringBuilder strbAddr = new StringBuilder();
                // getMaxAddressLineIndex is -1 when the address has no lines, which leaves the
                // text empty and hides the field below.
                int maxinx = address.getMaxAddressLineIndex();

                // Each line is followed by a newline, e.g. lines Main St 1 and Madrid give Main St
                // 1, newline, Madrid, newline; a failing line stops the loop and keeps the lines
                // gathered so far.
                for (int i = 0; i <= maxinx; i++) {
                    try {
                        if (i == 0) {
                            address.getAddressLine(i);
                        }
                        strbAddr.append(address.getAddressLine(i));
                        strbAddr.append("\n");
                    } catch (Exception e) {
                        // ignored
                        break;
                    }
                }

                boolean bNewAddress = true;
                if (null != prevFullAddr) {
                    if (0 == prevFullAddr.compareToIgnoreCase(strbAddr.toString())) {
                        // No changes on the address
                        bNewAddress = false;
                    }
                }

                // Stored even when empty, so after an address with no lines the next non-empty one
                // counts as new and is spoken.
                prevFullAddr = strbAddr.toString();

                if (strbAddr.length() == 0) {
                    addrFld.setVisibility(View.GONE);
                } else {
                    addrFld.setVisibility(View.VISIBLE);
                    addrFld.setText(strbAddr);

                    // Only an address that differs from the last one is read out.
                    if (bSpeakLocationAutomatically && bNewAddress) {
                        speakFullAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.v("EDIT", "Address updater EXCEPTION: " + e);
        }
    }

    /**
     * Reads the stored last address rather than the view, and stays silent when there is no speech
     * client or no address has been built yet.
     */
    private void speakFullAddress() {
        SpeechClient speechClient = getSpeechClient();

        if (speechClient != null && prevFullAddr != null) {
            speechClient.speakAnnounce(SpeechClient.PRIORITY_STANDARD, prevFullAddr);
        }
    }

    /**
     * Shared entry point for the GNSS, legacy GPS and provider status callbacks.
     */
    private void handleStatusChange(TStatus status) {
        reportStatusChange(status);
    }

    @Override
    protected void ActivitySharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key refreshes all three settings at once; the defaults are speak status on,
        // auto-read on and coordinates hidden.
        if ((null == key) || (key.equals("location_preferences_speakconnectionstatus") == true)) {
            bSpeakConnectionStatus = sharedPreferences.getBoolean("location_preferences_speakconnectionstatus", true);
        }
        if ((null == key) || (key.equals("location_preferences_autoreadlocation") == true)) {
            bSpeakLocationAutomatically = sharedPreferences.getBoolean("location_preferences_autoreadlocation", true);
        }
        if ((null == key) || (key.equals("location_preferences_showcoordinates") == true)) {
            boolean bShowCoordinates = sharedPreferences.getBoolean("location_preferences_showcoordinates", false);
            TextView coordinateTextView = (TextView) findViewById(R.id.location_coordinates);
            coordinateTextView.setVisibility(bShowCoordinates ? View.VISIBLE : View.GONE);
        }
    }

    private void reportStatusChange(TStatus status) {
        try {
            // If no relevant information have been updated
            if (status == prevStatus) {
                return;
            }

            if (currentLocationProvider.equals(LocationManager.GPS_PROVIDER)) {
                if (status == TStatus.Connected) {
                    setProviderStatus(getString(R.string.location_gps_connected));
                } else if (status == TStatus.Connecting) {
                    setProviderStatus(getString(R.string.location_gps_connecting));
                }

            } else if (currentLocationProvider.equals(LocationManager.NETWORK_PROVIDER)) {
                if (status == TStatus.Connected) {
                    setProviderStatus(getString(R.string.location_network_connected));
                } else if (status == TStatus.Connecting) {
                    setProviderStatus(getString(R.string.location_network_connecting));
                }
            }

            // Speaks the label just set.
            if (bSpeakConnectionStatus && getSpeechClient() != null) {
                TextView providerStatusTextView = (TextView) findViewById(R.id.location_provider_status);
                getSpeechClient().speakAnnounce(SpeechClient.PRIORITY_STANDARD, providerStatusTextView.getText().toString());
            }
            // Stored only after the label and the speech succeed; an exception skips this, so the
            // same status is reported again on the next callback.
            prevStatus = status;
        } catch (Exception e) {
            // ignored
        }
    }

    /*
     * Quick menu
     */
    private static final int COMMAND_CONFIGURE_SYSTEM_LOC = 1;


    // Enable location settings quick menu option
    @Override
    protected boolean ActivityQuickMenuShow(AccessibleOptionsMenu quickMenuOptions) {
        // The id must match the test in ActivityQuickMenuOptionSelected.
        quickMenuOptions.addOption(COMMAND_CONFIGURE_SYSTEM_LOC,
                getString(R.string.location_quickmenu_configuresystemloc));
        return true;
    }

    @Override
    protected void ActivityQuickMenuOptionSelected(int nOptionID) {
        if (nOptionID == COMMAND_CONFIGURE_SYSTEM_LOC) {
            // The user is warned before leaving the app; the Runnable opens the location source
            // settings, and a failure to start that screen is ignored.
            getAccessibleActivityUtil().warnExitOutside(new Runnable() {
                @Override
                public void run() {
                    try {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    } catch (Exception ex) {
                        // ignored
                    }
                }
            });
        }
    }

    // Request location permission
    private static final int PERMISSIONS_REQUEST_INIT = 100;

    /**
     * Returns true when fine location is granted or the SDK is below M; otherwise it sends the
     * request with initStage as the request code and returns false, leaving the answer to
     * onRequestPermissionsResult.
     */
    protected boolean haveLocationPermissionOrAsk(int initStage) {
        // In Android M or greater
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if the permission is granted or not and if not request it
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, initStage);
                return false;
            }
        }
        // Before Android M, permissions are granted at install time, so we dont need to ask nothing

        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_INIT) {
            for (int i = 0; i < permissions.length; i++) {
                // A denial for which the system will no longer show a rationale leads to a dialog
                // offering the app's settings page, after which the activity finishes; a denial
                // that can still be explained falls through, so the activity is recreated and asks
                // again.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // If user set 'Do not ask me again' checkbox,
                    // shouldShowRequestPermissionRationale will return false
                    if (!shouldShowRequestPermissionRationale(permissions[i])) {
                        // Let the user one last chance to authorize on settings
                        // or else close the app
                        accessibleActivityUtil.messageBox(0,
                                getString(R.string.location_app_name),
                                getString(R.string.access_permissions_denied_msgbox),
                                getString(R.string.access_yes), null, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent appDetailIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri root = Uri.fromParts("package", getPackageName(), null);
                                        appDetailIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        appDetailIntent.setData(root);
                                        appDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        // To prevent backwards navigation
                                        appDetailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        appDetailIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                        startActivity(appDetailIntent);
                                        finish();
                                    }
                                }, null, true);
                        return;
                    }
                }
            }

            // After the user grants us the permissions, restart the activity to initialize
            if (permissions.length > 0) {
                // recreate reruns onCreate, so ActivityBuildUI repeats with the permission in
                // place; an empty permissions array, as delivered when the request is interrupted,
                // does not recreate.
                this.recreate();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Unknown is only the starting value of prevStatus; the callbacks report Connecting or
     * Connected.
     */
    enum TStatus {
        Unknown, Connecting, Connected,
    }
}
