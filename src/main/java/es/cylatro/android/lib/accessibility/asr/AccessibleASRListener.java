package es.cylatro.android.lib.accessibility.asr;

import java.util.ArrayList;

/**
 * Receives the results of a voice recognition started through AccessibleASR. The error code is
 * -1 when recognition is not available, otherwise a SpeechRecognizer.ERROR_* value.
 */
public interface AccessibleASRListener {

    public void onASRStarted();

    public void onASRError(int errorCode);

    public void onASRResults(ArrayList<String> matches);

}
