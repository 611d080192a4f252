package es.cylatro.android.app.ma.clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * This class maintains alarms in a consistent state.
 * <p>
 * User's alarms are stored in MA's private database, but they are meaningful only when they are scheduled in the system
 * alarms schedule. When the BOOT_COMPLETED message is received, the system alarms are updated from the stored entries.
 * </p>
 *
 */
public class AlarmRefresher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v("EDIT", "AlarmRefresher.onReceive!!");

        try {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }

            // System alarms do not survive a reboot, so they are rebuilt from stored entries here.
            // All other actions are ignored.
            if (action.compareTo(Intent.ACTION_BOOT_COMPLETED) == 0) {
                new MAAlarmManager(context).updateSystemAlarms();
            }
        } catch (Exception e) {
            Log.v("EDIT", "AlarmRefresher EXCEPTION: " + e);
        }
    }
}
