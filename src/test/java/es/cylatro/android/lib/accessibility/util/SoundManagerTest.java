/*
 * Swipes over the apps list, first with the navigation sound and vibration prefs off and then with
 * them on. It checks that the list's wrap-around plays its cycle sound and vibrates with the prefs
 * on, and does neither with them off.
 */
package es.cylatro.android.lib.accessibility.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import es.cylatro.android.app.ma.apps.MAAppListActivity;
import es.cylatro.android.host.Host;
import es.cylatro.android.lib.accessibility.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {

    /** A horizontal swipe over the screen, by dx in each of four moves. */
    private static void swipe(View screen, int dx) {
        // One down time serves the whole gesture, while each event takes the current uptime as its
        // event time.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 5; i++) {
            // Worked positions for dx = -40: DOWN at x 160, moves at 120, 80, 40 and 0, and UP at
            // 0, because min(i, 4) holds the last point.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, 160 + dx * Math.min(i, 4), 200, 0);
            screen.dispatchTouchEvent(e);
            e.recycle();
            // Lets the main looper run 10 ms of work between events, so time passes across the
            // gesture.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void theListLoopPlaysItsSoundAndVibratesAsThePrefsAsk() throws Exception {
        MAAppListActivity activity = Host.<MAAppListActivity>start("apps").get();
        View screen = activity.getWindow().getDecorView();
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        activity.getSharedPreferences().edit().putBoolean("access_commonprefs_soundwhennavigating", false)
                .putBoolean("access_commonprefs_vibratewhennavigating", false).commit();
        swipe(screen, -40);
        SoundManager sounds = activity.getSoundManager();
        // A leftward swipe from the first item lands on position 9, the last of ten, yet with both
        // prefs off there is no sound and no vibration.
        assertEquals(9, ((android.widget.ListView) activity.findViewById(android.R.id.list)).getSelectedItemPosition());
        assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.access_list_cycle_sound));
        assertFalse(shadowOf(vibrator).isVibrating());

        activity.getSharedPreferences().edit().putBoolean("access_commonprefs_soundwhennavigating", true)
                .putBoolean("access_commonprefs_vibratewhennavigating", true).commit();
        swipe(screen, 40);
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.access_list_cycle_sound));
        assertTrue(shadowOf(vibrator).isVibrating());
    }
}
