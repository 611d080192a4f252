/*
 * Tests MAMusicPlayerActivity and its PlayerService against four indexed songs: Alpha and Beta
 * (Ann, First), Gamma (Ann, Second) and Delta (Bob, Third). storage() creates the files, their
 * media store rows and their player media info before any test starts the activity. The helpers
 * then move through the menu list, press player buttons, let the clock run with play(), and read
 * the service's PlayerInfo through the activity's private mService field. The controller is kept
 * so tests can pause, stop and destroy the activity and check whether the service was stopped.
 */
package es.cylatro.android.app.ma.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.ListView;

import es.cylatro.android.host.Host;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MAMusicPlayerActivityTest {

    private Application app;
    private ActivityController<MAMusicPlayerActivity> controller;
    private MAMusicPlayerActivity activity;
    private ListView list;

    @Before
    public void storage() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.prepare();
        song("Alpha", "Ann", "First");
        song("Beta", "Ann", "First");
        song("Gamma", "Ann", "Second");
        song("Delta", "Bob", "Third");
    }

    /** A 20 s audio file the media scanner has indexed, and its media info for the player. */
    private void song(String title, String artist, String album) throws Exception {
        // Only an Ogg header is written. Length and playability come from the media info
        // registered below.
        File file = new File(Environment.getExternalStorageDirectory(), title + ".ogg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] { 'O', 'g', 'g', 'S' });
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("title", title);
        values.put("artist", artist);
        values.put("album", album);
        values.put("duration", 20000);
        // Inserted into the external audio table with path, title, artist, album and a 20,000 ms
        // duration, which is what the menus list.
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Keyed by the file path, so the player given this path plays a 20 s track with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(20000, 0));
    }

    private void start() throws Exception {
        controller = Host.start("musicplayer");
        activity = controller.get();
        list = activity.findViewById(R.id.player_menulist);
    }

    private List<Object> items() {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add(list.getItemAtPosition(i));
        }
        return items;
    }

    /** Moves to the row and presses it. */
    private void choose(int position) throws Exception {
        // Selecting first sets the position that the back assertions later expect to be restored.
        list.setSelection(position);
        list.performItemClick(null, position, position);
        Host.settle();
    }

    private void back() throws Exception {
        activity.onBackPressed();
        Host.settle();
    }

    private void press(int id) {
        activity.findViewById(id).performClick();
        // Runs the tasks the press posted, without moving the clock.
        ShadowLooper.idleMainLooper();
    }

    /** Lets the song play on for the given seconds, and returns the player page's texts. */
    private String play(int seconds) {
        // Moving the main looper clock is what advances playback and triggers the end of a song.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        return Host.texts(activity.findViewById(R.id.player_flipper));
    }

    private void turnOn(String key) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, true).commit();
    }

    private PlayerInfo player() {
        return ((PlayerService) ReflectionHelpers.getField(activity, "mService")).getPlayerInfo();
    }

    @Test
    public void browsesArtistsAlbumsAndSongsAndBackRestoresTheList() throws Exception {
        start();
        // The root menu. Position 2 lists all songs by title (Delta before Gamma), 1 lists albums,
        // 0 lists artists.
        assertEquals(Arrays.asList("Artists", "Albums", "All songs"), items());
        choose(2);
        assertEquals(Arrays.asList("Alpha", "Beta", "Delta", "Gamma"), items());
        back();
        choose(1);
        assertEquals(Arrays.asList("First", "Second", "Third"), items());
        back();
        choose(0);
        assertEquals(Arrays.asList("Ann", "Bob"), items());
        choose(1);
        // Bob's page starts with an "All songs" entry, followed by his single album Third.
        assertEquals(Arrays.asList("All songs", "Third"), items());
        choose(1);
        assertEquals(Arrays.asList("Delta"), items());
        back();
        assertEquals(Arrays.asList("All songs", "Third"), items());
        // Back restores both the list and the selection at Third, the row chosen on it.
        assertEquals(1, list.getSelectedItemPosition());
        back();
        assertEquals(Arrays.asList("Ann", "Bob"), items());
        assertEquals(1, list.getSelectedItemPosition());
    }

    @Test
    public void aSongPlaysFromItselfThroughTheChosenList() throws Exception {
        start();
        choose(0);
        // Artists, then Ann, then Ann's all-songs entry, which lists her three songs.
        choose(0);
        choose(0);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), items());
        choose(1);
        // After one second, the page shows title, album, artist and elapsed time out of 20 s.
        assertEquals("Beta\nFirst\nAnn\n00:01 / 00:20\n", play(1));
        press(R.id.player_nextsongbutton);
        // Next follows the chosen list, so Gamma comes after Beta, not Delta.
        assertTrue(play(1).startsWith("Gamma\nSecond\nAnn\n"));
    }

    @Test
    public void theButtonsPauseResumeSeekSkipAndStop() throws Exception {
        start();
        choose(2);
        choose(0);
        play(2);
        press(R.id.player_playbutton);
        // Captured right after pausing, two seconds in. Three more seconds must not move it.
        long paused = player().songCurrentPosition;
        play(3);
        assertTrue(player().isPaused);
        assertEquals(paused, player().songCurrentPosition);
        press(R.id.player_playbutton);
        press(R.id.player_forwardbutton);
        // Forward adds 5,000 ms and rewind takes the same back, both measured from the paused
        // position.
        assertEquals(paused + 5000, player().songCurrentPosition);
        press(R.id.player_rewindbutton);
        assertEquals(paused, player().songCurrentPosition);
        press(R.id.player_nextsongbutton);
        // Next and previous follow all-songs order: Alpha, Beta.
        assertEquals("Beta", player().songTitle);
        press(R.id.player_prevsongbutton);
        assertEquals("Alpha", player().songTitle);
        press(R.id.player_stopbutton);
        assertEquals(false, player().isPlaying);
        // Stop both ends playback and resets the position to 0. Play then starts again.
        assertEquals(0, player().songCurrentPosition);
        press(R.id.player_playbutton);
        assertEquals(true, player().isPlaying);
    }

    @Test
    public void theEndOfASongStartsTheNextUntilTheListEnds() throws Exception {
        start();
        choose(2);
        // Position 2 of all songs is Delta. When its 20 s run out, Gamma follows.
        choose(2);
        play(20);
        assertEquals("Gamma", player().songTitle);
        play(20);
        // Gamma is the last row, so when it ends nothing further plays.
        assertEquals(false, player().isPlaying);
    }

    @Test
    public void shuffleHasNoSongBeforeTheChosenOne() throws Exception {
        turnOn("player_preferences_shuffle");
        start();
        choose(2);
        choose(1);
        // With shuffle on, the chosen Beta has no song before it, so previous stays on Beta.
        press(R.id.player_prevsongbutton);
        assertEquals("Beta", player().songTitle);
    }

    @Test
    public void leavingPausesTheSongAndClosingStopsTheService() throws Exception {
        start();
        choose(2);
        choose(0);
        // Pausing the activity pauses the song. Destroying it stops PlayerService.
        controller.pause();
        assertTrue(player().isPaused);
        controller.stop().destroy();
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void keepPlayingGoesOnWhenLeftAndClosed() throws Exception {
        turnOn("player_preferences_keepplaying");
        start();
        choose(2);
        choose(0);
        controller.pause();
        // With keep playing on, the song keeps going through pause, and destroy stops no service.
        assertTrue(player().isPlaying && !player().isPaused);
        controller.stop().destroy();
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void stopAndExitStopsEvenWhenKeepPlaying() throws Exception {
        turnOn("player_preferences_keepplaying");
        start();
        choose(2);
        choose(0);
        shadowOf(activity).clickMenuItem(R.id.ma_quickmenu_button);
        Host.settle();
        ListView options = ((AccessibleOptionsMenu) Host.dialog()).getListView();
        for (int i = 0; i < options.getCount(); i++) {
            if (options.getItemAtPosition(i).toString().equals("Stop and exit")) {
                options.performItemClick(null, i, i);
            }
        }
        // Stop and exit finishes the activity and, despite keep playing, the service is stopped
        // once the activity is torn down.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void playAfterTheListEndedPlaysItsLastSongAgain() throws Exception {
        start();
        choose(2);
        // Gamma, the last song in the list, is chosen. After its 20 s, playback has ended.
        choose(3);
        play(20);
        assertEquals(false, player().isPlaying);
        press(R.id.player_playbutton);
        assertEquals(true, player().isPlaying);
    }

    @Test
    public void stopPressedTwiceKeepsThePlayerUsable() throws Exception {
        // a device's player throws on stop() when idle; the shadow throws too only in ASSERT mode
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        start();
        choose(2);
        choose(0);
        press(R.id.player_stopbutton);
        // The second stop reaches a player that is already stopped. Play must still start playback
        // afterwards.
        press(R.id.player_stopbutton);
        press(R.id.player_playbutton);
        assertEquals(true, player().isPlaying);
    }
}
