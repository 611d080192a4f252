package es.cylatro.android.lib.accessibility.speech;

/**
 * Tells the owner of a SpeechClient when the speech server is connected or lost.
 */
public interface SpeechConnectionListener {

    public void onSpeechServerConnected();

    public void onSpeechServerLost();

}
