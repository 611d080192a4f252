package es.cylatro.android.lib.accessibility.speech;

/**
 * Called once, on the client's UI thread, when the utterance whose id speakNotify returned has
 * been spoken.
 */
public interface SpeechClientListener {

    public void onSpeechCompleted(String utteranceId);

}
