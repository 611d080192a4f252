/*
 * Tests the input manager of the "apps" list screen by sending raw key and touch events to the
 * window's decor view, the way a device would, then checking what is spoken, selected, typed or
 * started. Key presses are given a hold time, and strokes are built from MotionEvents that share
 * one down time. The main looper is advanced between events, so that long presses, double taps and
 * held keys are recognised by their timing. Some tests add an AccessibleEditView next to the list
 * for the virtual keyboard and voice input. Robolectric's speech-recognizer shadow plays back
 * recognition results and errors.
 */
package es.cylatro.android.lib.accessibility.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import es.cylatro.android.app.ma.apps.MAAppListActivity;
import es.cylatro.android.host.Host;
import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.virtualkeyboard.VKBDKey;
import es.cylatro.android.lib.accessibility.virtualkeyboard.VirtualKeyboard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityInputManagerTest {

    /**
     * These three are set before every test from a freshly started "apps" activity.
     */
    private MAAppListActivity activity;
    private View screen;
    private ListView list;

    @Before
    public void start() throws Exception {
        activity = Host.<MAAppListActivity>start("apps").get();
        screen = activity.getWindow().getDecorView();
        list = activity.findViewById(android.R.id.list);
    }

    private static String lastSpoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    /**
     * holdMs of looper time passes between down and up; 0 makes a short press, and the tests use
     * 600 for a held key.
     */
    private void key(int code, long holdMs) throws Exception {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        ShadowLooper.idleMainLooper(holdMs, TimeUnit.MILLISECONDS);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Host.settle();
    }

    private void touch(int action, float x, float y, long downTime) {
        // Every event of one gesture carries the same down time. The event time is the current
        // uptime, which moves on as the paused main looper is idled. The meta state is 0.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        screen.dispatchTouchEvent(e);
        // Returned to the pool after dispatch, so nothing may keep a reference to the event.
        e.recycle();
    }

    /** A finger down at (x0, y0), moved to (x1, y1) and lifted. */
    private void stroke(float x0, float y0, float x1, float y1) throws Exception {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x0, y0, t);
        // Four moves at quarter steps, 10 ms apart. From y 200 to 400 they fall at 250, 300, 350
        // and 400, so the last move is already at the lift point.
        for (int i = 1; i <= 4; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, t);
        }
        touch(MotionEvent.ACTION_UP, x1, y1, t);
    }

    private AccessibleEditView focusedEditField() {
        // Built through the activity util so it gets the accessible setup, then inserted at index
        // 1 of the list's parent and focused, making it the screen's focused view.
        AccessibleEditView edit = (AccessibleEditView) activity.getAccessibleActivityUtil().createAccView(
                null, AccessibleEditView.class.getName(), activity, null);
        ((ViewGroup) list.getParent()).addView(edit, 1);
        edit.requestFocus();
        return edit;
    }

    @Test
    public void theFocusedViewOfTheScreenAddsItsQuickMenuOptions() throws Exception {
        focusedEditField();
        key(KeyEvent.KEYCODE_MENU, 0);
        AccessibleOptionsMenu menu = (AccessibleOptionsMenu) Host.dialog();
        List<String> options = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            options.add(menu.getListView().getItemAtPosition(i).toString());
        }
        assertTrue(options.toString(), options.contains(activity.getString(R.string.access_quickmenu_editor_editpagename)));
    }

    @Test
    public void swipesMoveThroughTheListAndADoubleTapOpensTheItem() throws Exception {
        // A 200-pixel downward swipe at x 160 moves the selection from the first row to the
        // second.
        stroke(160, 200, 160, 400);
        Host.settle();
        assertEquals("Calendar , 2 of 10", lastSpoken());
        // Two quick taps 100 ms apart on the same spot, then 600 ms more, make a double tap that
        // opens the selected Calendar row.
        for (int i = 0; i < 2; i++) {
            long t = SystemClock.uptimeMillis();
            touch(MotionEvent.ACTION_DOWN, 160, 200, t);
            touch(MotionEvent.ACTION_UP, 160, 200, t);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("es.cylatro.android.app.ma.calendar.MACalendarActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aHeldFingerExploresWithTheReviewCursorAndAHeldMenuKeyTogglesNavigation() throws Exception {
        // The centre of the third row, in window coordinates, held for 800 ms, is explored: "list"
        // is spoken, then the row, and the row becomes selected.
        View third = list.getChildAt(2);
        int[] at = new int[2];
        third.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, at[0] + third.getWidth() / 2, at[1] + third.getHeight() / 2, t);
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_UP, at[0] + third.getWidth() / 2, at[1] + third.getHeight() / 2, t);
        Host.settle();
        List<String> said = Host.spoken();
        assertEquals(Arrays.asList("list", "Clock , 3 of 10"), said.subList(said.size() - 2, said.size()));
        assertEquals(2, list.getSelectedItemPosition());
        // Holding the menu key for 600 ms switches the navigation mode, announced as the words
        // mode.
        key(KeyEvent.KEYCODE_MENU, 600);
        assertEquals(activity.getString(R.string.access_textrev_words), lastSpoken());
    }

    /** Where the shown virtual keyboard has the key of this code, on screen (it is drawn turned to landscape). */
    private float[] keyOnScreen(VirtualKeyboard vk, String code) {
        // Scans a 10-pixel grid starting at 5 in keyboard coordinates. Keyboard x runs along the
        // screen height and keyboard y along the width, so the screen point is (width − ky, kx).
        // On a screen 320 wide, a key at kx 105 and ky 35 is touched at (285, 105).
        for (int ky = 5; ky < screen.getWidth(); ky += 10) {
            for (int kx = 5; kx < screen.getHeight(); kx += 10) {
                VKBDKey key = vk.getKeyFromXY(kx, ky);
                if (key != null && key.getCode().equals(code)) {
                    return new float[] {screen.getWidth() - ky, kx};
                }
            }
        }
        throw new AssertionError("no key " + code);
    }

    @Test
    public void theVirtualKeyboardTypesTappedKeysAndSpeaksExploredOnes() throws Exception {
        AccessibleEditView edit = focusedEditField();
        // Holding volume up for 600 ms turns on the virtual keyboard in lowercase qwerty.
        key(KeyEvent.KEYCODE_VOLUME_UP, 600);
        assertTrue(Host.spoken().containsAll(Arrays.asList(activity.getString(R.string.access_virtualkeyboard_activated),
                activity.getString(R.string.access_virtualkeyboard_modename_qwertylowercase))));
        VirtualKeyboard vk = activity.getAccessibilityInputManager().getVirtualKeyboard();
        float[] q = keyOnScreen(vk, "q");
        long t = SystemClock.uptimeMillis();
        // A quick tap types the key, and the field's first letter comes out upper case.
        touch(MotionEvent.ACTION_DOWN, q[0], q[1], t);
        touch(MotionEvent.ACTION_UP, q[0], q[1], t);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals("Q", edit.getText().toString());
        float[] w = keyOnScreen(vk, "w");
        t = SystemClock.uptimeMillis();
        // A finger held on w for 600 ms speaks the key without typing it; lifting then types it.
        touch(MotionEvent.ACTION_DOWN, w[0], w[1], t);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("w", lastSpoken());
        touch(MotionEvent.ACTION_UP, w[0], w[1], t);
        Host.settle();
        assertEquals("Qw", edit.getText().toString());
    }

    @Test
    public void voiceInputTypesTheChosenResultAndSpeaksErrors() throws Exception {
        ComponentName recognizer = new ComponentName("com.example.asr", "com.example.asr.Recognizer");
        // Registering a service with the recognition interface lets voice input find a recognizer.
        // Holding volume down for 600 ms starts it.
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        AccessibleEditView edit = focusedEditField();
        key(KeyEvent.KEYCODE_VOLUME_DOWN, 600);
        ShadowSpeechRecognizer asr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        asr.triggerOnReadyForSpeech(new Bundle());
        Bundle results = new Bundle();
        // Two results: the first is spoken with its place, Down moves to the second, and centre
        // types it, capitalised and followed by a space.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello world", "hollow world")));
        asr.triggerOnResults(results);
        Host.settle();
        assertEquals("hello world 1 of 2", lastSpoken());
        key(KeyEvent.KEYCODE_DPAD_DOWN, 0);
        assertEquals("hollow world 2 of 2", lastSpoken());
        key(KeyEvent.KEYCODE_DPAD_CENTER, 0);
        assertEquals("Hollow world ", edit.getText().toString());

        key(KeyEvent.KEYCODE_VOLUME_DOWN, 600);
        asr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // The second round ends the speech and then reports no match, which is spoken as the
        // no-matches message.
        asr.triggerOnEndOfSpeech();
        asr.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        Host.settle();
        assertEquals(activity.getString(R.string.access_asr_errornomatches), lastSpoken());
    }

    @Test
    public void aNetworkErrorWhileTheUserIsStillSpeakingIsSpoken() throws Exception {
        ComponentName recognizer = new ComponentName("com.example.asr", "com.example.asr.Recognizer");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        focusedEditField();
        key(KeyEvent.KEYCODE_VOLUME_DOWN, 600);
        ShadowSpeechRecognizer asr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        asr.triggerOnReadyForSpeech(new Bundle());
        // The error comes after ready-for-speech with no end of speech, so it happens while the
        // user is still speaking.
        asr.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        Host.settle();
        assertEquals(activity.getString(R.string.access_asr_errorconnection), lastSpoken());
    }
}
