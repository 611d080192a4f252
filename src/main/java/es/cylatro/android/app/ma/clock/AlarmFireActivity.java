/*
 * Shows a firing alarm: it wakes the screen, lifts the keyguard, loops the alarm ringtone with a
 * repeating vibration and lets the user snooze, cancel or hear the alarm name. ActivityBuildUI
 * reads NAME, RINGTONE and ID from the launching intent, acquires the locks and starts the tone,
 * and ActivityDestroy undoes each of those steps. A phone-state listener ends the activity as soon
 * as a call rings or is answered. Snooze speaks a message, then after a delay schedules a
 * broadcast to AlarmReceiver with the same extras and finishes, while snoozeCancelled and snoozing
 * gate the delayed steps.
 */
package es.cylatro.android.app.ma.clock;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.speech.SpeechClientListener;

import java.util.Calendar;

/**
 * This activity will take care of firing the user's alarm.
 *
 */
public class AlarmFireActivity extends AccessibleStandardActivity {

    /**
     * Shown in the description view and spoken on Enter, and replaced by a string resource when
     * the extras give an empty or missing name.
     */
    private String alarmName = null;

    /**
     * Parsed from the RINGTONE extra, or the system default alarm tone when that extra is null or
     * empty.
     */
    private Uri alarmRingtone = null;

    /**
     * Stays 0 when the extra is missing; the snooze request code is this value cast to int plus
     * 1000, so ID 5 gives 1005.
     */
    private long alarmID = 0;

    /**
     * Non-null only while a tone is playing; stopTone releases and clears it so that start and
     * stop can alternate any number of times.
     */
    private MediaPlayer mediaPlayer = null;

    private Vibrator vibrator = null;

    /**
     * Snooze delay in seconds: 600, which the spoken message shows as 600 / 60 = 10 minutes.
     */
    private int snoozeTimeSeconds = 10 * 60;

    /**
     * Set on destroy so that a speech callback or the delayed snooze runnable does nothing after
     * the activity ends; snoozeAction resets it to false.
     */
    private boolean snoozeCancelled = false;

    private KeyguardManager keyguardManager = null;
    private KeyguardManager.KeyguardLock keyguardLock = null;

    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Becomes true once the snooze message starts, so cancelAction then announces that the snooze
     * was cancelled.
     */
    private boolean snoozing = false;

    private TelephonyManager mTelephonyManager = null;
    private PhoneStateListener mCall_listener = null;

    @Override
    protected void ActivityPreInitialize() {

        setInitializationIcon(R.drawable.clock_icon);
        setSettingsFlags(1);
        setQuickMenuDisabled(true);
    }

    @Override
    protected void ActivityBuildUI() {
        setContentView(R.layout.clock_alarm_fire);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);

        // Finish this activity if a call is active (do not interfere with the
        // call).
        final boolean isCallIdle = AccessiblePreferenceUtil.getCommonSharedPreferences(this)
                .getBoolean("access_commonprefs_iscallidle", true);
        // Finishing here, before the listener and locks are created, leaves those fields null, so
        // ActivityDestroy skips them.
        if (!isCallIdle) {
            finish();
            return;
        }

        // When a call is started, we will end this activity.
        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        mCall_listener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                try {
                    switch (state) {
                        case TelephonyManager.CALL_STATE_RINGING:
                            // Ringing and off-hook are handled the same way, and any exception is
                            // swallowed so the call is never disturbed.
                            stopTone();
                            finish();
                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            stopTone();
                            finish();
                            break;
                    }
                } catch (Exception e) {
                }
            }
        };

        // Register the call state listener
        if (mTelephonyManager != null && mCall_listener != null) {
            mTelephonyManager.listen(mCall_listener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }

        // Disable the keyguard (and reenable it when the Activity is destroyed).
        if (keyguardManager != null) {
            keyguardLock = keyguardManager.newKeyguardLock(toString());
        }

        // Wake up device
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time, and ON_AFTER_RELEASE
            // keeps it lit briefly after the release in ActivityDestroy.
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, toString());
        }

        // Load UI and read Bundle.
        try {
            final Bundle alarmExtras = getIntent().getExtras();

            if (alarmExtras != null) {
                alarmName = alarmExtras.getString("NAME");

                final String ringtoneString = alarmExtras.getString("RINGTONE");
                alarmID = alarmExtras.getLong("ID");

                // Default ringtone for null/new alarms.
                if (ringtoneString != null && ringtoneString.length() != 0) {
                    alarmRingtone = Uri.parse(ringtoneString);
                } else {
                    alarmRingtone = RingtoneManager.getActualDefaultRingtoneUri(AlarmFireActivity.this, RingtoneManager.TYPE_ALARM);
                }

                // Default name for unnamed alarms.
                if (alarmName == null || alarmName.length() == 0) {
                    alarmName = getString(R.string.clock_default_alarm_name);
                }
            }
        } catch (Exception e) {
            // On failure the fields keep their values and the UI is still built, so the name may
            // be shown as null.
            Log.e("EDIT", "Exception in AlarmFireActivity::onCreate: " + e);
        }

        // The keyguard and wake lock are taken here and released only in ActivityDestroy.
        if (keyguardLock != null) {
            keyguardLock.disableKeyguard();
        }

        if (wakeLock != null) {
            wakeLock.acquire();
        }

        final TextView alarmDescriptionView = (TextView) findViewById(R.id.clock_alarm_fire_description);
        alarmDescriptionView.setText(alarmName);

        final Button alarmAskCancelButton = (Button) findViewById(R.id.clock_alarm_fire_cancel);
        alarmAskCancelButton.setText(R.string.access_button_cancel_text);
        alarmAskCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelAction();
            }
        });

        // The tone starts last, after the UI is ready, so any key press can stop it.
        startTone();
    }

    @Override
    public void ActivityDestroy() {
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
        }

        if (wakeLock != null) {
            wakeLock.release();
        }

        // Set before stopTone so that a speech completion arriving later cannot restart the tone.
        snoozeCancelled = true;
        stopTone();

        // Release the incoming call listener.
        if (mTelephonyManager != null && mCall_listener != null) {
            mTelephonyManager.listen(mCall_listener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public boolean ActivityUIReady() {
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();

        // Up keys snooze and down keys cancel, but only on ACTION_UP so each press acts once; the
        // ACTION_DOWN event is still consumed, which keeps the volume unchanged.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_DPAD_UP: {
                if (action == KeyEvent.ACTION_UP) {
                    snoozeAction();
                }
                return true;
            }

            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if (action == KeyEvent.ACTION_UP) {
                    cancelAction();
                }
                return true;
            }

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: {
                // The tone is silenced while the name is spoken, and the completion callback
                // restarts it unless the activity has been destroyed.
                stopTone();
                final SpeechClient speechClient = getSpeechClient();
                if (speechClient != null) {
                    speechClient.stop(10000);
                    speechClient.speakNotify(10000, alarmName, new SpeechClientListener() {

                        @Override
                        public void onSpeechCompleted(String text) {
                            if (!snoozeCancelled) {
                                startTone();
                            }
                        }
                    });
                }
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Performs the snooze action. If MA is talking, it is interrupted. This activity is then finished and will be launched again
     * snoozeTimeSeconds seconds in the future.
     */
    private void snoozeAction() {
        snoozeCancelled = false;
        // If there is no speech client, nothing is scheduled and the tone simply stays off.
        stopTone();
        final SpeechClient speechClient = getSpeechClient();

        if (speechClient != null) {
            speechClient.stop(10000);
            snoozing = true;

            speechClient.speakNotify(10000, getString(R.string.clock_snooze_alarm_format, snoozeTimeSeconds / 60), new SpeechClientListener() {

                @Override
                public void onSpeechCompleted(String text) {

                    // Schedule another snooze
                    getWindow().getDecorView().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (snoozeCancelled == false) {
                                final Calendar snoozeAlarmCalendar = Calendar.getInstance();
                                // For example, a current time of 07:00:00 plus 600 seconds gives
                                // 07:10:00.
                                snoozeAlarmCalendar.add(Calendar.SECOND, snoozeTimeSeconds);

                                final AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);

                                if (alarmService != null) {
                                    // Create the snooze pending intent.
                                    final Intent snoozeAlarmIntent = new Intent(AlarmFireActivity.this, AlarmReceiver.class);
                                    snoozeAlarmIntent.setAction(AlarmReceiver.MA_SNOOZE_ITENT_ACTION);
                                    // The original extras are reused so that AlarmReceiver
                                    // relaunches this activity with the same NAME, RINGTONE and
                                    // ID.
                                    snoozeAlarmIntent.putExtras(getIntent().getExtras());
                                    // The offset keeps the snooze request code apart from the
                                    // alarm's own, and FLAG_UPDATE_CURRENT overwrites the extras
                                    // of a matching pending intent.
                                    final PendingIntent snoozeAlarmPendingIntent = PendingIntent.getBroadcast(AlarmFireActivity.this, (int)alarmID + 1000, snoozeAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                    // From API 19 on, set() may be deferred by the system, so
                                    // setExact is used to ring on time.
                                    if (android.os.Build.VERSION.SDK_INT < 19) {
                                        // Set the snooze alarm.
                                        alarmService.set(AlarmManager.RTC_WAKEUP, snoozeAlarmCalendar.getTimeInMillis(), snoozeAlarmPendingIntent);
                                    } else {
                                        // In KitKat or newer we need to use the EXACT methods.
                                        alarmService.setExact(AlarmManager.RTC_WAKEUP, snoozeAlarmCalendar.getTimeInMillis(), snoozeAlarmPendingIntent);
                                    }
                                    // The activity finishes only after the alarm is set; without
                                    // an AlarmManager it stays open with the tone stopped.
                                    finish();
                                }
                            }
                        }
                    }, 2000);

                }
            });
        }
    }

    /**
     * Cancel the alarm.
     */
    private void cancelAction() {
        if (snoozing == true) {
            final SpeechClient speechClient = getSpeechClient();
            if (speechClient != null) {
                speechClient.stop(10000);
                speechClient.speak(10000, getString(R.string.clock_snooze_cancel));
            }
        }
        // Finishing triggers ActivityDestroy, which frees the locks and stops the tone.
        finish();
    }

    /**
     * Stop all media associated with the alarm.
     */
    private void stopTone() {
        if (vibrator != null) {
            vibrator.cancel();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            // release follows stop, and clearing the reference makes a second stopTone call do
            // nothing to the player.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Start the associated audio and vibration patterns.
     */
    private void startTone() {
        try {
            if (vibrator != null) {
                // Start vibrating.
                final long[] vibrationMilliseconds = new long[]{0, 200, 300, 200, 1000};
                if (android.os.Build.VERSION.SDK_INT < 26) {    //Android OREO 8.0 (API level 26)
                    vibrator.vibrate(vibrationMilliseconds, 0);
                } else {
                    vibrator.vibrate(VibrationEffect.createWaveform(vibrationMilliseconds, 0));
                }
            }
            // MediaPlayer.create returns null when the tone cannot be opened; setLooping then
            // throws, the catch clears the field and the vibration goes on alone.
            mediaPlayer = MediaPlayer.create(AlarmFireActivity.this, alarmRingtone);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        } catch (Exception e) {
            mediaPlayer = null;
        }
    }
}
