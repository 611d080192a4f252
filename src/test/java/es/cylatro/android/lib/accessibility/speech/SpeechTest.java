/*
 * Drives the speech path of the apps list under Robolectric. Each test starts the apps activity,
 * speaks through its SpeechClient or through a SpeechServer bound by hand, and then reads what
 * reached the shadowed TextToSpeech engine. The BusyTts shadow can hold the engine in a speaking
 * state and hide its completion listener, so a test can deliver a completion itself. The static
 * busy flag is shared by every test, and start resets it before the activity opens. The checks
 * cover priorities and stop, mute, the rate and pitch prefs, and how the text processor handles
 * punctuation and symbols.
 */
package es.cylatro.android.lib.accessibility.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.KeyEvent;
import android.widget.ListView;

import es.cylatro.android.app.ma.apps.MAAppListActivity;
import es.cylatro.android.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechTest.BusyTts.class)
public class SpeechTest {

    /** The host's system engine; while busy it is still speaking and holds its completions back. */
    @Implements(TextToSpeech.class)
    public static class BusyTts extends ShadowTextToSpeech {
        /**
         * Static, so every shadow instance Robolectric creates sees the same value; it outlives a
         * test, which is why start resets it.
         */
        static boolean busy;

        @Implementation
        protected boolean isSpeaking() {
            return busy;
        }

        @Override
        public UtteranceProgressListener getUtteranceProgressListener() {
            // While busy, anything asking the shadow for the listener gets null, so no completion
            // flows through it; the late-completion test reaches the engine's real listener field
            // by reflection instead.
            return busy ? null : super.getUtteranceProgressListener();
        }
    }

    private MAAppListActivity activity;
    private SpeechClient speech;

    @Before
    public void start() throws Exception {
        BusyTts.busy = false;
        activity = Host.<MAAppListActivity>start("apps").windowFocusChanged(true).get();
        Host.settle();
        speech = activity.getSpeechClient();
    }

    private static TextToSpeech tts() {
        // The engine instance created most recently, so after a test builds its own server or
        // client this is whichever engine was made last.
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    private static List<String> spoken() {
        return shadowOf(tts()).getSpokenTextList();
    }

    @Test
    public void openingTheAppsListSpeaksItsTitleAndFirstItemThroughTheSystemEngine() {
        assertTrue(spoken().containsAll(Arrays.asList("Applications", "list", "Applications , 1 of 10")));
    }

    @Test
    public void speakNotifyStartsTheSystemEngineAndReportsCompletion() throws Exception {
        // a server that has spoken nothing yet, bound by a new client
        SpeechServer server = Robolectric.setupService(SpeechServer.class);
        Host.settle();
        // Makes bindService for the SpeechServer component hand back this server's binder, so the
        // new client connects to the very server the test holds.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, SpeechServer.class), server.onBind(new Intent(ISpeechServer.class.getName())));
        speech = new SpeechClient(activity);
        speech.connect();
        Host.settle();
        List<String> done = new ArrayList<>();
        String id = speech.speakNotify(1, "Done", done::add);
        // The engine's initialisation is reported by hand as SUCCESS, and the spoken text and the
        // completion are checked after it.
        shadowOf(tts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Host.settle();
        assertEquals("Done", shadowOf(tts()).getLastSpokenText());
        // The callback must have run exactly once, with the id that speakNotify returned.
        assertEquals(Arrays.asList(id), done);
    }

    @Test
    public void aServerWhoseEngineFailedSpeaksWhatComesWithoutAVoiceName() throws Exception {
        SpeechServer server = Robolectric.setupService(SpeechServer.class);
        Host.settle();
        // as the braille client's speech reaches the server
        server.speak(1, "Braille", new SpeechItemProperties(), null);
        shadowOf(tts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Host.settle();
        assertEquals("Braille", shadowOf(tts()).getLastSpokenText());
    }

    @Test
    public void aLateCompletionOfAStoppedUtteranceLeavesThePlayingOneAlone() throws Exception {
        BusyTts.busy = true;
        // With busy set, the engine reports that it is still speaking, and completions stay back
        // until the test sends one itself.
        speech.speak(10, "first");
        Host.settle();
        // The utterance id the client attached to "first", taken from the parameters of the last
        // speak call.
        String first = ShadowTextToSpeech.getLastParams().getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID);
        speech.stop(20);
        speech.speak(10, "second");
        Host.settle();
        // Delivers the late completion of the stopped "first" straight to the listener held in the
        // engine's field.
        ReflectionHelpers.<UtteranceProgressListener>getField(tts(), "mUtteranceProgressListener").onDone(first);
        speech.speak(10, "third");
        Host.settle();
        // "second" must still be the last text spoken, so the stale completion did not let "third"
        // through.
        assertEquals("second", shadowOf(tts()).getLastSpokenText());
    }

    @Test
    public void aStopDropsQueuedSpeechOfNoHigherPriority() throws Exception {
        speech.speak(1, "low");
        speech.speak(30, "high");
        // Worked case: stop(20) drops the queued "low" (priority 1, not above 20), while "high"
        // (30) survives and is spoken.
        speech.stop(20);
        Host.settle();
        assertTrue(spoken().contains("high"));
        assertFalse(spoken().contains("low"));
    }

    @Test
    public void mutedSpeechIsSilentButStillCompletes() throws Exception {
        speech.setMute(true);
        List<String> done = new ArrayList<>();
        speech.speakNotify(1, "Hidden", done::add);
        Host.settle();
        assertTrue(speech.isMuted());
        assertFalse(spoken().contains("Hidden"));
        // Exactly one completion arrives even though nothing was spoken.
        assertEquals(1, done.size());
        speech.setMute(false);
        speech.speak(1, "Heard");
        Host.settle();
        assertEquals("Heard", shadowOf(tts()).getLastSpokenText());
    }

    @Test
    public void rateAndPitchComeFromTheCommonPrefs() throws Exception {
        // Written before speaking, so the next utterance reads them; the strings "10" and "0" must
        // turn into an engine rate of 300 and a pitch of 50.
        activity.getSharedPreferences().edit().putString("access_commonprefs_speechrate", "10")
                .putString("access_commonprefs_speechpitch", "0").commit();
        speech.speak(1, "Fast");
        Host.settle();
        // The parameter Bundle of the engine's last speak call, read by reflection from the engine
        // object.
        Bundle params = ReflectionHelpers.getField(tts(), "mParams");
        assertEquals(300, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(50, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
    }

    @Test
    public void withoutVocalizerTheVoiceListIsEmpty() {
        assertEquals(0, speech.getVEVoiceList().length);
    }

    @Test
    public void listPausesAndPunctuationGoThroughTheTextProcessor() throws Exception {
        ListView list = activity.findViewById(android.R.id.list);
        // One step down moves to the second of the ten items, spoken with its title and position.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        Host.settle();
        assertEquals("Calendar , 2 of 10", shadowOf(tts()).getLastSpokenText());
        // Punctuation level "3" must make the processor name ";" as " semicolon ".
        activity.getSharedPreferences().edit().putString("access_commonprefs_punctuation", "3").commit();
        speech.speak(1, "a;b");
        Host.settle();
        assertEquals("a semicolon b", shadowOf(tts()).getLastSpokenText());
    }

    @Test
    public void currencyAndInvertedSignsAreNamedAndCyrillicLettersAreNot() throws Exception {
        speech.speak(1, "price 5€ or 3£, ¿Dónde? Ўлад");
        Host.settle();
        // Expected mapping: "€" becomes " euro ", "£" becomes " pound " and "¿" becomes a space,
        // which gives the doubled spaces; "?" and the Cyrillic word pass through unchanged.
        assertEquals("price 5 euro  or 3 pound ,  Dónde? Ўлад", shadowOf(tts()).getLastSpokenText());
    }
}
