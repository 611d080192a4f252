package es.cylatro.android.lib.accessibility.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import es.cylatro.android.lib.accessibility.R;

/**
 * This class manages UI sound playback.
 */
public class SoundManager extends SoundPool
{
    /** Sound resource identifier for quick menu display event. */
    private int quickMenuSoundId = -1;
    /** Stream identifier of the last quick menu sound playback, or 0 if none. */
    private int quickMenuStreamId = 0;
    /** Stream identifiers of the last playback of the other sounds, or 0 if none. */
    private int listLoopStreamId = 0, actionStreamId = 0, focusChangeStreamId = 0, limitReachedStreamId = 0, scrollUpStreamId = 0;
    /** Sound resource identifier for list cycle event. */
    private int listLoopSoundId = -1;
    /** Sound resource identifier for action event. */
    private int actionSoundId = -1;
    /** Sound resource identifier for focus change event. */
    private int focusChangeSoundId = -1;
    /** Sound resource identifier for scroll limit reached. */
    private int limitReachedSoundId = -1;
    /** Sound resource identifier for scrolling up. */
    private int scrollUpSoundId = -1;
    /** Vibrator system service instance, for providing haptic UI feedback to the user. */
    private Vibrator vibrator = null;
    /** Auxiliary variable indicating if sound was activated in settings. */
    private boolean soundFeedback = true;
    /** Auxiliary variable indicating if vibration was activated in settings. */
    private boolean vibrationFeedback = true;
    /** Auxiliary variable indicating if sounds for this object have been loaded or not. */
    private boolean soundsLoaded = false;
    /** Stored context object. */
    private Context context = null;

    /**
     * Default constructor.
     * @param context Handle to application context.
     */
    public SoundManager(Context context)
    {
        // Pool of up to 10 simultaneous streams on the music stream. The last argument is the
        // sample-rate converter quality, where 0 is the default.
        super(10, AudioManager.STREAM_MUSIC, 0);

        // store context and get the vibrator service; sounds are loaded on first use.
        this.context = context;
        // getSystemService can return null on devices without a vibrator, so every vibration path
        // checks for null before using it.
        vibrator = (android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Loads all needed sounds for this object.
     */
    private void loadSounds()
    {
        // Avoid loading sounds more than once
        if (soundsLoaded)
            return;

        // Load sounds
        quickMenuSoundId = load(context, R.raw.access_quick_menu_enter_sound, 1);
        // Each load returns a sound ID and decodes asynchronously, so the first event after
        // loading may play nothing if its sample is not ready yet. All sounds use priority 1.
        listLoopSoundId = load(context, R.raw.access_list_cycle_sound, 1);
        actionSoundId = load(context, R.raw.access_action_sound, 1);
        focusChangeSoundId = load(context, R.raw.access_focus_change_sound, 1);
        limitReachedSoundId = load(context, R.raw.access_limit_reached, 1);
        scrollUpSoundId = load(context, R.raw.access_scroll_up, 1);

        // sounds loaded
        soundsLoaded = true;
    }

    /**
     * This event plays the quick menu opening sound and claims appropriate vibration.
     */
    public void notifyQuickMenuEvent()
    {
        // load sounds if not already loaded
        loadSounds();

        // play "Quick Menu opened" sound
        if (soundFeedback)
        {
            // -1 is the value each ID holds before loadSounds has run.
            if (quickMenuSoundId != -1)
            {
                if (quickMenuStreamId != 0)
                    stop(quickMenuStreamId);
                // Full volume on both channels, no looping (0) and normal playback rate (1.0).
                quickMenuStreamId = play(quickMenuSoundId, 1.0f, 1.0f, AudioManager.STREAM_MUSIC, 0, 1.0f);
            }
        }

        // Vibrate to let the user know about gesture recognition
        if (vibrationFeedback)
        {
            if (vibrator != null)
            {
                // Cancel any running pulse first, so rapid events restart a single 50 ms pulse
                // instead of stacking vibrations.
                vibrator.cancel();

                // VibrationEffect only exists from API 26, so older releases use the plain
                // duration overload.
                if (Build.VERSION.SDK_INT < 26)
                {
                    vibrator.vibrate(50);
                }
                else
                {
                    // A one-shot pulse of 50 ms at amplitude 100 on the 1 to 255 scale, with the
                    // same duration used on older releases.
                    vibrator.vibrate(VibrationEffect.createOneShot(50, 100));
                }
            }
        }
    }

    /**
     * This event plays the list loop sound and claims appropriate vibration.
     */
    public void notifyListLoopEvent()
    {
        // load sounds if not already loaded
        loadSounds();

        // play loop sound
        if (soundFeedback)
        {
            if (listLoopSoundId != -1)
            {
                if (listLoopStreamId != 0)
                    stop(listLoopStreamId);
                listLoopStreamId = play(listLoopSoundId, 1.0f, 1.0f, AudioManager.STREAM_MUSIC, 0, 1.0f);
            }
        }

        // Vibrate to let the user know about gesture recognition
        if (vibrationFeedback)
        {
            if (vibrator != null)
            {
                vibrator.cancel();

                if (Build.VERSION.SDK_INT < 26)
                {
                    vibrator.vibrate(50);
                }
                else
                {
                    vibrator.vibrate(VibrationEffect.createOneShot(50, 100));
                }
            }
        }
    }

    /**
     * This event plays the scroll up sound using the specified playback rate.
     * @param rate Playback rate for the sound of this event.
     */
    public void notifyScrollEvent(float rate)
    {
        // load sounds if not already loaded
        loadSounds();

        // play sound
        if (scrollUpSoundId != -1)
        {
            if (scrollUpStreamId != 0)
                stop(scrollUpStreamId);
            // Unlike the other events, this one ignores the soundFeedback setting and never
            // vibrates. SoundPool keeps the rate within 0.5 to 2.0, so a rate of 2.0 plays twice
            // as fast and an octave higher.
            scrollUpStreamId = play(scrollUpSoundId, 1.0f, 1.0f, AudioManager.STREAM_MUSIC, 0, rate);
        }
    }

    /**
     * This event plays the focus changed sound and claims appropriate vibration.
     */
    public void notifyFocusChangeEvent()
    {
        // load sounds if not already loaded
        loadSounds();

        // play sound
        if (soundFeedback)
        {
            if (focusChangeSoundId != -1)
            {
                if (focusChangeStreamId != 0)
                    stop(focusChangeStreamId);
                focusChangeStreamId = play(focusChangeSoundId, 1.0f, 1.0f, AudioManager.STREAM_MUSIC, 0, 1.0f);
            }
        }

        // Vibrate to let the user know about gesture recognition
        if (vibrationFeedback)
        {
            if (vibrator != null)
            {
                vibrator.cancel();

                if (Build.VERSION.SDK_INT < 26)
                {
                    vibrator.vibrate(50);
                }
                else
                {
                    vibrator.vibrate(VibrationEffect.createOneShot(50, 100));
                }
            }
        }
    }

    /**
     * This event plays the focus explore sound and claims appropriate vibration.
     */
    public void notifyFocusExploreEvent()
    {
        // Exploring and sequential focus changes give identical feedback, so changing
        // notifyFocusChangeEvent affects both.
        notifyFocusChangeEvent();
    }

    /**
     * This event plays the action sound and claims appropriate vibration.
     */
    public void notifyActionEvent()
    {
        // load sounds if not already loaded
        loadSounds();

        // play tap sound
        if (soundFeedback)
        {
            if (actionSoundId != -1)
            {
                if (actionStreamId != 0)
                    stop(actionStreamId);
                actionStreamId = play(actionSoundId, 1.0f, 1.0f, AudioManager.STREAM_MUSIC, 0, 1.0f);
            }
        }

        // Vibrate to let the user know about gesture recognition
        if (vibrationFeedback)
        {
            if (vibrator != null)
            {
                vibrator.cancel();

                if (Build.VERSION.SDK_INT < 26)
                {
                    vibrator.vibrate(50);
                }
                else
                {
                    vibrator.vibrate(VibrationEffect.createOneShot(50, 100));
                }
            }
        }
    }

    /**
     * This event plays the list or text view limit reached sound.
     */
    public void notifyLimitReached()
    {
        // load sounds if not already loaded
        loadSounds();

        // play sound
        if (soundFeedback)
        {
            // Reaching a limit only plays a sound and never vibrates.
            if (limitReachedSoundId != -1)
            {
                if (limitReachedStreamId != 0)
                    stop(limitReachedStreamId);
                limitReachedStreamId = play(limitReachedSoundId, 1.0f, 1.0f, AudioManager.STREAM_MUSIC, 0, 1.0f);
            }
        }
    }

    /**
     * Handles shared preferences changes.
     * @param preferences Application shared preferences.
     * @param key Specific preference key to update, or null if need to update all.
     */
    public void onHandleSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
        // sound feedback enabled
        if (key == null || key.compareTo("access_commonprefs_soundwhennavigating") == 0)
            soundFeedback = preferences.getBoolean("access_commonprefs_soundwhennavigating", true);

        // vibration feedback enabled
        if (key == null || key.compareTo("access_commonprefs_vibratewhennavigating") == 0)
            vibrationFeedback = preferences.getBoolean("access_commonprefs_vibratewhennavigating", true);
    }

    /**
     * Shuts down the sound manager releasing all resources.
     */
    public void shutDown()
    {
        // Only IDs assigned by loadSounds are unloaded. If no event ever fired, all IDs are still
        // -1 and only the pool is released.
        if (quickMenuSoundId != -1) unload(quickMenuSoundId);
        if (listLoopSoundId != -1) unload(listLoopSoundId);
        if (actionSoundId != -1) unload(actionSoundId);
        if (focusChangeSoundId != -1) unload(focusChangeSoundId);
        if (limitReachedSoundId != -1) unload(limitReachedSoundId);
        if (scrollUpSoundId != -1) unload(scrollUpSoundId);
        // After release the pool cannot play again, and soundsLoaded stays true, so this object
        // must not be used after shutDown.
        super.release();
    }
}
