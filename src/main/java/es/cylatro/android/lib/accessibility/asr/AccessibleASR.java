package es.cylatro.android.lib.accessibility.asr;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;

/**
 * Abstraction for the ASR service that must be used to allow multi-version compatibility.
 *
 */
public abstract class AccessibleASR {

    /**
     * Singleton that holds the ASR abstraction interface.
     *
     * @return The ASR abstraction Singleton.
     */
    public static AccessibleASR getInstance() {
        // Only the holder that is chosen gets initialized, on first access. That creates its
        // instance lazily, and the JVM makes this thread-safe. Below API level 8 a stub is
        // returned that never recognizes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            return AccessibleASROld.Holder.sInstance;
        } else {
            return AccessibleASRNew.Holder.sInstance;
        }
    }

    /**
     * Starts the ASR process.
     *
     * @param context The context of the application.
     * @param listener The listener that will be notified when the ASR raises events.
     * @return If the ASR can be started successfully.
     */
    public abstract boolean startVoiceRecognizer(Context context, AccessibleASRListener listener);

    /**
     * Stops the ASR process.
     *
     * @return If the ASR can be stopped successfully.
     */
    public abstract boolean stopRecognizer();

    /**
     * Prevents the ASR from receiving notification events in the listener and stops the ASR process.
     *
     * @return If the ASR can be canceled successfully.
     */
    public abstract boolean cancelRecognizer();

    /**
     * Shuts down ASR service and frees resources.
     */
    public abstract void shutDown();

    //****************************************************************************************************//
    //*********************************ANDROID PLATFORMS BEFORE API LEVEL 8*******************************//
    //****************************************************************************************************//

    /**
     * Implementation of the ASR abstraction interface when API level is lower than 8.
     */
    private static class AccessibleASROld extends AccessibleASR {

        /**
         * Private holder to create a singleton.
         */
        private static class Holder {
            private static final AccessibleASROld sInstance = new AccessibleASROld();
        }

        /**
         * Constructor.
         */
        public AccessibleASROld() {
            super();
        }

        @Override
        public boolean startVoiceRecognizer(Context context, AccessibleASRListener listener) {

            if (listener != null) {
                // The stub always reports error -1, the same code the newer implementation uses
                // when recognition cannot start, and then fails.
                listener.onASRError(-1);
            }

            return false;
        }

        @Override
        public boolean cancelRecognizer() {
            return false;
        }

        @Override
        public void shutDown() {
        }

        @Override
        public boolean stopRecognizer() {
            return false;
        }
    }

    //****************************************************************************************************//
    //*********************************ANDROID PLATFORMS API LEVEL 8 OR HIGHER****************************//
    //****************************************************************************************************//

    /**
     * Implementation of the ASR abstraction interface when API level is greater or equal than 8.
     */
    private static class AccessibleASRNew extends AccessibleASR {

        /**
         * Private holder to create a singleton.
         */
        private static class Holder {
            private static final AccessibleASRNew sInstance = new AccessibleASRNew();
        }

        /**
         * The speech recognizer object.
         */
        private SpeechRecognizer recognizer;

        /**
         * A reference to the context of the app.
         */
        private Context context;

        /**
         * The listener that will receive the notifications.
         */
        private AccessibleASRListener listener;

        /**
         * Whether the end of speech has been detected; errors before it are logged as such.
         */
        private boolean isEndOfSpeech;

        /**
         * Constructor
         */
        public AccessibleASRNew() {
            super();
            recognizer = null;
            context = null;
            listener = null;
            isEndOfSpeech = false;
        }

        @Override
        public boolean startVoiceRecognizer(Context context, AccessibleASRListener listener) {

            // A null listener is rejected before anything is stored, and no error callback is
            // made.
            if (listener == null) {
                return false;
            }

            try {
                /*
                 * Copy references
                 */
                this.listener = listener;
                // The listener and context are stored before the availability check, so they stay
                // set even if this start fails below.
                this.context = context;

                /*
                 * Check if ASR can be used
                 */

                if (!SpeechRecognizer.isRecognitionAvailable(context)) {
                    // Availability is checked on every start, before any recognizer is created.
                    listener.onASRError(-1);
                    return false;
                }

                /*
                 * Initialize recognizer object
                 */

                if (recognizer == null) {
                    // The recognizer is reused across starts, so it stays bound to the context
                    // given on the first successful creation until shutDown clears it.
                    recognizer = SpeechRecognizer.createSpeechRecognizer(context);
                }

                if (recognizer == null) {
                    listener.onASRError(-1);
                    return false;
                }

                // A fresh callback object replaces the previous one on every start.
                recognizer.setRecognitionListener(new NewRecognizerListener());

                /*
                 * Create the Intent to initiate the ASR recognition
                 */
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Mobile Accessibility");
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

                /*
                 * Set the package to packageName service
                 */
                intent.putExtra("calling_package", this.context.getPackageName());
                /*
                 * Finally, start listening
                 */
                Log.i("EDIT", "Starting listening");
                // Reset before startListening so that an end of speech left over from the previous
                // session cannot let the new session's early errors through.
                isEndOfSpeech = false;
                recognizer.startListening(intent);
                return true;
            } catch (Exception e) {
                // Any exception is only logged and returns false. The listener gets no onASRError
                // for it.
                Log.e("EDIT", "startVoiceRecognizer EXCEPTION: " + e);
                return false;
            }
        }

        @Override
        public boolean stopRecognizer() {

            if (recognizer != null) {
                recognizer.stopListening();
            }

            // Returns true even when there is no recognizer to stop.
            return true;
        }

        @Override
        public boolean cancelRecognizer() {

            try {
                if (recognizer != null) {
                    // The listener is cleared before cancel, so any callback the recognizer still
                    // delivers for this session finds no listener. Returns false if no recognizer
                    // was ever created.
                    listener = null;
                    recognizer.cancel();
                    return true;
                }
            } catch (Exception e) {
            }

            return false;

        }

        @Override
        public void shutDown() {

            try {
                if (recognizer != null) {
                    recognizer.destroy();
                    // Cleared so that the next start creates a new recognizer.
                    recognizer = null;
                }
            } catch (Exception e) {
            }

        }

        //****************************************************************************************************//
        //****************************************//
        //             INNER CLASSES             //
        //****************************************//

        /**
         * Inner class to implement RecognitionListener compatible with Android API level >= 8
         */
        private class NewRecognizerListener implements RecognitionListener {

            /**
             * Constructor.
             */
            NewRecognizerListener() {
            }

            @Override
            public void onBeginningOfSpeech() {
                Log.i("EDIT", "onBeginningOfSpeech");
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
                Log.i("EDIT", "onEndOfSpeech");
                isEndOfSpeech = true;
            }

            @Override
            public void onError(int error) {

                try {
                    // Errors raised before onEndOfSpeech are logged as such and still reach the
                    // listener. The flag is reset on every start, so this check applies to each
                    // session separately.
                    if (!isEndOfSpeech) {
                        Log.i("EDIT", "Error before end of speech: " + error);
                    }

                    Log.i("EDIT", "onError: " + error);
                    // The listener is null after cancelRecognizer, so errors from a cancelled
                    // session are dropped.
                    if (listener != null) {
                        listener.onASRError(error);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
            }

            @Override
            public void onReadyForSpeech(Bundle params) {

                try {
                    if (listener != null) {
                        // Readiness for speech is reported to the listener as the start of ASR.
                        listener.onASRStarted();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onResults(Bundle results) {

                try {
                    if (listener != null) {
                        // getStringArrayList returns null when the key is missing, and that null
                        // is passed on to the listener unchanged.
                        ArrayList<String> voiceResults = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        listener.onASRResults(voiceResults);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }
        }
    }
}
