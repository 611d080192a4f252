/*
 * Stand-in for outside code that no registry serves: the listener interface of the proprietary
 * Nuance Vocalizer speech SDK. It declares only the callbacks this project's SpeechServer
 * implements; the stand-in VocalizerEngine only ever calls onStateChanged(6).
 */
package com.nuance.android.vocalizer;

public interface VocalizerEngineListener {
    /** The engine's state changed: 2 = ready, 6 = could not initialise. */
    void onStateChanged(int state);

    /** Speaking of the element with this id started. */
    void onSpeakElementStarted(String id);

    /** Speaking of the element with this id completed. */
    void onSpeakElementCompleted(String id);

    /** The set of installed voices changed. */
    void onVoiceListChanged();
}
