/*
 * Checks that the suite steps aside for another screen reader. With touch exploration on and no
 * suite service among the running services, a spoken "Hello" and a Menu key press produce neither
 * speech nor a dialog. Once the suite's own accessibility service is reported as running, the same
 * speech is heard.
 */
package es.cylatro.android.lib.accessibility.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import es.cylatro.android.app.ma.apps.MAAppListActivity;
import es.cylatro.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityApplicationBaseTest {

    @Test
    public void anotherScreenReaderExploringByTouchTakesOverSpeechAndKeys() throws Exception {
        MAAppListActivity activity = Host.<MAAppListActivity>start("apps").get();
        // Touch exploration being on tells the app that some screen reader is exploring by touch.
        shadowOf(activity.getSystemService(AccessibilityManager.class)).setTouchExplorationEnabled(true);
        activity.getSpeechClient().speak(1, "Hello");
        View screen = activity.getWindow().getDecorView();
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        Host.settle();
        // The last spoken text is still the list's first item, so "Hello" was dropped, and Menu
        // opened no dialog.
        assertEquals("Applications , 1 of 10", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertNull(Host.dialog());

        // the suite's own screen reader is the one running: the suite speaks
        ActivityManager.RunningServiceInfo sr = new ActivityManager.RunningServiceInfo();
        sr.service = new ComponentName("es.cylatro.android.app.ma", "es.cylatro.android.app.ma.sr.MAAccessibilityService");
        // Reports the suite's own screen reader service as running, and after this the suite's
        // speech comes through.
        shadowOf(activity.getSystemService(ActivityManager.class)).setServices(Arrays.asList(sr));
        activity.getSpeechClient().speak(1, "Hello");
        Host.settle();
        assertEquals("Hello", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }
}
