/*
 * Stand-in for outside code that no registry serves: the engine of the proprietary Nuance
 * Vocalizer speech SDK, which this machine lacks. It has no voices and speaks nothing:
 * initialize() moves the state at once to 6 ("could not initialise") and reports
 * onStateChanged(6) to the listener on the main thread, so callers fall back to the platform
 * TextToSpeech. Voice lists are empty, speak() returns null (not accepted), isSpeaking() is
 * false, and the other members do nothing.
 */
package com.nuance.android.vocalizer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VocalizerEngine {
    /** State before initialize(). */
    private static final int STATE_UNINITIALIZED = 0;
    /** Initialising; callers poll getState() while it is this value. */
    private static final int STATE_INITIALIZING = 1;
    /** Ready to speak (never reached by this stand-in). */
    private static final int STATE_READY = 2;
    /** Initialisation failed. */
    private static final int STATE_INIT_FAILED = 6;

    private static final VocalizerVoice[] NO_VOICES = new VocalizerVoice[0];

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int state = STATE_UNINITIALIZED;
    private volatile VocalizerEngineListener listener;

    private final Runnable reportState = new Runnable() {
        @Override
        public void run() {
            VocalizerEngineListener l = listener;
            if (l != null) {
                l.onStateChanged(state);
            }
        }
    };

    public VocalizerEngine(Context context) {
    }

    public void setListener(VocalizerEngineListener listener) {
        this.listener = listener;
    }

    /** Fails at once: the state becomes 6 and the listener hears it on the main thread. */
    public void initialize() {
        state = STATE_INIT_FAILED;
        mainHandler.post(reportState);
    }

    /** Drops a state report that has not been delivered yet. */
    public void release() {
        mainHandler.removeCallbacks(reportState);
    }

    public int getState() {
        return state;
    }

    public VocalizerVoice[] getVoiceList() {
        return NO_VOICES;
    }

    public VocalizerVoice[] getSortedVoiceList(String first, String second, int flags) {
        return NO_VOICES;
    }

    public VocalizerVoice getCurrentVoice() {
        return null;
    }

    public void loadVoice(VocalizerVoice voice) {
    }

    public void setSpeechVolume(int volume) {
    }

    public void setSpeechRate(int rate) {
    }

    public void setSpeechPitch(int pitch) {
    }

    /** Speaks nothing; null means the text was not accepted. */
    public String speak(String text, boolean flush, String id) {
        return null;
    }

    public void stop() {
    }

    public boolean isSpeaking() {
        return false;
    }
}
