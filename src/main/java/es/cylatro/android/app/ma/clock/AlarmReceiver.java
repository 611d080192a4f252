package es.cylatro.android.app.ma.clock;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;

/**
 * The BroadcastReceiver associated with the {@link AlarmFireActivity} Activity. The alarm activity is launched when a scheduled
 * MAAlarmEntry *and* this receiver are called.
 *
 */
public class AlarmReceiver extends BroadcastReceiver {

    public static final String MA_SNOOZE_ITENT_ACTION = "MA_SNOOZE_ACTION";

    public static final String MA_ALARM_ACTION = "MA_ALARM_FIRED";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final String action = intent.getAction();

            if (action == null) {
                return;
            }

            // The snooze path skips the database and the day checks. It reopens the activity with
            // the extras it was given.
            if (action.compareTo(MA_SNOOZE_ITENT_ACTION) == 0) {
                Log.v("EDIT", "SNOOZE!");

                // Start the alarm fire activity again.
                final Intent alarmFireActivityIntent = new Intent(context, AlarmFireActivity.class);
                alarmFireActivityIntent.putExtras(intent.getExtras());
                // NEW_TASK is required to start an activity from a receiver context.
                alarmFireActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(alarmFireActivityIntent);
            } else
                if (action.compareTo(MA_ALARM_ACTION) == 0) {
                    Log.v("EDIT", "MA ALARM!");

                    boolean alarmFire = false;

                    // Get the extras
                    final Bundle alarmIntentExtras = intent.getExtras();

                    if (alarmIntentExtras != null) {

                        // Grab the entry from sqlite
                        final MAAlarmManager alarmManager = new MAAlarmManager(context);
                        // getLong returns 0 when "ID" is absent. readAlarmEntry may return null,
                        // and then nothing fires.
                        final MAAlarmEntry alarmEntry = alarmManager.readAlarmEntry(alarmIntentExtras.getLong("ID"));

                        if (alarmEntry != null) {

                            // Non recurrent alarm, deactivate.
                            if (alarmEntry.getRecurrenceFlags() == MAAlarmEntry.RECURRENCE_NONE) {
                                Log.v("EDIT", "DEACTIVATING ONE-SHOT ALARM");
                                alarmEntry.setActive(false);
                                alarmManager.updateAlarmFromDB(alarmEntry);
                                alarmFire = true;
                            } else {
                                // If the device is running KitKat or newer, ensure that this alarm will run again (alarms are only
                                // guaranteed to be precise in KitKat and newer versions.
                                if (android.os.Build.VERSION.SDK_INT >= 19) {
                                    resetExactAlarm(context, alarmEntry, alarmIntentExtras);
                                }

                                // Ok, search now for the current day, and check if it's active. If we have an active entry, just
                                // fire it.
                                final int currentDayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

                                // Calendar's DAY_OF_WEEK values do not match the RECURRENCE_* bit
                                // flags, so each day is mapped explicitly.
                                if ((currentDayOfWeek == Calendar.MONDAY && alarmEntry.getRecurrenceDay(MAAlarmEntry.RECURRENCE_MONDAY) ||
                                        currentDayOfWeek == Calendar.TUESDAY
                                        && alarmEntry.getRecurrenceDay(MAAlarmEntry.RECURRENCE_TUESDAY)
                                        ||
                                        currentDayOfWeek == Calendar.WEDNESDAY
                                                && alarmEntry.getRecurrenceDay(MAAlarmEntry.RECURRENCE_WEDNESDAY)
                                        ||
                                        currentDayOfWeek == Calendar.THURSDAY
                                                && alarmEntry.getRecurrenceDay(MAAlarmEntry.RECURRENCE_THURSDAY)
                                        ||
                                        currentDayOfWeek == Calendar.FRIDAY
                                                && alarmEntry.getRecurrenceDay(MAAlarmEntry.RECURRENCE_FRIDAY)
                                        ||
                                        currentDayOfWeek == Calendar.SATURDAY
                                                && alarmEntry.getRecurrenceDay(MAAlarmEntry.RECURRENCE_SATURDAY)
                                        ||
                                        currentDayOfWeek == Calendar.SUNDAY
                                                && alarmEntry.getRecurrenceDay(MAAlarmEntry.RECURRENCE_SUNDAY))) {
                                    alarmFire = true;
                                    Log.v("EDIT", "Recurring alarm scheduled for today!");
                                } else {
                                    Log.v("EDIT", "Recurring alarm not scheduled for today!");
                                }

                            }
                        }

                        // alarmFire is only set when alarmEntry is non-null.
                        if (alarmFire) {
                            final Intent alarmFireActivityIntent = new Intent(context, AlarmFireActivity.class);
                            // These keys must match what AlarmFireActivity reads: NAME, RINGTONE
                            // and ID.
                            alarmFireActivityIntent.putExtra("NAME", alarmEntry.getName());
                            alarmFireActivityIntent.putExtra("RINGTONE", alarmEntry.getRingtone());
                            alarmFireActivityIntent.putExtra("ID", alarmEntry.getId());
                            alarmFireActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            // Start the activity.
                            context.startActivity(alarmFireActivityIntent);
                        }
                    }
                }
        } catch (Exception e) {
            Log.v("EDIT", "AlarmReceiver.onReceive EXCEPTION!: " + e);
        }
    }

    /**
     * When Kitkat is running, this method resets in the system clock the appropriate alarm, for being played again the next day at
     * the day and hour properly.
     * <p>
     * Since kitkat {@link AlarmManager.set()} and other alarm methods are <em>inexact</em>, so the
     * only way to make sure an alarm will occur is to set it again by calling
     * {@link AlarmManager#setExact(int, long, android.app.PendingIntent)}.
     *
     * @param context Context has required to use {@link getSystemService}
     * @param alarmEntry The {@link MAAlarmEntry} with all the properties about the alarm we want to play again.
     * @param alarmIntentExtras The {@link Bundle} returned by {@link getIntent().getExtras()} received when the {@link alarmEntry}
     *        was activated.
     */
    @TargetApi(19)
    private void resetExactAlarm(Context context, MAAlarmEntry alarmEntry, Bundle alarmIntentExtras) {
        final Calendar currentTime = Calendar.getInstance();
        // Takes today's date at the entry's time and moves it one day ahead. For example, an entry
        // at 07:30 firing on Tuesday is set for Wednesday 07:30:00.
        currentTime.set(Calendar.HOUR_OF_DAY, alarmEntry.getHour());
        currentTime.set(Calendar.MINUTE, alarmEntry.getMinute());
        currentTime.set(Calendar.SECOND, 0);
        // Add one day, because we know that we received this Intent, so we do not want to play it again today.
        currentTime.add(Calendar.DATE, 1);

        final Intent alarmIntent = new Intent();
        alarmIntent.setClassName(context, AlarmReceiver.class.getName());
        alarmIntent.setAction(MA_ALARM_ACTION);
        // The new intent carries the ID and ALARMPOSITION extras.
        alarmIntent.putExtra("ID", alarmEntry.getId());
        alarmIntent.putExtra("ALARMPOSITION", alarmIntentExtras.getInt("ALARMPOSITION"));
        // getInt returns 0 when ALARMPOSITION is absent. An equal intent with the same request
        // code updates the existing PendingIntent instead of creating a second one.
        final PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, alarmIntentExtras.getInt("ALARMPOSITION"), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmService == null) {
            Log.e("EDIT", "Could not get Alarm service, this alarm could not ring again.");
        } else {
            alarmService.setExact(AlarmManager.RTC_WAKEUP, currentTime.getTimeInMillis(), alarmPendingIntent);
        }
    }
}
